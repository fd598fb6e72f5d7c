/*
 * Reads, writes, deletes and decodes the app's files, mostly under Constant.cloudWindowUrl on
 * external storage, and also APK assets and the app's private files. Image lookups go through
 * findFile or hasFileInDir. These try the exact name, then the name returned by
 * CommonUtils.stripImageExtension, then that name plus ".png". Bitmap loaders check BitmapCache
 * under a key built from path and name. On a miss they decode the found file through
 * decodeBitmapFile and buildDecodeOptions and cache the result. The asset, private-file and
 * drawable methods read AppGlobals.appContext, so it must be set before they run.
 * prepareAppFolders creates the root and cloudWindowUrl folders that the other methods read and
 * write.
 */
package com.garrevan.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.request.ApiRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageFileHelper {
	private final static String TAG=ImageFileHelper.class.getSimpleName();
	/**确保工作目录存在
	 */
	public static boolean prepareAppFolders() {
		// Returns true only when storage is mounted, write permission is held, and both
		// Constant.rootUrl and Constant.cloudWindowUrl already exist as directories or were just
		// created. Each folder is made with mkdir, which creates a single level and fails if the
		// parent is missing.
		if(!isSdcardMounted()){
			Logger.info(TAG,"sdcard not exist!!");
			return false;
		}

		boolean flag = false;
		if(!PermissionUtil.hasPermission(AppGlobals.appContext,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			Logger.info(TAG,"sdcard has no WRITE_EXTERNAL_STORAGE permission!");
			return flag;
		}
			Logger.info(TAG,"app base path:" + Constant.rootUrl);
			File file = new File(Constant.rootUrl);
			if (!file.isDirectory() && !file.mkdir()) {
				Logger.info(TAG, "create app base folder failed!");
				return false;
			} else {
				Logger.info(TAG, "app base folder exists...");
				File file2 = new File(Constant.cloudWindowUrl);
				if ((!file2.isDirectory() && !file2.mkdir())) {
					Logger.info(TAG, "create software folder failed!" + Constant.cloudWindowUrl);
				} else {
					flag = true;
				}
			}
		return flag;
	}

	/**
	 * 读取assets中的文件
	 * @param context 应用context
	 * @param name 文件名称
	 * @param encoding 编码 utf-8
	 * @return 文件String
	 */
	public static String readAssetText(Context context,String name,String encoding){
		// Sizes the buffer from available() and fills it with one read. Any exception, such as an
		// unknown asset name or encoding, is printed and null is returned.
		int length = 0;
		InputStream is = null;
		String result = null;
		try {
			is = context.getAssets().open(name);
			length = is.available();
			byte buffer[] = new byte[length];

			is.read(buffer, 0, length);

			result = new String(buffer, encoding);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 判断sdcard是否存在可用
	 * @return 存在返回true
	 */
	public static boolean isSdcardMounted() {
		// Compares with MEDIA_MOUNTED exactly, so read-only media counts as not mounted.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Looks under cloudWindowUrl plus the optional path for the exact fileName, then for the
	 * stripped name. If fileName does not contain ".png", it then tries the stripped name plus
	 * ".png". A null fileName returns false without touching the disk.
	 */
	public static boolean hasFileInDir(String path, String fileName) {
		boolean flag = false; 
		if ( fileName == null ) {
			// file name doesn't exist
		} else {
			String filePathName = Constant.cloudWindowUrl;
			if (path != null) filePathName = filePathName + File.separator + path;

			File file = new File(filePathName, fileName);
			if ( file != null && file.exists() ) {
				flag = true;
			} else {
				String fileNameNoSuffix = CommonUtils.stripImageExtension(fileName);
				if (new File(Constant.cloudWindowUrl+File.separator+path, fileNameNoSuffix).exists()) {
					flag = true;
				} else if ( fileName.contains(".png") ) {
					
				} else {
					String newFileName = fileNameNoSuffix + ".png";
					
					if (new File(Constant.cloudWindowUrl+File.separator+path, newFileName).exists()) {
						flag = true;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Applies the same three-step fallback as hasFileInDir, directly inside cloudWindowUrl.
	 */
	public static boolean hasFile(String fileName) {
		boolean flag = false; 
		
		File file = new File(Constant.cloudWindowUrl, fileName);
		
		if ( file != null && file.exists() ) {
			// file exist
			flag = true;
		} else {
			String fileNameNoSuffix = CommonUtils.stripImageExtension(fileName);
			
			file = new File(Constant.cloudWindowUrl, fileNameNoSuffix);
			
			if ( file != null && file.exists() ) {
				// this path exists
				flag = true;
			} else if ( fileName.contains(".png") ) {
			} else {
				String newFileName = fileNameNoSuffix + ".png";
				file = new File(Constant.cloudWindowUrl, newFileName);
				
				if ( file != null && file.exists() ) {
					// file exist
					flag = true;
				}
			}
		}
		return flag;		
	}
	
	
	/**
	 * Returns the first existing match in the hasFileInDir fallback chain. It returns null when
	 * nothing matches or external storage is not mounted. When fileName contains ".png", the chain
	 * stops after the stripped-name try.
	 */
	public static File findFile(String path,String fileName) {
		if(!isSdcardMounted()){
			return null;
		}
		
		String filePathName = Constant.cloudWindowUrl;
		if (path != null) filePathName = filePathName + File.separator + path;
		
		File result = new File(filePathName, fileName);
		if ( ! result.exists() ) {
			// file not exist, then try to build new one
			String fileNameNoSuffix = CommonUtils.stripImageExtension(fileName);
			
			result = new File(filePathName, fileNameNoSuffix);	
			if ( ! result.exists() ) {
				if ( fileName.contains(".png") ) {
					// do nothing
				} else {
					String newFileName = fileNameNoSuffix + ".png";
					result = new File(filePathName, newFileName);
				}
			}			
		}
		
		if ( ! result.exists() ) result = null;
		
		return result;
	};	
	
	
	
	/**
	 * Joins path and fileName with File.separator unless path is empty. AssetManager.open throws
	 * IOException when no asset has that name, and the caller must close the returned stream.
	 */
	public static InputStream openAssetStream(String path, String fileName) throws IOException {
		Resources rs = AppGlobals.appContext.getResources();
		AssetManager am = rs.getAssets();
		String fileNameWithPath = fileName;
		if (!TextUtils.isEmpty(path)) {
			fileNameWithPath = path + File.separator + fileName;
		}
		InputStream imageStream = null;
		imageStream = am.open(fileNameWithPath);

		return imageStream;
	}

	
	public static Drawable loadAssetDrawable(String path, String fileName){
		Drawable d = null;
		
		Bitmap bm = loadAssetBitmap(path, fileName);
		if ( bm != null ) d = new BitmapDrawable(AppGlobals.appContext.getResources(), bm);	
		
		return d;
	}
	
	/**
	 * Checks BitmapCache by fileName alone, then opens the asset, appending ".png" when the name
	 * has no dot. The sample size comes from the length of a filesystem File at path/name rather
	 * than the asset. When no such file exists, File.length() is 0, giving inSampleSize 1. A
	 * missing asset is printed and yields null.
	 */
	public static Bitmap loadAssetBitmap(String path, String fileName){
		Bitmap bitmap = BitmapCache.getInstance().get(fileName);
		if(bitmap == null) {
			try {
				String newFileName = fileName.contains(".")?fileName:fileName+".png";
				InputStream is = ImageFileHelper.openAssetStream(path, newFileName);

				File file=new File(path+"/"+newFileName);
				bitmap = BitmapFactory.decodeStream(is, null,buildDecodeOptions(file.length()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Reads a file from app-private storage as UTF-8. On any failure, such as a missing file, it
	 * returns the empty string rather than null.
	 */
	public static String readPrivateFile(String fileName) {
		String result = "";
		
		try {
			FileInputStream fin = AppGlobals.appContext.openFileInput(fileName);
			
			byte[] buffer = new byte[fin.available()];
			
			fin.read(buffer);
			
			result = new String(buffer, "UTF-8");
			
			fin.close();

		} catch(Exception e) {
			e.printStackTrace();			
		}
		
		return result;
	}
	
	/**
	 * Returns null when storage is unmounted or hasFileInDir finds nothing, and "" when a match is
	 * found but reading fails. It opens the exact fileName, so a match found only through a
	 * stripped or .png fallback fails to open and yields "".
	 */
	public static String readTextFile(String path, String fileName) {
		String result = null;
		
		if ( isSdcardMounted() && hasFileInDir(path, fileName)) {
			
			result = "";
			
			try {
				FileInputStream fin = 
					new FileInputStream(Constant.cloudWindowUrl + File.separator + 
							    (path == null ? "" : (path + File.separator)) + fileName);
				
				byte[] buffer = new byte[fin.available()];
				
				fin.read(buffer);
				
				result = new String(buffer, "UTF-8");
				
				fin.close();
	
			} catch(Exception e) {
				e.printStackTrace();			
			}
			
		}
		
		return result;
	}
	
	/**
	 * Returns null instead of throwing when storage is unmounted or no match exists. Otherwise it
	 * opens the exact name, so FileNotFoundException can still occur when only a fallback name
	 * exists.
	 */
	public static FileInputStream openFileStream(String path, String fileName) throws FileNotFoundException {
		FileInputStream fin = null;
		
		if ( isSdcardMounted() && hasFileInDir(path, fileName)) {	
				fin = new FileInputStream(Constant.cloudWindowUrl + File.separator + path + File.separator + fileName);
		}
		
		return fin;
	}

	/**
	 * Writes a download under cloudWindowUrl. When req.getContent() is null the file goes to
	 * getLocalPath() directly; otherwise it goes into a content subfolder made with mkdirs. Both
	 * the folder and the file go through checkInsideFolder, which throws IOException if either
	 * resolves outside cloudWindowUrl. A failed mkdirs is logged and the method returns without
	 * writing.
	 */
	public static void saveStreamToFile(long len,InputStream input,ApiRequest req)throws IOException {
		String title_path = "";
		String connect_path=Constant.cloudWindowUrl + File.separator;
		if(req.getContent()==null){
			title_path=connect_path+req.getLocalPath();
		}else{
			File file = checkInsideFolder(connect_path, new File(connect_path+req.getContent()));
			if (!file.isDirectory() && !file.mkdirs()) {
				Logger.info(TAG, "Create folder failed!"+req.getContent());
				return;
			}else{
				title_path=connect_path+req.getContent()+ File.separator + req.getLocalPath();
			}
		}
		FileOutputStream fos = new FileOutputStream(checkInsideFolder(connect_path, new File(title_path)));
		
		int read_len = 0;
		byte[] buffer = new byte[512];
		long total_read=0;

		int lastProgress=0;

		// An unknown length (-1) is replaced by 10000, so progress is measured against 10000 bytes
		// and can pass 100.
		if(len==-1){
			len=10000;
		}

		while((read_len=input.read(buffer))!= -1) {
			total_read=total_read+read_len;
			// Progress is reported only when it rises by more than 5 points. With len 2048 and
			// full 512-byte reads, the values are 25, 50, 75 and 100, and each is reported.
			int progress=(int)(((float)total_read) /len*100);
			if(progress-lastProgress>5){

				req.onProgress(progress);
				lastProgress=progress;
			}
							
			fos.write(buffer, 0, read_len);
		}
		fos.close();
	}
	
	/**
	 * Resolves both paths canonically, which removes ".." segments and follows symbolic links,
	 * then accepts target only if it equals the base or starts with base plus a separator. The
	 * added separator keeps a sibling such as "/data/app2" from matching the base "/data/app".
	 */
	private static File checkInsideFolder(String basePath, File target) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Path outside download folder: " + target.getPath());
		}
		return target;
	}
	
	/**
	 * Overwrites any existing file using the platform default charset. The folder must already
	 * exist, since FileOutputStream does not create it.
	 */
	public static void writeTextFile(String path, String fileName, String data) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(new File(Constant.cloudWindowUrl + File.separator + path + File.separator + fileName));
		
		fos.write(data.getBytes());
		
		fos.close();
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1. The caller keeps ownership of input
	 * and must close it.
	 */
	public static void writeStreamToFile(String fileNameWithPath, InputStream input) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(new File(fileNameWithPath));
		
		int read_len = 0;
		byte[] buffer = new byte[1024];
		
		while((read_len=input.read(buffer))>0) {
			fos.write(buffer, 0, read_len);
		}
		fos.close();
	}
	
	/**
	 * Copies one byte per read into a MODE_PRIVATE file, replacing earlier contents; input is left
	 * open.
	 */
	public static void writePrivateFile(String fileName, InputStream input) throws IOException {
		
		FileOutputStream fos = AppGlobals.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
		
		int i = input.read();
		
		while(i!=-1) {
			fos.write(i);
			i=input.read();
		}
		fos.close();
	}
	
	/**
	 * Does nothing for a missing file. The result of delete is ignored, so a failed delete goes
	 * unnoticed.
	 */
	public static void deleteFile(String path, String fileName) {
		
		File file = new File(Constant.cloudWindowUrl + File.separator + path, fileName);
		
		if (file.exists()) {
			file.delete(); 
		}
	}
	
	/**
	 * Removes the folder named by the stripped file name, together with its contents, when that
	 * folder exists.
	 */
	public static void deleteCachedFile(String path, String fileName) {
		
		String fileNameNoSuffix = CommonUtils.stripImageExtension(fileName);
		
		if (new File(Constant.cloudWindowUrl + File.separator + path, fileNameNoSuffix).exists()) {
			deleteDirectory(Constant.cloudWindowUrl + File.separator + path + File.separator +  fileNameNoSuffix);
		}
	}	
	
	/**
	 * Renames within the same folder, then calls deleteDirectory on the old name's path to remove
	 * whatever remains there. Nothing happens if the old file is missing.
	 */
	public static void renameFile(String path, String oldFileName, String newFileName) {
		File file = new File(Constant.cloudWindowUrl + File.separator + path, oldFileName);
		
		if(file.exists()) {
			file.renameTo(new File(Constant.cloudWindowUrl + File.separator + path, newFileName));
			deleteDirectory(Constant.cloudWindowUrl + File.separator + path + File.separator +  oldFileName);
		}
	}
	
	/**
	 * File.delete cannot remove a non-empty directory, so the contents are cleared first. The same
	 * call also deletes a plain file, because clearDirectory leaves non-directories alone.
	 */
	public static void deleteDirectory(String path){
		try{
			ImageFileHelper.clearDirectory(path);
			File file = new File(path);
			file.delete();			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void deleteFileAtPath(String fullPath) {
		
		File file = new File(fullPath);
		
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Deletes files directly and recurses into each subfolder, removing it afterwards. Returns
	 * true only if at least one subfolder was removed, so a folder holding only files, a missing
	 * path or a plain file all give false.
	 */
	public static boolean clearDirectory(String path){
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {   
			
		} else {   
			if (file.isDirectory()) {   
					String[] list = file.list();
					File dFile = null;
					for (int i = 0; i < list.length; i++) {   
							if (path.endsWith(File.separator)){
								dFile = new File(path + list[i]);   
							} else {   
									dFile = new File(path + File.separator + list[i]);   
							}   
							if(dFile.isFile()){   
								dFile.delete();   
							}   
							if(dFile.isDirectory()){   
								clearDirectory(path+"/"+list[i]);   
								deleteDirectory(path+"/"+list[i]);   
								flag = true;   
							}   
					}   
			}   
		}   
		
		return flag;   
	}
	
	/**
	 * Returns the text after the last '/', so "a/b/c.png" gives "c.png". A url with no '/' is
	 * returned whole, since lastIndexOf gives -1 and substring then starts at 0. A null or empty
	 * url gives null.
	 */
	public static String getFileName(String url) {
		if (url == null || url.length() == 0) return null;
		
		int idx = url.lastIndexOf("/");
		return url.substring(idx + 1);
	}
	
	/**
	 * 判断外部存储中是否存在url对应的文件
	 * @param url
	 * @return 存在则返回true
	 */
	public static boolean externalFileExists(String url){
		// Looks in the root of external storage, not cloudWindowUrl, and counts only
		// non-directories.
		File file = new File(Environment.getExternalStorageDirectory().toString(),getFileName(url));
		return file != null && file.exists() && file.isDirectory() == false;
	}
	
	/**
	 * 由url下载文件到sd卡
	 * @param context 应用context
	 * @param url
	 */
	public static void downloadToSdcard(Context context, String url) {
		// Saves the url's content to the external storage root under the name from getFileName,
		// one byte per read. The output file is created before the connection opens, so a failed
		// connection leaves an empty file. Errors are printed, not thrown.
		if (url == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return;
		
		File file = new File(Environment.getExternalStorageDirectory().toString(),getFileName(url));
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			is = new URL(url).openStream();
			int i = is.read();
			while (i != -1){
				fos.write(i);
				i = is.read();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * toDrawable does no null check, so a missing image still yields a BitmapDrawable wrapping
	 * null.
	 */
	public static Drawable loadCachedDrawable(String path, String fileName) {		
		return toDrawable(loadCachedBitmap(path, fileName));
	}
	
	public static Drawable toDrawable(Bitmap bm) {
		return new BitmapDrawable(AppGlobals.appContext.getResources(), bm);		
	}
	
	/**
	 * The cache key is path and fileName joined without a separator, so "icons" and "a.png" give
	 * "iconsa.png". A miss goes through findFile and decodeBitmapFile, and only a successful
	 * decode is cached.
	 */
	public static Bitmap loadCachedBitmap(String path, String fileName) {		
		Bitmap result = null;
		
		if (fileName == null) return null;
		
		String nameInBitmapMemoryCache = "";
		if (path != null) nameInBitmapMemoryCache = path + fileName;
		else nameInBitmapMemoryCache = fileName;
		
		result = BitmapCache.getInstance().get(nameInBitmapMemoryCache);
		
		if ( result == null) {
			File file = findFile(path, fileName);
			
			if ( file != null ) {
				result = decodeBitmapFile(file);
				
				if ( result != null ) {
					BitmapCache.getInstance().put(result, nameInBitmapMemoryCache);		
				}
			}
		}
		
		return result;
	}

	/**
	 * Decodes through the file descriptor, with inSampleSize chosen from the file's byte length.
	 * Errors are logged and return null, and the stream is closed in the finally block whenever it
	 * was opened.
	 */
	public static Bitmap decodeBitmapFile(File file) {	
		Bitmap result = null;
		FileInputStream fin = null;
		
		try {
			fin = new FileInputStream(file);
			
			BitmapFactory.Options ops =buildDecodeOptions(file.length());
			
			result = BitmapFactory.decodeFileDescriptor(fin.getFD(), null, ops);
			
			return result;
			
		} catch(FileNotFoundException e) {
			Logger.info(TAG,"文件未找到：" + e.getMessage());
		} catch(IOException e) {
			Logger.info(TAG,"读取文件异常：" + e.getMessage());
		} finally {
			if(fin != null) {
				try {
					fin.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Crops a centred square whose side is min(width, height) and paints it through a round mask.
	 * The rounded rect's radius is half the side, so it draws a circle, and SRC_IN keeps bitmap
	 * pixels only inside it, leaving the corners transparent. For a 300x200 bitmap, clip is 50,
	 * src spans x 50-250, and the output is 200x200 with radius 100.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
		if (width <= height) {
			roundPx = width / 2;

			top = 0;
			bottom = width;
			left = 0;
			right = width;

			height = width;

			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			
			float clip = (width - height) / 2;

			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;

			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Only this colour's full alpha matters; SRC_IN replaces its RGB with the bitmap's pixels.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
		
		final RectF rectF = new RectF(dst);
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);

		return output;
	}
	
	public static Drawable loadProductDrawable(String fileName){
		Drawable d = null;
		
		Bitmap bm = loadProductBitmap(fileName);
		if ( bm == null ) {
			d = null;
		} else {
			d = new BitmapDrawable(AppGlobals.appContext.getResources(), bm);		
		}
		
		return d;
	}
	
	public static Drawable loadDrawableFromDir(String path, String fileName) {
		Drawable d = null;
		
		Bitmap bm = loadBitmapFromDir(path, fileName);
		if ( bm == null ) {
			d = null;
		} else {
			d = new BitmapDrawable(AppGlobals.appContext.getResources(), bm);		
		}
		
		return d;
	}
	
	/**
	 * Searches products/images under cloudWindowUrl, using fileName alone as the cache key.
	 */
	public static Bitmap loadProductBitmap(String fileName) {
		Bitmap result = null;
		
		if (fileName == null) return null;
		
		result = BitmapCache.getInstance().get(fileName);
		
		if ( result == null) {
			File file = findFile("products"+File.separator+"images", fileName);
			if ( file == null ) {
				result = null;
			} else {
				
				result = decodeBitmapFile(file);
				
				if ( result != null ) {
					BitmapCache.getInstance().put(result, fileName);		
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The key is path + fileName. A miss goes through findFile and decodeBitmapFile, and a
	 * successful decode is cached under that key.
	 */
	public static Bitmap loadBitmapFromDir(String path,String fileName) {
		Bitmap result = null;
		
		if (fileName == null) return null;
		
		result = BitmapCache.getInstance().get(path + fileName);
		
		if ( result == null) {
			File file = findFile(path, fileName);
			if ( file == null ) {
				result = null;
			} else {
				
				result = decodeBitmapFile(file);
				
				if ( result != null ) {
					BitmapCache.getInstance().put(result, path + fileName);		
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The cache key is deviceId + fileName for a pending product with a device id, and modelId +
	 * fileName otherwise. Pending products load from assets under getDeviceId() + "/images".
	 * Others search storage in the folder part of fileName, or under <modelKey>/images. For
	 * example, "a/b/c.png" becomes findFile("a/b", "c.png").
	 */
	public static Bitmap loadBitmapForProduct(BaseDevice product, String fileName) {
		Bitmap result = null;
		
		if (TextUtils.isEmpty(fileName) || product == null ) return null;
		
		String strKeyName = "";
		if ( product != null && product.getDeviceId() != null && product.isPending()) {
			// fill in with device Id
			strKeyName = product.getDeviceId() + fileName;
		} else if ( product != null ) {
			// fill in with product Id
			strKeyName = product.getModelId() + fileName;
		}    
		
		result = BitmapCache.getInstance().get(strKeyName);
		
		if ( result == null) {
			File file = null;
			
			if ( product.isPending()) {
				result = loadAssetBitmap(product.getDeviceId() + "/images", fileName);
			} else {
				
				// Because the test is > 0 rather than >= 0, a lone leading '/' does not count as a
				// folder part.
				if ( fileName.indexOf('/') > 0 ) {
					// with path
					Logger.info(TAG,"fileName="+fileName);
					file = findFile(fileName.substring(0, fileName.lastIndexOf('/')), fileName.substring(fileName.lastIndexOf('/') + 1));
				} else {
					file = findFile(product.getModelKey()+File.separator+"images", fileName);
				}
				
				if ( file == null ) {
					return null;
				}
				// to decode
				result = decodeBitmapFile( file );
			}
			
			if ( result != null ) {
				BitmapCache.getInstance().put(result, strKeyName);		
			}
		}
		
		return result;
	}
	
	/**
	 * Maps file size to inSampleSize by thresholds: under 250 KB gives 1, under 300 KB gives 2,
	 * under 800 KB gives 4, under 1 MB gives 6, and anything larger gives 8. A 500 KB file
	 * therefore decodes at a quarter of each dimension. BitmapFactory rounds values that are not
	 * powers of two, such as 6, down to the nearest power of two.
	 */
	private static BitmapFactory.Options buildDecodeOptions( long size) {
		BitmapFactory.Options ops = new BitmapFactory.Options();
		if(size < 250 * 1024) {
			ops.inSampleSize = 1;
		} else if(size < 300 * 1024) {
			ops.inSampleSize = 2;
		} else if(size < 800 * 1024) {
			ops.inSampleSize = 4;
		} else if(size < 1 * 1024 * 1024) {
			ops.inSampleSize = 6;
		} else {
			ops.inSampleSize = 8;
		}
		
		return ops;
	}
	
	public static Drawable loadDrawableForProduct(BaseDevice product, String fileName){
		Drawable d = null;
		
		Bitmap bm = loadBitmapForProduct( product, fileName);
		if ( bm == null ) {
			d = null;
		} else {
			d = new BitmapDrawable(AppGlobals.appContext.getResources(), bm);		
		}
		
		return d;
	}
	
	/**
	 * Reads products/<fileName> and returns data[0].children. Returns null when no file is found,
	 * and an empty array when the text, including "", lacks that shape.
	 */
	public static JSONArray parseProductChildren(String fileName) {
		JSONArray result = null;
		String text = readTextFile("products", fileName);
		
		if ( text != null ) {
			try {
				result = new JSONObject(text).getJSONArray("data").getJSONObject(0).getJSONArray("children");
			} catch(JSONException e) {
				Logger.d(TAG, e.getMessage());
				Logger.d(TAG, "");
				result = new JSONArray();
			}
		}	
		
		return result;
	}
	
	
	/**
	 * Same parsing as parseProductChildren, for any folder under cloudWindowUrl.
	 */
	public static JSONArray parseChildrenFromDir(String path, String fileName) {
		JSONArray result = null;
		String text = readTextFile(path, fileName);
		
		if ( text != null ) {
			try{
				result = new JSONObject(text).getJSONArray("data").getJSONObject(0).getJSONArray("children");
			} catch(JSONException e) {
				Logger.d(TAG, e.getMessage());
				Logger.d(TAG, "");
				result = new JSONArray();
			}
		}
		
		return result;
	}
	
	/**
	 * Counts every entry below path recursively; with countDirs false, each subfolder subtracts
	 * itself. For example, 2 files plus a subfolder holding 3 files gives 6 with true and 5 with
	 * false. A non-directory or unreadable path gives 0.
	 */
	public static long countFiles(File path, boolean countDirs) {
		long total = 0;
		File[] files = path.listFiles();
		if (files == null) {
			return total;
		}
		total = files.length;
		for (File file : files) {
			if (!file.isDirectory()) {
				continue;
			}
			total += countFiles(file, countDirs);
			if (!countDirs) {
				total--;
			}
		}
		return total;
	}

	/**
	 * Decoding runs on the calling thread; only setImageBitmap is posted to the UI thread. A null
	 * decode leaves the view unchanged.
	 */
	public static void setImageAsync(final Activity activity, File f,final ImageView imageView) {
		final Bitmap bitmap = decodeSampledBitmap(f);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}
	
	/**
	 * Reads only the bounds first, then doubles the scale while both halved dimensions stay at
	 * least 100. For 800x600 it halves to 400x300, then to 200x150, and stops because 75 < 100,
	 * decoding with inSampleSize 4. A missing file returns null.
	 */
	public static Bitmap decodeSampledBitmap(File f) {
		Bitmap b = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < 100 || height_tmp / 2 < 100) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream fis2 = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis2, null, o2);
		}catch (FileNotFoundException e) {}
		return b;
	}
	
	/**
	 * Creates a single level with mkdir, so it fails quietly when the parent is missing;
	 * exceptions are swallowed.
	 */
	public static void ensureDirectory(String pathname){
		try {  
            File path = new File(pathname);  
            if (!path.exists()) {  
                path.mkdir();  
            }  
		} catch (Exception e) {  

		}
	}
	
}

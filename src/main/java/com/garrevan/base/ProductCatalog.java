/*
 * Keeps one shared category tree for the current product, parsed from
 * products/<productId>/<productId>.json, which is unpacked from <productId>.zip. setProductId
 * reloads the tree and requests a download when the zip is absent. extractProductZip and
 * updateFromZip unpack the zip, and only updateFromZip reloads the tree afterwards. The code and
 * model lookups reload the tree when it is empty, while findCategory requests a download instead.
 * Icons are read from products/<productId>/images using the matched category's icon name.
 */
package com.garrevan.base;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.ixritec.machtalk.bean.export.Category;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog {
	/**
	 * Created eagerly, so every caller shares the same tree, productId and raw JSON.
	 */
	private static ProductCatalog instance = new ProductCatalog();
	/**
	 * Placeholder root: the parsed top-level categories become its children, and none of its own
	 * fields are filled from JSON.
	 */
	private Category rootCategory = new Category();
	public String productId;
	/**
	 * Raw catalog text kept for the substring search in isInCatalog; it is set to null only when
	 * the JSON file is absent.
	 */
	private String catalogJson;
	private static final String TAG = ProductCatalog.class.getSimpleName();

	public static ProductCatalog getInstance() {
		return instance;
	}

	private String getZipName(){
		return productId + ".zip";
	}

	
	public void setProductId(String productId) {
		this.productId = productId;
		// The tree is loaded from any earlier extracted file before the zip check, so lookups work
		// while a download is pending.
		loadCatalog();
		if (!ImageFileHelper.hasFileInDir("", getZipName())) {
			// 本地不存在产品目录压缩包时，下载产品目录
			ServerRequests.downloadProductCatalog(this.productId);
		}
	}
	
	private void loadCatalog(){
		// The old children are dropped first because parseCategories appends to an existing list,
		// and a reload would otherwise duplicate every category.
		if (rootCategory.hasChildren())
			rootCategory.setChildren(null);
		// A null id is replaced by Constant.pendingValue, so the path and file name below are
		// built from that value.
		if (productId == null)
			productId = Constant.pendingValue;
		
		Logger.info(TAG,"tid= " + productId + " , current = " + Constant.pendingValue);
		String path="products" + File.separator
		+ productId;
		String filename=productId + ".json";
		// For id "A1" this checks products/A1/A1.json.
		if (ImageFileHelper.hasFileInDir(path,filename)){
			catalogJson = ImageFileHelper.readTextFile("products"
					+ File.separator + productId, productId + ".json");
			if (catalogJson != null) {
				JSONObject rootNode;
				try {
					rootNode = new JSONObject(catalogJson);
					JSONArray rootCategorys = rootNode.getJSONArray("data");// 将string转化为类数组
					// Only the first element of "data" is used, and its own fields are skipped. If
					// a JSONException occurs partway, the categories added before it stay in the
					// tree.
					parseCategories(rootCategorys.getJSONObject(0).getJSONArray("children"), rootCategory);
				} catch (JSONException e) {
					Logger.d(TAG, e.getMessage());
				}
			}
		}
		else{
			Logger.d(TAG, "Product catalog file not exist.");
			catalogJson = null;
		}
	}

	
	/**
	 * Depth-first build: each object becomes a Category linked to its parent. Missing string
	 * fields become "" through optString, so no null checks are needed on them.
	 */
	private void parseCategories(JSONArray jsonArray, Category rootCategory) throws JSONException {
		if (jsonArray == null)
			return;
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject menu1_1=jsonArray.getJSONObject(i);
			Category category = new Category();
			category.setModelId(menu1_1.optString("modelId"));
			category.setType(menu1_1.optString("addType"));
			category.setFirm(menu1_1.optString("firm"));
			category.setProduct(menu1_1.optString("product"));
			category.setModel(menu1_1.optString("model"));
			category.setDesc(menu1_1.optString("desc"));
			category.setIcon(menu1_1.optString("icon"));
			category.setName(menu1_1.optString("name"));
			category.setParent(rootCategory);
			// The child list is created on first use, so a node with no children keeps whatever
			// list it had.
			if (!rootCategory.hasChildren())
				rootCategory.setChildren(new ArrayList<Category>());
			rootCategory.addChild(category);
			// A "children" value that is not an array throws and aborts the whole parse into
			// loadCatalog's catch.
			if(menu1_1.has("children")){
				parseCategories(menu1_1.getJSONArray("children"), category);
			}
		}
		
	}
	
	/**
	 * The first argument is compared with model ids. An empty tree triggers a download and returns
	 * null without reloading. With isThirdData, the match's parent is returned when that parent's
	 * name is non-null.
	 */
	private Category findCategory(String imageUrl, Category rootCategory, boolean isThirdData) {
		Category category = null;
		if (imageUrl != null && rootCategory != null) {
			if (imageUrl.equals(rootCategory.getModelId()))
				return rootCategory;
			if (!rootCategory.hasChildren()){
				// 目录未加载，重新下载产品目录
				ServerRequests.downloadProductCatalog(productId);
				return null;
			}
			category = rootCategory.getChildByCode(imageUrl, rootCategory);
			if (category != null && category.getParent() != null && isThirdData
					&& category.getParent().getName() != null) {
				category = category.getParent();
			}
		}
		return category;
	}

	public Drawable getIconDrawable(String iconFilename, boolean isThirdData) {
		Category category = findCategory(iconFilename, rootCategory, isThirdData);
		// No match means no icon, so the image directory is never touched.
		if (category == null)
			return null;
		return ImageFileHelper.loadDrawableFromDir("products" + File.separator
				+ productId + File.separator + "images", category.getIcon());

	}

	public Bitmap getIconBitmap(String iconFilename, boolean isThirdData) {
		Category category = findCategory(iconFilename, rootCategory, isThirdData);
		if (category == null)
			return null;
		return ImageFileHelper.loadBitmapFromDir("products" + File.separator
				+ productId + File.separator + "images", category.getIcon());
	}

	public Category getCategoryByCode(String code) {
		// An empty tree is reloaded from disk before the search, unlike findCategory, which asks
		// for a download.
		if (!rootCategory.hasChildren())
			loadCatalog();
		return rootCategory.getChildByCode(code, rootCategory);
	}

	public Category getCategoryByModel(String model) {
		if (!rootCategory.hasChildren())
			loadCatalog();
		return rootCategory.getChildByModel(model, rootCategory);
	}

	/**
	 * Every category of the tree, parents before their children; loads the tree if it is empty.
	 */
	public List<Category> getCategoryList() {
		if (!rootCategory.hasChildren())
			loadCatalog();
		List<Category> list = new ArrayList<Category>();
		addCategories(rootCategory, list);
		return list;
	}

	/**
	 * Pre-order walk: for A with children B and C, where B has child D, the list is A, B, D, C.
	 */
	private void addCategories(Category parent, List<Category> list) {
		if (parent.hasChildren()) {
			for (Category child : parent.getChildren()) {
				list.add(child);
				addCategories(child, list);
			}
		}
	}

	public String getCategoryKey(String code) {
		// The fields are joined with no separator, so type "1", firm "ab", product "c", model "9"
		// give "1abc9". Unlike getCategoryByCode, this does not reload an empty tree.
		Category category = rootCategory.getChildByCode(code, rootCategory);
		return (category == null) ? null : category.getType() + category.getFirm()
				+ category.getProduct() + category.getModel();
	}

	// 压缩包命名为productId.zip，解压到products/productId目录下，目录中包含productId.json

	public boolean extractProductZip() {
		// The zip is unpacked only when the extracted folder looks stale. The result is true only
		// when unzipFile finished without an IOException, and the tree is not reloaded here.
		if (!isZipUpToDate()) {
			String productfolder = Constant.cloudWindowUrl + File.separator
					+ getZipName();
			try {
				ZipUtil.unzipFile(productfolder, Constant.cloudWindowUrl
						+ File.separator + "products" + File.separator
						+ productId);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void updateFromZip() {
		String productfolder = "products" + File.separator + productId;
		String zipname = getZipName();
		File file = new File(Constant.cloudWindowUrl + File.separator + zipname);
		// 先删除目录及其文件
		if (new File(Constant.cloudWindowUrl + File.separator + productfolder)
				.exists())
			ImageFileHelper.deleteDirectory(Constant.cloudWindowUrl
					+ File.separator + productfolder);
		// Without a zip the folder stays deleted and the in-memory tree is not reloaded. With a
		// zip, loadCatalog runs even if unzipping failed.
		if (file.exists()) {
			try {
				ZipUtil.unzipFile(Constant.cloudWindowUrl + File.separator
						+ zipname, Constant.cloudWindowUrl + File.separator
						+ productfolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadCatalog();
		}
	}

	/**
	 * Up to date means the extracted folder holds at least as many files as the zip has entries,
	 * as counted by ImageFileHelper.countFiles, and the JSON file exists.
	 */
	private boolean isZipUpToDate() {
		String productfolder = "products" + File.separator + productId;
		String zipname = getZipName();
		String jsonFile = productId + ".json";
		File file = new File(Constant.cloudWindowUrl + File.separator + zipname);
		if (file.exists()) {
			ZipFile zf = null;
			try {
				zf = new ZipFile(file);
				long innerfilecount = zf.size();
				File fold = new File(Constant.cloudWindowUrl + File.separator
						+ productfolder);
				long extractfilecount = ImageFileHelper
						.countFiles(fold, true);
				File file2 = new File(Constant.cloudWindowUrl + File.separator
						+ productfolder + File.separator + jsonFile);
				// With 12 zip entries, 12 files on disk and the JSON present, this returns true;
				// with 11 files on disk it falls through to false.
				if (innerfilecount <= extractfilecount && file2.exists())
					return true;
			} catch (ZipException e) {
				Logger.d(TAG, "zip文件已损坏，或不是zip文件");
			} catch (IOException e1) {
				Logger.d(TAG, "读取zip文件出错");
			} finally {
				if (zf != null) {
					try {
						zf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// This log runs on every path that does not return true while the zip exists,
			// including after a read error.
			Logger.d(TAG, "文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
		}
		return false;
	}

	public boolean isInCatalog(String sn) {
		// This is a plain substring test on the whole JSON text, so sn may match inside a name or
		// description. It is false whenever no JSON file was loaded.
		return (catalogJson != null) && catalogJson.contains(sn);
	}

	public boolean hasProduct(String sn) {
		// Falls back to a model lookup, which can reload the tree from disk.
		return isInCatalog(sn) || (this.getCategoryByModel(sn) != null);
	}

	public String getProductId() {
		return productId;
	}

}

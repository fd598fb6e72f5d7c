/*
 * Shows the .jpg and .png files of the folder named by the intent's folder extra as a grid of
 * square thumbnails, in descending path order. processLogic fills the static imagePaths list,
 * which the adapter and the click listener both index by grid position. Tapping a thumbnail has
 * the media scanner scan that file; when the scan yields a content URI, the file opens with an
 * ACTION_VIEW intent, and the scanner connection is dropped after each scan.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.ViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 图片详情界面
 */
public class ImageBrowserActivity extends BaseActivity implements MediaScannerConnection.MediaScannerConnectionClient {

	private GridView gridView;
	private File[] imageFiles;
	/**
	 * Filled by processLogic and read by ImageAdapter and ItemClickListener by position; being
	 * static, it outlives the activity instance.
	 */
	public static List<String> imagePaths;
	public static int unusedCount;
	private ImageAdapter adapter;
	private MediaScannerConnection conn;
	/**
	 * Path to scan once the scanner connects; set in scanFile and read in onMediaScannerConnected.
	 */
	private String mFilePath;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_image_brower);
	}

	@Override
	protected void findViewById() {
		gridView = (GridView) findViewById(R.id.sdcard_ivs);
	}

	@Override
	protected void setListener() {
		gridView.setOnItemClickListener(new ItemClickListener());
		gridView.setOnItemLongClickListener(new ItemLongClickListener());

	}

	@Override
	public void back(View v) {
		finish();
	}

	/**
	 * Only the exact suffix decides: a.jpg passes, but a.JPG and a.jpeg do not.
	 */
	private boolean isImageFile(String filePath) {
		return (!TextUtils.isEmpty(filePath)) && (filePath.endsWith(".jpg") || filePath.endsWith(".png"));
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		String folderPath = null;
		if (intent != null) {
			folderPath = intent.getStringExtra("folder");
		}

		if (TextUtils.isEmpty(folderPath)) {
			finish();
		} else {
			imageFiles = new File(folderPath).listFiles();
			imagePaths = new ArrayList<String>();
			for (File file : imageFiles) {
				String imageFilePath = file.getPath();
				if (isImageFile(imageFilePath)) {
					imagePaths.add(imageFilePath);
				}
			}
			// 按路径降序排列
			Collections.sort(imagePaths, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareDesc((String) o1, (String) o2);
				}

				public int compareDesc(String a, String b) {
					return b.compareTo(a);
				}
			});
			adapter = new ImageAdapter(this);
			gridView.setAdapter(adapter);
		}
	}

	@Override
	protected void addSelf() {

	}

	@Override
	protected void removeSelf() {
	}

	class ImageAdapter extends BaseAdapter {
		private int thumbSize;

		public ImageAdapter(ImageBrowserActivity context) {
			this.owner = context;
			// Each cell is a square whose side is a third of the screen width.
			this.thumbSize = ViewManager.getScreenWidth() / 3;
		}

		private ImageBrowserActivity owner;

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call; convertView is not reused.
			View view = View.inflate(owner, R.layout.webcamera_photo_layout, null);
			final ImageView iv = (ImageView) view.findViewById(R.id.fileImage);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

			ImageView videoflag = (ImageView) view.findViewById(R.id.video_flag);

			String filePath = imagePaths.get(position);
			boolean isImage = filePath != null && filePath.endsWith(".png") || filePath.endsWith(".jpg");
			if (isImage) {
				final File file = new File(filePath);
				if (file.exists()) {
					// Calls ImageFileHelper.setImageAsync from a new thread started for each bound
					// cell.
					new Thread(new Runnable() {
						@Override
						public void run() {
							ImageFileHelper.setImageAsync(owner, file, iv);
						}
					}).start();
				}
				// Cells showing images hide the video marker.
				videoflag.setVisibility(View.GONE);
			}
			return view;
		}

	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returns false, so the long press is not consumed.
			return false;
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String path = imagePaths.get(position);
			if (!TextUtils.isEmpty(path)) {
				scanFile(path);
			}
		}
	}

	/**
	 * Drops any earlier scanner connection before opening a new one, so only the latest tap's path
	 * is scanned.
	 */
	private void scanFile(String path) {
		mFilePath = path;
		if (conn != null) {
			conn.disconnect();
		}
		conn = new MediaScannerConnection(this, this);
		conn.connect();
	}

	/**
	 * Scans the path saved by scanFile; a null MIME type lets the scanner infer it from the file
	 * extension.
	 */
	@Override
	public void onMediaScannerConnected() {
		conn.scanFile(mFilePath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		try {
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				ImageBrowserActivity.this.startActivity(intent);
			}
		} finally {
			conn.disconnect();
			conn = null;
		}
	}
}

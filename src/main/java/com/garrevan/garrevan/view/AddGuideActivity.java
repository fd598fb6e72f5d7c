/*
 * Shows a swipeable series of device setup guide pages, then starts the next step of the bind,
 * rebind, reset or manual-add flow. processLogic reads the launch extras, fills in a model name
 * from ProductCatalog when none was passed, and requests the guides; the reply or the failure
 * arrives later through dispatchMessage. A successful reply is sorted by index and turned into one
 * inflated page per guide in pageViews, a list GuidePagerAdapter shares by reference. Each page's
 * picture comes from the AddPic cache or from a download that is recorded in pictureNames when it
 * finishes. refreshView picks the loading, retry or pager layout from guideInfos and loading, and
 * openNextStep decides which screen follows.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceGuideInfo;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备引导添加页面
 */
@SuppressLint("UseSparseArrays")
public class AddGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	public static final String FROM_GUIDE = "from_guide";
	
	/***
	 * 设备型号
	 */
	protected String deviceModel;
	private ViewPager viewPager;
	private GuidePagerAdapter pagerAdapter;
	private ArrayList<View> pageViews;
	private ArrayList<String> imageNames;
	private ImageView descPicView;
	private ImageView[] indicators;
	private int currentIndicator;
	private Button nextStepButton;
	private Button nextStepButton2;
	private TextView titleView2;
	private TextView deviceTypeView;
	private TextView updateWifiTip;
	private TextView updateWifiTip2;
	private View loadingFailView;
	private View loadingProgressView;
	private View exceptionLayout;
	private View viewPagerLayout;
	private ImageView failImage;
	private WifiUtil wifiUtil;
	//绑定或更改wifi
	private int operType;
	private String deviceModelName;
	//设备ID
	private String deviceId;
	/**
	 * Stays null until the first successful reply; refreshView and onPageScrolled treat null as
	 * nothing loaded yet.
	 */
	private List<DeviceGuideInfo> guideInfos = null;
	/**
	 * True only while a guide request is outstanding, so refreshView shows the spinner rather than
	 * the retry view.
	 */
	private boolean loading = false;
	/**
	 * Set by each requestGuideInfo call; only the retry click passes true, so a failed first load
	 * shows no toast.
	 */
	private boolean showErrorToast = false;
	//图片的名字
	private Map<Integer, String> pictureNames;
	private LinearLayout indicatorLayout;

	/**
	 * Counts onPageScrolled callbacks seen while the last page is the leftmost visible one; it is
	 * cleared only after it triggers openNextStep.
	 */
	int pageScrollCount = 0;
	/**
	 * Keeps the auto-advance from firing more than once; onResume clears it so coming back to this
	 * screen rearms it.
	 */
	boolean autoNextTriggered = false;

	@Override
	@SuppressLint("InflateParams")
	protected void dispatchMessage(Message message) {
		switch (message.what) {
		// Reached when the guide request fails, and also posted by requestGuideInfo when there is
		// no network; guideInfos is left unchanged, so refreshView shows the retry view if nothing
		// has loaded.
		case 2020:
			loading = false;
			closeDialog();
			Logger.error(TAG, "\u8bf7\u6c42\u6dfb\u52a0\u5f15\u5bfc\u4fe1\u606f\u65e0\u54cd\u5e94." + message.obj);
			if (showErrorToast) {
				String failMsg = (String) message.obj;
				if (failMsg != null) {
					CommonUtils.showShortToast(failMsg);
				}
			}
			refreshView();
			break;
		case 2019:
			deviceTypeView.setText(deviceModelName);
			loading = false;
			closeDialog();
			// The message object is cast without a check, so it must be a List of DeviceGuideInfo.
			guideInfos = (List<DeviceGuideInfo>) message.obj;
			// Sorting puts the pages in ascending getIndex order instead of the order the server
			// sent.
			if (guideInfos.size() > 1) {
				sortByIndex(guideInfos);
			}
			// i and j advance together, so j is the page position used both as the pictureNames
			// key and as the download position reported back in the image messages.
			for (int i = 0, j = 0; i < guideInfos.size(); i++, j++) {
				View guideItemView = inflater.inflate(R.layout.add_guide_item, null);
				TextView descTextView = (TextView) guideItemView.findViewById(R.id.desc_txt);
				descTextView.setText(Html.fromHtml(guideInfos.get(i).getDesc()));
				descTextView.setMovementMethod(new ScrollingMovementMethod());
				String imageAddress = guideInfos.get(i).getImage();
				imageNames.add(imageAddress);

				// The cache file name is everything after the last slash: an address ending in
				// /guide/a.png gives a.png, and an address with no slash is used whole.
				String imageName = imageAddress.substring(imageAddress.lastIndexOf("/") + 1);
				// A cached picture is recorded now; otherwise a download starts and the page keeps
				// its wait bar until a success or failure message for position j arrives.
				if (ImageFileHelper.hasFileInDir("AddPic", imageName)) {
					pictureNames.put(j, imageName);
				} else {
					ServerRequests.downloadResourceFile(j, imageAddress);
				}
				nextStepButton = (Button) guideItemView.findViewById(R.id.next_step_btn);
				// Only the last page shows its next-step button; with three guides, pages 0 and 1
				// hide it and page 2 shows it.
				if (i < guideInfos.size() - 1) {
					nextStepButton.setVisibility(View.GONE);
				} else {
					nextStepButton.setVisibility(View.VISIBLE);
				}
				final int position = i;
				nextStepButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// position is captured per page; the else branch moves the pager one page
						// forward.
						if (position >= guideInfos.size() - 1) {
							openNextStep();
						} else {
							viewPager.setCurrentItem(position + 1);
						}
					}
				});
				pageViews.add(guideItemView);
			}
			// pageViews is the adapter's own list, so this refresh is what makes the new pages
			// appear.
			pagerAdapter.notifyDataSetChanged();
			// Indicators are built only when there is more than one page; with a single page the
			// array stays null, and selectIndicator returns early because position 0 equals the
			// initial currentIndicator.
			if (pageViews.size() > 1) {
				createIndicators();
			} else {
				indicatorLayout.setVisibility(View.GONE);
			}
			refreshView();
			break;
		case 3005:
		case 3014:
			finish();
			break;
		case 3022:
			finish();
			break;
		case 9007:
			JSONObject imgSuccInfo = (JSONObject) message.obj;
			try {
				int position = imgSuccInfo.getInt("position");
				Logger.info(TAG, "\u56fe\u7247" + position + "\u52a0\u8f7d\u5b8c\u6210.");
				String fileName = imgSuccInfo.getString("fileName");
				pictureNames.put(position, fileName);
				// pictureNames is updated before the bounds check, so a picture for a page that is
				// not yet built is still found when instantiateItem later creates that page.
				if (position < 0 || position >= pageViews.size()) {
					break;
				}
				View pageView = pageViews.get(position);
				descPicView = (ImageView) pageView.findViewById(R.id.desc_pic);
				descPicView.setVisibility(View.VISIBLE);
				pageView.findViewById(R.id.wait_bar).setVisibility(View.GONE);
				Bitmap bitmap = ImageFileHelper.loadCachedBitmap("AddPic", pictureNames.get(position));
				descPicView.setImageBitmap(bitmap);
			} catch (JSONException e) {
				Logger.error(TAG, "\u670d\u52a1\u5668\u8fd4\u56de\u4fe1\u606f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u89e3\u6790\u8bbe\u5907\u5f15\u5bfc\u4fe1\u606f\u5931\u8d25");
				e.printStackTrace();
			}
			break;
		case 9008:
			Logger.error(TAG, "\u8bf7\u6c42\u56fe\u7247\u65e0\u54cd\u5e94." + message.obj);
			JSONObject imgFailInfo = (JSONObject) message.obj;
			try {
				int position = imgFailInfo.getInt("position");
				Logger.info(TAG, "\u56fe\u7247" + position + "\u52a0\u8f7d\u5b8c\u6210.");
				// An empty name still counts as a key, so instantiateItem stops showing the wait
				// bar for this page.
				pictureNames.put(position, "");
				if (position < 0 || position >= pageViews.size()) {
					break;
				}
				View pageView = pageViews.get(position);
				descPicView = (ImageView) pageView.findViewById(R.id.desc_pic);
				descPicView.setVisibility(View.VISIBLE);
				pageView.findViewById(R.id.wait_bar).setVisibility(View.GONE);
				// The page shows the R.color.cd colour in place of a picture.
				descPicView.setImageResource(R.color.cd);
			} catch (JSONException e) {
				Logger.error(TAG, "\u670d\u52a1\u5668\u8fd4\u56de\u4fe1\u606f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u89e3\u6790\u8bbe\u5907\u5f15\u5bfc\u4fe1\u606f\u5931\u8d25");
				e.printStackTrace();
			}
			break;
		case 9017:
			//设备被解绑或重置时关闭页面
			if (message.obj instanceof String) {
				Msg msg = MsgUtil.findMsgById((String) message.obj);
				// Closes only when this screen was opened for an existing device (operType 3 or 4)
				// and the message reports that same device being unbound or reset.
				if (deviceId != null && msg != null && (operType == 4 || operType == 3) && deviceId.equals(msg.getDeviceId())
						&& ("unbind".equals(msg.getOfficialId()) || "reset".equals(msg.getOfficialId()))) {
					Logger.info(TAG, "device has been deleted,finish");
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sorts in place by ascending getIndex; Collections.sort is stable, so guides with equal
	 * indices keep their server order.
	 */
	private void sortByIndex(List<DeviceGuideInfo> list) {
		Collections.sort(list, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				DeviceGuideInfo info0 = (DeviceGuideInfo) arg0;
				DeviceGuideInfo info1 = (DeviceGuideInfo) arg1;

				return compareByIndex(info0, info1);
			}

			//根据序号排序
			public int compareByIndex(DeviceGuideInfo info0, DeviceGuideInfo info1) {
				int index0 = info0.getIndex();
				int index1 = info1.getIndex();

				if (index0 < index1) {
					return -1;//排前面
				} else if (index0 == index1) {
					return 0;
				} else {
					return 1;//排后面
				}
			}
		});
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_guide);
		wifiUtil = new WifiUtil(this);
	}

	@Override
	protected void findViewById() {
		// TAG is a static field declared in BaseActivity, so assigning it here changes the tag
		// seen by every subclass until another screen assigns it again.
		TAG = AddGuideActivity.class.getSimpleName();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		titleView2 = (TextView) findViewById(R.id.title);
		deviceTypeView = (TextView) findViewById(R.id.title_device_type);
		nextStepButton2 = (Button) findViewById(R.id.next_step_btn2);
		indicatorLayout = (LinearLayout) findViewById(R.id.ll);
		loadingFailView = findViewById(R.id.loading_fail);
		loadingProgressView = findViewById(R.id.loading_progress);
		exceptionLayout = findViewById(R.id.exception_layout);
		viewPagerLayout = findViewById(R.id.view_pager_layout);
		updateWifiTip = (TextView) findViewById(R.id.update_wifi_tip_tx);
		updateWifiTip2 = (TextView) findViewById(R.id.update_wifi_tip_tx2);
		failImage = (ImageView) findViewById(R.id.fail_img);
	}

	@Override
	protected void setListener() {
		// Both listeners lead to onClick, which tells the views apart by id.
		loadingFailView.setOnClickListener(this);
		nextStepButton2.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView2.setText(R.string.title_activity_addDevice);
		failImage.setImageResource(R.drawable.icon_face_data);
		pageViews = new ArrayList<View>();
		imageNames = new ArrayList<String>();
		pictureNames = new HashMap<Integer, String>();
		deviceModel=getIntent().getStringExtra("device_model");
		operType=getIntent().getIntExtra("oper_type",1);
		deviceModelName=getIntent().getStringExtra("device_model_name");
		deviceId=getIntent().getStringExtra("deviceId");
		// A name is looked up only when none was passed in; a six-character model is treated as a
		// category code and any other length as a model, so a value like AB1234 goes to
		// getCategoryByCode.
		if (TextUtils.isEmpty(deviceModelName) && deviceModel != null) {
			Category category;
			if (deviceModel.length() == 6) {
				category = ProductCatalog.getInstance().getCategoryByCode(deviceModel);
			} else {
				category = ProductCatalog.getInstance().getCategoryByModel(deviceModel);
			}
			if (category != null) {
				deviceModelName = category.getName();
			}
		}
		// The device type stays blank until case 2019 fills in deviceModelName.
		deviceTypeView.setText("");
		if(operType==2){
			titleView2.setText(R.string.me_hand_add);
		}else if(operType==3){
			titleView2.setText(R.string.menu_update_wifi);
			updateWifiTip.setVisibility(View.VISIBLE);
			updateWifiTip2.setVisibility(View.VISIBLE);
		}else if(operType==4){
			titleView2.setText(R.string.start_reset);
		}
		// The reply is handled in dispatchMessage, whose success case uses the pagerAdapter set
		// just below.
		requestGuideInfo(false);
		pagerAdapter = new GuidePagerAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// Runs once here so the screen shows the spinner or the retry view before any reply
		// arrives.
		refreshView();
	}

	private void requestGuideInfo(boolean showError) {
		this.showErrorToast = showError;
		if (!NetworkUtil.isNetworkAvailable(this)) {
			if (showError) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
			}
			// With no network the same message as a server failure is used, and loading stays
			// false.
			HandlerRegistry.sendMsg(2020);
		} else {
			// Request type 2 for manual add, 1 for every other operType.
			int type=operType!=2?1:2;
			ServerRequests.loadDeviceGuides(deviceModel,type);
			loading = true;
		}
	}

	private void createIndicators() {
		// One indicator per guide, tagged with its index so onClick can recognise a tapped
		// indicator by its tag.
		indicators = new ImageView[guideInfos.size()];
		for (int i = 0; i < guideInfos.size(); i++) {
			indicators[i] = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i != 0) {
				// A 10-pixel left margin separates the dots; the first dot has none.
				lp.setMargins(10, 0, 0, 0);
			}
			lp.gravity = Gravity.CENTER_VERTICAL;
			indicators[i].setLayoutParams(lp);
			indicators[i].setImageResource(R.drawable.page_indicator);
			indicators[i].setOnClickListener(this);
			indicators[i].setTag(i);
			indicatorLayout.addView(indicators[i]);
		}
		// The first dot starts focused to match the pager's initial page 0.
		currentIndicator = 0;
		indicators[currentIndicator].setImageResource(R.drawable.page_indicator_focused);
		indicatorLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Scroll callbacks can arrive before any guides have loaded; there is nothing to count
		// then.
		if (guideInfos == null) {
			return;
		}
		if (!autoNextTriggered) {
			// arg0 is the leftmost visible page, so this counts callbacks while the user drags on
			// the last page; after four, for example a short overscroll drag, openNextStep runs
			// once.
			if (arg0 == guideInfos.size() - 1) {
				pageScrollCount++;
			}
			if (pageScrollCount >= 4) {
				autoNextTriggered = true;
				openNextStep();
				pageScrollCount = 0;
			}
		}
	}

	@Override
	public void onPageSelected(int arg0) {
		selectIndicator(arg0);
	}

	@Override
	public void onClick(View view) {
		int position = 0;
		// Only indicators carry a tag, set in createIndicators; tapping one jumps the pager and
		// moves the focus.
		if (view.getTag() != null) {
			position = (Integer) view.getTag();
			scrollToPage(position);
			selectIndicator(position);
			return;
		}
		int id = view.getId();
		if (id == R.id.loading_fail) {
			// A retry shows a toast if it fails, and refreshView shows the spinner when the
			// request was actually sent.
			requestGuideInfo(true);
			refreshView();
		} else if (id == R.id.next_step_btn2) {
			openNextStep();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rearms the auto-advance for when the user comes back from the next step.
		autoNextTriggered = false;
	}

	private void scrollToPage(int position) {
		// guideInfos must already be loaded; out-of-range positions are ignored.
		if (position < 0 || position >= guideInfos.size()) {
			return;
		}
		viewPager.setCurrentItem(position);
	}

	private void selectIndicator(int position) {
		// Ignores out-of-range positions and the position already focused, then moves the focused
		// image from the old dot to the new one.
		if (position < 0 || position > guideInfos.size() - 1) {
			return;
		}
		if (currentIndicator == position) {
			return;
		}
		indicators[position].setImageResource(R.drawable.page_indicator_focused);
		indicators[currentIndicator].setImageResource(R.drawable.page_indicator);
		currentIndicator = position;
	}

	private void openNextStep() {
		// Wi-Fi must be on for any next step; otherwise only a toast is shown.
		if (!wifiUtil.isWifiEnabled()) {
			CommonUtils.showShortToast(this, R.string.tip_wifi_not_open);
		} else {
			Intent intent;
			if (operType == 2) {
				//手动添加需先连接服务器
				if (!MachtalkSDK.getMessageManager().isServerConnected()) {
					// While a connection is in progress only a toast is shown, otherwise the login
					// page opens; in both cases no bind screen starts.
					if (MachtalkSDK.getMessageManager().isConnectingServer()) {
						CommonUtils.showShortToast(this, R.string.tip_connectting_server);
					} else {
						Intent loginIntent = PageIntents.createIntent("app_login");
						startActivity(loginIntent);
					}
					return;
				}
				intent = new Intent(this, APBindDeviceActivity.class);
				intent.putExtra("bindDevice", "bind");
			} else {
				// Other modes go to the bind-step page with oper_type, the model and its name;
				// operType 3 and 4 also pass deviceId with bindDevice set to rebind or reset, and
				// any other value passes bind.
				intent = PageIntents.createIntent("app_bind_step");
				intent.putExtra("oper_type", operType);
				if (operType == 3) {
					intent.putExtra("bindDevice","rebind");
					intent.putExtra("deviceId",deviceId);
				}else if(operType == 4){
					intent.putExtra("deviceId",deviceId);
					intent.putExtra("bindDevice","reset");
				} else {
					intent.putExtra("bindDevice", "bind");
				}
				intent.putExtra("device_model", deviceModel);
				intent.putExtra("device_model_name", deviceModelName);
			}
			//传递设备Code
			String deviceCode= getIntent().getStringExtra("deviceCode");
			// deviceCode is forwarded only if this screen received one.
			if(deviceCode!=null){
				intent.putExtra("deviceCode",deviceCode);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	private void refreshView() {
		// Any running animation is stopped first, so the spinner restarts only when still loading.
		LoadingAnimator.stopLoading(loadingProgressView);
		// Before guides arrive: the spinner while loading, otherwise the retry view plus the
		// fallback next-step button, so the user can go on without the guides.
		if (guideInfos == null) {
			if (loading) {
				LoadingAnimator.startLoading(loadingProgressView);
				loadingProgressView.setVisibility(View.VISIBLE);
				loadingFailView.setVisibility(View.GONE);
			} else {
				loadingProgressView.setVisibility(View.GONE);
				loadingFailView.setVisibility(View.VISIBLE);
				nextStepButton2.setVisibility(View.VISIBLE);
			}
			exceptionLayout.setVisibility(View.VISIBLE);
			viewPagerLayout.setVisibility(View.GONE);
		} else {
			exceptionLayout.setVisibility(View.GONE);
			viewPagerLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the loading animation so it does not outlive the screen.
		LoadingAnimator.stopLoading(loadingProgressView);
	}

	/**
	 * Wraps the shared pageViews list directly; pages are inflated once in dispatchMessage and
	 * reused here.
	 */
	private class GuidePagerAdapter extends PagerAdapter {
		private List<View> pages;

		public GuidePagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so an identity check is enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages.get(position);
			descPicView = (ImageView) page.findViewById(R.id.desc_pic);
			View waitBar = page.findViewById(R.id.wait_bar);
			// A known picture name shows the image at once; otherwise the wait bar stays until
			// case 9007 or 9008 updates this page.
			if (pictureNames.containsKey(position)) {
				waitBar.setVisibility(View.GONE);
				descPicView.setVisibility(View.VISIBLE);
				Drawable dr = ImageFileHelper.loadCachedDrawable("AddPic", pictureNames.get(position));
				descPicView.setImageDrawable(dr);
			} else {
				waitBar.setVisibility(View.VISIBLE);
				descPicView.setVisibility(View.GONE);
			}
			// Android throws when adding a view that already has a parent, so the page is first
			// removed in case it is still attached.
			container.removeView(pages.get(position));
			container.addView(pages.get(position));
			return pages.get(position);
		}
	}

}

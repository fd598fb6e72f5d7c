/*
 * Binds a list of smart scenes to list rows, each showing a title, one trigger icon, up to three
 * action icons with a "more" marker, an on/off switch and an execute button. The deviceMode flag
 * is fixed at construction and chooses which condition and action lists are read, which scene
 * identifier is sent to ServerRequests, and the row colours and background. getView fills a
 * recycled ItemHolder and calls setConditionIcon and setResultIcons, which both use loadIcon, and
 * applyBackground. Switch taps pass network and server-connection checks and then reach
 * switchScene, which validates the scene before sending a switch request.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.util.Server;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.List;

public class SceneListAdapter extends BaseAdapter {

	private static String TAG = SceneListAdapter.class.getSimpleName();

	private Context context;
	private List<SmartScene> scenes;
	/**
	 * Padding in pixels, applied only to icons drawn from device or product images; the fixed
	 * drawables get zero padding, so every bind resets it first.
	 */
	private int iconPadding = 16;
	/** true为设备模式，false为单设备模式 **/
	private boolean deviceMode;

	/**
	 * The list reference is stored as given, so changes the caller makes to that list show up in
	 * later getCount and getView calls.
	 */
	public SceneListAdapter(Context context, List<SmartScene> scenes, boolean deviceMode) {
		this.context = context;
		this.scenes = scenes;
		this.deviceMode = deviceMode;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, giving zero rows.
		return scenes != null ? scenes.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Every position gives null here and 0 from getItemId, so callers must read the scene from
		// their own list rather than through the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// View-holder pattern: a new row inflates the layout and stores its holder as the row's
		// tag, and a recycled row reads it back, so findViewById runs once per row view.
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_smart_scene_list, parent, false);
			holder = new ItemHolder();
			convertView.setTag(holder);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.item_scene_list_layout);
			holder.titleTv = (TextView) convertView.findViewById(R.id.item_scene_list_title_tv);
			holder.executeTv = (TextView) convertView.findViewById(R.id.item_scene_list_execute_tv);
			holder.conditionIv = (ImageView) convertView.findViewById(R.id.item_scene_list_condition_iv);
			holder.pinIv = (ImageView) convertView.findViewById(R.id.item_scene_list_pin_iv);
			holder.result1Iv = (ImageView) convertView.findViewById(R.id.item_scene_list_result1_iv);
			holder.result2Iv = (ImageView) convertView.findViewById(R.id.item_scene_list_result2_iv);
			holder.result3Iv = (ImageView) convertView.findViewById(R.id.item_scene_list_result3_iv);
			holder.moreIv = (ImageView) convertView.findViewById(R.id.item_scene_list_more_iv);
			holder.switchIv = (ImageView) convertView.findViewById(R.id.item_scene_list_switch_iv);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		// Every view below is rewritten on each bind, because a recycled row may still show a
		// different scene's icons, colours and listeners.
		final SmartScene scene = scenes.get(position);
		holder.titleTv.setText(scene.getName());
		setConditionIcon(holder.conditionIv, deviceMode ? scene.getSceneFromVOS() : scene.getSceneFroms());
		if (deviceMode) {
			setResultIcons(holder.result1Iv, holder.result2Iv, holder.result3Iv, holder.moreIv, scene.getSceneToVOS());
		} else {
			setResultIcons(holder.result1Iv, holder.result2Iv, holder.result3Iv, holder.moreIv, scene.getSceneTos());
		}
		// Switch icon rule: enable 1 with status 0 shows off, enable 1 with any other status shows
		// on, and any other enable value shows the enable drawable; for example enable 0 with
		// status 1 gives scene_switch_enable.
		if (scene.getEnable() == 1) {
			if (scene.getStatus() == 0) {
				holder.switchIv.setImageResource(R.drawable.scene_switch_off);
			} else {
				holder.switchIv.setImageResource(R.drawable.scene_switch_on);
			}
		} else {
			holder.switchIv.setImageResource(R.drawable.scene_switch_enable);
		}
		// A new listener is set on every bind so that it captures this row's current position
		// rather than one left over from recycling.
		holder.switchIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				} else {
					switchScene(position);
				}
			}
		});
		// Execution is sent only when the scene is enabled and its status is not 0; otherwise a
		// hint toast is shown.
		holder.executeTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				} else if (scene.getEnable() == 1 && scene.getStatus() != 0) {
					// Device mode sends type 0 and the numeric id as a string (id 42 becomes
					// "42"); the other mode sends type 1 and the rid.
					ServerRequests.applySmartScene(deviceMode ? 0 : 1, deviceMode ? (scene.getId() + "") : scene.getRid(), scenes.get(position).getName());
				} else {
					CommonUtils.showShortToast(R.string.smart_scene_execute_scene_hint);
				}
			}
		});
		// Device mode draws white text and pins over the scene's own background image, while the
		// other mode uses grey items on a fixed background.
		if (deviceMode) {
			holder.titleTv.setTextColor(context.getResources().getColor(R.color.white));
			holder.executeTv.setTextColor(context.getResources().getColor(R.color.white));
			holder.pinIv.setImageResource(R.drawable.scene_pin_white);
			holder.moreIv.setImageResource(R.drawable.scene_more_white);
			applyBackground(holder.layout, scene.getFileId());
			// The execute button's background depends on status being exactly 1, while the switch
			// icon above treats any non-zero status as on.
			if (scene.getEnable() == 1 && scene.getStatus() == 1) {
				holder.executeTv.setBackgroundResource(R.drawable.bg_scene_list_bottom_white15);
			} else {
				holder.executeTv.setBackgroundResource(R.drawable.bg_scene_list_bottom_white30);
			}
		} else {
			holder.titleTv.setTextColor(context.getResources().getColor(R.color.c3));
			holder.executeTv.setTextColor(context.getResources().getColor(R.color.c3));
			holder.pinIv.setImageResource(R.drawable.scene_pin_gray);
			holder.moreIv.setImageResource(R.drawable.scene_more_gray);
			holder.layout.setBackgroundResource(R.drawable.bg_scene_list);
			if (scene.getEnable() == 1 && scene.getStatus() == 1) {
				holder.executeTv.setBackgroundResource(R.drawable.bg_scene_list_bottom_black15);
			} else {
				holder.executeTv.setBackgroundResource(R.drawable.bg_scene_list_bottom_black30);
			}
		}
		return convertView;
	}

	/**
	 * 设置触发条件的图片
	 */
	private void setConditionIcon(ImageView imageView, List<SmartSceneCondition> conditions) {
		// Padding is cleared first because only the type 4 branch sets it, and a recycled view
		// could otherwise keep it.
		imageView.setPadding(0, 0, 0, 0);
		// Only the first condition decides the icon: types 0 to 3 map to fixed drawables, type 4
		// loads a device image, and anything else falls back to scene_device_bg with a log line.
		if (conditions == null || conditions.size() == 0) {
			imageView.setImageResource(R.drawable.scene_device_bg);
			Logger.d(TAG, "======判断得到的如果条件要展示的图片有误1");
		} else if (conditions.get(0).getType() == 0) {
			imageView.setImageResource(R.drawable.scene_manual);
		} else if (conditions.get(0).getType() == 1) {
			imageView.setImageResource(R.drawable.scene_timing);
		} else if (conditions.get(0).getType() == 2) {
			imageView.setImageResource(R.drawable.scene_pm);
		} else if (conditions.get(0).getType() == 3) {
			imageView.setImageResource(R.drawable.scene_weather);
		} else if (conditions.get(0).getType() == 4) {
			// In device mode only the product file id is passed, so loadIcon has no group or
			// device avatar to fall back on.
			if (deviceMode) {
				loadIcon(imageView, conditions.get(0).getProductFileId(), null, null);
			} else {
				loadIcon(imageView, conditions.get(0).getFileId(), conditions.get(0).getGid(), conditions.get(0).getDeviceId());
			}
			imageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		} else {
			imageView.setImageResource(R.drawable.scene_device_bg);
			Logger.d(TAG, "======判断得到的如果条件要展示的图片有误2");
		}
	}

	/**
	 * 设置触发动作的图片
	 */
	private void setResultIcons(ImageView imageView1, ImageView imageView2, ImageView imageView3, ImageView imageView4, List<SmartSceneAction> actions) {
		// Only three action slots exist; the fourth view is the "more" marker and never shows an
		// action.
		ImageView[] imageViews = { imageView1, imageView2, imageView3 };
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[i].setPadding(0, 0, 0, 0);
		}
		// All slots and the marker are hidden before showing any, so a row recycled from a scene
		// with more actions does not keep stale icons.
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[i].setVisibility(View.GONE);
		}
		imageView4.setVisibility(View.GONE);
		if (actions == null || actions.size() == 0) {
			return;
		}
		int count = actions.size();
		// For example, 5 actions show slots 1 to 3 plus the marker, while 2 actions show slots 1
		// and 2 and leave slot 3 and the marker hidden.
		if (count > 3) {
			count = 3;
			imageView4.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < count; i++) {
			imageViews[i].setVisibility(View.VISIBLE);
			// Device mode ignores the action type and always loads the product image; the other
			// mode picks a fixed drawable for types 1 to 3 and an image for type 4.
			if (deviceMode) {
				loadIcon(imageViews[i], actions.get(i).getProductFileId(), null, null);
				imageViews[i].setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			} else if (actions.get(i).getType() == 1) {
				imageViews[i].setImageResource(R.drawable.scene_switch_linkage);
			} else if (actions.get(i).getType() == 2) {
				imageViews[i].setImageResource(R.drawable.scene_execute_linkage);
			} else if (actions.get(i).getType() == 3) {
				imageViews[i].setImageResource(R.drawable.scene_phone);
			} else if (actions.get(i).getType() == 4) {
				loadIcon(imageViews[i], actions.get(i).getFileId(), actions.get(i).getGid(), actions.get(i).getDeviceId());
				imageViews[i].setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			} else {
				imageViews[i].setImageResource(R.drawable.scene_device_bg);
				Logger.d(TAG, "======判断得到的那么结果要展示的图片有误");
			}
		}
	}

	/**
	 * Uses a cached avatar only when url is null: the group id is tried first, and the device id
	 * is tried only when the group id is null. A cache miss, an unknown device or a non-null url
	 * all fall through to ImageLoader with scene_device_bg as the placeholder; a group-id miss
	 * never tries the device id.
	 */
	private void loadIcon(ImageView imageView, String url, String groupId, String deviceId) {

		if (url == null) {

			if (groupId != null) {
				Bitmap bitmap = AvatarCache.getBitmap(groupId, true);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					return;
				}
			} else if (deviceId != null) {
				BaseDevice device = DeviceManager2.getInstance().findDeviceById(deviceId);
				if (device != null) {
					Bitmap bitmap = AvatarCache.getBitmap(device.getModelId(), true);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						return;
					}
				}
			}

		}

		ImageLoader.showImageOrPlaceholder(imageView, url, R.drawable.scene_device_bg);
	}

	// 设置Item的背景图片
	private void applyBackground(final LinearLayout layout, final String fileId) {
		// The row remembers which file its background is for, so a late download for a scene
		// the row no longer shows is not applied.
		layout.setTag(R.id.item_scene_list_layout, fileId);
		// 默认背景为白色
		if (fileId == null) {
			// With no file id the row keeps a plain white background and no download starts.
			layout.setBackgroundResource(R.color.white);
		} else {

			String imageUrl;

			// A value that already holds an http or https URL is used as is; otherwise it is
			// treated as a file id on the server's download path.
			if (fileId.contains("http://") || fileId.contains("https://")) {
				imageUrl = fileId;
			} else {
				imageUrl = Server.baseUrl + "/file/download/" + fileId;
			}

			// 本地存在不用读取服务器,直接拿出来
			int index = imageUrl.lastIndexOf("/");
			String filename = imageUrl.substring(index + 1);
			filename = CommonUtils.stripImageExtension(filename);

			// A cached file is decoded and applied right away on the calling thread, with no
			// request sent.
			if (ImageFileHelper.hasFileInDir("information", filename)) {
				Drawable background = createBackground(filename);
				layout.setBackground(background);
			} else {
				// The Handler is created in getView, so its callback runs on the list's UI thread,
				// where setting the background is allowed.
				Handler handler = new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case 1:
							// If the row has since been rebound to a scene with another file id
							// (its tag changed), the download result is dropped instead of
							// painting the wrong background.
							if (!fileId.equals(layout.getTag(R.id.item_scene_list_layout))) {
								break;
							}
							// The download reports the stored filename in msg.obj; other message
							// codes are ignored but still marked handled by returning true.
							String filename = (String) msg.obj;
							Drawable background = createBackground(filename);
							layout.setBackground(background);
							break;
						}
						return true;
					}
				});
				ServerRequests.downloadFile(imageUrl, "information", handler);

			}
		}
	}

	/**
	 * Reads the bitmap from the "information" cache, rounds its corners with radius 10 and wraps
	 * it as a Drawable.
	 */
	private Drawable createBackground(String filename) {
		Bitmap bitmap = ImageFileHelper.loadCachedBitmap("information", filename);
		bitmap = ActivityInitializer.roundCorners(bitmap, 10f);
		Drawable background = ImageFileHelper.toDrawable(bitmap);
		return background;
	}

	/*
	 * 切换Scenes
	 */
	private void switchScene(int position) {
		// Device mode: enable -1 blocks switching, status 0 means the request turns the scene on
		// and must first resolve concrete devices, and any other status turns it off.
		if (deviceMode) {
			/*
			 * 设备模式
			 */
			if (scenes.get(position).getEnable() == -1) {
				CommonUtils.showShortToast(R.string.smart_scene_switch_scene_hint);
			} else if (scenes.get(position).getStatus() == 0) {

				/*
				 * 这里需要判断是否有可用的触发条件和结果
				 */
				boolean isCondition = true, isResult = true;
				// Four parallel lists: each entry's order number and device id are added at the
				// same index, and that pairing is what the request carries.
				ArrayList<Integer> conditionOrderNoList = new ArrayList<Integer>();
				ArrayList<String> conditionDeviceIdList = new ArrayList<String>();
				ArrayList<Integer> resultOrderNoList = new ArrayList<Integer>();
				ArrayList<String> resultDeviceIdList = new ArrayList<String>();
				for (SmartSceneCondition sceneCondition : scenes.get(position).getSceneFromVOS()) {
					if (sceneCondition.getType() == 4) {
						if (sceneCondition.getExtra() == null || sceneCondition.getExtra().size() == 0) {
							// 主要是这里，要么得不到Extra集合，整个条件作废，要么得到的Extra集合为空，那么整个条件作废
							isCondition = false;
							Logger.d(TAG, "switchSmartScene======判断有误1");
							break;
						}
						// With several candidate devices, the first entry whose actual is 1 is
						// chosen; for example actual values [0, 1, 1] give hitIndex 1, and all
						// zeros make the whole scene fail.
						if (sceneCondition.getExtra().size() > 1) {
							int hitIndex = -1;// 多选一的模式是否有具体的选择结果
							for (int i = 0, len = sceneCondition.getExtra().size(); i < len; i++) {
								if (sceneCondition.getExtra().get(i).getActual() == 1) {
									hitIndex = i;
									break;
								}
							}
							if (hitIndex == -1) {
								isCondition = false;
								break;
							} else {
								conditionOrderNoList.add(sceneCondition.getOrderNo());
								conditionDeviceIdList.add(sceneCondition.getExtra().get(hitIndex).getDeviceId());
							}
						} else {
							conditionOrderNoList.add(sceneCondition.getOrderNo());
							conditionDeviceIdList.add(sceneCondition.getExtra().get(0).getDeviceId());
						}
					}
				}
				// Actions are checked only if every type 4 condition resolved; note that action
				// entries are matched on type 0 here, not type 4.
				if (isCondition) {
					for (SmartSceneAction sceneAction : scenes.get(position).getSceneToVOS()) {
						if (sceneAction.getType() == 0) {
							if (sceneAction.getExtra() == null || sceneAction.getExtra().size() == 0) {
								// 主要是这里，要么得不到Extra集合，整个结果作废，要么得到的Extra集合为空，那么整个结果作废
								isResult = false;
								Logger.d(TAG, "switchSmartScene======判断有误2");
								break;
							}
							if (sceneAction.getExtra().size() > 1) {
								int hitIndex = -1;// 多选一的模式是否有具体的选择结果
								for (int i = 0, len = sceneAction.getExtra().size(); i < len; i++) {
									if (sceneAction.getExtra().get(i).getActual() == 1) {
										hitIndex = i;
										break;
									}
								}
								if (hitIndex == -1) {
									isResult = false;
									break;
								} else {
									resultOrderNoList.add(sceneAction.getOrderNo());
									resultDeviceIdList.add(sceneAction.getExtra().get(hitIndex).getDeviceId());
								}
							} else {
								resultOrderNoList.add(sceneAction.getOrderNo());
								resultDeviceIdList.add(sceneAction.getExtra().get(0).getDeviceId());
							}
						}
					}
				}
				// Any failed resolution shows a hint and sends nothing, so no partial device lists
				// reach the server.
				if (isCondition == false || isResult == false) {
					CommonUtils.showShortToast(R.string.smart_scene_switch_scene_hint);
				} else {
					ServerRequests.switchSmartScene(0, 1, scenes.get(position).getId() + "", conditionOrderNoList, conditionDeviceIdList, resultOrderNoList, resultDeviceIdList, position);
				}

			} else {
				// Here status is non-zero and enable is not -1; enable values other than 1 are
				// only logged, and the off request is still sent with no lists.
				if (scenes.get(position).getEnable() != 1) {
					Logger.d(TAG, "switchSmartScene======判断有误3");
				}
				// status：0关，1开
				ServerRequests.switchSmartScene(0, 0, scenes.get(position).getId() + "", null, null, null, null, position);
			}

		} else {
			/*
			 * 单设备模式
			 */
			if (scenes.get(position).getEnable() == 0) {
				CommonUtils.showShortToast(R.string.smart_scene_switch_scene_hint);
			} else {
				// status：0关，1开
				ServerRequests.switchSmartScene(1, scenes.get(position).getStatus() == 0 ? 1 : 0, scenes.get(position).getRid(), null, null, null, null, position);
			}
		}
	}

	/**
	 * Caches one row's child views, stored as the row view's tag by getView.
	 */
	private class ItemHolder {
		private LinearLayout layout;
		private TextView titleTv;
		private TextView executeTv;
		private ImageView conditionIv;
		private ImageView pinIv;
		private ImageView result1Iv;
		private ImageView result2Iv;
		private ImageView result3Iv;
		private ImageView moreIv;
		private ImageView switchIv;
	}

}

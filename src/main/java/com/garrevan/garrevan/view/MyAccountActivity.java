/*
 * Shows and edits the signed-in user's profile: the nickname, gender, phone and avatar rows open
 * other screens or dialogs, and server results come back as handler messages through
 * dispatchMessage. showUser paints the nickname, gender, phone and avatar from a User, falling
 * back to UserSession.currentUser, and runs on start, on resume, on refresh messages and on logout
 * clicks. A gender change goes through SexDialog and ServerRequests.modifyUser. An avatar change
 * goes through PhotoPicker, JPEG compression and ServerRequests.uploadAvatar. The flags
 * isSexChanged, isIconUploading and flag record which change is pending, so onUserUpdated knows
 * how to react to the shared update-result messages.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.KickoutHandler;
import com.garrevan.garrevan.helper.PhotoPicker;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.export.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyAccountActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout iconLayout, nickLayout, genderLayout, phoneLayout, pwdLayout;
	private TextView nickText, genderText, phoneText;
	private User user;
	private CommonDialog dialog;
	private View headPhotoView;
	private Resources resources;
	/**
	 * Pending-change markers read by onUserUpdated: isSexChanged is set after a gender pick,
	 * isIconUploading when an avatar upload starts, and flag when the phone screen is opened; each
	 * is cleared once its result is handled.
	 */
	private boolean isSexChanged = false , isIconUploading = false, flag = false;// 是否正在修改头像
	/**
	 * Last compressed avatar JPEG. showUser writes it into the cache folder when the avatar file
	 * is not cached yet and then clears it; it is also cleared when it is too large or on a failed
	 * logout-result message.
	 */
	private byte[] image;
	private Button logoutButton;
	/**
	 * Gender codes, stored in User as decimal strings; SexDialog.onClick produces the same 0, 1
	 * and 2.
	 */
	public static final int SEX_MALE = 0;
	public static final int SEX_FEMALE = 1;
	public static final int SEX_SECRET = 2;

	/**
	 * Gender code from before any pending change, set by showUser and by a successful update; a
	 * failed update rolls the user back to it. Defaults to SEX_SECRET.
	 */
	private int sex = 2;

	private PhotoPicker photoPicker;
	private static final String FACE_IMAGE_NAME = "faceImage.png";

	@Override
	protected void dispatchMessage(Message msg) {
		// Routes handler messages by code: codes that share a case (1001 and 1021, 1048 and 9023)
		// get the same handling, and unlisted codes go to handleOtherMessage.
		switch (msg.what) {
		case 1003:
			onUserInfoResult(msg, true);
			break;
		case 1004:
			onUserInfoResult(msg, false);
			break;
		case 1001:
		case 1021:
			onUserRefresh(msg);
			break;
		case 1005:
			onUserUpdated(msg, true);
			break;
		case 1006:
			onUserUpdated(msg, false);
			break;
		case 9025:
			onLogoutResult(msg, true);
			break;
		case 9026:
			onLogoutResult(msg, false);
			break;
		case 1048:
		case 9023:
			onRequestResult(msg, true);
			break;
		case 1031:
			showAvatar(msg);
			break;
		default:
			handleOtherMessage(msg);
			break;
		}
	}

	/**
	 * Empty hook for subclasses, so unlisted codes are ignored here.
	 */
	protected void handleOtherMessage(Message msg) {
	}

	/**
	 * On success only the first set flag is handled, in the order gender, avatar, phone: a gender
	 * change only re-reads sex from user, while an avatar or phone change fetches the profile
	 * again through reloadUserData. On failure the user's sex is put back from the field sex,
	 * which still holds the value from before the pick, and the label is rewritten.
	 */
	protected void onUserUpdated(Message msg, boolean success) {
		if (success) {
			closeDialog();
			if (isSexChanged) {
				isSexChanged = false;
				// Commits the new code into the field, so a later failed update rolls back to this
				// value.
				if (user != null && !TextUtils.isEmpty(user.getSex())) {
					sex = Integer.parseInt(user.getSex());
				}
			} else if (isIconUploading) {
				isIconUploading = false;
				reloadUserData();
			}else if (flag) {
				flag = false;
				reloadUserData();
			}
		} else {
			closeDialog();
			// A string in msg.obj is the server's message; when msg.obj is null, the generic
			// unconnected tip is shown.
			if (msg.obj != null) {
				String str = (String) msg.obj;
				if (str != null) {
					CommonUtils.showShortToast(str);
				}
			} else {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
			}
			isSexChanged = false;
			// Falls back to 2 (secret) with no user; otherwise, for example, a sex of 1 followed
			// by a failed pick of 0 puts "1" back into user.
			int tempSex = 2;
			if (user != null) {
				tempSex = sex;
				user.setSex("" + tempSex);
			}

			String tempStr = null;
			if (tempSex == SEX_MALE) {
				tempStr = resources.getString(R.string.my_male);
			} else if (tempSex == SEX_FEMALE) {
				tempStr = resources.getString(R.string.my_female);
			} else {
				tempStr = resources.getString(R.string.secret);
			}

			if (genderText != null) {
				genderText.setText(tempStr);
			}
		}
	}

	/**
	 * Success closes the dialog and fetches the profile again; failure also drops any pending
	 * avatar by clearing isIconUploading and image, then shows the error.
	 */
	protected void onLogoutResult(Message msg, boolean success) {
		if (success) {
			closeDialog();
			reloadUserData();
		} else {
			closeDialog();
			isIconUploading = false;
			image = null;
			if (msg.obj != null) {
				String str = (String) msg.obj;
				if (str != null) {
					CommonUtils.showShortToast(str);
				}
			} else {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
			}
		}
	}

	/**
	 * Success closes the dialog and fetches the profile again; failure toasts msg.obj when it is a
	 * non-null string.
	 */
	protected void onRequestResult(Message msg, boolean success) {
		if (success) {
			closeDialog();
			reloadUserData();
		} else {
			String str = (String) msg.obj;
			if (str != null) {
				CommonUtils.showShortToast(str);
			}
		}

	}

	/**
	 * On success msg.obj carries the fetched User, which showUser adopts as the field user; on
	 * failure it carries an optional error string.
	 */
	protected void onUserInfoResult(Message msg, boolean success) {
		if (success) {
			User user = (User) msg.obj;
			showUser(user);
		} else {
			String str = (String) msg.obj;
			if (str != null) {
				CommonUtils.showShortToast(str);
			}
		}
	}

	/**
	 * msg.obj is a cache file name, such as the one showUser sends after writing the uploaded
	 * bytes; the cached drawable becomes the head photo background.
	 */
	protected void showAvatar(Message msg) {
		CommonUtils.setBackgroundCompat(headPhotoView, ImageFileHelper.loadCachedDrawable(null, (String) msg.obj));
	}

	/**
	 * A null User makes showUser fall back to UserSession.currentUser.
	 */
	protected void onUserRefresh(Message msg) {
		User tempUser = null;
		showUser(tempUser);
	}

	@Override
	protected void onResume() {
		// Repaints from the session user each time the screen returns, for example after the
		// nickname or phone screen finishes.
		super.onResume();
		User tempUser = null;
		showUser(tempUser);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_my_account);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		iconLayout = (RelativeLayout) findViewById(R.id.account_icon_layout);
		nickLayout = (RelativeLayout) findViewById(R.id.account_nick_layout);
		genderLayout = (RelativeLayout) findViewById(R.id.account_gender_layout);
		phoneLayout = (RelativeLayout) findViewById(R.id.account_phone_layout);
		pwdLayout = (RelativeLayout) findViewById(R.id.account_pwd_layout);
		nickText = (TextView) findViewById(R.id.account_nick_txt);
		genderText = (TextView) findViewById(R.id.account_gender_txt);
		phoneText = (TextView) findViewById(R.id.account_phone_txt);
		logoutButton = (Button) findViewById(R.id.logout_btn);
		headPhotoView = findViewById(R.id.head_photo);
	}

	@Override
	protected void setListener() {
		iconLayout.setOnClickListener(this);
		nickLayout.setOnClickListener(this);
		genderLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		pwdLayout.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.my_account);
		photoPicker = new PhotoPicker(this);
		resources = getResources();
		User tempUser = null;
		showUser(tempUser);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.account_icon_layout) {
			photoPicker.showChooser(getString(R.string.head_photo));
		} else if (id == R.id.account_nick_layout) {
			startActivity(PageIntents.createIntent("app_nick"));
		} else if (id == R.id.account_gender_layout) {
			showGenderDialog();
		} else if (id == R.id.account_phone_layout) {
			// Opens the register screen with oper_type 4 and no skip button when a non-normal
			// login type has no phone yet, otherwise with oper_type 3; flag makes the next
			// successful user update fetch the profile again.
			Intent intent = PageIntents.createIntent("app_register");
			if (TextUtils.isEmpty(user.getTelephone()) && user.getType() != Constant.USER_LOGIN_TYPE.NORMAL) {
				intent.putExtra("oper_type", 4);
				intent.putExtra("showSkipBt", false);
			} else {
				intent.putExtra("oper_type", 3);
			}
			startActivity(intent);
			flag = true;
		} else if (id == R.id.account_pwd_layout) {
			startActivity(PageIntents.createIntent("app_modify_pwd"));
		} else if (id == R.id.logout_btn) {
			showLogoutDialog();
			User tempUser = null;
			showUser(tempUser);
		}
	}

	public void reloadUserData() {
		// Only sends a fetch when the SDK reports a server connection; otherwise the call does
		// nothing.
		if (MachtalkSDK.getMessageManager().isServerConnected()) {
			ServerRequests.loadUserInfo();
		}
	}

	private void showUser(User u) {
		// The chosen User becomes the field that the later handlers and the gender dialog read and
		// change.
		if (u == null) {
			user = UserSession.currentUser;
		} else {
			user = u;
		}
		if (!TextUtils.isEmpty(user.getNickname())) {
			nickText.setText(user.getNickname());
		} else {
			nickText.setText("");
		}
		if (user != null && !TextUtils.isEmpty(user.getSex())) {
			sex = Integer.parseInt(user.getSex());
			if (sex == SEX_MALE) {
				genderText.setText(getResources().getString(R.string.my_male));
			} else if (SEX_FEMALE == sex) {
				genderText.setText(getResources().getString(R.string.my_female));
			} else if (SEX_SECRET == sex) {
				genderText.setText(getResources().getString(R.string.my_secret));
			}
		} else {
			genderText.setText(getResources().getString(R.string.my_secret));

		}
		// A null phone on a non-normal login shows the not-bound text and hides the password row;
		// a non-null phone, even an empty one, is shown as it is.
		if (user.getTelephone() != null) {
			phoneText.setText(user.getTelephone());
		} else {
			if (user.getType() != Constant.USER_LOGIN_TYPE.NORMAL) {
				phoneText.setText(R.string.phone_not_bound);
				pwdLayout.setVisibility(View.INVISIBLE);
			} else {
				phoneText.setText("");
			}
		}

		if (!TextUtils.isEmpty(user.getAvatar())) {
			// The cache key is the last path segment of the avatar URL, for example
			// ".../a/b/x.png" gives "x.png"; a cached copy is shown directly.
			String fileName = user.getAvatar().substring(user.getAvatar().lastIndexOf("/") + 1);
			if (ImageFileHelper.hasFile(fileName)) {
				CommonUtils.setBackgroundCompat(headPhotoView, ImageFileHelper.loadCachedDrawable(null, fileName));
			} else {
				// When this activity has just compressed an upload, those bytes are written into
				// the cache folder under the name cut at its first dot (for example "x.png" gives
				// "x") and message 1031 shows them, so no download is needed; image is cleared
				// afterwards whatever happens.
				if (image != null) {
					String name = fileName.substring(0, fileName.indexOf("."));
					File file = new File(com.garrevan.base.define.Constant.cloudWindowUrl + File.separator + name);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);
						fos.write(image);
						HandlerRegistry.sendMsg(1031, name);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						image = null;
					}
				} else {
					// With no local bytes, the avatar is requested from the server.
					ServerRequests.downloadAvatar(user.getAvatar());
				}
			}
		} else {
			headPhotoView.setBackgroundResource(R.drawable.me_ic_login);
		}

	}

	/**
	 * 显示修改性别对话框
	 */
	private void showGenderDialog() {
		final SexDialog sexDialog = new SexDialog(this);
		// Kept in the dialog field so onDestroy can dismiss it.
		dialog = sexDialog;
		dialog.setTitle(getResources().getString(R.string.my_gender));
		// Local preselection read from user, defaulting to secret; it shadows the field, so the
		// field keeps the value from before the change for rollback.
		int sex = 2;
		if (user != null && !TextUtils.isEmpty(user.getSex())) {
			sex = Integer.parseInt(user.getSex());
		}
		updateGenderIcons(sexDialog, sex);

		sexDialog.setOnSexSelectedListener(new SexDialog.OnSexSelectedListener() {

			@Override
			public void onSexSelected() {
				// Without a network the dialog stays open and nothing is changed.
				if (!NetworkUtil.isNetworkAvailable(MyAccountActivity.this)) {
					CommonUtils.showShortToast(MyAccountActivity.this, R.string.tip_network_unavailable);
					return;
				}

				int tempSex = sexDialog.getSelectedSex();

				updateGenderIcons(sexDialog, tempSex);

				// The user and the label are updated before the request is sent; onUserUpdated
				// restores them if the update fails.
				if (user != null) {
					user.setSex("" + tempSex);
				}

				String tempStr = null;
				if (tempSex == SEX_MALE) {
					tempStr = resources.getString(R.string.my_male);
				} else if (tempSex == SEX_FEMALE) {
					tempStr = resources.getString(R.string.my_female);
				} else {
					tempStr = resources.getString(R.string.secret);
				}
				genderText.setText(tempStr);
				isSexChanged = true;
				ServerRequests.modifyUser(user);
				sexDialog.dismiss();
			}
		});
		dialog.show();
	}

	private void updateGenderIcons(SexDialog sexDialog, int tempSex) {
		// Shows only the icon for the given code; any code outside 0 to 2, such as the dialog's
		// initial -1, leaves the icons as they are.
		switch (tempSex) {
		case MyAccountActivity.SEX_MALE:
			sexDialog.getMaleIcon().setVisibility(View.VISIBLE);
			sexDialog.getFemaleIcon().setVisibility(View.GONE);
			sexDialog.getSecretIcon().setVisibility(View.GONE);
			break;
		case MyAccountActivity.SEX_FEMALE:
			sexDialog.getMaleIcon().setVisibility(View.GONE);
			sexDialog.getFemaleIcon().setVisibility(View.VISIBLE);
			sexDialog.getSecretIcon().setVisibility(View.GONE);
			break;
		case MyAccountActivity.SEX_SECRET:
			sexDialog.getMaleIcon().setVisibility(View.GONE);
			sexDialog.getFemaleIcon().setVisibility(View.GONE);
			sexDialog.getSecretIcon().setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void showLogoutDialog() {
		dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		dialog.setTitle(getResources().getString(R.string.me_logout));
		dialog.setContent(getResources().getString(R.string.me_logout_content));
		// Confirming calls KickoutHandler.kickout with a null argument.
		dialog.setConfirmButton(null, new CommonDialog.ClickCallback() {
			@Override
			public void onAction() {
				KickoutHandler.kickout((String) null);
			}
		});
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked: a grant opens the camera, anything else shows a toast.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			photoPicker.openCamera();
		} else {
			CommonUtils.showShortToast("Camera Denied");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are skipped. Codes 0 and 1 hand the picked data to PhotoPicker with
		// 150 and 150; code 2 reads PhotoPicker's output file and uploads it.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 0:
				photoPicker.handlePickResult(data, 0, 150, 150);
				break;
			case 1:
				photoPicker.handlePickResult(data, 1, 150, 150);
				break;
			case 2:
				try {
					File saveFile = photoPicker.getOutputFile();
					InputStream in = getContentResolver().openInputStream(Uri.fromFile(saveFile));
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}

					// Compresses at JPEG quality 60 and rejects anything over 102400 bytes; for
					// example, a 120 KB result clears image and returns without uploading.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
					image = baos.toByteArray();

					if (image.length > 100 * 1024) {
						CommonUtils.showShortToast(R.string.avatar_max_size);
						image = null;
						return;
					}

					// The bytes are sent as Base64 text under the fixed name faceImage.png;
					// isIconUploading lets onUserUpdated fetch the profile again once the server
					// confirms.
					String fileBuff = Base64.encodeToString(image, Base64.DEFAULT);
					if (NetworkUtil.isNetworkAvailable(this)) {
						showDialog(getString(R.string.avatar_uploading));// 正在处理
						ServerRequests.uploadAvatar(FACE_IMAGE_NAME, fileBuff);
						isIconUploading = true;
					} else {
						CommonUtils.showShortToast(R.string.tip_network_unavailable);
					}
				} catch (Exception e) {
					// Any failure while reading, decoding or uploading the file is only logged.
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
		// super runs for every request code, including cancelled results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 修改用户性别对话框
	 */
	public static class SexDialog extends CommonDialog implements View.OnClickListener {
		private RelativeLayout maleLayout;
		private RelativeLayout femaleLayout;
		private RelativeLayout secretLayout;
		private ImageView maleIcon;
		private ImageView femaleIcon;
		private ImageView secretIcon;
		private OnSexSelectedListener listener;
		/**
		 * Stays -1 until a row is tapped; each row click sets 0, 1 or 2, matching the SEX_
		 * constants, before the listener is notified.
		 */
		private int selectedSex = -1;

		public SexDialog(Context context) {
			super(context);
			countdownEnabled = false;
			// Replaces the base dialog's content with the sex layout, so titleView and contentView
			// are bound again from it; touching outside cancels the dialog.
			dialog.setContentView(R.layout.sex_dialog);

			dialog.setCanceledOnTouchOutside(true);

			titleView = (TextView) dialog.findViewById(R.id.title);
			contentView = (TextView) dialog.findViewById(R.id.content);
			maleIcon = (ImageView) dialog.findViewById(R.id.sex_male_img);
			femaleIcon = (ImageView) dialog.findViewById(R.id.sex_female_img);
			secretIcon = (ImageView) dialog.findViewById(R.id.sex_secret_img);
			maleLayout = (RelativeLayout) dialog.findViewById(R.id.sex_male_layout);
			femaleLayout = (RelativeLayout) dialog.findViewById(R.id.sex_female_layout);
			secretLayout = (RelativeLayout) dialog.findViewById(R.id.sex_secret_layout);
			maleLayout.setOnClickListener(this);
			femaleLayout.setOnClickListener(this);
			secretLayout.setOnClickListener(this);
		}

		public ImageView getMaleIcon() {
			return maleIcon;
		}

		public ImageView getFemaleIcon() {
			return femaleIcon;
		}

		public ImageView getSecretIcon() {
			return secretIcon;
		}

		public void setOnSexSelectedListener(OnSexSelectedListener listener) {
			this.listener = listener;
		}

		public interface OnSexSelectedListener {
			public void onSexSelected();
		}

		public int getSelectedSex() {
			return selectedSex;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.sex_male_layout) {
				selectedSex = 0;
			} else if (v.getId() == R.id.sex_female_layout) {
				selectedSex = 1;
			} else if (v.getId() == R.id.sex_secret_layout) {
				selectedSex = 2;
			}
			if (listener != null) {
				listener.onSexSelected();
			}
		}
	}
}

/*
 * Collects a nickname, a password and an optional avatar after the code step, then sends the
 * registration request. It reads the "mobilePhone" and "valCodeToken" extras, the same keys
 * RegConfirmActivity.openNextPage sets, and sends the token with the new User through
 * ServerRequests.regUser. The outcome arrives as message 1019 or 1020 in dispatchMessage. The
 * avatar goes through PhotoPicker, then onActivityResult and loadAvatar, which leaves the encoded
 * image in AppGlobals.sessionId.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.util.UiHelper;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.PhotoPicker;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.EnumData;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RegFinishActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

	protected EditText nameEdit;
	private EditText pwdEdit;
	private ImageView hidePwdImage;
	private View pwdSwitch;
	protected Button finishButton;
	private View headPhoto;

	protected String mobilePhone;
	protected String valCodeToken;
	private PhotoPicker photoPicker;

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1019: // 注册
			this.handleFinishResult(msg, true);
			break;

		case 1020: // 注册
			this.handleFinishResult(msg, false);
			break;

		default:
			break;
		}
	}

	/**
	 * Success closes the dialog and finishes; failure closes it and shows the server text when
	 * there is one, leaving the form as it was for another try.
	 */
	protected void handleFinishResult(Message msg, boolean sucess) {
		if (sucess) {
			this.closeDialog();
			this.finish();

		} else {
			this.closeDialog();
			String errMsg = (String) msg.obj;
			if (errMsg != null)
				CommonUtils.showShortToast(errMsg);
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_reg_finish);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		nameEdit = (EditText) findViewById(R.id.set_name_edit);
		pwdEdit = (EditText) findViewById(R.id.set_pwd_edit);
		hidePwdImage = (ImageView) findViewById(R.id.hide_show_img);
		finishButton = (Button) findViewById(R.id.reg_finish_btn);
		pwdSwitch = findViewById(R.id.pwd_switch);
		headPhoto = findViewById(R.id.head_photo);
	}

	@Override
	protected void setListener() {
		hidePwdImage.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		pwdSwitch.setOnClickListener(this);

		pwdEdit.addTextChangedListener(this);
		nameEdit.addTextChangedListener(this);
		headPhoto.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.reg_finish);
		photoPicker = new PhotoPicker(this);
		Intent intent = this.getIntent();
		mobilePhone = intent.getStringExtra("mobilePhone");
		valCodeToken = intent.getStringExtra("valCodeToken");

		// The tag holds the visibility state: "1" means masked and "0" means shown, and onClick
		// toggles between them.
		pwdEdit.setTag("1");
		Drawable d = getResources().getDrawable(R.drawable.pwd_off).mutate();
		hidePwdImage.setImageDrawable(UiHelper.tintDrawable(d, ColorStateList.valueOf(Color.parseColor("#cccccc"))));

		// Clears the field that loadAvatar later fills, so a value left from an earlier visit does
		// not carry over.
		AppGlobals.sessionId = null;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.pwd_switch) {
			String hidepwd = (String) pwdEdit.getTag();
			// The state comes from the tag, not from the transformation method; an empty or other
			// tag does nothing.
			if (!TextUtils.isEmpty(hidepwd) && "0".equals(hidepwd)) {
				pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pwdEdit.setTag("1");
				CommonUtils.moveCursorToEnd(pwdEdit);
				
				Drawable d = getResources().getDrawable(R.drawable.pwd_off).mutate();
				hidePwdImage.setImageDrawable(UiHelper.tintDrawable(d, ColorStateList.valueOf(getResources().getColor(R.color.cc))));
				
			} else if (!TextUtils.isEmpty(hidepwd) && "1".equals(hidepwd)) {
				pwdEdit.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				pwdEdit.setTag("0");
				CommonUtils.moveCursorToEnd(pwdEdit);
				
				Drawable d = getResources().getDrawable(R.drawable.pwd_on).mutate();
				hidePwdImage.setImageDrawable(UiHelper.tintDrawable(d, ColorStateList.valueOf(getResources().getColor(R.color.theme_color_blue))));
			}
			
		} else if (id == R.id.reg_finish_btn) {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
			} else {
				String pwd = pwdEdit.getText().toString();
				boolean isRight = CommonUtils.isValidFormat(pwd);
				if (isRight) {
					// The username is the phone number with a random suffix, while the plain
					// number goes in telephone.
					String userNameString = CommonUtils.appendRandomSuffix(mobilePhone);
					String nickname = nameEdit.getText().toString();
					User user = new User();
					user.setUsername(userNameString);
					user.setNickname(nickname);
					user.setTelephone(mobilePhone);
					user.setPassword(pwd);
					showDialog(getResources().getString(R.string.tip_register_waiting));
					ServerRequests.regUser(user, EnumData.UserType.PHONE, valCodeToken);
					
				} else {
					CommonUtils.showShortToast(R.string.app_password_rule_2);
					
				}
				// The eye icon is hidden whenever the password field shows an error.
				if (pwdEdit.getError() != null) {
					hidePwdImage.setVisibility(View.GONE);
				} else {
					hidePwdImage.setVisibility(View.VISIBLE);
				}
			}
		} else if (id == R.id.head_photo) {
			photoPicker.showPickDialog(getString(R.string.head_photo));
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked and requestCode is ignored; any grant opens the
		// camera.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			photoPicker.openCamera();
		} else {
			CommonUtils.showShortToast("Camera Denied");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are skipped. Codes 0 and 1 go to a 150 x 150 crop with the same code,
		// and code 2 loads the cropped result.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case 0:
				photoPicker.cropPhoto(data, 0, 150, 150);
				break;

			case 1:
				photoPicker.cropPhoto(data, 1, 150, 150);
				break;
				
			case 2:
				loadAvatar();
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void loadAvatar() {
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(Uri.fromFile(photoPicker.getPhotoFile()));
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				// Compressing at JPEG quality 60 sets the size that is checked next; more than
				// 102400 bytes (100 KiB) is refused with a toast and nothing is stored or shown.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
				byte[] photoBytes = baos.toByteArray();
				
				if (photoBytes.length > 102400) {
					CommonUtils.showShortToast(R.string.avatar_max_size);
				} else {
					// The Base64 text is kept in AppGlobals.sessionId and the image is shown as
					// the background of the photo view.
					AppGlobals.sessionId = Base64.encodeToString(photoBytes, Base64.DEFAULT);
					CommonUtils.setBackgroundCompat(headPhoto, drawable);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence cs, int start, int before,
			int count) { // 监听账户名框设置完成按钮
		// Both values are read before filtering, so the button state below uses the text as it was
		// before any replacement.
		String nickName = CommonUtils.getTrimmedText((TextView) nameEdit);
		String pwd = CommonUtils.getTrimmedText((TextView) pwdEdit);
		if (nameEdit.hasFocus()) {
			if (!TextUtils.isEmpty(nickName)) {
				// The name is filtered in its trimmed form with mode 0, and the password in its
				// raw form with mode 1; only the focused field is rewritten.
				String o = CommonUtils.filterInput(nickName, 0);
				if (!nickName.equals(o)) {
					nameEdit.setText(o);
					nameEdit.setSelection(o.length());
				}
			}
		} else if (pwdEdit.hasFocus()) {
			if (!TextUtils.isEmpty(cs.toString())) {
				String o = CommonUtils.filterInput(cs.toString(), 1);
				if (!cs.toString().equals(o)) {
					pwdEdit.setText(o);
					pwdEdit.setSelection(o.length());
				}
			}
		}
		
		// This reduces to: disabled if either the password or the nickname is empty. For example,
		// name "a" with an empty password stays disabled.
		if (TextUtils.isEmpty(pwd) || !TextUtils.isEmpty(pwd) && TextUtils.isEmpty(nickName)) {
			finishButton.setEnabled(false);
		} else {
			finishButton.setEnabled(true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
}

/*
 * Verifies the SMS code for the flow picked by the "oper_type" extra: 2 is password reset, 3 is
 * phone change, 4 is phone binding with a new password, and any other value is registration.
 * Requests go out through ServerRequests, and their results come back as Message codes that
 * dispatchMessage routes to the handle methods. processLogic reads the extras, sets valCodeType
 * and starts the resend countdown and SMS monitor, so it needs the views bound by findViewById
 * first. Fields such as operType, mobilePhone, password and pendingBind carry state from the click
 * handlers to the later result callbacks.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.base.SmsCodeListener;
import com.garrevan.base.SmsMonitor;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.TextWatcherAdapter;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.machtalk.util.EnumData;

/**
 * 验证码注册
 */
public class RegConfirmActivity extends BaseActivity implements View.OnClickListener, SmsCodeListener {

	private EditText valCodeEdit;
	private ClearEditText pwdEdit;
	private ClearEditText rePwdEdit;
	private View setPwdLayout;

	private TextView titleText;

	private Button doneButton;
	private TextView resendButton;

	private String mobilePhone;
	private String password;

	private ResendTimer resendTimer;
	/**
	 * Created lazily in startSmsMonitor and stopped in onDestroy.
	 */
	SmsMonitor smsMonitor = null;
	/**
	 * Read from the "oper_type" extra with a default of 1, which falls into the registration
	 * branch of processLogic.
	 */
	private int operType;
	private EnumData.ValCodeType valCodeType;
	
	/**
	 * Set only just before bindPhoneNumber is sent, so onWxBindResult reacts only to a bind this
	 * screen started.
	 */
	private boolean pendingBind = false;

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1027: // 发送验证码
			handleResendResult(msg, false);
			break;
			
		case 1029: // 验证验证码
			handleValCodeResult(msg, true);
			break;
			
		case 1030:
			handleValCodeResult(msg, false);
			break;
			
		case 1048:
		case 9023:
			handleBindResult(msg, true);
			break;
			
		case 1049:
		case 9024:
			handleBindResult(msg, false);
			break;
			
		case 1046:
			onWxBindResult(true);
			break;
			
		case 1047:
			onWxBindResult(false);
			break;
			
		case 1015:
		case 1019:
			finish();
			break;
			
		// Unmatched codes go to handleExtraMessage, which is empty here and left as a hook for
		// subclasses.
		default:
			handleExtraMessage(msg);
			break;
		}
	}

	@Override
	protected void handleExtraMessage(Message msg) {
	}

	/**
	 * Acts only on failure: it stops the countdown and re-enables the resend button at once so the
	 * user can retry, then shows the server's error text if there is any.
	 */
	protected void handleResendResult(Message msg, boolean sucess) {
		if (!sucess) {
			if (resendTimer != null) {
				resendTimer.cancel();
			}
			resendButton.setText(R.string.resend);
			resendButton.setEnabled(true);
			String errMsg = (String) msg.obj;
			if (errMsg != null)
				CommonUtils.showShortToast(errMsg);
		}
	}

	/**
	 * On success it stores the new number in UserSession before finishing; the toast text depends
	 * on whether this was a bind (operType 4) or a change.
	 */
	protected void handleBindResult(Message msg, boolean sucess) {
		if (sucess) {
			closeDialog();
			if (operType == 4) {
				CommonUtils.showShortToast(R.string.tip_bind_phone_success);
			} else {
				CommonUtils.showShortToast(R.string.tip_change_phone_success);
			}
			
			UserSession.updateTelephone(mobilePhone);
			finish();
		} else {
			closeDialog();
			String errMsg = (String) msg.obj;
			if (errMsg != null)
				CommonUtils.showShortToast(errMsg);
		}
	}

	/**
	 * On success msg.obj carries the code token that openNextPage forwards; on failure a null
	 * message falls back to a generic code-error toast.
	 */
	protected void handleValCodeResult(Message msg, boolean sucess) {
		if (sucess) {
			openNextPage((String) msg.obj);
		} else {
			String errMsg = (String) msg.obj;
			if (errMsg != null)
				CommonUtils.showShortToast(errMsg);
			else
				CommonUtils.showShortToast(R.string.tip_valcode_error);
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_reg_confirm);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		valCodeEdit = (EditText) findViewById(R.id.reg_confirm_edit);
		titleText = (TextView) findViewById(R.id.reg_confirmtitle_txt);
		resendButton = (TextView) findViewById(R.id.confirm_resend_btn);
		doneButton = (Button) findViewById(R.id.done);
		
		setPwdLayout = findViewById(R.id.set_pwd_layout);
		pwdEdit = (ClearEditText) findViewById(R.id.pwd_edit);
		rePwdEdit = (ClearEditText) findViewById(R.id.re_pwd_edit);
	}

	@Override
	protected void setListener() {
		resendButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		valCodeEdit.addTextChangedListener(inputWatcher);
		pwdEdit.addTextChangedListener(inputWatcher);
		rePwdEdit.addTextChangedListener(inputWatcher);
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		mobilePhone = intent.getStringExtra("mobilePhone");
		operType = intent.getIntExtra("oper_type", 1);
		// 60000 ms with the one-argument constructor's 1000 ms tick gives a 60 second countdown.
		resendTimer = new ResendTimer(60000L);
		
		if (operType == 4) {
			titleView.setText(R.string.bind_phone);
			pwdEdit.setHint(R.string.login_pwd_hint);
			rePwdEdit.setHint(R.string.hint_input_pwd_ag);
		} else {
			titleView.setText(R.string.fill_check_code);
		}
		
		if (!TextUtils.isEmpty(mobilePhone)) {
			String showText = getResources().getString(R.string.check_code_has_send) + mobilePhone;
			titleText.setText(showText);
		}

		// The countdown starts on entry without sending anything here; only resendValCode sends a
		// code from this screen.
		if (resendTimer != null) {
			resendButton.setEnabled(false);
			resendTimer.start();
		}
		
		if (operType == 3) {
			doneButton.setText(R.string.finish);
			valCodeType = EnumData.ValCodeType.VALCODE_CHANGE_PHONE;
			
		} else if (operType == 4) {
			doneButton.setText(R.string.bind_now);
			valCodeType = EnumData.ValCodeType.VALCODE_BIND_PHONE;
			setPwdLayout.setVisibility(View.VISIBLE);
			
		} else if (operType == 2) {
			valCodeType = EnumData.ValCodeType.VALCODE_RESET_PASSWORD;
			
		} else { // 注册
			valCodeType = EnumData.ValCodeType.VALCODE_REGIST;
		}
		
		// Runs after valCodeType is set, because an SMS that arrives can trigger checkValCode,
		// which sends valCodeType.
		startSmsMonitor();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.confirm_resend_btn) {
			resendValCode();
			
		} else if (id == R.id.done) {
			if (!NetworkUtil.isNetworkAvailable(context)) {
				CommonUtils.showToast(context, R.string.tip_network_unavailable, Toast.LENGTH_SHORT);
			} else {
				// A null result is treated as no code entered.
				String valCode = CommonUtils.getTrimmedText(valCodeEdit);
				if (valCode == null) {
					valCodeEdit.requestFocus();
					CommonUtils.showShortToast(R.string.tip_input_valcode);
					
				} else if (3 == operType) {
					ServerRequests.changePhone(mobilePhone, valCode);
					showDialog(getString(R.string.saving));
					
				} else if (4 == operType) {
					if (validatePassword()) {
						String randomPw = CacheManager.getString("wxLoginRandomPw", null);
						// Binding needs the cached "wxLoginRandomPw" value; without it the bind is
						// refused locally and no request is sent.
						if (randomPw != null) {
							pendingBind = true;
							ServerRequests.bindPhoneNumber(mobilePhone, CommonUtils.getTrimmedText(valCodeEdit), randomPw, password);
							showDialog(getString(R.string.binding));
						} else
							CommonUtils.showShortToast(R.string.tip_bind_phone_fail);
					}
				} else {
					ServerRequests.checkValCode(mobilePhone, valCode, EnumData.UserType.PHONE, valCodeType);
				}
			}
		}
	}

	/**
	 * For type 3 it shows the saving dialog and stays on this screen; otherwise it passes
	 * mobilePhone and the token as extras and finishes so Back does not return here.
	 */
	private void openNextPage(String valCodeToken) {
		Intent intent;
		if (2 == operType) {
			intent = PageIntents.createIntent("app_find_pwd");
		} else if (3 == operType) {
			showDialog(getString(R.string.saving));
			return;
				
		} else {
			intent = PageIntents.createIntent("app_reg_finish");
		}
		intent.putExtra("mobilePhone", mobilePhone);
		intent.putExtra("valCodeToken", valCodeToken);
		startActivity(intent);

		finish();
	}

	/**
	 * Restarting the timer disables the button again; a failed send reported through code 1027
	 * cancels it in handleResendResult.
	 */
	private void resendValCode() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
		} else {
			ServerRequests.sendValCode(mobilePhone, EnumData.UserType.PHONE, valCodeType);
			if (resendTimer != null) {
				resendButton.setEnabled(false);
				resendTimer.start();
			}
		}
	}

	/**
	 * Errors are only printed, so the screen still works when the monitor cannot start and the
	 * user types the code by hand.
	 */
	private void startSmsMonitor() {
		try {
			if (smsMonitor == null) {
				smsMonitor = new SmsMonitor(this);
				smsMonitor.setSmsCodeListener(this);
			}
			smsMonitor.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void stopSmsMonitor() {
		try {
			if (smsMonitor != null) {
				smsMonitor.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	class ResendTimer extends CountDownTimer {

		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public ResendTimer(long millisInFuture) {
			this(millisInFuture, 1000);
		}

		@Override
		public void onFinish() {
			resendButton.setText(R.string.resend);
			resendButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			String previous = getString(R.string.tip_receive_valcode_need_time);
			// Whole seconds are shown by integer division, e.g. 59500 ms left shows 59.
			resendButton.setText(String.format(previous, millisUntilFinished / 1000));
		}
	}

	// 接收短信回调
	@Override
	public void onSmsCodeReceived(String text) {
		// When no token can be extracted the field stays as it was, but the cursor is still moved
		// to its end.
		final String token = CommonUtils.extractTimeToken(text);
		if (token != null) {
			valCodeEdit.setText(token);
			// Types 3 and 4 are never checked automatically because they need the user to press
			// done, and type 4 also needs the password fields; other types check the code after a
			// 2000 ms delay.
			if (4 != operType && 3 != operType) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ServerRequests.checkValCode(mobilePhone, token, EnumData.UserType.PHONE, valCodeType);
					}
				}, 2000);
			}
		}
		CommonUtils.moveCursorToEnd(valCodeEdit);
	}

	@Override
	protected void onDestroy() {
		// Stopping the monitor and cancelling the timer keeps SMS and tick callbacks from touching
		// this screen after it is destroyed.
		super.onDestroy();
		stopSmsMonitor();
		if (resendTimer != null) {
			resendTimer.cancel();
		}
	}
	
	/**
	 * On success it replaces the cached random password with a digest of the password just
	 * entered; the dialog is closed by handleBindResult, not here.
	 */
	protected void onWxBindResult(boolean sucess) {
		if (pendingBind) {
			pendingBind = false;
			if (sucess) {
				CacheManager.putAll(new String[] { "wxLoginRandomPw" }, new String[] { CommonUtils.digestHex(password, 32) });
			} else {
				closeDialog();
				CommonUtils.showShortToast(R.string.tip_bind_phone_fail);
			}
		}
	}
	
	/**
	 * Shared by all three fields: it filters the focused field's text, with mode 3 for the code
	 * field and 1 for the others, and recomputes whether done is enabled.
	 */
	private TextWatcherAdapter inputWatcher = new TextWatcherAdapter() {
		@Override
		public void onTextChanged(CharSequence input, int start, int before, int count) {
			if (!TextUtils.isEmpty(input.toString())) {
				String o = CommonUtils.filterInput(input.toString(), valCodeEdit.hasFocus() ? 3 : 1);
				if (!input.toString().equals(o)) {
					EditText target = null;
					if (valCodeEdit.hasFocus()) {
						target = valCodeEdit;
					} else if (pwdEdit.hasFocus()) {
						target = pwdEdit;
					} else if (rePwdEdit.hasFocus()) {
						target = rePwdEdit;
					}
						
					if (target != null) {
						// setText puts the cursor back at the start, so setSelection moves it to
						// the end of the filtered text.
						target.setText(o);
						target.setSelection(o.length());
					}
				}
			}
			
			// The && binds tighter than ||: done is off when the code is empty, or when the
			// password layout is visible and either password field is empty; with the layout
			// hidden, a code of "123456" alone enables it.
			if (TextUtils.isEmpty(CommonUtils.getTrimmedText(valCodeEdit))
					|| (TextUtils.isEmpty(CommonUtils.getTrimmedText(pwdEdit)) || TextUtils.isEmpty(CommonUtils.getTrimmedText(rePwdEdit))) && setPwdLayout.isShown()) {
				doneButton.setEnabled(false);
			} else {
				doneButton.setEnabled(true);
			}
		}
	};
	
	/**
	 * Sets the password field that the bind request and onWxBindResult read later. Checks run in
	 * order (empty, too short, mismatch, format), and only the first failure gets focus and a
	 * toast.
	 */
	protected Boolean validatePassword() {
		Boolean isCanRegist = true;
		password = pwdEdit.getText().toString().trim();
		String repwd = rePwdEdit.getText().toString().trim();
		if ("".equals(password)) {
			pwdEdit.requestFocus();
			CommonUtils.showShortToast(R.string.app_password_notnull);
			isCanRegist = false;
		} else if (password.length() < getResources().getInteger(R.integer.min_len_password)) {
			pwdEdit.requestFocus();
			CommonUtils.showShortToast(R.string.app_password_length);
			isCanRegist = false;
		} else if (!password.equals(repwd)) {
			rePwdEdit.requestFocus();
			CommonUtils.showShortToast(R.string.error_password_2_input);
			isCanRegist = false;
		} else if (!CommonUtils.isValidFormat(password)) {
			pwdEdit.requestFocus();
			CommonUtils.showShortToast(R.string.app_password_rule);
			isCanRegist = false;
		}
		return isCanRegist;
	}
}

/*
 * Edits the current user's nickname: the text field starts with the session nickname, input is
 * filtered as it is typed, and the finish button sends a User carrying only the trimmed nickname
 * through ServerRequests.modifyUser. The server result arrives as message 1005 or 1006; on success
 * the session nickname is updated, message 9013 is sent and the screen closes.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.machtalk.bean.export.User;

/**
 * 编辑用户昵称界面
 */
public class NickActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener {
	private ClearEditText nickEdit;
	private View finishButton;

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1005:
			onNickUpdated(msg, true);
			break;
		case 1006:
			onNickUpdated(msg, false);
			break;
		default:
			break;
		}
	}

	protected void onNickUpdated(Message msg, boolean success) {
		if (success) {
			// Saves the field's current trimmed text as the session nickname.
			UserSession
					.updateNickname(nickEdit.getText().toString().trim());
			HandlerRegistry.sendMsg(9013);
			finish();
		} else {
			String str = (String) msg.obj;
			if (str != null) {
				CommonUtils.showShortToast(str);
			}
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_nick);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		finishButton = findViewById(R.id.nick_finish_btn);
		nickEdit = (ClearEditText) findViewById(R.id.nick_edit);
		if (UserSession.currentUser.getNickname() != null) {
			nickEdit.setText(UserSession.currentUser.getNickname());
			CommonUtils.moveCursorToEnd(nickEdit);
		}
	}

	@Override
	protected void setListener() {
		finishButton.setOnClickListener(this);
		nickEdit.addTextChangedListener(this);
		nickEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returns true only for Enter key events, marking them handled; editor actions
				// that come without a key event are not consumed.
				return (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nick_finish_btn) {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				CommonUtils
						.showShortToast(getString(R.string.tip_network_unavailable));
				return;
			}

			// A new User holding only the nickname is sent, not the session user.
			User user = new User();
			user.setNickname(nickEdit.getText().toString().trim());
			ServerRequests.modifyUser(user);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// When the trimmed text is not blank, filtered text that differs from the input replaces
		// it and moves the cursor to the end, which fires this watcher again. The finish button is
		// enabled only for text that is not blank; for example, three spaces disable it.
		if (!TextUtils.isEmpty(CommonUtils.getTrimmedText(nickEdit))) {
			String content = CommonUtils.filterInput(s.toString(), 0);
			if (!s.toString().equals(content)) {
				nickEdit.setText(content);
				nickEdit.setSelection(content.length());
			}
		}
		if (!TextUtils.isEmpty(CommonUtils.getTrimmedText(nickEdit))) {
			finishButton.setEnabled(true);
		} else {
			finishButton.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}

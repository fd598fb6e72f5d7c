/*
 * Lets the user name a new group and create it on the server. Typed text is filtered while the
 * field has focus, and the add button is enabled only when the trimmed text is not empty.
 * selectDevices checks the network, shows a progress dialog and sends the request; code 2041 then
 * opens the device selection page with the new group id, and code 2042 shows the error text.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.ixritec.machtalk.bean.export.Group;

/**新建分组界面
 */
public class EditGroupNameActivity extends BaseActivity implements TextWatcher{
	protected ClearEditText groupNameEdit;
	private Button addGroupButton;

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 2041:
			handleGroupResult(msg, true);
			break;
		case 2042:
			handleGroupResult(msg, false);
			break;
		default:
			break;
		}
	}
	
	protected void handleGroupResult(Message msg, boolean success) {
		if (success) {
			closeDialog();
			Intent intent = PageIntents.createIntent("app_select_device");
			intent.putExtra("isAddGroup", true);
			// 获取分组ID
			intent.putExtra("groupId", (Integer)msg.obj);
			startActivity(intent);
			// Finishing means that going back from device selection does not return to this form.
			finish();
		} else {
			closeDialog();
			CommonUtils.showShortToast((String) msg.obj);
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.edit_group_name);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		groupNameEdit = (ClearEditText) findViewById(R.id.group_name);
		addGroupButton = (Button) findViewById(R.id.add_group_btn);
	}

	@Override
	protected void setListener() {
		groupNameEdit.addTextChangedListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.create_new_group);
	}

	public void selectDevices(View view) {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
			return;
		}
		// The dialog stays open until handleGroupResult closes it.
		showDialog(getString(R.string.operating), 30, false);
		Group group = new Group();
		group.setName(groupNameEdit.getText().toString());
		ServerRequests.addGroup(group);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Filtering runs only while the field has focus and holds text. Replacing the text starts
		// this callback again, and setSelection moves the cursor to the end of the filtered text.
		if (groupNameEdit.hasFocus() && !TextUtils.isEmpty(s.toString())) {
			String fixStr = CommonUtils.filterInput(s.toString(), 0);
			if (!s.toString().equals(fixStr)) {
				groupNameEdit.setText(fixStr);
				groupNameEdit.setSelection(fixStr.length());
			}
		}
		// The trimmed text decides the button state, so input made only of spaces keeps the button
		// disabled.
		String input = CommonUtils.getTrimmedText((TextView) groupNameEdit);
		if (!TextUtils.isEmpty(input)) {
			addGroupButton.setEnabled(true);
		} else {
			addGroupButton.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void back(View view) {
		onBackPressed();
	}

}

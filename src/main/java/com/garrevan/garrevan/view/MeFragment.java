/*
 * Shows the signed-in user's name on the Me tab and opens the related pages when their rows are
 * tapped. showUserName is the only place the name is set; it runs on lazy load, on every resume
 * and on messages 1001, 1003 and 1007, so the name follows account changes made elsewhere. Each
 * row opens a page built by PageIntents, two of them with extras that choose what that page shows.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.machtalk.bean.export.User;

/**
 * The "Me" tab: the user's name and the pages about the account (my account, my family,
 * after-sales service, sharing a device, the official messages, help).
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
    private TextView nameText;

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_me, null);
    }

    @Override
    protected void initViews(View view) {
        nameText = (TextView) view.findViewById(R.id.me_user_name);
        view.findViewById(R.id.me_account_layout).setOnClickListener(this);
        view.findViewById(R.id.me_family_layout).setOnClickListener(this);
        view.findViewById(R.id.me_sailed_service_layout).setOnClickListener(this);
        view.findViewById(R.id.me_share_device_layout).setOnClickListener(this);
        view.findViewById(R.id.me_msg_layout).setOnClickListener(this);
        view.findViewById(R.id.me_help_layout).setOnClickListener(this);
    }

    @Override
    protected void lazyLoad() {
        showUserName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume as well, since the name may change while another page is open.
        showUserName();
    }

    /**
     * 1001 account changed or logged out, 1003 user info loaded, 1007 logged in.
     */
    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1001:
            case 1003:
            case 1007:
                showUserName();
                break;
            default:
                break;
        }
    }

    private void showUserName() {
        // Returns when initViews has not set nameText yet.
        if (nameText == null) {
            return;
        }
        User user = UserSession.currentUser;
        // A user without a stored password counts as logged out; otherwise the nickname is shown,
        // falling back to the login name when it is empty.
        if (user == null || !UserSession.hasPassword()) {
            nameText.setText(R.string.me_not_logged_in);
        } else if (!TextUtils.isEmpty(user.getNickname())) {
            nameText.setText(user.getNickname());
        } else {
            nameText.setText(user.getLoginName());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.me_account_layout) {
            startActivity(PageIntents.createIntent(PageIntents.PAGE_MY_ACCOUNT));
        } else if (id == R.id.me_family_layout) {
            startActivity(PageIntents.createIntent(PageIntents.PAGE_ME_MY_FAMILY));
        } else if (id == R.id.me_sailed_service_layout) {
            startActivity(PageIntents.createIntent(PageIntents.PAGE_SAILED_SERVICE));
        } else if (id == R.id.me_share_device_layout) {
            // Opens the device picker in share mode, with the share label as its title.
            Intent intent = PageIntents.createIntent(PageIntents.PAGE_DEVICE_SHARE_SELECT_DEVICE);
            intent.putExtra("type", DeviceSelectActivity.TYPE_SHARE);
            intent.putExtra("title", getString(R.string.me_share_device));
            startActivity(intent);
        } else if (id == R.id.me_msg_layout) {
            Intent intent = PageIntents.createIntent(PageIntents.PAGE_MSG_LIST);
            intent.putExtra("msgType", "typeOfficial");
            startActivity(intent);
        } else if (id == R.id.me_help_layout) {
            startActivity(PageIntents.createIntent(PageIntents.PAGE_HELP));
        }
    }
}

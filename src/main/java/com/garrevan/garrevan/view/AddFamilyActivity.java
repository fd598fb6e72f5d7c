/*
 * Finds or takes a family member's user id, then sends the invitation and, when a device is being
 * shared, shares it with that user. In search mode the account field goes to
 * ServerRequests.searchFamily, and dispatchMessage passes the 3033 reply to onSearchResult, which
 * calls showUser to set fuid and enable inviting. In known-user mode processLogic calls showUser
 * straight from the extras. An invite then runs as a chain of messages: 3035 leads to the
 * shared-device update when did is set, whose 3047 ends in onInvited; without did, 3035 ends there
 * directly. 3034, 3036 and 3048 all end the chain with an error toast.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.SearchFamily;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.UserSession;

import java.util.List;

/**
 * Invites a user into the family under a relation name.
 * From the family page (app_me_add_family, extra "nickName": the relation of the empty slot) the
 * user is first searched by phone or e-mail. From the share page (app_me_add_family2, "type" 2)
 * the user is already known ("fuid", "nickName", "avatar"), and the device being shared
 * ("did", "deviceName") is shared with the new member once the invitation is sent.
 */
public class AddFamilyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of the "type" extra; anything other than TYPE_KNOWN_USER, including a missing extra,
     * means search mode.
     */
    public static final int TYPE_SEARCH = 1;
    public static final int TYPE_KNOWN_USER = 2;

    private View searchLayout;
    private EditText accountEdit, relationEdit;
    private TextView userText, deviceText;
    private Button searchButton, inviteButton;

    /**
     * fuid is the user to invite and is set only through showUser; did is the device to share and
     * is set only in known-user mode.
     */
    private String fuid;
    private String did;

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 3033:
                closeDialog();
                onSearchResult((List<SearchFamily>) msg.obj);
                break;
            case 3035:
                // The dialog stays open here because the shared-device request follows.
                if (!TextUtils.isEmpty(did)) {
                    ServerRequests.updateFamilySharedDevice(fuid, did);
                } else {
                    onInvited();
                }
                break;
            case 3047:
                onInvited();
                break;
            case 3034:
            case 3036:
            case 3048:
                closeDialog();
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                } else {
                    CommonUtils.showShortToast(R.string.tip_server_unconnect);
                }
                break;
            default:
                break;
        }
    }

    private void onSearchResult(List<SearchFamily> list) {
        // A null list returns without a toast; the dialog was already closed in dispatchMessage.
        if (list == null) {
            return;
        }
        if (list.isEmpty()) {
            CommonUtils.showShortToast(R.string.add_family_not_found);
            return;
        }
        // When several users match, only the first is shown.
        SearchFamily found = list.get(0);
        // Inviting oneself is refused by comparing the found uid with the current user's open id.
        if (UserSession.currentUser.getOpenId() != null && UserSession.currentUser.getOpenId().equals(found.getUid())) {
            CommonUtils.showShortToast(R.string.add_family_cannot_add_self);
            return;
        }
        showUser(found.getUid(), found.getNickname());
    }

    private void showUser(String uid, String nickname) {
        fuid = uid;
        // The user id is shown when the nickname is empty.
        userText.setText(TextUtils.isEmpty(nickname) ? uid : nickname);
        userText.setVisibility(View.VISIBLE);
        inviteButton.setEnabled(true);
    }

    private void onInvited() {
        closeDialog();
        // Reloads the family list before the page closes.
        ServerRequests.loadFamilies();
        CommonUtils.showShortToast(R.string.add_family_invited);
        finish();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_add_family);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        searchLayout = findViewById(R.id.add_family_search_layout);
        accountEdit = (EditText) findViewById(R.id.add_family_account);
        searchButton = (Button) findViewById(R.id.add_family_search);
        userText = (TextView) findViewById(R.id.add_family_user);
        deviceText = (TextView) findViewById(R.id.add_family_device);
        relationEdit = (EditText) findViewById(R.id.add_family_relation);
        inviteButton = (Button) findViewById(R.id.add_family_invite);
    }

    @Override
    protected void setListener() {
        searchButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.add_family_title);
        Intent intent = getIntent();
        // Disabled until showUser has a user to invite; in known-user mode it is enabled again a
        // few lines below.
        inviteButton.setEnabled(false);
        if (intent.getIntExtra("type", TYPE_SEARCH) == TYPE_KNOWN_USER) {
            searchLayout.setVisibility(View.GONE);
            showUser(intent.getStringExtra("fuid"), intent.getStringExtra("nickName"));
            did = intent.getStringExtra("did");
            String deviceName = intent.getStringExtra("deviceName");
            // The device line shows only when both id and name came with the intent, but the share
            // itself still runs when only did is set.
            if (!TextUtils.isEmpty(did) && !TextUtils.isEmpty(deviceName)) {
                deviceText.setText(getString(R.string.add_family_share_device, deviceName));
                deviceText.setVisibility(View.VISIBLE);
            }
        } else {
            // In search mode "nickName" holds the relation, which is prefilled but stays editable.
            String relation = intent.getStringExtra("nickName");
            if (relation != null) {
                relationEdit.setText(relation);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons need the network; without it nothing is sent.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
            return;
        }
        int id = v.getId();
        if (id == R.id.add_family_search) {
            // All spaces are removed, so "138 0000" is searched as "1380000".
            String account = accountEdit.getText().toString().replace(" ", "");
            if (TextUtils.isEmpty(account)) {
                CommonUtils.showShortToast(R.string.add_family_account_empty);
                return;
            }
            showDialog(getString(R.string.operating));
            ServerRequests.searchFamily(account);
        } else if (id == R.id.add_family_invite) {
            // The relation is trimmed at the ends only.
            String relation = relationEdit.getText().toString().trim();
            if (TextUtils.isEmpty(relation)) {
                CommonUtils.showShortToast(R.string.add_family_relation_empty);
                return;
            }
            showDialog(getString(R.string.operating));
            ServerRequests.inviteFamilyMember(fuid, relation);
        }
    }
}

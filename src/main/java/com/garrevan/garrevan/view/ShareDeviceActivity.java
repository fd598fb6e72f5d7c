/*
 * Lets the user share one device either by account or by QR code. processLogic resolves the device
 * from the deviceId extra, requests a share code and the family list, and fills in names and
 * icons. dispatchMessage then turns server replies into a QR image, search results or a filtered
 * family list, or closes the screen when a message says the device was unbound or reset. The flags
 * loading, codeReady and retryRequested are shared between the request sites, the reply handlers
 * and updateViewState, which derives the QR area's display from them. An account can be typed,
 * filled from a picked contact or taken from the family list, and the person found or chosen is
 * passed to the add-family page along with the device's name and id.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.TextWatcherAdapter;
import com.garrevan.baseapp.R;
import com.garrevan.bean.Family;
import com.garrevan.bean.SearchFamily;
import com.garrevan.scanlib.qrcode.QrCodeEncoder;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDeviceActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG21 = ShareDeviceActivity.class
            .getSimpleName();
    /**
     * Looked up from the deviceId extra; may be null when the id is unknown, so each use checks it
     * first.
     */
    protected BaseDevice device;
    private TextView deviceNameCodeShare;
    private TextView codeTime;
    private ImageView accountDeviceIcon;
    private ImageView codeDeviceIcon;
    private ImageView codeImage;
    private View loadingFail;
    private View loadingProgress;
    private View exceptionLayout;
    private TextView loadingFailTitle;
    private TextView deviceNameAccountShare;
    private View accountShareButton;
    private View codeShareButton;
    private View contactButton;
    private View familyListLayout;
    private View familyListLabel;
    private View addButton;
    private EditText accountEdit;
    private ListView familyList;
    private View accountShareContainer;
    private View codeShareContainer;
    private View backImage;
    private FamilyAdapter familyAdapter;
    private boolean loading; // 获取二维码是否正在加载
    private boolean codeReady; // 二维码是否获取成功
    private boolean retryRequested; // 是否是点击重试

    /**
     * Starts with no request in flight, no code and no retry; processLogic sets loading before the
     * first updateViewState call.
     */
    public ShareDeviceActivity() {
        loading = false;
        codeReady = false;
        retryRequested = false;
    }

    @Override
    protected void dispatchMessage(Message msg) {
        List<SearchFamily> list;

        switch (msg.what) {
            case 2015: {
                loading = false;
                JSONObject obj = (JSONObject) msg.obj;
                String code = null;
                try {
                    // The share key under "sk" is encoded as a square QR image 250dp per side. If
                    // the key is missing or encoding fails, codeReady stays false and, with
                    // loading already false, updateViewState shows the retry view.
                    code = obj.getString("sk");
                    int width = CommonUtils.dpToPx(this, 250);
                    Bitmap bitmap = QrCodeEncoder.createQrCode(code, width, width);
                    codeImage.setImageBitmap(bitmap);
                    codeReady = true;
                } catch (WriterException e) {
                    Logger.d(TAG21, "generate 2dcode fail");
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The timestamp is refreshed on every reply, even when the image could not be
                // made.
                codeTime.setText(CommonUtils.formatTimestamp(new Date().getTime(),
                        "yyyy-MM-dd HH:mm"));
                updateViewState();
            }
                break;
            case 2016:
                codeReady = false;
                loading = false;
                // Only a failure after a tap on the retry view shows the server's text. A failure
                // of the first automatic request from processLogic falls silently into the retry
                // view.
                if (retryRequested) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                updateViewState();
                break;
            case 3033:
                // Only the first search result is used. A null list does nothing, an empty one
                // shows a not-found toast, and a result with the signed-in user's own openId is
                // refused.
                list = (List<SearchFamily>) msg.obj;
                if (list != null) {
                    if (list.size() > 0) {
                        SearchFamily sf = list.get(0);
                        if (UserSession.currentUser.getOpenId().equals(sf.getUid())) {
                            CommonUtils.showShortToast(R.string.tip_cannot_add_self);
                        } else {
                            openAddFamily(sf.getUid(), sf.getNickname(), sf.getAvatar());
                        }
                    } else {
                        CommonUtils.showShortToast(R.string.can_not_find_user);
                    }
                }
                break;
            case 3034:
                // The error text arrives as the message object.
                CommonUtils.showShortToast((String) msg.obj);
                break;
            case 3039:
                if (familyList != null) {
                    List<Family> families = (List<Family>) msg.obj;
                    if (families != null && families.size() > 0) {
                        // 只保留状态为"2"的家属
                        List<Family> members = new ArrayList<Family>();
                        // Copies only uid, avatar, nickname, status and relation name into fresh
                        // Family objects, and replaces an empty relation name with the
                        // remark_relation string. For example, three families with statuses 2, 1,
                        // 2 give a list of two.
                        for (int i = 0; i < families.size(); i++) {
                            Family family = families.get(i);
                            if ("2".equals(family.getStatus())) {
                                Family f = new Family();
                                f.setUid(families.get(i).getUid());
                                f.setAvatar(families.get(i).getAvatar());
                                f.setNickname(families.get(i).getNickname());
                                f.setStatus(families.get(i).getStatus());
                                String relationName = families.get(i)
                                        .getRelationName();
                                if (TextUtils.isEmpty(relationName)) {
                                    relationName = getString(R.string.remark_relation);
                                }
                                f.setRelationName(relationName);
                                members.add(f);
                            }
                        }
                        // A new adapter replaces the previous one on every load. The section is
                        // hidden when no member passes the filter or the list is null or empty.
                        familyAdapter = new FamilyAdapter(
                                members);
                        familyList.setAdapter(familyAdapter);
                        if (members.size() > 0) {
                            familyListLayout.setVisibility(View.VISIBLE);
                        } else {
                            familyListLayout.setVisibility(View.GONE);
                        }
                    } else {
                        familyListLayout.setVisibility(View.GONE);
                    }
                }
                break;
            // 设备删除或解绑
            case 9017:
                // The object is a message id. The screen closes only when that message refers to
                // this device and its official id is unbind or reset.
                if (msg.obj instanceof String) {
                    Msg m = MsgUtil.findMsgById((String) msg.obj);
                    if (device != null
                            && m != null
                            && device.getDeviceId().equals(m.getDeviceId())
                            && ("unbind".equals(m.getOfficialId()) || "reset"
                            .equals(m.getOfficialId()))) {
                        Logger.log(TAG21, "device has been deleted, finish");
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_share_device);
    }

    @Override
    protected void findViewById() {
        deviceNameCodeShare = (TextView) findViewById(R.id.device_name_code_share);
        codeTime = (TextView) findViewById(R.id.code_time);
        accountDeviceIcon = (ImageView) findViewById(R.id.icon_device_account_share);
        codeDeviceIcon = (ImageView) findViewById(R.id.icon_device_code_share);
        codeImage = (ImageView) findViewById(R.id.code);
        loadingFail = findViewById(R.id.loading_fail);
        loadingProgress = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        loadingFailTitle = (TextView) findViewById(R.id.tv_loading_fail_title);

        deviceNameAccountShare = (TextView) findViewById(R.id.device_name_account_share);
        accountShareButton = findViewById(R.id.btn_account_share);
        codeShareButton = findViewById(R.id.btn_code_share);
        contactButton = findViewById(R.id.btn_contact);
        familyListLayout = findViewById(R.id.family_list_layout);
        familyListLabel = findViewById(R.id.label_family_list);
        addButton = findViewById(R.id.add_btn);
        accountEdit = (EditText) findViewById(R.id.account_edit);
        familyList = (ListView) findViewById(R.id.family_list);
        accountShareContainer = findViewById(R.id.account_share_container);
        codeShareContainer = findViewById(R.id.code_share_container);
        backImage = findViewById(R.id.back_img);

    }

    @Override
    protected void setListener() {
        loadingFail.setOnClickListener(this);
        accountShareButton.setOnClickListener(this);
        codeShareButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        accountEdit
                .addTextChangedListener(new TextWatcherAdapter() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Uses the trimmed text, so input made only of spaces keeps the add button
                        // disabled.
                        String account = CommonUtils.getTrimmedText((TextView) accountEdit);
                        if (!TextUtils.isEmpty(account)) {
                            addButton.setEnabled(true);
                        } else {
                            addButton.setEnabled(false);
                        }
                    }
                });

        familyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a listed family member opens the same add-family page that a successful
                // account search opens.
                if (familyAdapter != null) {
                    Family family = familyAdapter.getFamily(position);
                    openAddFamily(family.getUid(), family.getNickname(), family.getAvatar());
                }
            }
        });

        backImage.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        // The share-code request goes out before the views are filled. retryRequested is false, so
        // a failure of this first attempt shows no toast.
        Intent intent = getIntent();
        String deviceId = intent.getStringExtra("deviceId");
        device = DeviceManager2.getInstance().findDeviceById(deviceId);

        retryRequested = false;
        ServerRequests.getShareCode(deviceId);

        if (device != null) {
            deviceNameAccountShare.setText(device.getName());
            deviceNameCodeShare.setText(device.getName());
            // The model icon is looked up in the cache with flag false, then with flag true. If
            // both return null, the icons keep their layout defaults.
            Bitmap bitmap = AvatarCache.getBitmap(device.getModelId(), false);
            if (bitmap != null) {
                accountDeviceIcon.setImageBitmap(bitmap);
                codeDeviceIcon.setImageBitmap(bitmap);
            } else {
                bitmap = AvatarCache.getBitmap(device.getModelId(), true);
                if (bitmap != null) {
                    accountDeviceIcon.setImageBitmap(bitmap);
                    codeDeviceIcon.setImageBitmap(bitmap);
                }
            }
        }


        // Marks the request in flight so updateViewState shows the spinner until case 2015 or 2016
        // clears the flag.
        loading = true;
        loadingFailTitle.setText(R.string.title_get_code_error);

        codeTime.setText(CommonUtils.formatTimestamp(new Date().getTime(),
                "yyyy-MM-dd HH:mm"));
        updateViewState();

        // The account tab starts selected.
        accountShareButton.setSelected(true);
        // The family list is requested alongside the share code.
        ServerRequests.loadFamilies();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the contact picked via btn_contact; the request code is not checked. The picked
        // contact is read with managedQuery, whose cursor the activity manages. When the contact
        // has a phone number, its phone rows are queried by contact id.
        if (resultCode == Activity.RESULT_OK) {
            ContentResolver reContentResolverol = getContentResolver();
            Uri contactData = data.getData();
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            if (cursor.moveToFirst()) {
                String hasphone = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                if ("1".equals(hasphone)) {
                    Cursor phone = reContentResolverol
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                            + "=?", new String[]{id}, null);
                    // Only the first phone number is used. Setting it in accountEdit fires the
                    // text watcher, which enables the add button.
                    if (phone.moveToNext()) {
                        String PhoneNumber = phone
                                .getString(phone
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        accountEdit.setText(PhoneNumber);
                    }
                    phone.close();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.btn_account_share) {
            // The two tabs are exclusive: selecting one deselects the other and shows only its
            // container.
            accountShareButton.setSelected(true);
            codeShareButton.setSelected(false);
            accountShareContainer.setVisibility(View.VISIBLE);
            codeShareContainer.setVisibility(View.GONE);
        } else if (id == R.id.btn_code_share) {
            accountShareButton.setSelected(false);
            codeShareButton.setSelected(true);
            accountShareContainer.setVisibility(View.GONE);
            codeShareContainer.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_contact) {
            // Without READ_CONTACTS the picker is not launched on this tap; only the permission
            // request is made.
            if (PermissionUtil.hasPermission((Context) this, Manifest.permission.READ_CONTACTS)) {
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 0);
            } else {
                PermissionUtil.requestPermission(this, Manifest.permission.READ_CONTACTS);
            }

        } else if (id == R.id.add_btn) {
            // Both the network and the SDK's server connection must be up before a search is sent.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
            } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            } else {
                String account = accountEdit.getText().toString();
                // All spaces are removed, not just those at the ends, so "138 0000 1111" is
                // searched as "13800001111".
                String trimmedAccount = account.replace(" ", "");
                ServerRequests.searchFamily(trimmedAccount);
            }

        } else if (id == R.id.loading_fail) {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
            } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            } else {
                // The code is cleared first so the spinner or the failure view replaces the old
                // image. With a null device no request is sent, and the view refreshes with the
                // current loading flag.
                codeReady = false;
                if (device != null) {
                    retryRequested = true;
                    ServerRequests.getShareCode(device.getDeviceId());
                    loading = true;
                }
                updateViewState();
            }
        }
    }

    /**
     * Maps the two flags to three displays: codeReady shows the QR image, otherwise loading shows
     * the spinner, otherwise the tappable failure view. The animation is stopped first so it runs
     * only while the spinner state is shown.
     */
    private void updateViewState() {
        LoadingAnimator.stopLoading(loadingProgress);
        if (!codeReady) {
            if (loading) {
                LoadingAnimator.startLoading(loadingProgress);
                loadingProgress.setVisibility(View.VISIBLE);
                loadingFail.setVisibility(View.GONE);
            } else {
                loadingProgress.setVisibility(View.GONE);
                loadingFail.setVisibility(View.VISIBLE);
            }

            exceptionLayout.setVisibility(View.VISIBLE);
            codeImage.setVisibility(View.GONE);
        } else {
            exceptionLayout.setVisibility(View.GONE);
            codeImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 向app_me_add_family2传递参数
     *
     * @param fuid
     * @param nickName
     * @param avatar
     */
    private void openAddFamily(String fuid, String nickName, String avatar) {
        // Opens the page registered as app_me_add_family2 for a known user. The device name and id
        // are added only when device is not null.
        Intent intent = PageIntents.createIntent("app_me_add_family2");
        intent.putExtra("fuid", fuid);
        intent.putExtra("nickName", nickName);
        intent.putExtra("avatar", avatar);
        intent.putExtra("type", AddFamilyActivity.TYPE_KNOWN_USER);

        if (device != null) {
            intent.putExtra("deviceName", device.getName());
            intent.putExtra("did", device.getDeviceId());
        }

        startActivity(intent);
    }

    /**
     * Holds the filtered member list built in case 3039 and renders one row per member; positions
     * double as item ids.
     */
    private class FamilyAdapter extends BaseAdapter {

        private List<Family> families;

        public FamilyAdapter(List<Family> families) {
            this.families = families;
        }

        @Override
        public int getCount() {
            return families.size();
        }

        public Family getFamily(int position) {
            return families.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getFamily(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and reused through the ViewHolder tag, so only the texts and
            // the avatar are rebound for each position.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context,
                        R.layout.layout_family_item, null);
                holder.labelView = (TextView) convertView
                        .findViewById(R.id.label_name);
                holder.nickNameView = (TextView) convertView
                        .findViewById(R.id.nick_name);
                holder.avatarView = (ImageView) convertView
                        .findViewById(R.id.head_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Family family = families.get(position);
            holder.labelView.setText(family.getRelationName());
            holder.nickNameView.setText(family.getNickname());
            String avatar = family.getAvatar();
            // An empty avatar URL gets the default drawable, otherwise ImageLoader fills the view.
            // Setting the image in both cases replaces whatever a recycled row showed before.
            if (TextUtils.isEmpty(avatar)) {
                holder.avatarView.setImageResource(R.drawable.me_ic_login);
            } else {
                ImageLoader.showImage(avatar, holder.avatarView);
            }
            return convertView;
        }

        class ViewHolder {
            TextView labelView;
            TextView nickNameView;
            ImageView avatarView;
        }

    }

}

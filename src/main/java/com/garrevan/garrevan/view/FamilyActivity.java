/*
 * Shows the signed-in user's family members in a two-column grid and keeps that grid in step with
 * the server replies that arrive in dispatchMessage. The adapter is seeded with one placeholder
 * row per label in the family_labels array, with the first row holding the current user. A member
 * list from the server is merged into the placeholder whose label matches the member's relation
 * name, or else appended after the placeholders. Approving, renaming and deleting start from row
 * clicks and dialogs, which record the row in pendingPosition and issue a ServerRequests call; a
 * later message then updates that row and resets pendingPosition to -1. GridDividerDecoration
 * spaces the cells and draws separators beneath the items from position 5 on.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.core.CommonDialog.EditDialog;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.Family;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.lists.HeaderFooterAdapter;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的家庭成员界面
 */
public class FamilyActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView familyList;
    private FamilyMemberAdapter adapter;
    private ImageButton addButton;
    /**
     * Relation labels from R.array.family_labels. Their count is also the number of placeholder
     * rows at the head of the list, and it is the boundary the 3037 handler uses between
     * placeholders and appended rows.
     */
    private String[] relationLabels;
    private static final int INDEX_RELATION = 0;
    private static final int INDEX_DELETE = 1;
    /**
     * Operation menu opened by a long click; its item listener dismisses it after any choice.
     */
    private CommonDialog operationDialog;
    /**
     * Shared by the relation and delete dialogs. The relation confirm callback reads its text from
     * whichever dialog this field holds when confirm is pressed.
     */
    private CommonDialog inputDialog;
    /**
     * Maps each label to its index in relationLabels, which is also the index of its placeholder
     * row, so a member's relation name finds its slot. If a label appears twice, the last index
     * wins.
     */
    private HashMap<String, Integer> relationIndex;
    /**
     * Text last confirmed in the relation dialog; it is kept only here and not written back to the
     * row.
     */
    private String editedRelation;
    /** 当前操作的项索引 **/
    private int pendingPosition = -1;
    /**
     * Non-null only between showProgress and dismissProgress.
     */
    private CommonDialog progressDialog;

    /**
     * Dispatches on msg.what. It returns at once until processLogic has loaded relationLabels,
     * because relationIndex and the adapter are created in that same step and every case below
     * uses them.
     */
    @Override
    protected void dispatchMessage(Message msg) {
        if (null == relationLabels) { return; }
        switch (msg.what) {
            // Rebuilds the whole list from a member list: it clears the items, re-seeds the
            // placeholders, then places each member in turn.
            case 3039:
                List<Family> members = (List<Family>) msg.obj;
                if (members != null) {
                    List<Family> data = adapter.getItems();
                    data.clear();
                    adapter.fillItems();
                    for (int i = 0; i < members.size(); i++) {
                        Family fly = members.get(i);
                        Integer index = relationIndex.get(fly.getRelationName());
                        // A member is appended unless its relation name matches a label other than
                        // index 0 and its status is "2". An empty relation name is replaced by
                        // remark_relation. Example: with labels [A, B, C], a member named B with
                        // status "2" maps to index 1; a member named D, or B with status "1", goes
                        // to the end.
                        if (index == null || index <= 0 || !"2".equals(fly.getStatus())) {
                            if (TextUtils.isEmpty(fly.getRelationName())) {
                                fly.setRelationName(getString(R.string.remark_relation));
                            }
                            data.add(fly);
                            continue;
                        }
                        // If that placeholder already holds a uid because an earlier member filled
                        // it, this member is appended instead, so two members with the same
                        // relation never share one slot.
                        Family fly2 = data.get(index);
                        if (fly2.getUid() != null) {
                            if (TextUtils.isEmpty(fly.getRelationName())) {
                                fly.setRelationName(getString(R.string.remark_relation));
                            }
                            data.add(fly);
                        } else {
                            // Copies the identity fields into the placeholder. The placeholder
                            // keeps its own label as its relation name.
                            fly2.setUid(fly.getUid());
                            fly2.setAvatar(fly.getAvatar());
                            fly2.setNickname(fly.getNickname());
                            fly2.setStatus(fly.getStatus());
                        }
                    }
                    // A full refresh is used because rows may have been filled or appended
                    // anywhere in the list.
                    adapter.notifyDataSetChanged();
                }
                break;
            // Reply to the confirm button's joinFamily call for the row at pendingPosition. It is
            // ignored when no row is pending.
            case 3045:
                if (pendingPosition == -1) {
                    break;
                }
                Family fly = adapter.getItems().get(pendingPosition);
                Integer index = relationIndex.get(fly.getRelationName());

                // 填写成员关系时申请新成员:在对应项上恢复必要的信息后再刷新.
                if (index != null && index > 0 && adapter.getItems().get(index).getUid() == null) {
                    Family en = adapter.getItems().get(index);
                    en.setUid(fly.getUid());
                    en.setNickname(fly.getNickname());
                    en.setAvatar(fly.getAvatar());
                    en.setStatus("2");
                    adapter.notifyItemChanged(index);
                    // The pending row is an appended row after the placeholders, so removing it
                    // does not shift index. Example: with 6 labels, a row at 7 labelled with index
                    // 2's label moves into row 2, and row 7 is removed.
                    adapter.getItems().remove(pendingPosition);
                    adapter.notifyItemRemoved(pendingPosition);
                } else {
                    // Otherwise the row itself becomes "2", which makes onBindItemViewHolder give
                    // it click and long-click handlers on the next bind.
                    fly.setStatus("2");
                    adapter.notifyItemChanged(pendingPosition);
                }

                // 批准申请成功后更新相关的通知消息
                List<Msg> msgs = MsgUtil.queryOfficialMsgs(fly.getUid());
                // Each stored message returned for this uid is updated, passing DEVICE and "2" as
                // the field and value arrays.
                for (int i = 0; i < msgs.size(); i++) {
                    MsgUtil.updateMsg(msgs.get(i).getId(), new String[] {"DEVICE"}, new String[] {"2"});
                }

                // Cleared before the delayed dismissal, so a new operation can start right away.
                pendingPosition = -1;

                // 稍后关闭进度框,平滑过渡
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Runs 500 ms after the reply, on a Handler created on the calling thread.
                        dismissProgress();
                    }
                }, 500);
                break;
            // Closes the progress dialog at once and shows the text carried in msg.obj.
            // pendingPosition is left as it was.
            case 3046:
                dismissProgress();
                CommonUtils.showShortToast((String) msg.obj);
                break;
            case 3043:
                // Requests the member list again instead of editing rows locally.
                ServerRequests.loadFamilies();
                break;
            // Reply for the row at pendingPosition; it is ignored when no row is pending.
            case 3037:
                if (pendingPosition == -1) {
                    break;
                }
                // 预留的成员项只清空,其余的项直接移除
                if (pendingPosition < relationLabels.length) {
                    // A placeholder row keeps its label and only loses its uid, so the next bind
                    // shows it as an empty dashed cell again.
                    adapter.getItems().get(pendingPosition).setUid(null);
                    adapter.notifyItemChanged(pendingPosition);
                } else {
                    adapter.getItems().remove(pendingPosition);
                    adapter.notifyItemRemoved(pendingPosition);
                }
                pendingPosition = -1;
                break;
            default:
                break;
        }

    }

    /**
     * 解析Family Json数据为对象
     */
    private void parseFamily(JSONObject jObj, List<Family> members) throws JSONException {
        // Builds one Family from JSON. uid, status and relationName are required and throw
        // JSONException if absent, while avatar and nickname fall back to optString's default. An
        // empty relation name becomes remark_relation, as it does in dispatchMessage.
        Family member = new Family();
        member.setUid(jObj.getString("uid"));
        member.setAvatar(jObj.optString("avatar"));
        member.setNickname(jObj.optString("nickname"));
        member.setStatus(jObj.getString("status"));
        String relationName = jObj.getString("relationName");
        member.setRelationName(TextUtils.isEmpty(relationName) ? this.getString(R.string.remark_relation) : relationName);
        members.add(member);
    }

    @Override
    protected void loadViewLayout() {
        this.setContentView(R.layout.activity_family);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        // The add button; processLogic sets its image and makes it visible.
        addButton = (ImageButton) findViewById(R.id.btn_fun1);
        // 列表View通过Adapter实现
        familyList = (RecyclerView) findViewById(R.id.family_container);
    }

    @Override
    protected void setListener() {
        addButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        addButton.setImageResource(R.drawable.ic_add);
        addButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.my_family);
        // Labels must be loaded before the adapter is built, because FamilyMemberAdapter's
        // constructor seeds one row per label.
        relationLabels = getResources().getStringArray(R.array.family_labels);
        // 创建label->index映射表,用于检索和更新列表
        relationIndex = new HashMap<String, Integer>();
        // Example: labels [X, Y, Z] give X→0, Y→1, Z→2. Index 0 is the user's own row, and
        // dispatchMessage never assigns a member to it.
        for (int i = 0; i < relationLabels.length; i++) {
            relationIndex.put(relationLabels[i], i);
        }
        adapter = new FamilyMemberAdapter(this);
        familyList.setAdapter(adapter);
        // Two columns: positions 0 to 5 take one span each, as three pairs, and later positions
        // take both spans.
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 前6项两列显示,其余项占满一行
                if (position < 6) { return 1; }
                return 2;
            }
        });
        familyList.setLayoutManager(glm);
        // 16 px offsets around every item; see GridDividerDecoration for the wider gap at position
        // 6.
        familyList.addItemDecoration(new GridDividerDecoration(16));
        // Until dispatchMessage receives a member list, only the seeded placeholders are shown.
        ServerRequests.loadFamilies();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_fun1) {
            // Opens the add page with no preset name, unlike an empty placeholder's click, which
            // passes its label as nickName.
            startActivity(PageIntents.createIntent("app_me_add_family"));
        }
    }


    /**
     * Lists the family_oper_menu entries. The clicked index picks the rename or delete dialog,
     * using that entry's text as the dialog title, so the array must hold at least two entries, in
     * that order. pendingPosition is already set by the long click.
     */
    private void showOperationMenu(final Family family) {
        final String[] operations = getResources().getStringArray(R.array.family_oper_menu);
        operationDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_LIST);
        operationDialog.setTitle(R.string.family_relation);
        operationDialog.show();
        operationDialog.setItems(operations);
        ListView lv = operationDialog.getListView();
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case INDEX_RELATION:
                        showRelationDialog(family, operations[INDEX_RELATION]);
                        break;
                    case INDEX_DELETE:
                        showDeleteDialog(family, operations[INDEX_DELETE]);
                        break;
                }

                operationDialog.dismiss();
            }
        };
        lv.setOnItemClickListener(listener);
    }

    // 称呼设置对话框
    public void showRelationDialog(final Family family, String title) {
        // Edit dialog for the relation name, limited to 6 characters on one line. The field starts
        // empty when the current name equals the title, as with the remark_relation text;
        // otherwise it shows the current name.
        inputDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT_INPUT);
        inputDialog.setTitle(title);
        String content = family.getRelationName().equals(title) ? "" : family.getRelationName();
        inputDialog.setContent(content);
        ((EditDialog) inputDialog).setMaxLength(6);
        ((EditDialog) inputDialog).getEditView().setSingleLine(true);
        CommonUtils.restrictInput(((EditDialog) inputDialog).getEditView(), 0);
        inputDialog.show();
        inputDialog.setConfirmButton(null, new ClickCallback() {
            @Override
            public void onAction() {
                // If the text is unchanged, nothing is sent. Otherwise removeFamilyMember is
                // called with the member's uid and the new text.
                editedRelation = ((EditDialog) inputDialog).getEditView().getText().toString();
                if (!editedRelation.equals(family.getRelationName())) {
                    ServerRequests.removeFamilyMember(family.getUid(), editedRelation);
                }
            }
        });
    }

    // 删除家庭成员对话框
    public void showDeleteDialog(final Family family, String title) {
        // Confirmation dialog whose text names the member. Confirming calls deleteFamily with the
        // uid, and the 3037 handler then acts on the row at pendingPosition.
        inputDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
        inputDialog.setTitle(title);
        inputDialog.setContent(getString(R.string.del_family, family.getNickname()));
        inputDialog.show();
        inputDialog.setConfirmButton(null, new ClickCallback() {
            @Override
            public void onAction() {
                ServerRequests.deleteFamily(family.getUid());
            }
        });
    }

    /**
     * 家庭相关操作使用进度框提示操作状态, 异步通过关闭进度框提示操作完成
     */
    private void showProgress(String message) {
        // Title-only dialog opened before joinFamily. The 3045 handler closes it after a 500 ms
        // delay, and 3046 closes it at once.
        progressDialog = EngineFactory.getEngine(this);
        progressDialog.setTitle(message);
        progressDialog.show();
    }

    private void dismissProgress() {
        // Clearing the field makes a second call do nothing, as when both paths try to close the
        // same dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Divider decoration between rows in the grid
    public class GridDividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;
        private int spacing;

        /**
         * The divider drawable is loaded once; spacing is in pixels and is used for both the
         * offsets and the divider gaps.
         */
        public GridDividerDecoration(int spacing) {
            this.spacing = spacing;
            this.divider = getResources().getDrawable(R.drawable.divider_horizontal);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            // 家庭成员分段，上下间距不一样
            if (position == 6) {
                // Example: with spacing 16, position 6, the first full-width item, gets 32 px
                // above it, and every other item gets 16.
                outRect.top = spacing * 2;
            } else {
                outRect.top = spacing;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Skips drawing while six or fewer children are attached, such as when the list holds
            // only the paired cells.
            if (parent.getChildCount() > 6) {
                drawVerticalDividers(c, parent, state);
            }
        }

        public void drawVerticalDividers(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            // Dividers span the full width inside the list's padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // The child at adapter position 5 ends the paired rows, so its divider gets an extra
                // spacing. With spacing 16, the divider starts 32 px below that child and 16 px below
                // the others.
                final View child = parent.getChildAt(i);
                final int position = parent.getChildAdapterPosition(child);
                // Positions below 5 get no divider, so the lines begin under position 5.
                if (position >= 5) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // 分段处的分隔线额外增加间距
                    int top = child.getBottom() + params.bottomMargin + spacing;
                    if (position == 5) {
                        top += spacing;
                    }
                    // The divider's height comes from the drawable's intrinsic height.
                    final int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }


    /**
     * Adapter over HeaderFooterAdapter's items list. It exposes that list through getItems for
     * dispatchMessage to edit directly, so each change there must be followed by the matching
     * notify call.
     */
    private class FamilyMemberAdapter extends HeaderFooterAdapter<Family> {
        private Context context;

        public FamilyMemberAdapter(Context context) {
            this.context = context;
            fillItems();
        }

        /**
         * Appends one row per label, and only row 0 gets a uid: the current user's openId, with
         * the login name used when the nickname is empty. The other rows render as empty
         * placeholders. Because it appends, dispatchMessage clears the list before calling it.
         */
        public void fillItems() {
            for (int i = 0; i < relationLabels.length; i++) {
                Family family = new Family();
                family.setRelationName(relationLabels[i]);
                if (i == 0) {
                    // 第一个成员为给用户自己预留
                    User user = UserSession.currentUser;
                    family.setNickname(TextUtils.isEmpty(user.getNickname()) ? user.getLoginName() : user.getNickname());
                    family.setAvatar(user.getAvatar());
                    family.setUid(user.getOpenId());
                }
                items.add(family);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_family_item, null, false));
        }

        /**
         * The layout depends on uid. A null uid shows the dashed empty cell; otherwise the member
         * cell is shown, with controls that depend on status and position.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position, final Family family) {
            MemberViewHolder mvHolder = (MemberViewHolder) holder;
            if (family.getUid() == null) { // 未使用的家庭成员
                mvHolder.headPhoto.setVisibility(View.GONE);
                mvHolder.labelName.setVisibility(View.GONE);
                mvHolder.nickName.setVisibility(View.GONE);
                mvHolder.requestFlag.setVisibility(View.GONE);
                mvHolder.labelEmpty.setVisibility(View.VISIBLE);
                mvHolder.labelEmpty.setText(family.getRelationName());
                mvHolder.root.setBackground(getResources().getDrawable(R.drawable.dash_gap_bg));
                // Listeners and visibilities are reset on every bind, because holders are reused
                // between rows of both kinds.
                mvHolder.root.setOnLongClickListener(null);
                mvHolder.confirmButton.setVisibility(View.GONE);
                mvHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label is passed as nickName so the add page starts from this
                        // relation.
                        Intent intent = PageIntents.createIntent("app_me_add_family");
                        intent.putExtra("nickName", family.getRelationName());
                        startActivity(intent);
                    }
                });
            } else {// 已使用的家庭成员
                mvHolder.headPhoto.setVisibility(View.VISIBLE);
                mvHolder.labelName.setVisibility(View.VISIBLE);
                mvHolder.nickName.setVisibility(View.VISIBLE);
                mvHolder.labelEmpty.setVisibility(View.GONE);
                // The background follows the same split at position 6 as the span lookup.
                if (position < 6) {
                    mvHolder.root.setBackground(getResources().getDrawable(R.drawable.scence_item_bg));
                } else {
                    mvHolder.root.setBackground(getResources().getDrawable(R.drawable.scence_item_bg2));
                }
                mvHolder.labelName.setText(family.getRelationName());
                mvHolder.nickName.setText(family.getNickname());
                // Status "0" shows the request flag, "1" shows the confirm button, and any other
                // value shows neither.
                if ("0".equals(family.getStatus())) {
                    mvHolder.requestFlag.setVisibility(View.VISIBLE);
                    mvHolder.confirmButton.setVisibility(View.GONE);
                } else if ("1".equals(family.getStatus())) {
                    mvHolder.requestFlag.setVisibility(View.GONE);
                    mvHolder.confirmButton.setVisibility(View.VISIBLE);
                    mvHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks the network, then the MachtalkSDK server connection, before
                            // anything is sent; a failed check only shows a toast.
                            if (!NetworkUtil.isNetworkAvailable(context)) {
                                CommonUtils.showShortToast(R.string.tip_network_unavailable);
                            } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                                CommonUtils.showShortToast(R.string.tip_server_unconnect);
                            } else {
                                // The row's current index in the list is what 3045 later
                                // uses to find this row.
                                pendingPosition = items.indexOf(family);
                                showProgress(getResources().getString(R.string.operating));
                                // The progress dialog is opened before the request; the 3045 and
                                // 3046 handlers close it.
                                ServerRequests.joinFamily(family.getUid(), "2");
                            }
                        }
                    });
                } else {
                    mvHolder.confirmButton.setVisibility(View.GONE);
                    mvHolder.requestFlag.setVisibility(View.GONE);
                }
                String avatarUrl = family.getAvatar();
                // An empty avatar URL falls back to me_ic_login.
                if (TextUtils.isEmpty(avatarUrl)) {
                    mvHolder.headPhoto.setImageResource(R.drawable.me_ic_login);
                } else {
                    ImageLoader.showImage(avatarUrl, mvHolder.headPhoto);
                }
                // Row 0 (the user) and rows whose status is not "2" get no click actions. Other
                // rows get the long-click operation menu and a click that opens the detail page.
                if (position > 0 && "2".equals(family.getStatus())) {
                    mvHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            pendingPosition = items.indexOf(family);
                            showOperationMenu(family);
                            return true;
                        }
                    });
                    mvHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = PageIntents.createIntent("app_me_family_detail");
                            // fuid, nickName and avatar are the extras FamilyDetailActivity reads
                            // in processLogic.
                            intent.putExtra("fuid", family.getUid());
                            intent.putExtra("nickName", family.getNickname());
                            intent.putExtra("avatar", family.getAvatar());
                            startActivity(intent);
                        }
                    });
                    // Only rows still showing the remark_relation text get a clickable label for
                    // setting a relation.
                    if (getString(R.string.remark_relation).equals(family.getRelationName())) {
                        mvHolder.labelName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingPosition = items.indexOf(family);
                                showRelationDialog(family, getString(R.string.remark_relation));
                            }
                        });
                    } else {
                        mvHolder.labelName.setOnClickListener(null);
                    }
                } else {
                    mvHolder.root.setOnLongClickListener(null);
                    mvHolder.root.setOnClickListener(null);
                    mvHolder.labelName.setOnClickListener(null);
                }
            }
        }

        @Override
        public void onBindItemWithPayloads(RecyclerView.ViewHolder holder, int position, Family item, List<Object> payloads) {
            // An empty payload list means a full rebind; any payload updates only the label text.
            if (payloads.isEmpty()) {
                onBindItemViewHolder(holder, position, item);
            } else {
                // 带payload的刷新只更新成员关系(label)
                ((MemberViewHolder) holder).labelName.setText(item.getRelationName());
            }
        }

        public List<Family> getItems() {
            // Returns the adapter's own list reference, so edits through it change the adapter
            // directly.
            return items;
        }

        /**
         * Looks up the item's child views once per inflated layout.
         */
        private class MemberViewHolder extends HeaderFooterViewHolder {
            View root;
            ImageView headPhoto;
            TextView labelName, nickName, requestFlag, labelEmpty;
            View confirmButton;
            public MemberViewHolder(View v) {
                super(v);
                root = v;
                headPhoto = (ImageView) v.findViewById(R.id.head_photo);
                labelName = (TextView) v.findViewById(R.id.label_name);
                nickName = (TextView) v.findViewById(R.id.nick_name);
                requestFlag = (TextView) v.findViewById(R.id.request_flag);
                labelEmpty = (TextView) v.findViewById(R.id.label_empty);
                confirmButton = v.findViewById(R.id.btn_confirm);
            }
        }
    }
}

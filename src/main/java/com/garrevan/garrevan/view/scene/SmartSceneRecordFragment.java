/*
 * Shows a paged, pull-to-refresh history of smart scene runs as an expandable list: each group is
 * one run and its children are that run's detail steps. Requests go out through
 * ServerRequests.getSmartSceneRecords with the current pageNum and pageSize. Results come back as
 * Handler messages, which handleResponse turns into list updates or an error or empty screen. Each
 * entry point (first load, error-page tap, pull-down, pull-up) first checks network availability
 * and the MachtalkSDK server connection. The fragment and its inner adapter hold the same records
 * list, so the screen changes by clearing or appending that list and then calling
 * notifyDataSetChanged.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.widget.pullablescrollview.PullToRefreshLayout;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.scene.bean.SceneRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmartSceneRecordFragment extends Fragment implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener{
    /**
     * Kept across view recreations, so onCreateView can hand back the same inflated tree instead
     * of inflating it again.
     */
    protected View rootView;

    private Activity activity;

    private PullToRefreshLayout refreshLayout;
    private ExpandableListView listView;
    private ImageView failImage;
    private TextView failTitle;
    private TextView failContent;
    private View failLayout;

    /**
     * Next page to request, counted from 1; reset to 1 for every fresh load and advanced only when
     * a response brings a non-empty page.
     */
    private int pageNum = 1;
    private int pageSize = 10;

    private SceneRecordAdapter adapter;
    private ArrayList<SceneRecord> records;
    /**
     * Total count from the last successful response; onLoadMore compares it with records.size() to
     * decide whether another page is worth requesting.
     */
    private int totalCount;

    /**
     * Callback for server responses; once the fragment is no longer added, a message is consumed
     * (returns true) without touching any view.
     */
    private HandlerRegistry messageHandler = new HandlerRegistry(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(!isAdded()){
                return true;
            }
            handleResponse(msg);
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = getActivity();
        // Paired with removeSelf in onDestroy; a response can arrive at any point in between,
        // which is why the callback checks isAdded.
        messageHandler.addSelf(messageHandler);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused root may still be attached to the container of an earlier view, and a View can
        // have only one parent, so it is detached before being returned.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflateLayout(inflater);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation, even when rootView was reused, so views are rebound,
        // listeners reset, a new adapter set and page 1 requested each time.
        bindViews(view);
        initListeners();
        initData();
    }

    private View inflateLayout(LayoutInflater inflater) {
        // Inflated with no parent, so the returned tree is not attached anywhere and can be cached
        // in rootView.
        return inflater.inflate(R.layout.fragment_smart_scene_record, null);
    }

    private void bindViews(View view) {
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pull_refresh_layout);
        listView = (ExpandableListView) view.findViewById(R.id.listView);
        failLayout = view.findViewById(R.id.fail_layout);
        // The error widgets are looked up inside failLayout, so they must be descendants of
        // fail_layout in the layout.
        failImage = (ImageView) failLayout.findViewById(R.id.fail_img);
        failTitle = (TextView) failLayout.findViewById(R.id.tv_loading_fail_title);
        failContent = (TextView) failLayout.findViewById(R.id.tv_loading_fail_content);
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(this);

        failLayout.setOnClickListener(this);

        // Consuming every group click keeps groups from toggling; handleResponse expands each
        // group after every update, so each run always shows its details.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //屏蔽
                v.setClickable(true);
                return true;
            }
        });
    }

    private void initData(){
        records = new ArrayList<>();

        adapter = new SceneRecordAdapter(activity, records);
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);

        failLayout.setVisibility(View.GONE);
        // Pull-up stays disabled until a response enables it, so load-more cannot start before any
        // page has arrived.
        refreshLayout.setCanPullUp(false);

        // When offline or disconnected, the error page is shown at once and no request is sent.
        if(!NetworkUtil.isNetworkAvailable(activity)){
            showLoadError();
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        }else if(!MachtalkSDK.getMessageManager().isServerConnected()){
            showLoadError();
            CommonUtils.showShortToast(R.string.tip_server_unconnect);
        }else {
            pageNum = 1;
            requestRecords();
        }
    }

    /**
     * Used for the first load; it shows the same screen as showRefreshError but does not end a
     * refresh gesture.
     */
    private void showLoadError() {
        failLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        failImage.setImageResource(R.drawable.icon_face_data);
        failTitle.setText(R.string.load_data_fail);
        failContent.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the current pageNum and pageSize; nothing comes back here, and the list only changes
     * in handleResponse.
     */
    private void requestRecords(){
        ServerRequests.getSmartSceneRecords(pageNum, pageSize);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addSelf from onCreate.
        messageHandler.removeSelf(messageHandler);
    }

    @Override
    public void onClick(View v) {
        // A tap on the error page runs the same checks as the first load, but when offline it only
        // shows a toast and leaves the error page in place.
        if (v.getId() == R.id.fail_layout) {
            if(!NetworkUtil.isNetworkAvailable(activity)){
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
            }else if(!MachtalkSDK.getMessageManager().isServerConnected()){
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            }else {
                // Retrying from the error page starts again from page 1.
                pageNum = 1;
                requestRecords();
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        if(!NetworkUtil.isNetworkAvailable(activity)){
            // A refresh that cannot be sent still shows the error page and closes the pull-down
            // gesture with code 1.
            showRefreshError();
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        }else if(!MachtalkSDK.getMessageManager().isServerConnected()){
            showRefreshError();
            CommonUtils.showShortToast(R.string.tip_server_unconnect);
        }else {
            // A pull-down always restarts at page 1, so the next page-1 response clears records
            // before adding its results.
            pageNum = 1;
            requestRecords();
        }
    }

    private void showRefreshError() {
        failLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        failImage.setImageResource(R.drawable.icon_face_data);
        failTitle.setText(R.string.load_data_fail);
        failContent.setVisibility(View.VISIBLE);

        // Code 1 is the value handleResponse uses for a failed or empty first page, while 0
        // follows a page that brought records.
        refreshLayout.finishRefresh(1);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        if(!NetworkUtil.isNetworkAvailable(activity)){
            finishLoadMore();
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        }else if(!MachtalkSDK.getMessageManager().isServerConnected()){
            finishLoadMore();
            CommonUtils.showShortToast(R.string.tip_server_unconnect);
        }else if(totalCount == records.size()){
            pullToRefreshLayout.finishLoadMore(2);
        }else {
            // pageNum was already advanced by the last non-empty response, so this fetches the
            // following page.
            requestRecords();
        }
    }

    private void handleResponse(Message msg){
        switch (msg.what) {
            case 10049:
                // Stops loading only when the message object is an Integer equal to this message's
                // own what value.
                if(msg.obj instanceof Integer && (int)msg.obj == msg.what){
                    refreshLayout.stopLoading();
                }
                break;
            case 10074:
                // Expects a Map with an Integer under total (the cast throws if it is missing) and
                // a List of SceneRecord under result, which may be null or empty.
                Map map = (Map) msg.obj;
                totalCount = (int) map.get("total");
                List<SceneRecord> results = (List<SceneRecord>) map.get("result");

                // A page-1 response replaces the list instead of appending to it, which is how
                // refresh and retry show fresh data.
                if(pageNum == 1){
                    records.clear();
                }

                // An empty page 1 shows an empty-state screen with its own image and title and no
                // detail line; an empty later page only closes load-more with code 2 and leaves
                // the loaded records as they are.
                if(results == null || results.size() == 0) {
                    if(pageNum == 1){
                        failLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);

                        failImage.setImageResource(R.drawable.icon_face_scene);
                        failTitle.setText(R.string.no_scene_report);
                        failContent.setVisibility(View.GONE);

                        refreshLayout.finishRefresh(1);
                        refreshLayout.setCanPullUp(false);
                    }else {
                        refreshLayout.setCanPullUp(true);
                        refreshLayout.finishLoadMore(2);
                    }
                }else{
                    refreshLayout.setCanPullUp(true);
                    failLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    if(pageNum == 1){
                        refreshLayout.finishRefresh(0);
                    }else {
                        refreshLayout.finishLoadMore(0);
                    }

                    // Advanced only here, so after a failed or empty response the same page number
                    // is requested next time.
                    pageNum ++;
                    records.addAll(results);
                }
                adapter.notifyDataSetChanged();

                // Every group is expanded again after each change because group clicks are
                // consumed, which leaves the user no way to open a group.
                for(int i=0; i<records.size(); i++){
                    listView.expandGroup(i);
                }

                ActivityInitializer.setListViewHeight(listView);
                break;
            case 10075:
                // A failed page 1 wipes whatever was shown and switches to the error page; a
                // failed later page keeps the loaded records and only closes load-more with code
                // 1.
                if(pageNum == 1){
                    refreshLayout.finishRefresh(1);

                    failLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    records.clear();
                    adapter.notifyDataSetChanged();
                    ActivityInitializer.setListViewHeight(listView);

                    failImage.setImageResource(R.drawable.icon_face_data);
                    failTitle.setText(R.string.load_data_fail);
                    failContent.setVisibility(View.VISIBLE);

                    refreshLayout.setCanPullUp(false);
                }  else {
                    refreshLayout.setCanPullUp(true);
                    refreshLayout.finishLoadMore(1);
                }

                // When present, obj is cast to String and shown as a toast.
                if(msg.obj != null){
                    CommonUtils.showShortToast((String)msg.obj);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Closes a pull-up with code 1, the same code a failed later page gets in handleResponse.
     */
    private void finishLoadMore() {
        refreshLayout.finishLoadMore(1);
    }

    /**
     * Each SceneRecord in the shared list is a group and each entry of its getDetails() is a
     * child. The date header is shown once per run of same-day groups: each record's formatted
     * month-day text is compared with that of its neighbour.
     */
    private class SceneRecordAdapter extends BaseExpandableListAdapter {
        private Context context;
        private ArrayList<SceneRecord> records;

        public SceneRecordAdapter(Context context, ArrayList<SceneRecord> records) {
            this.context = context;
            this.records = records;
        }

        @Override
        public int getGroupCount() {
            return records != null ? records.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null record or null details list counts as zero children, so that group shows only
            // its header row.
            return records.get(groupPosition)!=null ? (records.get(groupPosition).getDetails()!=null ?
                    records.get(groupPosition).getDetails().size() : 0) : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return records.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Yields null, not an exception, when the record or its details list is missing.
            return records.get(groupPosition)!=null && records.get(groupPosition).getDetails()!=null ?
                    records.get(groupPosition).getDetails().get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_record_parent, parent, false);
                holder = new GroupViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.date_tv);
                holder.timeView = (TextView) convertView.findViewById(R.id.time_tv);
                holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);
                holder.statusView = (TextView) convertView.findViewById(R.id.status_tv);
                holder.dividerLayout = convertView.findViewById(R.id.divider_layout);
                holder.topDivider = convertView.findViewById(R.id.line_top_v);

                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            SceneRecord record = records.get(groupPosition);
            // Visibility is reset on every bind because rows are recycled; without this, a row
            // that hid its date for one record would keep it hidden for the next.
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dividerLayout.setVisibility(View.GONE);
            holder.topDivider.setVisibility(View.GONE);
            // The first group always shows its date. Example: if groups 2 and 3 format to the same
            // month-day text, group 3 hides its date and shows the divider strip and top line, so
            // one date header covers both runs.
            if(groupPosition == 0){
                holder.dateView.setText(formatDate(record.getCreateTime()));
            }else {
                SceneRecord preRecord = records.get(groupPosition - 1);
                String time = formatDate(record.getCreateTime());
                String preTime = formatDate(preRecord.getCreateTime());
                if(time.equals(preTime)){
                    holder.dateView.setVisibility(View.GONE);
                    holder.dividerLayout.setVisibility(View.VISIBLE);
                    holder.topDivider.setVisibility(View.VISIBLE);
                }
                holder.dateView.setText(time);
            }
            holder.timeView.setText(formatTime(record.getCreateTime()));
            holder.nameView.setText(record.getSceneName());
            // Only status 0 counts as success; every other value shows the failure text.
            if(record.getStatus() == 0) {
                holder.statusView.setText(context.getResources().getString(R.string.execute_succeed));
            }else {
                holder.statusView.setText(context.getResources().getString(R.string.execute_fail));
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_record_child, parent, false);
                holder = new ChildViewHolder();
                holder.timeView = (TextView) convertView.findViewById(R.id.time_tv);
                holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_iv);
                holder.statusView = (TextView) convertView.findViewById(R.id.status_tv);
                holder.deviceView = (TextView) convertView.findViewById(R.id.device_tv);
                holder.bottomDivider = convertView.findViewById(R.id.line_bottom_v);

                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            // Guard for a record without details: every text is cleared and the time and bottom
            // line are hidden.
            if(records.get(groupPosition)==null || records.get(groupPosition).getDetails()==null
                    || records.get(groupPosition).getDetails().size() == 0){
                holder.timeView.setText("00:00");
                holder.timeView.setVisibility(View.INVISIBLE);
                holder.nameView.setText("");
                holder.statusView.setText("");
                holder.deviceView.setText("");
                holder.bottomDivider.setVisibility(View.INVISIBLE);
            }else {
                SceneRecord.SceneRecordDetail record = records.get(groupPosition).getDetails().get(childPosition);

                holder.timeView.setText(formatTime(record.getCreateTime()));
                // type picks the wording: 0 is a device action whose detail depends on
                // deviceTypeId, 1 and 2 show the scene name, 3 shows a fixed label, and any other
                // value leaves both texts blank.
                if(record.getType() == 0){
                    holder.nameView.setText(record.getDeviceName());

                    // deviceTypeId 1 shows the raw value, 2 turns it into on or off text, and 5
                    // shows the enum label; other ids leave the detail text empty.
                    if(record.getDeviceTypeId() == 1){
                        holder.deviceView.setText(record.getDeviceValueName() + " " + record.getValue());
                    }else if(record.getDeviceTypeId() == 2){
                        String pre = record.getDeviceValueName();
                        // The value is compared with the string "1": only an exact "1" reads as
                        // on, and anything else, null included, reads as off.
                        String status = String.valueOf(1).equals(record.getValue()) ? context.getResources().getString(R.string.switch_on) :
                                context.getResources().getString(R.string.switch_off);
                        holder.deviceView.setText(pre + " " + status);
                    }else if(record.getDeviceTypeId() == 5){
                        holder.deviceView.setText(record.getDeviceValueName() + " " + record.getEnumValue());
                    }else {
                        holder.deviceView.setText("");
                    }
                }else if(record.getType() == 1){
                    holder.nameView.setText(record.getSceneName());
                    String status = String.valueOf(1).equals(record.getValue()) ? context.getResources().getString(R.string.switch_on) :
                            context.getResources().getString(R.string.switch_off);
                    holder.deviceView.setText(status);
                }else if(record.getType() == 2){
                    holder.nameView.setText(record.getSceneName());
                    holder.deviceView.setText(context.getResources().getString(R.string.smart_scene_action_status_execute));
                }else if(record.getType() == 3){
                    holder.nameView.setText(context.getResources().getString(R.string.smart_scene_action_send1));
                    holder.deviceView.setText("");
                } else {
                    holder.nameView.setText("");
                    holder.deviceView.setText("");
                }
                // On success the time is shown; on failure it is hidden, and only status 2 adds
                // the status icon along with its own failure text.
                if(record.getStatus() == 0) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.statusView.setText(context.getResources().getString(R.string.execute_succeed));
                }else {
                    holder.timeView.setVisibility(View.INVISIBLE);
                    if(record.getStatus() == 2){
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusView.setText(context.getResources().getString(R.string.execute_fail_offline));
                    }else{
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.statusView.setText(context.getResources().getString(R.string.execute_fail_no_execute));
                    }

                }
                // Every child except the last gets a bottom line. The last child gets one only if
                // the next group has the same formatted date, comparing this detail's own create
                // time with the next record's, so the lines run unbroken through one day's runs
                // and stop where a new date header begins.
                if(childPosition != records.get(groupPosition).getDetails().size() - 1){
                    holder.bottomDivider.setVisibility(View.VISIBLE);
                }else {
                    holder.bottomDivider.setVisibility(View.INVISIBLE);

                    if(groupPosition != records.size() - 1){
                        SceneRecord nextRecord = records.get(groupPosition + 1);
                        String date = formatDate(record.getCreateTime());
                        String nextDate = formatDate(nextRecord.getCreateTime());
                        if(date.equals(nextDate)){
                            holder.bottomDivider.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * When parseTime yields 0 the result is an empty string; the pattern comes from a string
         * resource, so the month-day shape follows the app's resources.
         */
        private String formatDate(String date) {
            long time = parseTime(date);
            return time == 0 ? "": CommonUtils.formatTimestamp(time,
                    context.getResources().getString(R.string.format_time_mmdd));
        }

        /**
         * Uses the same zero rule as formatDate, with a fixed 24-hour hours:minutes pattern.
         */
        private String formatTime(String date) {
            long time = parseTime(date);
            return time == 0? "": CommonUtils.formatTimestamp(time,
                    "HH:mm");
        }

        /**
         * Input must match the year-month-day hours:minutes:seconds pattern given here for the
         * result to carry a real time.
         */
        private Long parseTime(String time) {
            return CommonUtils.parseDateToMillis(time, "yyyy-MM-dd HH:mm:ss");
        }

        private class GroupViewHolder extends ViewHolder {
            private TextView dateView;
            private View dividerLayout;
        }

        private class ChildViewHolder extends ViewHolder {
            private TextView deviceView;
        }

        /**
         * Fields shared by group and child holders; each holder sets only the ones its own layout
         * binds.
         */
        private class ViewHolder {
            protected ImageView iconView;
            protected ImageView statusIcon;
            protected TextView timeView;
            protected TextView nameView;
            protected TextView statusView;
            protected View topDivider;
            protected View bottomDivider;
        }
    }
}

/*
 * Binds JSON rows to an Android ListView, where every row is built from this view's children and
 * the current row index is kept as a string in operaValue. show() starts a background load that
 * takes rows from a URL, an inline JSON string or a local database table, in that order of
 * priority. processData refills mDataList under its lock and posts REFRESH_LIST_DATA, and the
 * handler then gives the adapter a copy. Item clicks, long presses, touches on row children and
 * setCurrentItem all set operaValue, which getData and removeData use to reach the selected row.
 * getView points operaValue at the row being drawn while the logic condition runs.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.GenericRequest;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpExecutor;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.R;
import com.garrevan.view.callback.DataHolder;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ExpressionUtils;
import com.garrevan.view.util.UiHelper;
import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.HttpProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前操作值值类型为int类型,list索引.
 */
public class ListView extends BaseView implements DataHolder {
    private static final String TAG = ListView.class.getSimpleName();
    private static final int REFRESH_LIST_DATA = 9001;
    /**
     * The source fields are checked in order: a non-null url wins, data is used only when url is
     * null, and type names the database data set used when both are null.
     */
    private String url = null;
    private String type = null;
    /**
     * Passed unchanged to the database query to order its rows; only the type source uses them.
     */
    private String sortColumn = null;
    private String sortType = null;
    private String data;
    private LayoutInflater inflater;
    /**
     * Shared by the loader thread, the handler and the click paths; every write to it is
     * synchronized on the list itself.
     */
    private ArrayList<JSONObject> mDataList;
    /**
     * Holds the last parsed response or query result; the rows are read from its data array.
     */
    private JSONObject dataJson;
    private MyListAdapter adapter;
    private String divider;
    /**
     * Row height before scaling; getView sets it to 100 while it is still null, and
     * xmlContainer.scaleSize converts it before use.
     */
    private String itemHeight = null;
    /**
     * Evaluated once per drawn row in getView, with operaValue set to that row.
     */
    private Condition logic = new Condition();
    /**
     * Receives REFRESH_LIST_DATA from processData and gives the adapter a copy of mDataList; the
     * message has no effect if the adapter has not been created yet.
     */
    protected HandlerRegistry handler = new HandlerRegistry() {
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
            case REFRESH_LIST_DATA:
                if (adapter != null) {
                    synchronized (mDataList) {
                        adapter.setDataList(mDataList);
                    }
                }
                break;
            default:
                break;
            }
        };
    };

    public ListView(Context context) {
        super(context);
        view = new android.widget.ListView(context);
        view.setId(viewId);
        // The list is created here, so its lock object exists before any load thread starts.
        mDataList = new ArrayList<JSONObject>();
        handler.addSelf(handler);
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(String data, boolean store) {
        // Only a value passed with store set to false is kept; with store set to true the call
        // changes nothing, and the kept string is resolved through replaceVariables at load time.
        if (!store) {
            this.data = data;
        }
    }

    @Override
    public void show() {
        android.widget.ListView v = (android.widget.ListView) view;
        super.show();

        v.setCacheColorHint(0); // 列表背景透明
        // 查询数据源
        queryDataSource();
        inflater = LayoutInflater.from(context);
        adapter = new MyListAdapter();
        synchronized (mDataList) {
            adapter.setDataList(mDataList);
        }
        v.setAdapter(adapter);
        // A value starting with # is a solid color, the literal text null removes the divider, and
        // anything else is loaded as an image for the current product.
        if (divider != null) {
            if (divider.startsWith("#")) {
                v.setDivider(new ColorDrawable(Color.parseColor(this.divider)));
            } else if ("null".equals(divider)) {
                v.setDivider(null);
            } else {
                // 画分割线
                Drawable drawable = ImageFileHelper.loadDrawableForProduct(xmlContainer.getPageInfo(), divider);
                v.setDivider(drawable);
            }
        }
        if (this.upImg != null && this.downImg != null) {
            // 列表源图片放到item使用
            UiHelper.setViewBackground(v, null);
        }
    }

    @Override
    public void setEventListener() {
        if (listeners != null) {
            for (final Listener listener : listeners) {
                if ("itemLongClick".equals(listener.getType())) {
                    android.widget.ListView v = (android.widget.ListView) view;
                    v.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // operaValue is set before the condition runs, so the condition can
                            // read the pressed row through getData; returning true consumes the
                            // long press, so no item click follows it.
                            operaValue = String.valueOf(position);
                            DeviceViewHelper.runCondition(xmlContainer, listener.getCondition(), new Object[] {});
                            return true;
                        }
                    });
                }
                if ("itemClick".equals(listener.getType())) {
                    android.widget.ListView v = (android.widget.ListView) view;
                    v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            operaValue = String.valueOf(position);
                            DeviceViewHelper.runCondition(xmlContainer, listener.getCondition(), new Object[] {});

                        }
                    });
                }
            }
        }
    }

    /**
     * 设置当前操作元素,便于后续获取值.
     * 
     * @param position
     *            当前操作值
     */
    public void setCurrentItem(int position) {
        // Any position is accepted here; getData later returns null for one that is negative or
        // past the end.
        operaValue = String.valueOf(position);
    }

    @Override
    public JSONObject getData() {
        // operaValue must be a decimal integer, since Integer.parseInt throws
        // NumberFormatException otherwise; with two rows, index 2 or -1 returns null and index 1
        // returns the second row.
        if (operaValue != null && mDataList != null && mDataList.size() > 0) {
            int position = Integer.parseInt(operaValue);
            if (position < 0 || position >= mDataList.size()) {
                return null;
            }
            synchronized (mDataList) {
                return mDataList.get(position);
            }
        }
        return null;
    }

    @Override
    public void removeData() {
        // getData acts as the bounds check, so nothing is removed unless operaValue names an
        // existing row; operaValue is left unchanged and then names the row that moved into that
        // slot, or no row if the last one was removed.
        if (getData() != null && adapter != null) {
            synchronized (mDataList) {
                mDataList.remove(Integer.parseInt(operaValue));
                adapter.setDataList(mDataList);
            }
            adapter.refresh();
        }
    }

    public void refresh() {
        // Reloads from the data source on a new thread; the adapter changes only when processData
        // posts its message.
        queryDataSource();
    }

    public void refreshShow() {
        // Redraws the rows the adapter already holds and does not reload them.
        if (adapter != null) {
            adapter.refresh();
        }

    }

    /**
     * 请求数据.
     */
    private void queryDataSource() {
        // Each call starts its own thread, so overlapping loads each rewrite mDataList and the
        // last processData call decides the rows.
        new Thread() {
            JSONArray record = null;

            @Override
            public void run() {
                try {
                    // The attempt counter starts at 1, and at most three attempts are made, one
                    // second apart.
                    request(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void request(final int count) throws JSONException {
                if (url != null) {
                    final String strUrl = getUrl(ExpressionUtils.replaceVariables(xmlContainer, url));
                    // URLs containing this fixed host use a blocking GenericRequest on this thread
                    // and retry after any failure; all other URLs go through the asynchronous
                    // HttpProxy callback, which retries only after one specific timeout message.
                    if (strUrl.contains("newapi.machtalk.net")) {
                        GenericRequest request = new GenericRequest(strUrl, "GET");
                        HttpExecutor.execute(request);
                        if (request.isSucceeded()) {
                            dataJson = request.getData();
                            // A response without a data array leaves mDataList and the adapter
                            // unchanged.
                            if (dataJson.has("data")) {
                                record = dataJson.getJSONArray("data");
                                processData(record);
                            }
                        } else {
                            Logger.d(TAG, "" + request.getMessage());
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // With count 1 the retry runs as 2, then as 3; the call made with 3
                            // fails this check, so a third failure ends the load with the list
                            // unchanged.
                            if (count + 1 <= 3) {
                                try {
                                    request(count + 1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        HttpCallback<Custom> callback = new HttpCallback<Custom>() {
                            @Override
                            public void onFailed(String errorMsg) {
                                Logger.d(TAG, "" + errorMsg);
                                // Only a failure whose message equals this exact JSON text is
                                // retried; any other error is only logged.
                                if ("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}".equals(errorMsg)) {
                                    // 默认重试三次
                                    Logger.d(TAG, "get list data from server error, try again:" + count);
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (count + 1 <= 3) {
                                        try {
                                            request(count + 1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(Custom custom) {
                                try {
                                    dataJson = new JSONObject(custom.getContent());
                                    if (dataJson.has("data")) {
                                        record = dataJson.getJSONArray("data");
                                        processData(record);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("need_login", "");
                        HttpProxy.instance().get(strUrl, params, callback);
                    }
                } else if (data != null) {
                    // After variable substitution the inline data must be a JSON array; a parse
                    // failure throws JSONException, which run catches and prints.
                    String sData = ExpressionUtils.replaceVariables(xmlContainer, data);
                    record = new JSONArray(sData);
                    processData(record);
                } else {
                    Logger.info(TAG, "" + type);
                    // The type name goes through variable substitution, and the query result must
                    // be a JSON object whose data array holds the rows.
                    String jsonStr = DBUtil.getInstance().queryCommonData(
                            ExpressionUtils.replaceVariables(xmlContainer, type), sortColumn, sortType);
                    dataJson = new JSONObject(jsonStr);
                    if (dataJson.has("data")) {
                        record = dataJson.getJSONArray("data");
                        // 设置数据到view
                        processData(record);
                    }
                }
            }
        }.start();
    }

    public String getUrl(String url) {
        String strUrl = null;
        if (url.contains("http://") || url.contains("https://")) {
            strUrl = url;
        } else {
            strUrl = ServerEnvironment.apiV2Url + url;
        }
        return strUrl;
    }

    /**
     * 数据状态处理.
     * 
     * @param record
     *            列表数据
     */
    private void processData(JSONArray record) throws JSONException {
        // The handler takes its copy under the same lock, so it never copies a half-filled list.
        synchronized (mDataList) {
            mDataList.clear();
            boolean isSpecialDevice = UiHelper.isSpecialDevice(xmlContainer.getPageInfo());
            for (int i = 0; i < record.length(); i++) {
                JSONObject json = record.getJSONObject(i);
                // 从url请求且特殊设备做数据转换
                if (url != null && isSpecialDevice) {
                    json = convertData(json);
                }
                // A row that convertData returns as null is left out, so the list can be shorter
                // than the record array.
                if (json != null) {
                    mDataList.add(json);
                }
            }
        }
        // Sent after the lock is released; the handler copies the list on its own thread.
        handler.sendEmptyMessage(REFRESH_LIST_DATA);
        Logger.info(TAG, "get timer task list ok");

    }

    public void setLogic(Condition logic) {
        this.logic = logic;
    }

    /**
     * 列表适配器.
     */
    private class MyListAdapter extends BaseAdapter {
        /**
         * A private copy, so later changes to mDataList show up only after setDataList runs again.
         */
        private List<JSONObject> dataList;

        /** 设置数据. */
        public void setDataList(ArrayList<JSONObject> mDataList) {
            if (mDataList != null) {
                // The clone copies the list but not the JSONObjects, so a row edited in place is
                // shared with mDataList.
                this.dataList = (ArrayList<JSONObject>) mDataList.clone();
                this.notifyDataSetChanged();
            }
        }

        public void refresh() {
            this.notifyDataSetChanged();
        }

        /** 清空容器. */
        public void clearDataList() {
            if (this.dataList != null)
                dataList.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Needs setDataList to have run first; show calls it before setAdapter.
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** 构建界面组件. */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            String selected = operaValue; // the row being drawn is read below; the selection is put back after
            operaValue = String.valueOf(position);
            // The condition sees operaValue as this row's index, so expressions that read the
            // current row apply to the row being drawn.
            DeviceViewHelper.runCondition(xmlContainer, logic, new Object[] {});
            // Row views are built only when no recycled view is offered; a recycled row reuses the
            // child views stored in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);
                if (upImg != null && downImg != null) {
                    // 按下与默认状态的背景
                    StateListDrawable defaultLD = new StateListDrawable();
                    // upImg is the normal-state background and downImg the pressed one; each is a
                    // color when it starts with # and an image name otherwise.
                    Drawable pressedDrawable = upImg.startsWith("#") ? new ColorDrawable(Color.parseColor(upImg)) : loadImg(upImg);
                    Drawable selectedDrawable = downImg.startsWith("#") ? new ColorDrawable(Color.parseColor(downImg)) : loadImg(downImg);
                    // The pressed state is added first because StateListDrawable uses the first
                    // matching entry, and the empty state set matches every state.
                    defaultLD.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
                    defaultLD.addState(new int[] {}, pressedDrawable);
                    UiHelper.setViewBackground(convertView, defaultLD);
                }
                RelativeLayout rl = new RelativeLayout(context);
                ((RelativeLayout) convertView).addView(rl);
                if (itemHeight == null) {
                    itemHeight = "100";
                }
                // addView has already given rl default layout params, so the height set here takes
                // effect; with the default it is scaleSize of 100, rounded to an int.
                ViewGroup.LayoutParams lp = rl.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = CommonUtils.roundToInt(xmlContainer.scaleSize(itemHeight));
                    rl.setLayoutParams(lp);
                }
                holder = new ViewHolder();
                // Each child makes a new Android view for this row, and holder.views keeps them by
                // child index so a recycled row updates the same views.
                for (int i = 0; i < children.size(); i++) {
                    rl.addView(children.get(i).updateView(null));
                    holder.views[i] = children.get(i).getView();
                }
                convertView.setTag(holder);
            }
            // 设置数据
            if (holder == null) {
                holder = (ViewHolder) convertView.getTag();
            }
            for (int i = 0; i < children.size(); i++) {
                holder.views[i].setFocusable(false);
                // The touch listener first sets operaValue to this row so actions on the child
                // apply to it, then returns false so the touch still reaches the child's own
                // handlers.
                holder.views[i].setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        operaValue = String.valueOf(position);
                        return false;
                    }
                });
                // updateView refreshes the existing child view while operaValue still holds this
                // row's index.
                children.get(i).updateView(holder.views[i]);
            }
            operaValue = selected;
            return convertView;
        }

        private class ViewHolder {
            public View[] views = null;

            public ViewHolder() {
                views = new View[children != null ? children.size() : 5];
            }
        }
    }

    /**
     * 转换从url获取的数据.
     * 
     * @param json
     *            列表项数据
     * @return 转换后的数据,无法转换时为null
     */
    private JSONObject convertData(JSONObject json) {
        // Only rows whose dvid matches the third-party code aid are changed; all other rows come
        // back as they were.
        if (json != null) {
            String dvid = json.optString("dvid");
            String value = json.optString("value");
            try {
                // 第三方控制数据
                if (Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE.getAid().equals(dvid)) {
                    // 去掉反斜杠
                    String replace = value.replaceAll("\\\\", "");
                    JSONObject cmdJson = new JSONObject(replace);
                    JSONObject needData = cmdJson.optJSONObject("");
                    if (needData != null) {
                        // Only the first key of the nested object is used, and its key and string
                        // value replace dvid and value in the same row object; without a string
                        // value the whole row becomes null, and a missing or empty nested object
                        // leaves the row as it was.
                        Iterator<String> keys = needData.keys();
                        if (keys.hasNext()) {
                            String key = keys.next();
                            String v = needData.optString(key, null);
                            if (key != null && v != null) {
                                json.put("dvid", key);
                                json.put("value", v);
                            } else {
                                json = null;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error leaves the row as it was and only logs the message.
                Logger.d(TAG, "convertData error:" + e.getMessage());
            }
        }
        return json;
    }
}

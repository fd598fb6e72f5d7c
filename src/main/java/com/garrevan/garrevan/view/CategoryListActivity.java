/*
 * Shows a list of product categories and sends each tap either one level deeper into the same list
 * or on to the scan-code or add-guide screens. The rows come from one of two places. One is a JSON
 * array of children passed in by the parent level under DATA_JSON_KEY. The other is the local
 * catalog file products/<appName>/<appName>.json, which is downloaded first when absent and parsed
 * when message 2017 arrives. In manual mode only entries whose model passes the DeviceCodeHelper
 * check are kept. CategoryAdapter reads the shared categories field on every call, and operType is
 * passed on in every outgoing intent under "oper_type".
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.DeviceCodeHelper;
import com.garrevan.garrevan.service.DeviceManager2;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品分类列表Activity，根据所选分类进入扫码或添加引导页面
 */
public class CategoryListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG16 = CategoryListActivity.class.getSimpleName();

    private ListView categoryList;
    private BaseAdapter adapter;
    private Button scanCodeButton;
    private View funButton;
    protected TextView titleView3;
    protected ImageView iconView;
    /**
     * Current rows of the list. Loading and filtering replace the whole array, and CategoryAdapter
     * reads this field live, so whatever array it holds is what the list shows.
     */
    protected JSONArray categories;

    public static final String DATA_JSON_KEY = "data_json";
    public static final String DEVICE_MODEL_KEY = "device_model";
    public static final String DEVICE_MODEL_NAME_KEY = "device_model_name";
    /**
     * Values for operType, read from the "oper_type" extra and passed unchanged to the screens
     * opened from here; AUTO is used when the extra is missing.
     */
    public static final int OPER_TYPE_AUTO = 1;
    public static final int OPER_TYPE_MANUAL = 2;
    public static final int OPER_TYPE_THIRD = 3;
    public static final int OPER_TYPE_RESET = 4;
    protected int operType;

    /** 由上级分类传入的子分类数据 */
    protected String dataJson = null;

    @Override
    protected void dispatchMessage(Message msg) {
        // Routes handler messages by their what code: 2017 and 2018 go to onCategoryResult with
        // true and false, 3014 and 3022 close the screen, and 3032 closes it only when the payload
        // names a known device.
        switch (msg.what) {
        case 2017:
            onCategoryResult(msg, true);
            break;
        case 2018:
            onCategoryResult(msg, false);
            break;

        case 3014:
            onFinishResult(msg, true);
            break;
        case 3022:
            onFinishMessage(msg);
            break;
        case 3032:
            onDeviceRemoved(msg, true);
            break;
        }
    }

    /**
     * On success the catalog file is read again the same way loadLocalCategories reads it:
     * children of products/<appName>/<appName>.json, filtered by filterByPublishFlag with flag 1.
     * On failure msg.obj is cast to String, so the sender must put a String or null there; null or
     * empty text shows no toast.
     */
    protected void onCategoryResult(Message msg, boolean result) {
        if (result) {
            String name = ThirdPartyAppConfig.appName + ".json";
            String dir = "products" + File.separator + ThirdPartyAppConfig.appName;
            categories = CommonUtils.filterByPublishFlag(ImageFileHelper.parseChildrenFromDir(dir, name), 1);
            // When the catalog file was missing at start, processLogic found categories null and
            // filtered nothing, so manual mode filters here for the later result. Entries with no
            // model key, or whose code is anything but 10010, are dropped; e.g. three entries
            // giving 10010, another code, and no model keep only the first.
            if (categories != null && operType == OPER_TYPE_MANUAL) {
                // 只保留型号符合条件的设备
                JSONArray filtered = new JSONArray();
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject item = categories.optJSONObject(i);
                    if (item != null && item.has("model")
                            && DeviceCodeHelper.errorCodeFor(item.optString("model")) == 10010) {
                        filtered.put(item);
                    }
                }
                categories = filtered;
            }
            // A null parse result creates no adapter, so the list is left as it was.
            if (categories != null) {
                adapter = new CategoryAdapter();
                categoryList.setAdapter(adapter);
            }
        } else {
            String tip = (String) msg.obj;
            if (!TextUtils.isEmpty(tip)) {
                CommonUtils.showShortToast(tip);
            }
        }
    }

    protected void onFinishResult(Message msg, boolean result) {
        if (result) {
            finish();
        }
    }

    protected void onFinishMessage(Message msg) {
        finish();
    }

    /**
     * Finishes only when the payload is a JSONObject whose "did" is found by DeviceManager2; any
     * other payload, or an unknown id, leaves the screen open.
     */
    protected void onDeviceRemoved(Message msg, boolean result) {
        if (result && msg.obj instanceof JSONObject) {
            JSONObject json = (JSONObject) msg.obj;
            BaseDevice device = DeviceManager2.getInstance().findDeviceById(
                    json.optString("did"));
            if (device != null) {
                finish();
            }
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_category_list);

    }

    @Override
    protected void findViewById() {
        categoryList = (ListView) findViewById(R.id.category_list);
        scanCodeButton = (Button) findViewById(R.id.btn_scan_code);
        funButton = findViewById(R.id.btn_fun1);
        titleView3 = (TextView) findViewById(R.id.title);
    }

    @Override
    protected void setListener() {
        categoryList.setOnItemClickListener(this);
        // Selection events are accepted and ignored; only item clicks drive navigation.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        scanCodeButton.setOnClickListener(this);
        funButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {

        // Uses the views from findViewById, so that step must have run first; this title is
        // overwritten below in manual mode.
        titleView3.setText(R.string.title_activity_addDevice);
        operType = getIntent().getIntExtra("oper_type", OPER_TYPE_AUTO);
        /** 由上级分类传入的子分类json数据 */
        dataJson = getIntent().getStringExtra(DATA_JSON_KEY);
        // A non-null extra means this is a sub-level opened from onItemClick. The string is parsed
        // directly, so malformed JSON throws JSONException out of processLogic. Without the extra,
        // the top level comes from the local catalog.
        if (dataJson != null) {
            Logger.log(TAG16, dataJson);
            categories = new JSONArray(dataJson);
            adapter = new CategoryAdapter();
            categoryList.setAdapter(adapter);
            // 加载子分类时不显示底部扫描二维码按钮
            scanCodeButton.setVisibility(View.GONE);
        } else {
            loadLocalCategories();
        }

        // Runs after either source. If the catalog is still downloading, categories is null here
        // and onCategoryResult does the filtering. This path uses getJSONObject, so an entry that
        // is not an object throws instead of being skipped.
        if (operType == OPER_TYPE_MANUAL) {
            titleView3.setText(R.string.me_hand_add);
            JSONArray NewArry = new JSONArray();// 只保留型号符合条件的设备
            if (null != categories) {
                for (int i = 0; i < categories.length(); i++) {
                    if (categories.getJSONObject(i).has("model")) {
                        if (DeviceCodeHelper.errorCodeFor(categories.getJSONObject(i).getString(
                                "model")) == 10010) {
                            NewArry.put(categories.getJSONObject(i));
                        }
                    }
                }
                // The adapter created above reads this field, so from now on it counts and draws
                // the filtered array.
                categories = NewArry;
            }

        }

    }

    /**
     * If the file is missing, this only starts a download and leaves categories null; the list is
     * filled when a later 2017 message arrives.
     */
    private void loadLocalCategories() {
        String name = ThirdPartyAppConfig.appName + ".json";
        String dir = "products" + File.separator + ThirdPartyAppConfig.appName;
        if (!ImageFileHelper.hasFileInDir(dir, name)) {
            ServerRequests.downloadProductCatalog(ThirdPartyAppConfig.appName);
        } else {
            categories = CommonUtils.filterByPublishFlag(ImageFileHelper.parseChildrenFromDir(dir, name), 1);
            if (categories != null) {
                adapter = new CategoryAdapter();
                categoryList.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The scan button opens the scan screen in the current mode and keeps this screen open;
        // the other button only shows a not-developed toast.
        int id = v.getId();
        if (id == R.id.btn_scan_code) {
            Intent it = PageIntents.createIntent("app_scan_code");
            it.putExtra("oper_type", operType);
            startActivity(it);

        } else if (id == R.id.btn_fun1) {
            CommonUtils.showShortToast(R.string.no_develop);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The position indexes straight into categories, so the adapter must show exactly that
            // array. Branches are checked in this order: a node with children always drills down,
            // even if it also has addType; then addType starting with "200"; then addType starting
            // with "002"; anything else goes to the add guide. A missing addType becomes an empty
            // string through optString and falls to the guide. E.g. "0021" opens the scan screen
            // with its modelId, while "1200" opens the guide.
            JSONObject category = categories.getJSONObject(position);
            if (category.has("children")) {
                Intent it = PageIntents.createIntent("app_category_list");
                it.putExtra(DATA_JSON_KEY, category.getJSONArray("children").toString());
                it.putExtra("oper_type", operType);
                startActivity(it);

                // mImmersionBar belongs to the base class; it is destroyed and cleared when moving
                // to the child level.
                if(mImmersionBar != null){
                    mImmersionBar.destroy();
                    mImmersionBar = null;
                }

            } else if (category.optString("addType").startsWith("200")) {
                // Both addType branches force manual mode and finish this screen, so going back
                // from the scan screen does not return here; the child and guide branches keep
                // this screen on the back stack.
                operType = OPER_TYPE_MANUAL;
                Intent it = PageIntents.createIntent("app_scan_code");
                it.putExtra("oper_type", operType);
                startActivity(it);
                finish();
            } else if (category.optString("addType").startsWith("002")) {
                operType = OPER_TYPE_MANUAL;
                Intent it = PageIntents.createIntent("app_scan_code");
                it.putExtra("oper_type", operType);
                it.putExtra(DEVICE_MODEL_KEY, category.optString("modelId"));
                startActivity(it);
                finish();

            } else {
                Intent it = PageIntents.createIntent("app_add_guide");
                it.putExtra(DEVICE_MODEL_KEY, category.optString("modelId"));
                it.putExtra(DEVICE_MODEL_NAME_KEY, category.optString("name"));
                it.putExtra("oper_type", operType);
                startActivity(it);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter over the outer categories field. getCount dereferences the field directly, so the
     * adapter is only installed after a non-null array has been assigned.
     */
    private class CategoryAdapter extends BaseAdapter {
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the index is out of range, after printing the JSONException.
            Object object = null;
            try {
                object = categories.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public int getCount() {
            return categories.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View holder reuse: a new row inflates category_list_item once and caches its six
            // views in the tag, and recycled rows take them back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.category_list_item, null);
                holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
                holder.catalogImg = (ImageView) convertView.findViewById(R.id.catalog_img);
                holder.catalogLayout = (RelativeLayout) convertView.findViewById(R.id.catalog_layout);
                holder.catalogLayout1 = (RelativeLayout) convertView.findViewById(R.id.catalog_layout1);
                holder.categoryName1 = (TextView) convertView.findViewById(R.id.category_name1);
                holder.catalogImg1 = (ImageView) convertView.findViewById(R.id.catalog_img1);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject category = null;
            String imgFilename = null;
            String categoryName = null;

            // If "icon" is missing, getString throws before "name" is read, so both stay null and
            // neither name nor image is set for that row; e.g. {"name":"Fan"} shows no name.
            try {
                category = categories.getJSONObject(position);
                imgFilename = category.getString("icon");
                categoryName = category.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Drawable imgDrawable = null;

            // Icons are read from the images folder beside the catalog file; an empty or missing
            // filename skips the load.
            if (!TextUtils.isEmpty(imgFilename)) {
                String dir = "products" + File.separator + ThirdPartyAppConfig.appName
                        + File.separator + "images";
                imgDrawable = ImageFileHelper.loadDrawableFromDir(dir, imgFilename);
            }

            // 子分类列表使用另一套布局
            if (dataJson != null) {
                // Every row holds both layouts, so each call sets both visibilities; this keeps a
                // recycled row consistent with the current level.
                holder.catalogLayout1.setVisibility(View.VISIBLE);
                holder.catalogLayout.setVisibility(View.GONE);
                if (imgDrawable != null) {
                    CommonUtils.setBackgroundCompat(holder.catalogImg1, imgDrawable);
                }

                if (categoryName != null) {
                    holder.categoryName1.setText(categoryName);
                }
            } else {
                holder.catalogLayout1.setVisibility(View.GONE);
                holder.catalogLayout.setVisibility(View.VISIBLE);
                if (categoryName != null) {
                    holder.categoryName.setText(categoryName);
                }

                if (imgDrawable != null) {
                    CommonUtils.setBackgroundCompat(holder.catalogImg, imgDrawable);
                }
            }

            return convertView;
        }

        class ViewHolder {
            public TextView categoryName;
            public ImageView catalogImg;
            public RelativeLayout catalogLayout;
            public RelativeLayout catalogLayout1;
            public TextView categoryName1;
            public ImageView catalogImg1;
        }
    }
}

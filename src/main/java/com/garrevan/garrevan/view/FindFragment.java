/*
 * Shows the discovery tab: a list whose first adapter row is a strip of feature cards read from a
 * locally stored JSON file, followed by news rows. News is shown first from the local database,
 * then from paged server requests whose replies arrive in dispatchMessage, where they are merged
 * and sorted, and the first ten are written back to the database. Pull-to-refresh asks for page 1
 * with ten items, while load-more asks for five-item pages numbered from the current list size.
 * The listener callbacks and the result handler share pageIndex, pageSize, loadType, loading and
 * noMoreData, which decide whether a result replaces or extends the list and which footer state is
 * shown. News images are cached as files and downloaded on demand, and a per-request handler puts
 * each finished image into its row.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.BitmapCache;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.RoundImageView;
import com.garrevan.view.custom.XListView;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* @Description 发现页，新闻列表与卡片入口
*/
public class FindFragment extends BaseFragment implements  XListView.IXListViewListener {
    public final static String FROM_SERVICE = "from_service";
    private XListView listView;
    private ImageView failImage;
    private FindAdapter adapter;
    private List<LatestNews> newsList = new ArrayList<LatestNews>();
    /**
     * News row views kept per adapter position; getView reuses these instead of convertView, so
     * each position is inflated once and keeps its own view.
     */
    private HashMap<Integer, View> viewCache = new HashMap<Integer, View>();
    /**
     * Maps an image file name to the adapter position that started its download, so the download
     * callback can find the row again.
     */
    private HashMap<String, Integer> positionByKey = new HashMap<String, Integer>();
    /**
     * ImageView waiting for a downloaded image, keyed by adapter position; read by the download
     * callback together with positionByKey.
     */
    private HashMap<Integer,ImageView> imageViewByPosition = new HashMap<Integer, ImageView>();
    /**
     * Page number sent with the next news request: reset to 1 by onRefresh, derived from the list
     * size by onLoadMore, and stepped back after a short or failed page.
     */
    private int pageIndex = 1;
    /**
     * Page size for the next request: 10 for the first load and for refresh, 5 for load-more.
     */
    private int pageSize = 10;
    /**
     * True while a refresh request is in flight, so onRefresh and onLoadMore ignore further
     * triggers; onNewsResult clears it on success and on failure.
     */
    private boolean loading = false;
    /**
     * Cards parsed by loadCards and drawn inside adapter row 0; cleared and refilled on every
     * load.
     */
    protected List<CardItem> cardItems = new ArrayList<CardItem>();
    private View topBar;
    private TextView titleText;
    private View backButton;
    /**
     * Once set, onLoadMore does nothing until a later successful result clears the flag again.
     */
    private boolean noMoreData = false;//没数据了
    /**
     * Scratch list used only to hand the first ten sorted items to the database; it is cleared
     * right after the write.
     */
    private List<LatestNews> tenDatas = new ArrayList<LatestNews>();
    /**
     * "pull" or null makes the next successful result replace newsList; "load" makes it append.
     */
    private String loadType = null;
    /**
     * Stays false until a server page has loaded successfully; while false and the list is empty,
     * the card row shows the retry view.
     */
    private boolean isFirstLoadDone = false;

    /**
    * Description: 消息处理函数
    */
    @Override
    protected void dispatchMessage(Message msg) {
        // Message codes from server requests: 10030 carries a successful news page, 10031 a failed
        // one, 10018 only triggers a redraw, and 10036 reloads the card JSON.
        switch (msg.what) {
            case 10030:
                onNewsResult(msg, true);
                break;
            case 10031:
                onNewsResult(msg, false);
                break;
            case 10018:
                refreshAdapter(msg, true);
                break;
            case 10036:
                onCardsUpdated(msg, true);
                break;
            default:
                break;
        }
    }

    /**
     * Only redraws the list; the message and the success flag are not read.
     */
    protected void refreshAdapter(Message msg, boolean success) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads the card JSON with forceUpdate set, so each card's cached bitmap is evicted before
     * row 0 is redrawn and its image is read again.
     */
    protected void onCardsUpdated(Message msg, boolean success) {
        loadCards(true);
        adapter.notifyDataSetChanged();
    }

    protected void onNewsResult(Message msg, boolean success) {
        if (success) {
            // Clearing noMoreData before the footer checks below means a successful refresh turns
            // load-more back on unless the new page itself is short.
            isFirstLoadDone = true;
            noMoreData = false;
            loading = false;
            listView.setVisibility(View.VISIBLE);
            listView.stopLoadMore();
            listView.stopRefresh();
            // A null loadType covers the first automatic load and the retry view, and both replace
            // the list like a pull-to-refresh does.
            if (loadType == null||loadType.equals("pull")){
                newsList.clear();
            }
            List<LatestNews> temp=(List<LatestNews>)msg.obj;
            if (temp!=null) {
                newsList.addAll(temp);

                // Sorting uses LatestNews's natural ordering, so merged pages end up in one
                // consistent order whatever order the pages arrived in.
                Collections.sort(newsList);
                // Only the first ten sorted items are stored under key "1", which
                // onViewInitialized reads back on the next start; with 23 items, indices 0 to 9
                // are saved.
                if (newsList.size() >= 10) {
                    for (int i = 0; i < 10; i++) {
                        tenDatas.add(newsList.get(i));
                    }
                    DBUtil.getInstance().replaceNews(tenDatas, "1", 10);
                    tenDatas.clear();
                } else {
                    DBUtil.getInstance().replaceNews(newsList, "1", 10);
                }
                // After a load-more (page > 1), fewer than 5 items in the page just received means
                // the end was reached. pageIndex is stepped back so the counter stays on the last
                // page that had data.
                if (temp.size() < 5&&pageIndex>1){
                    listView.setPullLoadEnable(false);
                    listView.getmFooterView().showEnd();
                    noMoreData = true;
                    pageIndex--;
                }else if(newsList.size() < 10&&pageIndex==1&&newsList.size()!=0){
                    noMoreData=true;
                    listView.setPullLoadEnable(false);
                    listView.getmFooterView().showEnd();
                }else if (!noMoreData){
                    listView.setPullLoadEnable(true);
                    listView.getmFooterView().hideEnd();
                }
            }
            // The redraw also runs when msg.obj is null, so a pull that returned nothing leaves
            // the list cleared.
            adapter.notifyDataSetChanged();
            listView.setPullRefreshEnable(true);
        } else {
            loading = false;
            // On failure msg.obj is expected to hold the error text, and its toString is shown as
            // a toast.
            String errorMsg = msg.obj.toString();
            CommonUtils.showShortToast(getActivity(), errorMsg);
            listView.stopLoadMore();
            listView.stopRefresh();
            // Steps the page counter back after a failed page; page 1 is never decremented.
            if (pageIndex > 1) pageIndex--;
            listView.setPullRefreshEnable(true);
            // The footer is restored from noMoreData, so a failed refresh does not bring back
            // load-more once the end has been reached.
            if (noMoreData){
                listView.setPullLoadEnable(false);
                listView.getmFooterView().showEnd();
            }else{
                listView.setPullLoadEnable(true);
                listView.getmFooterView().hideEnd();
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_find, null);
    }

    @Override
    protected void initViews(View rootView) {
        listView = (XListView) rootView.findViewById(R.id.listview);
        failImage = (ImageView) rootView.findViewById(R.id.fail_img);
        topBar = rootView.findViewById(R.id.top);
        titleText = (TextView) rootView.findViewById(R.id.title);
        backButton = rootView.findViewById(R.id.back_img);
    }

    @Override
    protected void onViewInitialized() {
        // Lets ImmersionBar place the top bar below the status bar area, since the activity draws
        // content into the status bar.
        ImmersionBar.setTitleBar(activity,topBar);
        titleText.setText(R.string.tab_find);
        backButton.setVisibility(View.GONE);
        titleText.setTextColor(getResources().getColor(R.color.c5));
        topBar.setBackgroundResource(R.color.white);
        // Every time the view is set up, the server is asked whether the card set has changed.
        ServerRequests.checkFindCardsUpdate(ThirdPartyAppConfig.appCode);
        adapter=new FindAdapter();
        // News saved by onNewsResult on an earlier run is shown at once, before any server reply.
        List<LatestNews> neList = DBUtil.getInstance().getNews("1");
        loadCards(false);
        // Only the first launch that has a network connection requests page 1 on its own. The flag
        // is set to false before the request, so later launches show the database copy until the
        // user pulls to refresh; while offline the flag stays true and the next launch tries
        // again.
        if(CacheManager.getBoolean("firstGetLatestNews", true)) {// 第一次获取数据
            if (NetworkUtil.isConnected(AppGlobals.appContext)) {
                CacheManager.putAll(new String[]{"firstGetLatestNews"}, new Boolean[]{false});
                ServerRequests.loadLatestNewsPage(ThirdPartyAppConfig.appCode, pageIndex, pageSize);
            }
        }
        newsList.addAll(neList);
        // Same short-first-page rule as in onNewsResult: 1 to 9 cached items mean there is nothing
        // more to load.
        if(newsList.size() < 10&&pageIndex==1&&newsList.size()!=0){
            listView.setPullLoadEnable(false);
            listView.getmFooterView().showEnd();
        }
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // List positions 0 and 1 are not news rows: adapter row 0 holds the cards and the
                // list places one row before the adapter's rows. Position 2 therefore maps to
                // newsList index 0, which is why the index below subtracts two.
                if (newsList.size()==0||position<=1) return;
                if (!NetworkUtil.isConnected(AppGlobals.appContext)) {
                    CommonUtils.showShortToast(R.string.tip_network_unavailable);
                    return;
                }
                    LatestNews news = newsList.get(position - 2);
                    // The detail page receives the tapped item's id, source, time and title as
                    // extras.
                    Intent intent = PageIntents.createIntent("app_info_detail");
                    intent.putExtra("id", news.getId());
                    intent.putExtra("from", news.getResource());
                    intent.putExtra("time", news.getTime());
                    intent.putExtra("title", news.getTitle());
                    startActivity(intent);
            }
        });
        listView.getmFooterView().setState(0);
        }
    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        //全屏显示内容到status bar后，改变status bar字体颜色
        immersionBar.statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    /**
     * Keeps the child views of a news row so a reused row is filled without searching its layout
     * again.
     */
    private class NewsViewHolder {
        private ImageView bgImage;
        private TextView contentText;
        private TextView timeText;
    }
    /**
     * Holds the card row's retry view and the container that receives one inflated view per card.
     */
    private class CardViewHolder{
        private View failView;
        private RelativeLayout topLayout;
        private RelativeLayout bottomLayout;
        private RelativeLayout leftLayout;
        private RelativeLayout rightLayout;
        private LinearLayout container;
    }

    /**
     * Row 0 is the card strip (view type 1) and rows 1 to n are news items (type 0) that map to
     * newsList[position - 1]. The count is the list size plus one, so the card row is shown even
     * with no news.
     */
    private class FindAdapter extends BaseAdapter implements View.OnClickListener{

        @Override
        public int getCount() {
            return newsList.size()+1;
        }

        @Override
        public Object getItem(int i) {
            return newsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return ((position>0)?0:1);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View result = null;
           // News rows ignore convertView and use viewCache instead, so each position keeps the
           // view it was first inflated with.
           if (getItemViewType(position)==0){//获取新闻条目
               NewsViewHolder newsViewHolder;
               if (( viewCache.get(position)) == null) {
                       newsViewHolder = new NewsViewHolder();
                   result = LayoutInflater.from(getActivity()).inflate(R.layout.newslist_item, null);
                   newsViewHolder.bgImage = (ImageView) result.findViewById(R.id.iv_bg);
                   newsViewHolder.contentText = (TextView) result.findViewById(R.id.content_tv);
                   newsViewHolder.timeText = (TextView) result.findViewById(R.id.time_tv);
                       result.setTag(newsViewHolder);
                       viewCache.put(position,result);
                           result.setTag(newsViewHolder);
                   }else {
                   result = viewCache.get(position);
                   newsViewHolder = (NewsViewHolder) result.getTag();
               }
               LatestNews news = newsList.get(position-1);
               String imgUrl = news.getUrl();
               // The cache file name is the URL's last path segment with its image extension
               // removed by stripImageExtension; for ".../a/b.jpg" the segment is "b.jpg" before
               // stripping.
               String fileName =CommonUtils.stripImageExtension(imgUrl .substring(imgUrl.lastIndexOf("/") + 1));
               // All news images share one directory below the app code's card folder.
               final String URL_FAMILY_FILES = "findcards_" + ThirdPartyAppConfig.appCode
                       + File.separator + "information";
               // If a cached file exists it is decoded; when decoding returns null, the file is
               // deleted and a redraw is requested, so the next getView for this row takes the
               // download branch.
               if (ImageFileHelper.hasFileInDir(URL_FAMILY_FILES, fileName)) {
                   Bitmap bitmap = ImageFileHelper.loadCachedBitmap(URL_FAMILY_FILES, fileName);
                   if (bitmap != null) {
                       Drawable drawable = ImageFileHelper.toDrawable(bitmap);
                       newsViewHolder.bgImage.setImageDrawable(drawable);
                   } else {
                       ImageFileHelper.deleteFile(URL_FAMILY_FILES, fileName);
                       notifyDataSetChanged();
                   }
               } else {
                   // Records which position and ImageView asked for this file. The handler's
                   // message 1 carries the file name, which is used to look up the row and load
                   // the drawable from the cache directory.
                   positionByKey.put(fileName,position);
                   imageViewByPosition.put(position,newsViewHolder.bgImage);
                   ServerRequests.downloadFile(imgUrl , URL_FAMILY_FILES, new Handler(new Handler.Callback() {
                       @Override
                       public boolean handleMessage(Message msg) {
                           switch (msg.what) {
                               case 1:
                                   String fileName = (String) msg.obj;
                                   int position= positionByKey.get(fileName);
                                   imageViewByPosition.get(position).setImageDrawable(ImageFileHelper.loadCachedDrawable(URL_FAMILY_FILES,fileName));
                                   break;
                               default:
                                   break;
                           }
                           return true;
                       }
                   }));
               }
               newsViewHolder.contentText.setText(news.getTitle());
               // The stored time is a number of seconds kept as a string, so it is multiplied by
               // 1000 for milliseconds; a non-numeric value makes parseLong throw.
               String time = CommonUtils.formatTimestamp(Long.parseLong(news.getTime()) * 1000, "yyyy-MM-dd HH:mm");
               newsViewHolder.timeText.setText(time);
           }else{//获取 卡片条目
               CardViewHolder viewHandler;
               if (convertView == null) {
                   viewHandler = new CardViewHolder();
                   convertView = LayoutInflater.from(getActivity()).inflate(R.layout.find_cards_item, null);
                   viewHandler.failView=convertView.findViewById(R.id.load_fail);
                   viewHandler.container = (LinearLayout) convertView.findViewById(R.id.card_container);
                   convertView.setTag(viewHandler);
               } else {
                   viewHandler = (CardViewHolder) convertView.getTag();
               }
               // The retry view is visible only before the first successful server load and only
               // when no news is held at all, for example on a first start without a network.
               // Tapping it requests pageIndex again with the current pageSize.
               if (!isFirstLoadDone&&newsList.size()==0){
                   viewHandler.failView.setVisibility(View.VISIBLE);
               }else{
                   viewHandler.failView.setVisibility(View.GONE);
               }
               viewHandler.failView.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       ServerRequests.loadLatestNewsPage(ThirdPartyAppConfig.appCode, pageIndex, pageSize);
                   }
               });
               // The card views are rebuilt each time row 0 is bound, so a reloaded cardItems
               // shows up on the next notifyDataSetChanged.
               viewHandler.container.removeAllViews();
               if (cardItems.size() != 0) {
                   final int cardCount = cardItems.size();
                   for (int i = 0; i < cardCount; i++) {
                       View cardItemView = LayoutInflater.from(getActivity()).inflate(R.layout.find_card, null);
                       RoundImageView roundImageView = (RoundImageView) cardItemView.findViewById(R.id.card_main);
                       TextView subTitle = (TextView) cardItemView.findViewById(R.id.subTtile);
                       TextView title = (TextView) cardItemView.findViewById(R.id.title);
                       CardItem item = cardItems.get(i);
                       final String name = item.getName();
                       final String subTitleText = item.getSubTitle();
                       final String titleText = item.getTitle();
                       final String url = item.getUrl();
                       final String URL_FAMILY_FILES = "findcards_" + ThirdPartyAppConfig.appCode
                               + File.separator + "images";
                       // Each card's image is read from the images directory using the card's name
                       // as the file name.
                       Drawable drawable = ImageFileHelper.loadCachedDrawable(URL_FAMILY_FILES, name);
                       viewHandler.container.addView(cardItemView);
                       roundImageView.setImageDrawable(drawable);
                       subTitle.setText(subTitleText);
                       title.setText(titleText);
                       cardItemView.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               // Card names are matched ignoring case. SmartScenarios opens the
                               // scene list when a password is stored and the login page when it
                               // is not; ExperienceMuseum opens the virtual page; any other card
                               // opens its url in the web page, and does nothing when url is
                               // empty.
                               if (name.equalsIgnoreCase("SmartScenarios")) {
                                   if (UserSession.hasPassword()) {
                                       Intent intent = PageIntents.createIntent("app_smart_scene_list_new");
                                       intent.putExtra("title", titleText);
                                       startActivity(intent);
                                   } else {
                                       Intent intent = PageIntents.createIntent("app_login");
                                       startActivity(intent);
                                   }
                               } else if (name.equalsIgnoreCase("ExperienceMuseum")) {
                                   Intent intent = PageIntents.createIntent("app_virtual");
                                   intent.putExtra("title", titleText);
                                   startActivity(intent);
                               } else {
                                   if (url != null && url.length() > 0) {
                                       Intent intent = PageIntents.createIntent("app_web");
                                       intent.putExtra("url", url);
                                       intent.putExtra("title", titleText);
                                       startActivity(intent);
                                   }
                               }
                           }
                       });
                   }
               }
               result = convertView;
           }
            return result;
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * The card update check runs on every pull, even while a news request is still in flight.
     * Otherwise the request restarts at page 1 with ten items and marks itself as a pull so the
     * result replaces the list. Load-more stays off until the result arrives.
     */
    @Override
    public void onRefresh() {
        ServerRequests.checkFindCardsUpdate(ThirdPartyAppConfig.appCode);
        if (loading) {return;
        } else {
                pageIndex = 1;
                pageSize = 10;
                loadType="pull";
                ServerRequests.loadLatestNewsPage(ThirdPartyAppConfig.appCode, pageIndex, pageSize);
                loading = true;
                listView.setPullLoadEnable(false);
            }
    }

    @Override
    public void onLoadMore() {
        if (loading || noMoreData) return;
        else {
                // The page number comes from the items already held at five per page: with 23
                // items it is 23/5+1 = 5. onNewsResult turns pull-to-refresh back on.
                pageIndex = newsList.size()/5+1;
                pageSize = 5;
                loadType="load";
                ServerRequests.loadLatestNewsPage(ThirdPartyAppConfig.appCode, pageIndex, pageSize);
                listView.setPullRefreshEnable(false);
            }
    }

    @Override
    public void onDestroy() {
            super.onDestroy();
            messageHandler.removeSelf(this.messageHandler);

    }

    /**
     * One card entry from the cards JSON; url may be an empty string because it is read with
     * optString.
     */
    public class CardItem {
        private String name;
        private String subTitle;
        private String title;
        private String url;

        public CardItem(String name, String subTitle, String title, String url) {
            this.name = name;
            this.subTitle = subTitle;
            this.title = title;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Rebuilds cardItems from cards_<appCode>.json in the findcards_<appCode> folder and leaves
     * the list empty when no file is read. The file must hold {"data":[...]} with name, subTitle
     * and title on each entry; if one is missing, JSONException is caught and the cards parsed
     * before it are kept. With forceUpdate set, each card's BitmapCache entry, keyed by the images
     * path joined directly to the name, is removed.
     */
    protected void loadCards(boolean forceUpdate) {
        cardItems.clear();
        final String URL_FAMILY = "findcards_" + ThirdPartyAppConfig.appCode;
        String jsonFile = ImageFileHelper.readTextFile(URL_FAMILY, "cards_" + ThirdPartyAppConfig.appCode + ".json");
        if (jsonFile != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonFile);
                JSONArray data = jsonObject.getJSONArray("data");
                final String URL_FAMILY_FILES = "findcards_" + ThirdPartyAppConfig.appCode + File.separator + "images";
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    String name = item.getString("name");
                    String subTitle = item.getString("subTitle");
                    String title = item.getString("title");
                    String url = item.optString("url");
                    CardItem cardItem = new CardItem(name, subTitle, title, url);
                    cardItems.add(cardItem);
                    if (forceUpdate) {
                        BitmapCache.getInstance().remove(URL_FAMILY_FILES + name);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

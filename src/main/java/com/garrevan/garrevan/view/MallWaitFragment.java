/*
 * Shows a loading or failure screen in the mall tab, then puts a mall fragment into the
 * mall_fragment_root container. Message 1045 reads the application's mallInfoStatus: 1 shows the
 * failure view, while 2 or 3 show MallFragment. Tapping the failure view asks ApiClient for the
 * shop address. A reply with both url and clientId shows YouzanFragment, while a missing reply,
 * missing fields or an exception shows failure again. A failed request shows failure only for two
 * exact error bodies and MallFragment for any other error.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.bean.YouZanMallHomeInfo;
import com.garrevan.garrevan.helper.ApiClient;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.ixritec.machtalk.http.HttpCallback;

public class MallWaitFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = MallWaitFragment.class.getSimpleName();

    private TextView titleView;

    private ImageView backImage;


    private View topBar;

    private int titleColor;
    /**
     * rootView3 is the overlay covering the mall container; failView and progressView sit inside
     * it and are shown one at a time.
     */
    private View rootView3, failView, progressView;
    /**
     * Each is created on first use and then reused, so later swaps put back the same instance.
     */
    private BaseFragment mallFragment, youzanFragment;


    @Override
    public void dispatchMessage(Message msg) {
        // Only code 1045 is handled; all other messages are ignored.
        switch (msg.what) {
            case 1045: // GET_MALL_INFO_COMPLETE
                handleMallInfoStatus();
                break;
            default:
                break;
        }
    }

    /**
     * 处理 获取mallinfo 的逻辑
     */
    private void handleMallInfoStatus() {
        // Needs the fragment attached and the application to be a CloudWindowApp. A status other
        // than 1, 2 or 3 leaves the screen as it is.
        int getMallInfoStatus = ((CloudWindowApp) getActivity().getApplication()).mallInfoStatus;
        Logger.d(TAG, "handleMsg GET_MALL_INFO_COMPLETE getMallInfoStatus:" + getMallInfoStatus);
        if (getMallInfoStatus == 1) {
            showLoadingFailed();
        } else if (getMallInfoStatus == 2) {
            showMallFragment();
        } else if (getMallInfoStatus == 3) {
            showMallFragment();
        }
    }


    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_wait_mall, null);
    }

    @Override
    protected void initViews(View view) {
        rootView3 = view.findViewById(R.id.wait_fragment_root);
        titleView = (TextView) view.findViewById(R.id.title);
        backImage = (ImageView) view.findViewById(R.id.back_img);
        topBar = view.findViewById(R.id.top);
        titleColor = getResources().getColor(R.color.c5);
        failView = view.findViewById(R.id.loading_fail);
        progressView = view.findViewById(R.id.loading_progress);
    }

    @Override
    protected void initData() {
        failView.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onViewInitialized() {
        ImmersionBar.setTitleBar(activity, topBar);

        titleView.setText(R.string.tab_mall);
        backImage.setVisibility(View.GONE);

        topBar.setBackgroundResource(R.color.white);
        titleView.setTextColor(titleColor);
        // Starts with the overlay up, failure hidden and progress animating until the status
        // message or a retry decides what comes next.
        rootView3.setVisibility(View.VISIBLE);
        failView.setVisibility(View.GONE);
        LoadingAnimator.stopLoading(progressView);
        LoadingAnimator.startLoading(progressView);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.loading_fail) {
            requestMallHomeUrl();
        }
    }

    /**
     * 显示商城页面
     */
    private void showMallFragment() {
        // replace swaps out whatever is in mall_fragment_root. The overlay stays up for 2000 ms
        // after the commit, on a Handler bound to the calling thread's looper, so this must run on
        // a looper thread.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (mallFragment == null)
            mallFragment = new MallFragment();
        transaction.replace(R.id.mall_fragment_root, mallFragment);
        transaction.commit();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView3.setVisibility(View.GONE);
            }
        }, 2000);
    }


    /**
     * 显示有赞商城页面
     */
    private void showYouzanFragment() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (youzanFragment == null)
            youzanFragment = new YouzanFragment();
        // Same swap and delayed overlay hide as showMallFragment, using the YouzanFragment
        // instance.
        transaction.replace(R.id.mall_fragment_root, youzanFragment);
        transaction.commit();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView3.setVisibility(View.GONE);
            }
        }, 2000);
    }


    private void requestMallHomeUrl() {
        ApiClient.getShopUrl(new HttpCallback<YouZanMallHomeInfo>() {
            @Override
            public void onSuccess(YouZanMallHomeInfo r) {
                YouZanMallHomeInfo info = r;
                handleMallHomeInfo(info);
            }

            public void handleMallHomeInfo(YouZanMallHomeInfo data) {
                Logger.d(TAG, "getMallHomeUrl onSuccess");
                if (data != null) {
                    try {
                        // Only the presence of url and clientId is checked, not their values; any
                        // exception from the getters also leads to the failure view.
                        if (data.getUrl() != null && data.getClientId() != null)
                            showYouzanFragment();
                        else
                            showLoadingFailed();
                    } catch (Exception e) {
                        showLoadingFailed();
                    }
                } else {
                    showLoadingFailed();
                }
            }

            @Override
            public void onFailed(String msg) {
                // Exact string match against two error bodies, codes -3003 and -3004, which show
                // the failure view for a retry; any other failure message falls back to
                // MallFragment.
                if ("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}".equals(msg)
                        || "{\"code\":\"-3004\",\"msg\":\"http连接异常\"}".equals(msg))
                    showLoadingFailed();
                else
                    showMallFragment();
                Logger.d(TAG, "getMallHomeUrl onFailed:" + msg);
            }
        });
    }

    public void showLoadingFailed() {
        // Brings the overlay back and swaps progress for failure; a retry started from here keeps
        // the progress view hidden while the request runs.
        LoadingAnimator.stopLoading(progressView);
        rootView3.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        failView.setVisibility(View.VISIBLE);
    }
}

/*
 * Base fragment that builds its view once and reuses it, receives messages through a handler
 * registered for its whole lifetime, and delays data loading until it is both visible and has a
 * view. setUserVisibleHint and onViewCreated both call tryLazyLoad, so lazyLoad runs on whichever
 * of the two comes last. Subclasses supply createView and dispatchMessage and may override the
 * empty hooks and the two enable switches.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.HandlerRegistry;

public abstract class BaseFragment extends Fragment{

    /**
     * Fragment当前状态是否可见
     */
    protected boolean visibleToUser;

    /**
     * 是否是懒加载模式
     */
    protected boolean lazyLoaded;

    /**
     * 是否做好加载数据的准备，在视图创建后置为true,而在加载数据后置为false
     */
    protected boolean dataLoaded;

    protected View rootView;
    protected Activity activity;

    protected ImmersionBar immersionBar;

    private Unbinder unbinder;

    @Override

    public void onCreate(@Nullable Bundle savedInstanceState) {

        activity = getActivity();//初始化activity

        // Registered here and removed in onDestroy, so messages reach this fragment between those
        // two calls.
        messageHandler.addSelf(messageHandler);

        super.onCreate(savedInstanceState);

    }

    /**
     * 创建view
     *
     * @param inflater 布局加载器
     */

    protected abstract View createView(LayoutInflater inflater);

    protected abstract void dispatchMessage(Message msg);
    /**
     * Created when the fragment is constructed; messages that arrive while the fragment is not
     * added are consumed without being dispatched.
     */
    protected HandlerRegistry messageHandler = new HandlerRegistry(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isAdded()) {
                dispatchMessage(msg);
            }
            return true;
        }
    });
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent;
        // A kept rootView is detached from its old parent so it can be returned again; inflation
        // and ButterKnife binding happen only the first time.
        if (rootView != null) {
            parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = createView(inflater);
            unbinder = ButterKnife.bind(this, rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        initData();

        // In lazy mode dataLoaded is set on each view creation; if the visibility hint came first,
        // tryLazyLoad loads now, otherwise onVisible loads later. Without lazy mode data loads at
        // once.
        if (isLazyLoadEnabled()) {
            dataLoaded = true;
            lazyLoaded = true;
            tryLazyLoad();
        } else {
            lazyLoad();

            if (isImmersionEnabled())
                initImmersionBar();
        }

        onViewInitialized();
    }

    protected void initViews(View view) {
    }

    protected void initData() {
    }

    protected void onViewInitialized() {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
      	// Unregistering, destroying the bar and unbinding undo what onCreate, initImmersionBar and
      	// onCreateView set up.
      	messageHandler.removeSelf(messageHandler);
        if (immersionBar != null) {
            immersionBar.destroy();
        }
        if (unbinder != null)
            unbinder.unbind();
    }

    /**
     * 懒加载，子类重写以加载数据
     */
    protected void lazyLoad() {
    }

    /**
     * 初始化沉浸式
     */
    protected void initImmersionBar() {
        immersionBar=ImmersionBar.with(this);
        immersionBar.keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // May be called before the view exists; tryLazyLoad then finds dataLoaded false and does
        // nothing until onViewCreated.
        super.setUserVisibleHint(visible);
        if (visible) {
            visibleToUser = true;
            onVisible();
        } else {
            visibleToUser = false;
            onInvisible();
        }
    }

    /**
     * 是否启用懒加载
     *
     * @return true启用懒加载; false禁用懒加载
     */
    protected boolean isLazyLoadEnabled() {
        return true;
    }
    /**
     * 是否启用沉浸式
     *
     * @return true启用沉浸式; false禁用沉浸式
     */
    protected boolean isImmersionEnabled() {
        return true;
    }

    protected void onVisible() {
        tryLazyLoad();
    }

    /**
     * Fragment变为不可见时调用
     */
    protected void onInvisible() {
    }


    private void tryLazyLoad() {
        // dataLoaded is cleared before lazyLoad, so repeated visibility changes load at most once
        // per view creation, while the immersion bar is set up again on each visible call once
        // lazy mode has started.
        if (visibleToUser && dataLoaded) {
            dataLoaded = false;
            lazyLoad();
        }
        if (visibleToUser && lazyLoaded && isImmersionEnabled()) {
            initImmersionBar();
        }
    }
}

/*
 * A vertical LinearLayout that puts a hidden text row above and below its one content child. It
 * turns vertical drags at the content's edges into refresh or load-more requests.
 * onInterceptTouchEvent takes over a gesture once it passes the touch slop in a direction where
 * the content cannot scroll further. onTouchEvent then shows the pull or release text and, on a
 * release past 60 dp, calls startRefresh or startLoadMore. A three-value state lets only one of
 * these run at a time, and a main-thread Handler hides the result text after a short delay.
 */
package com.garrevan.garrevan.widget.pullablescrollview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * Wraps one scrolling content view (the layout's child). Pulling down while the content is at
 * its top refreshes; pulling up while it is at its bottom loads more (when setCanPullUp(true)).
 * A text row above / below the content tells the state. The listener starts the work, and the
 * screen ends it with refreshFinish / loadMoreFinish (also named finishRefresh / finishLoadMore),
 * passing SUCCEED, FAIL or NO_MORE; stopLoading ends either without a result.
 */
public class PullToRefreshLayout extends LinearLayout {
    /**
     * Result codes passed to refreshFinish and loadMoreFinish.
     */
    public static final int SUCCEED = 0;
    public static final int FAIL = 1;
    public static final int NO_MORE = 2;

    /**
     * INIT allows a new pull. REFRESHING and LOADING block both kinds of start until a finish or
     * stopLoading.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;

    /** How long a result text stays before the row hides, in ms. */
    private static final int RESULT_SHOW_TIME = 800;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener listener;
    private boolean canPullUp = true;
    private int state = STATE_INIT;
    private final TextView headerView;
    private final TextView footerView;
    private View contentView;
    /**
     * Posts the delayed hide of a result text. Every start and finish clears its queue first.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    /**
     * 60 dp in pixels, the pull needed to trigger a request: 180 px at density 3.
     */
    private final int triggerDistance;
    /**
     * Finger y at ACTION_DOWN. The pull distance is measured from here, not from where the drag
     * was taken over.
     */
    private float downY;
    /**
     * True once a gesture has been taken from the content; reset on each down and on release.
     */
    private boolean dragging;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerView = createStateView(context);
        footerView = createStateView(context);
    }

    private TextView createStateView(Context context) {
        TextView view = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        // Hidden until a pull or a running request needs it.
        view.setVisibility(GONE);
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child is taken as content. Height 0 with weight 1 lets it fill whatever
        // height the text rows leave.
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
            contentView.setLayoutParams(params);
        }
        // Added after the content is found, so the header goes before it and the footer after it.
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    /**
     * Starts a refresh as if the user had pulled down.
     */
    public void autoRefresh() {
        startRefresh();
    }

    private void startRefresh() {
        // Ignored while a refresh or load runs, so repeated pulls or autoRefresh calls start only
        // one request.
        if (state != STATE_INIT) {
            return;
        }
        state = STATE_REFRESHING;
        // Drops a pending hide from an earlier result, which would otherwise hide the row that is
        // about to show the refreshing text.
        handler.removeCallbacksAndMessages(null);
        footerView.setVisibility(GONE);
        headerView.setText(R.string.ptr_refreshing);
        headerView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        if (state != STATE_INIT) {
            return;
        }
        state = STATE_LOADING;
        handler.removeCallbacksAndMessages(null);
        headerView.setVisibility(GONE);
        footerView.setText(R.string.ptr_loading);
        footerView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onLoadMore(this);
        }
    }

    /**
     * Ends a refresh: SUCCEED, FAIL.
     */
    public void refreshFinish(int result) {
        // Any result other than SUCCEED, NO_MORE included, shows the failure text.
        headerView.setText(result == SUCCEED ? R.string.ptr_refresh_succeed : R.string.ptr_refresh_fail);
        finish(headerView);
    }

    /**
     * Ends a load: SUCCEED, FAIL, or NO_MORE when everything is already shown.
     */
    public void loadMoreFinish(int result) {
        int text;
        // Codes other than SUCCEED and NO_MORE fall to the failure text.
        if (result == SUCCEED) {
            text = R.string.ptr_load_succeed;
        } else if (result == NO_MORE) {
            text = R.string.ptr_load_no_more;
        } else {
            text = R.string.ptr_load_fail;
        }
        footerView.setText(text);
        finish(footerView);
    }

    public void finishRefresh(int result) {
        refreshFinish(result);
    }

    public void finishLoadMore(int result) {
        loadMoreFinish(result);
    }

    /**
     * Ends a refresh or a load without showing a result.
     */
    public void stopLoading() {
        // Clears any pending hide and both rows at once, and allows the next pull.
        handler.removeCallbacksAndMessages(null);
        state = STATE_INIT;
        headerView.setVisibility(GONE);
        footerView.setVisibility(GONE);
    }

    private void finish(final TextView resultView) {
        // State returns to INIT as soon as the result shows, so a new pull may start during the
        // 800 ms; starting it clears this pending hide.
        state = STATE_INIT;
        resultView.setVisibility(VISIBLE);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultView.setVisibility(GONE);
            }
        }, RESULT_SHOW_TIME);
    }

    private boolean atTop() {
        // With no content there is nothing to scroll, so both edges count as reached; a pull up
        // still needs canPullUp.
        return contentView == null || !contentView.canScrollVertically(-1);
    }

    private boolean atBottom() {
        return contentView == null || !contentView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Takes the gesture only when idle and the finger has moved past the slop:
                // downward with the content at its top, or upward with loading enabled and the
                // content at its bottom. Returning true sends the rest of the gesture to
                // onTouchEvent and a cancel to the child.
                if (state == STATE_INIT && ((dy > touchSlop && atTop()) || (dy < -touchSlop && canPullUp && atBottom()))) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Reached when no child took the down. Returning true keeps the rest of the
                // gesture coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (state == STATE_INIT) {
                    if (dy > 0 && atTop()) {
                        headerView.setVisibility(VISIBLE);
                        // The text switches to the release text once the pull reaches
                        // triggerDistance: with 180 px, a 200 px pull shows it and a 150 px pull
                        // does not.
                        headerView.setText(dy >= triggerDistance ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
                    } else if (dy < 0 && canPullUp && atBottom()) {
                        footerView.setVisibility(VISIBLE);
                        footerView.setText(-dy >= triggerDistance ? R.string.ptr_release_to_load : R.string.ptr_pull_to_load);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the pull like a release, so a cancelled drag past the distance
                // still starts its request.
                float distance = event.getY() - downY;
                dragging = false;
                if (state == STATE_INIT) {
                    // Down is checked first. A release 200 px below the start with the content at
                    // its top refreshes; 200 px above it at the bottom loads more, if canPullUp is
                    // set.
                    if (distance >= triggerDistance && atTop()) {
                        startRefresh();
                    } else if (-distance >= triggerDistance && canPullUp && atBottom()) {
                        startLoadMore();
                    } else {
                        // A short pull hides whichever row the drag showed.
                        headerView.setVisibility(GONE);
                        footerView.setVisibility(GONE);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}

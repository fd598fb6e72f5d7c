/*
 * Replaces the given adapter with a wrapper whose rows hold the screen's view next to a strip of
 * buttons built from the menu creator. The list reveals that strip by scrolling the row
 * horizontally under the finger. A down records the touched row and closes any other open one. A
 * mostly horizontal move past the touch slop starts a swipe, which the list intercepts and
 * follows. On release the row snaps open if more than half its menu shows, and otherwise shut. At
 * most one row is kept in openRow, and a data change closes it before rows are rebound.
 */
package com.garrevan.garrevan.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose rows slide left to show the buttons of a swipe menu (from the menu creator).
 * A tap on a button reaches the OnMenuItemClickListener with the row position and the button
 * index; the row closes again unless the listener returns true. The swipe listener hears when a
 * row starts and stops following the finger.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * List position under the last down, or INVALID_POSITION when the down hit no row.
     */
    private int touchPosition = INVALID_POSITION;
    /**
     * Row under the last down. It is null when that view is not a wrapped row, which disables
     * swiping for the gesture.
     */
    private RowLayout touchRow;
    /**
     * The one row left open after a swipe. It is closed by the next touch on another row, by a
     * data change, or by a button tap unless the listener keeps it open.
     */
    private RowLayout openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof MenuAdapter) {
            ((MenuAdapter) adapter).notifyChanged();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped; a null adapter stays null.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            beginSwipe();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // When no child took the down, interception is not asked about later moves, so the
                // swipe is started here instead.
                if (!swiping && isHorizontalSwipe(ev)) {
                    beginSwipe();
                }
                if (swiping) {
                    // The row's scroll is its offset at the down plus how far the finger moved
                    // left. An open row with a 240 px menu starts at 240, and a 100 px move right
                    // puts it at 140; follow clamps the result to 0..menu width.
                    touchRow.follow(touchRow.startOffset + (int) (downX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Snaps open past half the menu: with a 240 px menu, a scroll of 121 opens and
                    // 120 closes.
                    if (touchRow.getScrollX() > touchRow.menuWidth() / 2) {
                        touchRow.open();
                        openRow = touchRow;
                    } else {
                        touchRow.close();
                    }
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd(touchPosition);
                    }
                    // The list's own handling gets a cancel instead of the up, so the release is
                    // not taken as a click on the row.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        // pointToPosition gives INVALID_POSITION (-1) away from the rows. getChildAt then gets an
        // out-of-range index and returns null, so touchRow is null.
        touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
        View child = getChildAt(touchPosition - getFirstVisiblePosition());
        touchRow = child instanceof RowLayout ? (RowLayout) child : null;
        // Any touch on another row closes the open one. Touching the open row itself keeps it
        // open, so it can be dragged shut.
        if (openRow != null && openRow != touchRow) {
            openRow.close();
            openRow = null;
        }
        if (touchRow != null) {
            // Remembers the current scroll, so a drag on an open row continues from its open
            // offset instead of jumping to 0.
            touchRow.startOffset = touchRow.getScrollX();
        }
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // A swipe needs a wrapped row with buttons, a move past the touch slop, and more
        // horizontal than vertical travel: 20 px across and 10 px down qualifies when 20 exceeds
        // the slop.
        return touchRow != null && touchRow.menuWidth() > 0 && dx > touchSlop && dx > dy;
    }

    private void beginSwipe() {
        // Called from both the intercept path and the touch path; this guard makes onSwipeStart
        // fire once per gesture.
        if (swiping) {
            return;
        }
        swiping = true;
        // Keeps parent views from taking the gesture while the row follows the finger.
        requestDisallowInterceptTouchEvent(true);
        if (swipeListener != null) {
            swipeListener.onSwipeStart(touchPosition);
        }
    }

    /**
     * Wraps each row of the screen's adapter with its menu buttons.
     */
    private class MenuAdapter implements ListAdapter {
        private final ListAdapter adapter;
        private final android.database.DataSetObservable observers = new android.database.DataSetObservable();
        /**
         * Number of observers on the wrapper. The wrapper listens to the wrapped adapter only
         * while this is above 0.
         */
        private int observerCount;
        private final DataSetObserver innerObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Changes in the wrapped adapter go through notifyChanged, so the open row closes
                // before the list rebinds.
                notifyChanged();
            }

            @Override
            public void onInvalidated() {
                observers.notifyInvalidated();
            }
        };

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void notifyChanged() {
            if (openRow != null) {
                openRow.close();
                openRow = null;
            }
            observers.notifyChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowLayout row = convertView instanceof RowLayout ? (RowLayout) convertView : null;
            // The wrapped adapter gets the row's inner view to reuse. If it returns another view,
            // a new row is built, since a row's content view never changes.
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            if (row == null || row.content != content) {
                row = new RowLayout(getContext(), content);
            }
            // Binding on every call resets the row to closed and rebuilds its buttons for this
            // position.
            row.bind(position);
            return row;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // Forwarded so the list recycles a row only for a position whose inner view has the
            // same type.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.registerObserver(observer);
            // Registers with the wrapped adapter on the first observer and unregisters on the
            // last, so the wrapper holds at most one registration there.
            if (observerCount++ == 0) {
                adapter.registerDataSetObserver(innerObserver);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.unregisterObserver(observer);
            if (--observerCount == 0) {
                adapter.unregisterDataSetObserver(innerObserver);
            }
        }
    }

    /**
     * A row: the screen's view, with the menu buttons laid out just right of it; scrolling the
     * row left brings them in.
     */
    private class RowLayout extends ViewGroup {
        final View content;
        private final LinearLayout menuView;
        /**
         * Built anew at each bind and handed to the click listener.
         */
        private SwipeMenu menu;
        /**
         * Position from the latest bind, reported when a button is clicked.
         */
        private int position;
        /**
         * Scroll offset at the last down, set by the list's startTouch.
         */
        int startOffset;

        RowLayout(Context context, View content) {
            super(context);
            this.content = content;
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            addView(content);
            addView(menuView);
        }

        void bind(int position) {
            this.position = position;
            // A recycled row may have been left open for another position, so it starts closed.
            scrollTo(0, 0);
            menu = new SwipeMenu();
            if (menuCreator != null) {
                // The creator gets no position, so rows differ only in what it adds to each fresh
                // menu.
                menuCreator.create(menu);
            }
            menuView.removeAllViews();
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                menuView.addView(createButton(menu.getMenuItems().get(i), i));
            }
        }

        private View createButton(SwipeMenuItem item, final int index) {
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            // A size of 0 or less keeps the default text size; any other size is read as sp.
            if (item.getTitleSize() > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            button.setTextColor(item.getTitleColor());
            if (item.getBackground() != null) {
                button.setBackground(item.getBackground());
            }
            // Each button takes its item's width in pixels and the full row height.
            button.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, or when the listener returns false, the row closes after
                    // the tap.
                    boolean keepOpen = menuItemClickListener != null
                            && menuItemClickListener.onMenuItemClick(position, menu, index);
                    if (!keepOpen) {
                        close();
                    }
                }
            });
            return button;
        }

        int menuWidth() {
            // Sum of the item widths: items of 120 and 100 px give 220. It is 0 before the first
            // bind.
            int width = 0;
            if (menu != null) {
                for (SwipeMenuItem item : menu.getMenuItems()) {
                    width += item.getWidth();
                }
            }
            return width;
        }

        void follow(int offset) {
            // Clamped: with a 220 px menu, an offset of 300 scrolls to 220 and -40 scrolls to 0.
            scrollTo(Math.max(0, Math.min(offset, menuWidth())), 0);
        }

        void open() {
            scrollTo(menuWidth(), 0);
        }

        void close() {
            scrollTo(0, 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = content.getLayoutParams();
            // A fixed positive layout height is kept; otherwise the content is measured at its
            // natural height.
            int heightSpec = (lp != null && lp.height > 0)
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            int height = content.getMeasuredHeight();
            // The button strip is exactly the buttons' total width and the content's height.
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The row is only as wide as the list, so the strip lies outside it until the row
            // scrolls.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, content.getMeasuredHeight());
            // The strip starts at the row's right edge. On a 1080 px row with a 220 px menu it
            // spans x = 1080 to 1300, and scrolling to 220 brings it fully into view.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), content.getMeasuredHeight());
        }
    }
}

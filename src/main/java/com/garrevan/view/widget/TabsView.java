/*
 * Shows child views as the pages of a ViewPager. show() gives each child the parent's hasFit,
 * shows it, and collects its Android view in order for a ViewPagerAdapter. changTab jumps to a
 * page by index within that list. A "slide" listener runs on page selection, with operaValue set
 * to the new page index. close() closes the children and clears the list before the base class and
 * the pager are torn down.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.view.ViewPagerAdapter;

import java.util.ArrayList;

public class TabsView extends BaseView {

    /**
     * Pages in child order, so a page index equals the child's position in children.
     */
    private ArrayList<View> itemViews;
    private ViewPager viewPager;

    public TabsView(Context context) {
        super(context);
        viewPager = new CustomViewPager(context);
        ((CustomViewPager) viewPager).setScroll(true);

        view = viewPager;
        itemViews = new ArrayList<View>();
    }

    @Override
    public void show() {
        super.show();

        if (children != null) {
            for (BaseView item : children) {
                // Each child takes this view's hasFit before it shows, so its sizing matches the
                // container.
                item.setHasFit(hasFit);
                itemViews.add(item.view);
                item.show();
            }

            // A new adapter is built over the collected views each time show() runs with children.
            ViewPagerAdapter adapter = new ViewPagerAdapter(itemViews);
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * Out-of-range indexes are only logged and leave the current page unchanged. For example, with
     * 3 pages, idx 3 or -1 is rejected.
     */
    public void changTab(int idx) {
        if ((idx >= 0) && (idx < itemViews.size())) {
            viewPager.setCurrentItem(idx);
        } else {
            // 位置超出范围
            Logger.d("TabView", "Tab位置超出范围");
        }
    }

    @Override
    public void setEventListener(final Listener listener) {
        // setOnPageChangeListener replaces any earlier one, so only the listener from the last
        // call stays attached.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                // Updated on every page selection, whatever the listener's type, so getValue
                // reports the current page.
                operaValue = String.valueOf(position);
                if ("slide".equals(listener.getType())) {
                    DeviceViewHelper.runCondition(xmlContainer, listener.getCondition());
                }
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public void close() {
        ViewPager pager = (ViewPager) view;

        // Children are closed before their views are removed from the pager below.
        if (this.children != null) {
            for (BaseView item : this.children) {
                item.close();
            }
        }
        if (itemViews != null) {
            itemViews.clear();
        }

        super.close();

        viewPager.removeAllViews();
        pager.removeAllViews();
    }
}

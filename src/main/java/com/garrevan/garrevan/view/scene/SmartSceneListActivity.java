/*
 * Hosts two pages in a CustomViewPager, the scene list at index 0 and the execution record at
 * index 1, with the two title views acting as tabs. processLogic builds the fragment list and
 * adapter, and its page-change listener keeps currentPage in step and recolours the titles. It
 * opens page 1 at once when the Intent carries jumpRecord. Title clicks and message 10049 switch
 * pages through setCurrentItem, using currentPage to decide; the add button opens the scene
 * editor.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.view.widget.CustomViewPager;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SmartSceneListActivity extends BaseActivity implements View.OnClickListener {
    private List<Fragment> fragments;
    private PagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private View addSceneButton;
    private TextView titleView;
    private TextView title2View;
    /**
     * Index of the selected page, set only by onPageSelected; it starts at 0 to match the pager's
     * first page.
     */
    private int currentPage;

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 10049:
                // Switches to the record page only while the list page is shown and the Integer
                // payload equals 10049. This override never calls super, so no message reaches the
                // base handler.
                if (currentPage == 0 && msg.obj instanceof Integer &&
                        ((Integer) msg.obj).intValue() == msg.what) {
                    // 跳至执行记录界面
                    viewPager.setCurrentItem(1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_list_new);
    }

    @Override
    protected void findViewById() {
        addSceneButton = findViewById(R.id.btn_fun1);
        titleView = (TextView) findViewById(R.id.title);
        title2View = (TextView) findViewById(R.id.title2);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
    }

    @Override
    protected void setListener() {
        addSceneButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        title2View.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        // Position in this list is the page index used everywhere else: 0 for the list, 1 for the
        // record.
        fragments = new ArrayList<>();
        fragments.add(new SmartSceneListFragment());
        fragments.add(new SmartSceneRecordFragment());
        // Hands back the same pre-built fragment instances, so the page count always equals the
        // list size.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 covers both pages, so neither page is torn down when the user switches
        // between them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                switch (currentPage) {
                    case 0:
                        titleView.setTextColor(getResources().getColor(R.color.txt_title));
                        title2View.setTextColor(getResources().getColor(R.color.txt_title_gray));
                        break;
                    case 1:
                        titleView.setTextColor(getResources().getColor(R.color.txt_title_gray));
                        title2View.setTextColor(getResources().getColor(R.color.txt_title));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // 需要时直接跳转到执行记录界面
        if (getIntent().getBooleanExtra("jumpRecord", false)) {
            // setCurrentItem fires onPageSelected, so currentPage becomes 1 and the titles
            // recolour just as they do after a swipe.
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_fun1) {
            // 点击添加场景
            Intent intent = PageIntents.createIntent("app_smart_scene_add_new");
            // Mode value 3 is passed unchanged to the page resolved from the route key.
            intent.putExtra("isAddOrLookOrEdit", 3);
            startActivity(intent);
        } else if (id == R.id.title) {
            // 当前界面为场景记录，切换至场景
            if (currentPage == 1) {
                // Clicking the tab of the page already shown does nothing.
                viewPager.setCurrentItem(0);
            }
        } else if (id == R.id.title2 && currentPage == 0) {
            // 当前界面为场景，切换至场景记录
            viewPager.setCurrentItem(1);
        }
    }
}

/*
 * Checks the stored login first, then either hands over to the login screen or builds the home
 * pager and tab bar. The tabs drive the pager in one direction only: selecting a tab sets the
 * page.
 */
package com.valletix.appteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.HomePagerAdapter;
import com.valletix.appteacher.widgets.NoSlidingViewPager;
import com.valletix.appteacher.widgets.SlidingTabLayout;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

/**
 * The launcher and home shell opened after login: the three home pages (enrolment, classes, account) in a pager
 * that does not swipe, switched by the bottom tab bar. The "url" extra (index_url) is not read;
 * the enrolment page loads its fixed index path itself.
 */
public class MainActivity extends AbsFunctionActivity {

    private NoSlidingViewPager homePager;
    private SlidingTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher: without a stored session the login screen opens instead.
        if (!Utils.isLogin(this)) {
            startActivity(new Intent(this, MultiLoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // The pager id must differ from the class page's own "view_pager": both pagers use the
        // activity's fragment manager, whose page tags are built from the pager id.
        homePager = findViewById(R.id.home_pager);
        homePager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        // A limit of 2 keeps both other pages alive beside the current one, so switching tabs does
        // not recreate them.
        homePager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.home_tabs);
        tabLayout.setup(this, tabTitles());
        tabLayout.setTabLayoutCallback(new SlidingTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Passing false jumps straight to the page without the scroll animation.
                homePager.setCurrentItem(position, false);
            }
        });
        // Marks the first tab as selected at start.
        tabLayout.setTabSelect(0);
    }

    /**
     * The titles saved at login ("menu" joined with ","), used only when there are exactly three;
     * otherwise the default titles, in the order of the home pages.
     */
    private String[] tabTitles() {
        String menu = PreferenceUtil.getTeacherTabMenu(this);
        if (!TextUtils.isEmpty(menu)) {
            // split drops trailing empty strings: "A,B,C" gives three titles, which are used,
            // while "A,B" and "A,B," both give two, so the defaults apply.
            String[] titles = menu.split(",");
            if (titles.length == 3) {
                return titles;
            }
        }
        return new String[]{getString(R.string.screens_tab_enroll), getString(R.string.screens_tab_attend), getString(R.string.screens_tab_account)};
    }
}

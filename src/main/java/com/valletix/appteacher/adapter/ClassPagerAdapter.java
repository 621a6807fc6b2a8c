/*
 * Supplies a pager with exactly three class-list fragments, one per position. getItem builds a new
 * fragment on each call and gives it mode 2, pull-to-refresh, and a delay-init value that grows by
 * page (1000, 2000, 3000). instantiateItem records whichever fragment the pager actually shows
 * into a three-slot array indexed by position.
 */
package com.valletix.appteacher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.valletix.appteacher.base.BaseTeacherFragment;
import com.valletix.appteacher.fragment.ClassFinishedFragment;
import com.valletix.appteacher.fragment.ClassGoingOnFragmentTest;
import com.valletix.appteacher.fragment.ClassUnStrartFragment;

public class ClassPagerAdapter extends FragmentPagerAdapter {
    private int currentPosition = -1;
    /**
     * The array has three slots, matching getCount.
     */
    private Fragment[] fragments = new Fragment[3];

    public ClassPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 falls through the switch and returns null.
        BaseTeacherFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ClassUnStrartFragment();
                fragment.setMode(2);
                fragment.setCanPullToRefresh(true);
                fragment.setDelayInit(1000);
                break;
            case 1:
                fragment = new ClassGoingOnFragmentTest();
                fragment.setMode(2);
                fragment.setCanPullToRefresh(true);
                fragment.setDelayInit(2000);
                break;
            case 2:
                fragment = new ClassFinishedFragment();
                fragment.setMode(2);
                fragment.setCanPullToRefresh(true);
                fragment.setDelayInit(3000);
                break;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter returns an already-added fragment from the FragmentManager when one
        // exists, so the array holds the live instance, which may not be one built by getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}

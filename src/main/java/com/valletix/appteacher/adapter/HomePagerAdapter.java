/*
 * Supplies three fixed home pages. Position 0 holds EnrollFragment and position 2 holds
 * AccountFragment, both in mode 2 with pull-to-refresh, while position 1 holds AttendClassFragment
 * in mode 2 only.
 */
package com.valletix.appteacher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.valletix.appteacher.fragment.AccountFragment;
import com.valletix.appteacher.fragment.AttendClassFragment;
import com.valletix.appteacher.fragment.EnrollFragment;
import com.jalrorix.commonlib.fragment.AbsFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {

    /**
     * Filled by instantiateItem with the fragment actually shown at each position.
     */
    private Fragment[] fragments = new Fragment[3];
    private int currentPosition = -1;

    public HomePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Positions outside 0 to 2 return null; getCount keeps the pager from asking for them.
        switch (position) {
            case 0:
                fragment = new EnrollFragment();
                ((AbsFragment) fragment).setMode(2);
                ((AbsFragment) fragment).setCanPullToRefresh(true);
                break;
            case 1:
                fragment = new AttendClassFragment();
                ((AbsFragment) fragment).setMode(2);
                break;
            case 2:
                fragment = new AccountFragment();
                ((AbsFragment) fragment).setMode(2);
                ((AbsFragment) fragment).setCanPullToRefresh(true);
                break;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment already held by the FragmentManager and calls
        // getItem only when none exists, so this records the live instance rather than a new one.
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public int getCount() {
        return 3;
    }



}

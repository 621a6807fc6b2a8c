/*
 * Builds the tab fragments up front in a fixed-size array whose length is the page count. Each
 * entry is then replaced with whatever fragment the FragmentManager actually attaches, so
 * getFragment and getImFragment return the live instance. Titles are taken from TITLES by
 * position, so the array order must match the pages.
 */
package com.jalrorix.wangxiao;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Pages of the portrait tab bar: 0 积分 (TabPointFragment), 1 课程 (TabLessonFragment) and, only
 * when the class has IM, 2 聊天 (TabImFragment).
 */
public class PageAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"积分", "课程", "聊天"};

    /**
     * Two or three entries; index 2 exists only with IM.
     */
    private final Fragment[] fragments;

    public PageAdapter(FragmentManager fm, boolean hasIM) {
        super(fm);
        fragments = new Fragment[hasIM ? 3 : 2];
        fragments[0] = TabPointFragment.newInstance();
        fragments[1] = TabLessonFragment.newInstance();
        if (hasIM) {
            fragments[2] = TabImFragment.newInstance();
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The manager hands back a fragment it already holds for this page (e.g. after a restore);
        // keep that one so getFragment returns the fragment actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    public Fragment getFragment(int position) {
        // Out-of-range positions return null rather than throwing.
        if (position < 0 || position >= fragments.length) {
            return null;
        }
        return fragments[position];
    }

    /**
     * The chat page, or null when the class has no IM.
     */
    public TabImFragment getImFragment() {
        // The array length alone tells whether IM is present.
        return fragments.length > 2 ? (TabImFragment) fragments[2] : null;
    }
}

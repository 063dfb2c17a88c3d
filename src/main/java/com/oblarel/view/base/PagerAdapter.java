/*
 * Feeds a FragmentPagerAdapter from a caller-supplied list of BaseFragment pages, using each page
 * position directly as the list index.
 */
package com.oblarel.view.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list is stored as is, so the adapter sees later changes to it.
     */
    public List<BaseFragment> fragments;

    public PagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);

        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return fragments != null ? fragments.size() : 0;
    }
}

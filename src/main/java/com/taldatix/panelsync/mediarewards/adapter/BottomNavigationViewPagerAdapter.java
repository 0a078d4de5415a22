package com.taldatix.panelsync.mediarewards.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.taldatix.panelsync.mediarewards.fragment.OverviewBaseFragment;

import java.util.ArrayList;

/**
 * The overview tabs, one fragment a bottom-navigation item, in the same order.
 */
public class BottomNavigationViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<OverviewBaseFragment> fragments = new ArrayList<>();
    private OverviewBaseFragment currentFragment;

    public BottomNavigationViewPagerAdapter(FragmentManager fm) {
        // The timeline and invite tabs react to setUserVisibleHint, which only this behaviour
        // calls. Every tab is kept resumed, so the monitor tab hears state changes while hidden.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    public void setFragments(ArrayList<OverviewBaseFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * The fragment manager keeps each page under this id. One id a kind of page, not a position,
     * so that when the tabs change a page at a new position is a new fragment, and not the one
     * that stood there before; the name's hash stays the same across a restart of the process.
     */
    @Override
    public long getItemId(int position) {
        return fragments.get(position).getClass().getName().hashCode();
    }

    /**
     * The pager hands over the fragment it actually shows. After a configuration change that is the
     * one restored by the fragment manager, not the new instance given to setFragments.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (OverviewBaseFragment) object;
    }

    /**
     * Null until the pager has laid out its first page.
     */
    public OverviewBaseFragment getCurrentFragment() {
        return currentFragment;
    }
}

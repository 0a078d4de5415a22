package com.taldatix.panelsync.mediarewards.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.taldatix.panelsync.mediarewards.fragment.WakeUpFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the wake-up dialog (today's score, then the info page), in the order given.
 */
public class WakeupViewPagerAdapter extends FragmentPagerAdapter {

    private List<WakeUpFragment> fragments = new ArrayList<>();

    public WakeupViewPagerAdapter(FragmentManager fm) {
        // Only the page in view is resumed.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Set before the adapter is given to the pager, which reads the count once on setAdapter.
     */
    public void setFragments(List<WakeUpFragment> fragments) {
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
}

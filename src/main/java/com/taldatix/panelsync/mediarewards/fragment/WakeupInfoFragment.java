/*
 * Inflates a static info layout; it is the page at the PAGE_CARRY_ON index of the wake-up pager.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldatix.panelsync.mediarewards.R;

public class WakeupInfoFragment extends WakeUpFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wakeup_info, container, false);
    }
}

/*
 * Builds a two-page pager, the score page and then the info page, and opens it on the page passed
 * in. The order in which pages are added must match PAGE_SCORE (0) and PAGE_CARRY_ON (1), because
 * the page number is used directly as the pager index. The score values are passed on to the score
 * page.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.WakeupViewPagerAdapter;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WakeupDialogFragment extends Fragment {

    public static final int PAGE_SCORE = 0;
    public static final int PAGE_CARRY_ON = 1;

    public static final String SCORE_KEY =  "score";
    public static final String START_OF_DAY_SCORE_KEY = "startOfDayScore";

    /**
     * Argument key for the starting page index; a missing value falls back to PAGE_SCORE.
     */
    private static final String PAGE_KEY = "page";

    public static WakeupDialogFragment newInstance(int page, int score, int startOfDayScore) {

        WakeupDialogFragment wakeupDialogFragment = new WakeupDialogFragment();

        Bundle args = new Bundle();
        args.putInt(PAGE_KEY, page);
        args.putInt(SCORE_KEY, score);
        args.putInt(START_OF_DAY_SCORE_KEY, startOfDayScore);
        wakeupDialogFragment.setArguments(args);

        return wakeupDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wakeup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int page = getArguments().getInt(PAGE_KEY, PAGE_SCORE);
        int score = getArguments().getInt(SCORE_KEY, 0);
        int startOfDayScore = getArguments().getInt(START_OF_DAY_SCORE_KEY, 0);

        ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

        WakeupViewPagerAdapter viewPagerAdapter = new WakeupViewPagerAdapter(getChildFragmentManager());

        List<WakeUpFragment> wakeUpFragments = new ArrayList<>();
        // Index 0, matching PAGE_SCORE.
        wakeUpFragments.add(WakeUpScoreFragment.newInstance(score, startOfDayScore));
        // Index 1, matching PAGE_CARRY_ON.
        wakeUpFragments.add(new WakeupInfoFragment());
        viewPagerAdapter.setFragments(wakeUpFragments);

        ViewPager viewPager = view.findViewById(R.id.view_pager_slider);
        // The limit is above the page count, so both pages stay created and the score animation is
        // not restarted by swiping.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(page);

        PageIndicatorView pageIndicatorView = view.findViewById(R.id.page_indicator_view_slider);
        pageIndicatorView.setViewPager(viewPager);
        // Selects the indicator dot explicitly so it matches the starting page.
        pageIndicatorView.setSelection(page);
    }
}

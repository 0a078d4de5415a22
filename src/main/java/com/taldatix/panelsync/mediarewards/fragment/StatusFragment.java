/*
 * Shows the user's rewards status: an animated score counter, a progress bar placed across the
 * prize tiers, a "top percent" label and a fixed grid of prize tiers. The rewards override
 * receives the data, and every update method there writes into views found in setUpLayout, so
 * rewards must not arrive before onViewCreated. The score and the progress bar animate from what
 * is currently on screen to the new value. The prize grid is built from the first non-null prize
 * list and is not rebuilt afterwards.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Rewards;
import com.taldatix.panelsync.RewardsPrize;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.PrizeRangeAdapter;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.List;
import java.util.Objects;

public class StatusFragment extends OverviewBaseFragment {

    private PrizeRangeAdapter adapterPrizes;

    private TextView textViewCounter;
    private TextView textViewTopPercentage;
    private ProgressBar progressBarPrizes;
    private RecyclerView recyclerViewPrizes;

    public StatusFragment() {
        // Required empty public constructor
    }

    public static StatusFragment newInstance(boolean compensateBottomNavigationSpace) {

        Bundle args = new Bundle();
        args.putBoolean("compensateBottomNavigationSpace", compensateBottomNavigationSpace);

        StatusFragment fragment = new StatusFragment();
        fragment.setArguments(args);

        return fragment;
    }

    // region Lifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_status, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

        setUpLayout(view);
    }

    // endregion

    // region Layout

    private void setUpLayout(View view) {
        textViewCounter = view.findViewById(R.id.text_view_counter);
        textViewTopPercentage = view.findViewById(R.id.text_view_top_percentage);
        progressBarPrizes = view.findViewById(R.id.progress_bar_prize_category);
        recyclerViewPrizes = view.findViewById(R.id.recycler_view_prize_category);

        // A maximum of 100 lets updateRank set the bar as a whole percentage, its 0..1 value times
        // 100.
        progressBarPrizes.setMax(100);
    }

    // endregion

    // region Rewards

    @Override
    protected boolean isRewardsEnabled() {
        return true;
    }

    @Override
    protected void rewards(Rewards rewards) {
        // A null rewards object leaves every view showing its last values.
        if (rewards != null) {
            updateScore(rewards.getScore());

            updateRank(rewards);

            // Only the grid needs this guard; updateRank handles a null prize list itself by
            // hiding the bar.
            if (rewards.getPrizes() != null) {
                updatePrizes(rewards.getPrizes(), rewards.getPrizeIndex());
            }
        }
    }

    // endregion

    // region Score

    private void updateScore(Integer score) {
        // The displayed text is parsed back to an int so the animation starts from what the user
        // currently sees rather than from zero.
        String originalValue = textViewCounter.getText().toString();

        int originalScore = AppUtils.getIntValueForLocalizedString(originalValue);
        // A missing score animates the counter down to 0.
        int updatedScore = score != null ? score : 0;

        ViewUtils.animateViewIntValue(originalScore, updatedScore, textViewCounter);
    }

    // endregion

    // region Rank

    private void updateRank(Rewards rewards) {
        List<RewardsPrize> prizes = rewards.getPrizes();

        if (prizes == null) {
            progressBarPrizes.setVisibility(View.GONE);
        } else {
            // isShown is also false when an ancestor is hidden, in which case setting VISIBLE here
            // has no visible effect.
            if (!progressBarPrizes.isShown()) {
                progressBarPrizes.setVisibility(View.VISIBLE);
            }

            Integer prizeIndex = rewards.getPrizeIndex();
            Float rank = rewards.getRank();

            float value = 0;
            // prizeIndex must be a valid index into prizes. The value is the tier's start fraction
            // plus the rank's position between this tier's level and the next one, scaled to one
            // tier's width. Example: 4 prizes, index 1, levels 0.5 and 0.75, rank 0.6 gives 0.25 +
            // (0.1 / 0.25) × 0.25 = 0.35, so the progress is 35. The last tier uses 1 as its upper
            // level.
            if (prizeIndex != null && rank != null) {
                float firstPercentage = prizeIndex / (float) prizes.size();
                float firstLevel = prizes.get(prizeIndex).getLevel();
                float secondLevel = prizeIndex + 1 < prizes.size() ? prizes.get(prizeIndex + 1).getLevel() : 1;
                float adjacentPercentageSize = 1f / (float) prizes.size();
                value = firstPercentage + ((rank - firstLevel) / (secondLevel - firstLevel)) * adjacentPercentageSize;
            }

            // When either the index or the rank is missing, the value stays 0 and the bar animates
            // back to empty.
            ViewUtils.animateViewIntValue(progressBarPrizes.getProgress(), (int) (value * 100), progressBarPrizes);

            if (rank != null) {
                textViewTopPercentage.setVisibility(View.VISIBLE);
                // Shows (1 − rank) × 100, floored at 1; for example a rank of 0.995 gives 0.5,
                // which is shown as 1.
                textViewTopPercentage.setText(String.format(getString(R.string.screen_overview_status_rank), Math.max(1, (1 - rank) * 100)));
            } else {
                textViewTopPercentage.setVisibility(View.GONE);
            }
        }
    }

    // endregion

    // region Prize category

    private void updatePrizes(List<RewardsPrize> prizes, Integer prizeIndex) {
        // The adapter is created only once, so prize lists arriving on later calls are ignored.
        if (adapterPrizes == null) {
            adapterPrizes = new PrizeRangeAdapter(getContext(), prizes, 0, prizeIndex);

            // The span count equals the number of prizes, so every tier sits in one row. Reverse
            // layout is enabled, and overriding canScrollVertically keeps the grid fixed inside
            // its parent.
            GridLayoutManager manager = new GridLayoutManager(getActivity(), prizes.size(), GridLayoutManager.VERTICAL, true) {
                @Override
                public boolean canScrollVertically() {
                    // disable scrolling in recycler view
                    return false;
                }
            };

            recyclerViewPrizes.setLayoutManager(manager);
            recyclerViewPrizes.setNestedScrollingEnabled(false);
            recyclerViewPrizes.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            recyclerViewPrizes.setAdapter(adapterPrizes);

            adapterPrizes.notifyDataSetChanged();
        }
    }

    // endregion
}

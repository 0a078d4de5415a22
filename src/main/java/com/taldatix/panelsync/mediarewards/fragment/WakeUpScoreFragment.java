/*
 * Shows how many points were earned since the start of the day, as an animated counter. On view
 * creation it animates from 0 to score minus the start-of-day score, then after 3 seconds sends a
 * rewards listener message with itself as delegate. Each rewards callback animates from the
 * previous difference to the new one and then stores the new score.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.panelsync.Rewards;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.RewardsListenerMessage;

import org.quanodor.appkit.AppKitRuntime;

public class WakeUpScoreFragment extends WakeUpFragment implements RewardsListenerMessage.Delegate {

    private TextView textViewCounter;
    private int score;
    /**
     * Base subtracted from every score, so the counter shows only today's gain.
     */
    private int startOfDayScore;

    public static WakeUpScoreFragment newInstance(int score, int startOfDayScore) {
        WakeUpScoreFragment wakeUpScoreFragment = new WakeUpScoreFragment();

        Bundle args = new Bundle();
        args.putInt(WakeupDialogFragment.SCORE_KEY, score);
        args.putInt(WakeupDialogFragment.START_OF_DAY_SCORE_KEY, startOfDayScore);
        wakeUpScoreFragment.setArguments(args);

        return wakeUpScoreFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wakeup_score, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setDarkModeBackgroundColor(view, requireActivity());

        textViewCounter = view.findViewById(R.id.text_view_counter);

        if (getArguments() != null) {
            score = getArguments().getInt(WakeupDialogFragment.SCORE_KEY, 0);
        }

        startOfDayScore = getArguments().getInt(WakeupDialogFragment.START_OF_DAY_SCORE_KEY, 0);
        // E.g. score 150 and start-of-day 100 animate the counter from 0 to 50.
        updateScore(0, score - startOfDayScore);

        Handler handler = new Handler();
        // The 3000 ms delay lets the first animation play before live updates start; the runtime
        // is looked up from the application context.
        handler.postDelayed(() -> AppKitRuntime.getRuntime(view.getContext().getApplicationContext()).send(new RewardsListenerMessage(), WakeUpScoreFragment.this), 3000);
    }

    @Override
    public void rewards(Rewards rewards) {
        // A reward without a score is ignored and the counter keeps its value.
        if (rewards.getScore() != null) {
            // Animates from the old difference to the new one, e.g. with start-of-day 100, score
            // 150 and a reported 170 it goes from 50 to 70; score is updated afterwards so the
            // next call starts from 70.
            updateScore(score - startOfDayScore, rewards.getScore() - startOfDayScore);
            score = rewards.getScore();
        }
    }

    private void updateScore(int oldScore, int newScore) {
        ViewUtils.animateViewIntValue(
                oldScore,
                newScore,
                textViewCounter
        );
    }
}

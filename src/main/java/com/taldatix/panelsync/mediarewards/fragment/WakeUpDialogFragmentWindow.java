/*
 * Shows a bottom-anchored dialog that hosts WakeupDialogFragment and picks which page it opens on.
 * A dismissal counter kept in the app preferences file decides this: while it is 0 the carry-on
 * page opens, and after any earlier dismissal the score page opens. Each dismissal raises the
 * counter by one and passes the dismiss on to the host activity if it listens. Score values from
 * this fragment's arguments are handed down to the child unchanged.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

public class WakeUpDialogFragmentWindow extends AppCompatDialogFragment {

    /**
     * Key of the dismissal counter in the preferences file.
     */
    private static final String CONTINUATION_DIALOG_COUNT_KEY = "continuationDialogCount";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets back or an outside tap close the dialog, which then goes through onDismiss and
        // raises the counter.
        setCancelable(true);

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Animation style and bottom gravity are set on the attributes and applied by
        // setAttributes after the width is set to full screen and the height to the content.
        attrs.windowAnimations = R.style.BottomDialog;
        attrs.gravity = Gravity.BOTTOM;

        dialog.show();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        window.setAttributes(attrs);

        return inflater.inflate(R.layout.dialog_frament_window, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int score = 0;
        int startOfDayScore = 0;

        // Without arguments both scores stay 0, so the child shows a counter of 0.
        if (getArguments() != null) {
            score = getArguments().getInt(WakeupDialogFragment.SCORE_KEY);
            startOfDayScore = getArguments().getInt(WakeupDialogFragment.START_OF_DAY_SCORE_KEY);
        }

        ViewUtils.setDarkModeBackgroundColor(view, requireActivity());

        // The first display ever (count 0) opens the carry-on page; e.g. after one dismissal the
        // count is 1 and the score page opens.
        int countContinuationDialogPref = getPreferences(requireActivity()).getInt(CONTINUATION_DIALOG_COUNT_KEY, 0);
        int page = countContinuationDialogPref == 0 ? WakeupDialogFragment.PAGE_CARRY_ON
                : WakeupDialogFragment.PAGE_SCORE;

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.dialog_fragment_container, WakeupDialogFragment.newInstance(page, score, startOfDayScore))
                .commit();
    }

    @Override
    public int getTheme() {
        return R.style.BottomDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        SharedPreferences prefs = getPreferences(requireActivity());
        // Read-then-write: the stored count plus one, written with apply so the write goes to disk
        // in the background.
        int countContinuationDialogPref = prefs.getInt(CONTINUATION_DIALOG_COUNT_KEY, 0);

        prefs.edit()
                .putInt(CONTINUATION_DIALOG_COUNT_KEY, countContinuationDialogPref + 1)
                .apply();

        FragmentActivity activityCallback = getActivity();
        // Activities that don't implement OnDismissListener get no callback.
        if (activityCallback instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activityCallback).onDismiss(dialogInterface);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MediaRewardsPreferenceFile", Context.MODE_PRIVATE);
    }
}

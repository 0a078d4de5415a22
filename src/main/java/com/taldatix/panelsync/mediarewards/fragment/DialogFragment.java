/*
 * Fills the body of the rating dialog that DialogFragmentWindow hosts, first asking the user to
 * rate the app and, if they decline, offering to send feedback instead. The fragment must be a
 * child of a DialogFragmentWindow. It borrows that window's dialog and its positive and negative
 * buttons, and relabels and rewires them in onViewCreated. Declining the rating replaces this
 * fragment with a feedback instance through the parent's child fragment manager. Every action that
 * closes the dialog first records a flag in shared preferences.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.FeedbackActivity;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

/**
 * Dialog fragment.
 */
public class DialogFragment extends Fragment {
    /**
     * Values passed through the "type" argument. TYPE_LIKE changes nothing, so the parent's
     * default texts and buttons stay as they are.
     */
    public static final int TYPE_LIKE = 0, TYPE_RATE = 1, TYPE_FEEDBACK = 2;

    private DialogFragmentWindow parent;
    /**
     * Static, so all instances share it. Each onCreate overwrites it with that instance's
     * argument, and onViewCreated reads this shared value rather than its own arguments.
     */
    private static int TYPE;

    /**
     * Keeps the type in the argument bundle so it is still available when the framework recreates
     * the fragment.
     */
    public static DialogFragment newInstance(int type) {
        final DialogFragment fragment = new DialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate does not run again on a configuration change, so
        // parent and TYPE keep the values set here.
        setRetainInstance(true);
        // The cast throws ClassCastException if the parent is some other fragment type. A null
        // parent passes the cast and fails later, in onViewCreated.
        parent = (DialogFragmentWindow) getParentFragment();
        TYPE = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.setDarkModeBackgroundColor(view, getActivity());
        TextView textViewBody = view.findViewById(R.id.text_view_body);
        // Only the body text view belongs to this fragment; the dialog and both buttons come from
        // the parent window.
        Dialog dialog = parent.getDialog();
        Button positiveButton = parent.getButtonPositive();
        Button negativeButton = parent.getButtonNegative();

        switch (TYPE) {
            case TYPE_LIKE:
                break;

            case TYPE_RATE:
                textViewBody.setText(R.string.dialog_rate_app_message);
                positiveButton.setText(R.string.dialog_rate_app_button_positive);
                // The flag is written and the dialog closed before the store is launched.
                positiveButton.setOnClickListener(v -> {
                    dismissDialog();
                    openGooglePlay();
                });
                negativeButton.setText(R.string.dialog_rate_app_button_negative);
                // Declining swaps in a feedback instance in the parent's container. The dialog
                // stays open, no flag is written, and the new fragment's onViewCreated relabels
                // the same buttons.
                negativeButton.setOnClickListener(v ->
                        parent.getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.dialog_fragment_container, newInstance(TYPE_FEEDBACK))
                        .commit());
                break;

            case TYPE_FEEDBACK:
                // Only the feedback page changes the title; otherwise the rating title set by the
                // parent remains.
                dialog.setTitle(R.string.dialog_send_feedback_title);
                textViewBody.setText(R.string.dialog_send_feedback_message);
                positiveButton.setText(R.string.dialog_send_feedback_button_positive);
                positiveButton.setOnClickListener(v -> {
                    dismissDialog();
                    Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                    startActivity(intent);
                });
                // Reuses the rating page's negative label.
                negativeButton.setText(R.string.dialog_rate_app_button_negative);
                negativeButton.setOnClickListener(v -> dismissDialog());
                break;
        }
    }

    /**
     * Updates the preference for displaying the rating dialog and dismisses the dialog.
     */
    private void dismissDialog() {
        // apply() writes asynchronously. The flag is set before dismissing, so it is stored no
        // matter which button closed the dialog.
        getPreferences(getActivity())
                .edit()
                .putBoolean("ratingDialogDisplayed", true)
                .apply();
        parent.dismiss();
    }

    /**
     * Launches the Google Play activity.
     *
     * <p>If Google Play is not installed on the device, the app attempts to open a Google Play Store web page.
     */
    private void openGooglePlay() {
        // Does nothing when the fragment is no longer attached to an activity.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String packageName = activity.getPackageName();
        // The market: URI needs an installed store app to handle it. If none can, startActivity
        // throws ActivityNotFoundException and the web listing URL for the same package is opened
        // instead.
        try {
            Intent playStoreIntent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(playStoreIntent);
        } catch (ActivityNotFoundException e) {
            Intent webPlayStoreIntent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(webPlayStoreIntent);
        }
    }

    /**
     * Opens the app-private preferences file that holds the ratingDialogDisplayed flag.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MediaRewardsPreferenceFile", Context.MODE_PRIVATE);
    }
}

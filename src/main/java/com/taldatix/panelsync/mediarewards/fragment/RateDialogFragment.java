/*
 * Content page shown inside a RateDialogFragmentWindow parent dialog: it sets the body text and
 * rebinds the parent's positive and negative buttons according to a type argument. On the rate
 * page, the positive button dismisses the dialog and opens the store listing, while the negative
 * button swaps in a feedback page through the parent's child fragment manager. On the feedback
 * page, the dialog is retitled and the positive button dismisses it and opens FeedbackActivity.
 * Every dismissal goes through dismissDialog, which records a flag in shared preferences before
 * closing the parent.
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

import java.util.Objects;

public class RateDialogFragment extends Fragment {

  public static final int TYPE_LIKE = 0;
  public static final int TYPE_RATE = 1;
  public static final int TYPE_FEEDBACK = 2;

  /**
   * Static, so all instances share the value set by the most recent onCreate.
   */
  private static int TYPE;

  private RateDialogFragmentWindow parent;

  public static RateDialogFragment newInstance(int type) {
    RateDialogFragment fragment = new RateDialogFragment();
    Bundle args = new Bundle();
    args.putInt("type", type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    // Must be hosted as a child of a RateDialogFragmentWindow, or the cast throws
    // ClassCastException.
    parent = (RateDialogFragmentWindow) getParentFragment();
    TYPE = getArguments().getInt("type");
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    View view = inflater.inflate(R.layout.fragment_dialog, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));
    TextView bodyText = view.findViewById(R.id.text_view_body);
    Dialog dialog = parent.getDialog();
    Button buttonPositive = parent.getButtonPositive();
    Button buttonNegative = parent.getButtonNegative();

    // TYPE_LIKE and any other value leave the body text and the buttons as the parent set them.
    if (TYPE == TYPE_RATE) {
      bodyText.setText(R.string.dialog_rate_app_message);
      buttonPositive.setText(R.string.dialog_rate_app_button_positive);
      buttonPositive.setOnClickListener(v -> {
        dismissDialog();
        openGooglePlay();
      });
      buttonNegative.setText(R.string.dialog_rate_app_button_negative);
      // The new feedback page's onCreate sets TYPE to feedback, and its onViewCreated rebinds the
      // same parent buttons.
      buttonNegative.setOnClickListener(v -> parent.getChildFragmentManager().beginTransaction()
          .replace(R.id.dialog_fragment_container, newInstance(TYPE_FEEDBACK)).commit());
    } else if (TYPE == TYPE_FEEDBACK) {
      dialog.setTitle(R.string.dialog_send_feedback_title);
      bodyText.setText(R.string.dialog_send_feedback_message);
      buttonPositive.setText(R.string.dialog_send_feedback_button_positive);
      buttonPositive.setOnClickListener(v -> {
        dismissDialog();
        startActivity(new Intent(getActivity(), FeedbackActivity.class));
      });
      buttonNegative.setText(R.string.dialog_rate_app_button_negative);
      buttonNegative.setOnClickListener(v -> dismissDialog());
    }
  }

  private void dismissDialog() {
    // The flag is written before dismissing; apply saves to disk asynchronously.
    getPreferences(getActivity())
        .edit()
        .putBoolean("ratingDialogDisplayed", true)
        .apply();

    parent.dismiss();
  }

  private void openGooglePlay() {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    String appPackageName = activity.getPackageName();

    // The market: URI opens the store app; if no activity handles it, the store's web page is
    // opened instead.
    try {
      startActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse(
                  "market://details?id=" + appPackageName)));
    } catch (ActivityNotFoundException anfe) {
      startActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse(
                  "https://play.google.com/store/apps/details?id="
                      + appPackageName)));
    }
  }

  private static SharedPreferences getPreferences(Context context) {
    // Private-mode preferences file that holds the ratingDialogDisplayed flag.
    return context.getSharedPreferences("MediaRewardsPreferenceFile", Context.MODE_PRIVATE);
  }
}

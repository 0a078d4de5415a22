/*
 * Shows the user's invite quota and the controls for inviting friends or completing a profile
 * first. setUpView builds the screen and runs again on view creation, on resume and when the
 * fragment becomes visible to the user, so the numbers are fetched fresh each time. Each run wires
 * both buttons and sends an invite-status request to the runtime, whose reply fills the progress
 * bar and counts. When the configuration requires user info, it also sends a status request whose
 * reply chooses between the profile-incomplete panel and the invite button. The invitesDepleted
 * field links the invite-status reply to the invite button's click handling.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.InviteStatus;
import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.ProfileActivity;
import com.taldatix.panelsync.mediarewards.activity.ShareActivity;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.InviteStatusMessage;
import com.taldatix.panelsync.message.StatusMessage;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.Objects;

public class InviteFragment extends OverviewBaseFragment {

  /**
   * Written only by the invite-status reply and read when the invite button is tapped; until a
   * reply arrives it stays false, so an early tap opens the share screen.
   */
  private boolean invitesDepleted = false;

  /**
   * The argument key must match the one OverviewBaseFragment.onCreate reads to set
   * compensateBottomNavigationSpace.
   */
  public static InviteFragment newInstance(boolean compensateBottomNavigationSpace) {
    Bundle args = new Bundle();
    args.putBoolean("compensateBottomNavigationSpace", compensateBottomNavigationSpace);
    InviteFragment fragment = new InviteFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_invite, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    // The super call runs first so the base class can find its container, adjust the filler view
    // and register the rewards listener before this screen is filled.
    super.onViewCreated(view, savedInstanceState);
    ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));
    setUpView(view);
  }

  @Override
  public void onResume() {
    // Rebuilding here refetches invite and profile status, for example after returning from
    // ShareActivity or ProfileActivity.
    super.onResume();
    if (getView() != null) {
      setUpView(getView());
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // The visibility hint can arrive before the view exists, so the rebuild only runs once a view
    // is present.
    if (isVisibleToUser && getView() != null) {
      setUpView(getView());
    }
  }

  /**
   * Each call replaces the click listeners and sends new requests, so repeated calls do not stack
   * handlers, but several replies may come back and the last one wins.
   */
  private void setUpView(final View view) {
    final ProgressBar progressBarInvites = view.findViewById(R.id.progress_bar_invites);
    final TextView textViewInvitesSent = view.findViewById(R.id.text_view_invite_stats_sent);
    final TextView textViewInvitesAccepted = view.findViewById(R.id.text_view_invite_stats_accepted);
    final TextView textViewInvitesRemaining =
        view.findViewById(R.id.text_view_invite_stats_remaining);

    final Configuration config = getConfiguration();

    final float multiplierRate = config.getMultiplierRate(Feature.INVITE);

    TextView textViewInviteFriendsText = (TextView) view.findViewById(R.id.text_view_invite_friends_text);

    textViewInviteFriendsText.setText(getString(R.string.screen_overview_invite_text,
        multiplierRate));

    final Button buttonInviteFriends = view.findViewById(R.id.button_invite_friends);
    // The flag is read at click time rather than setup time, so it reflects the latest
    // invite-status reply.
    buttonInviteFriends.setOnClickListener(v -> {
      if (invitesDepleted) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_invites_depleted_title);
        builder.setMessage(R.string.error_invites_depleted_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
      } else {
        Intent intent = new Intent(getContext(), ShareActivity.class);
        startActivity(intent);
      }
    });

    final LinearLayout linearLayoutProfileIncomplete =
        view.findViewById(R.id.linear_layout_invite_profile_incomplete);
    final Button buttonCompleteProfile = view.findViewById(R.id.button_complete_profile);
    buttonCompleteProfile.setOnClickListener(v -> {
      Intent intent = new Intent(getContext(), ProfileActivity.class);
      startActivity(intent);
    });

    runtime.send(new InviteStatusMessage(), new InviteStatusMessage.Delegate() {

      @Override
      public void inviteStatus(InviteStatus status) {
        // Reset first so a previously depleted quota does not stick once the status becomes
        // unlimited.
        invitesDepleted = false;

        if (status.isUnlimitedInvites()) {
          // With a max of 1 and a progress of 1, the bar shows as full for unlimited invites.
          progressBarInvites.setMax(1);
          progressBarInvites.setProgress(1);
          textViewInvitesRemaining.setText("∞");
        } else {
          // The bar shows the share of invites still left: 3 left and 7 sent gives max 10 and
          // progress 3, a bar 30% full.
          progressBarInvites.setMax(status.getInvitesLeft() + status.getInvitesSent());
          progressBarInvites.setProgress(status.getInvitesLeft());
          textViewInvitesRemaining.setText(String.valueOf(status.getInvitesLeft()));

          // Only a limited quota can be depleted, and only at exactly zero left.
          invitesDepleted = status.getInvitesLeft() == 0;
        }

        // The reply is asynchronous and may arrive after the fragment is detached, when getString,
        // getResources and getActivity cannot be used.
        if (isAdded()) {
          CalligraphyTypefaceSpan typefaceSpanBold =
              new CalligraphyTypefaceSpan(
                  TypefaceUtils.load(getActivity().getAssets(), getString(R.string.fontBold)));
          SpannableStringBuilder builder = new SpannableStringBuilder();
          builder.append(getResources().getQuantityString(
              R.plurals.screen_overview_invite_invites_sent, status.getInvitesSent(),
              status.getInvitesSent()));
          // The bold span covers as many leading characters as the count has digits, for example 2
          // characters for 12 sent, so only the number is bold when the plural text starts with
          // it.
          builder.setSpan(typefaceSpanBold, 0, String.valueOf(status.getInvitesSent()).length(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          textViewInvitesSent.setText(builder, TextView.BufferType.SPANNABLE);

          builder = new SpannableStringBuilder();
          builder.append(getResources().getQuantityString(
              R.plurals.screen_overview_invite_invites_accepted, status.getInvitesAccepted(),
              status.getInvitesAccepted()));
          builder.setSpan(typefaceSpanBold, 0, String.valueOf(status.getInvitesAccepted()).length(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          textViewInvitesAccepted.setText(builder, TextView.BufferType.SPANNABLE);
        }
      }

      @Override
      public void failure(String error) {

      }
    });

    // Until the status reply arrives, both views keep their layout visibility, and a null status
    // leaves them unchanged.
    if (config.isUserInfoRequiredForInvite()) {
      runtime.send(new StatusMessage(), new StatusMessage.Delegate() {
        @Override
        public void status(Status status) {
          if (status != null) {
            if (!status.isUserInfoComplete()) {
              linearLayoutProfileIncomplete.setVisibility(View.VISIBLE);
              buttonInviteFriends.setVisibility(View.GONE);
            } else {
              linearLayoutProfileIncomplete.setVisibility(View.GONE);
              buttonInviteFriends.setVisibility(View.VISIBLE);
            }
          }
        }

        @Override
        public void failure(String error) {

        }
      });
    } else {
      // Without the profile requirement, the invite button is always offered.
      linearLayoutProfileIncomplete.setVisibility(View.GONE);
      buttonInviteFriends.setVisibility(View.VISIBLE);
    }
  }
}

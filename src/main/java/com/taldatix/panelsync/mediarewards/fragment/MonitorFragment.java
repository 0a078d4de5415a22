/*
 * Displays the monitoring state as a live indicator, a title, a description and an action button,
 * and lets the user start, stop or resume monitoring through the runtime. The fragment receives
 * runtime callbacks only between onResume and onPause, and each state change flows through
 * onStateChange into updateFieldsWithNewState. The configuration decides how the button behaves.
 * In hold-to-match mode a press starts monitoring and a release stops it, while onStateChange
 * stops activations that land after release and drives the blinking record icon. Otherwise a
 * single click picks an action from the current state. The holdToMatchActive and holdStartTime
 * fields are shared between the touch listener and the state callback.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.WhiteLabel;
import com.taldatix.panelsync.mediarewards.util.MonitoringUtil;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.ResumeMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitState;

public class MonitorFragment extends OverviewBaseFragment implements AppKitRuntime.RuntimeCallback {

  private LinearLayout viewState;
  private TextView textViewState;
  private TextView textViewStateDescription;
  private Button buttonMonitor;

  /**
   * Posts to the looper of the thread that constructs the fragment, and drives the record-icon
   * blink loop.
   */
  private final Handler recordHandler = new Handler();
  /**
   * Flipped on every blink tick to alternate between the on and off drawables.
   */
  private boolean recordIconShowing;
  /**
   * Milliseconds between blink toggles.
   */
  private final int recordBlinkDelay = 650;
  /**
   * Set on a press only when the state was inactive, and cleared on every release or cancel.
   */
  private boolean holdToMatchActive;
  /**
   * Press time used to detect holds that were too short; it starts at 0, so no toast appears
   * before the first press.
   */
  private long holdStartTime;

  public static MonitorFragment newInstance(boolean compensateBottomNavigationSpace) {
    Bundle args = new Bundle();
    args.putBoolean("compensateBottomNavigationSpace", compensateBottomNavigationSpace);
    MonitorFragment fragment = new MonitorFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The current state is applied before registering because no change event fires for a state
    // that already holds.
    updateFieldsWithNewState(runtime.getState());
    runtime.registerRuntimeCallback(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so no view updates arrive while the fragment is
    // paused.
    runtime.unregisterRuntimeCallback(this);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_monitor, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setUpLayout(view);
    AppKitState state = runtime.getState();

    // In the locked state, the white-label texts are not applied here and the layout's own texts
    // remain.
    if (!LockedState.TYPE.is(state)) {
      updateWhiteLabelContent(WhiteLabel.of(runtime.getConfiguration()), state);
    }
  }

  private void setUpLayout(View view) {
    ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));
    textViewState = view.findViewById(R.id.text_view_state);
    textViewStateDescription = view.findViewById(R.id.text_view_state_description);
    viewState = view.findViewById(R.id.view_state);
    buttonMonitor = view.findViewById(R.id.button_monitor);
    final MRConfiguration configuration = MRConfiguration.of(runtime.getConfiguration());

    if (buttonMonitor != null) {
      // The mode is read once when the layout is set up, so a later configuration change does not
      // rewire the button until the view is recreated.
      if (configuration.isHoldToMatchEnabled()) {
        buttonMonitor.setOnTouchListener((v, event) -> {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
              AppKitState state = runtime.getState();
              // A press in any other state starts nothing, but the matching release still sends a
              // stop.
              if (InactiveState.TYPE.is(state)) {
                holdToMatchActive = true;
                holdStartTime = System.currentTimeMillis();
                runtime.send(new StartMessage(true));
              }
              break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
              holdToMatchActive = false;
              runtime.send(new StopMessage(true));
              break;
            }
          }
          // Returning false leaves the touch unconsumed, so the button still shows its pressed
          // state and handles the event normally.
          return false;
        });
      } else {
        buttonMonitor.setOnClickListener(v -> {
          AppKitState state = runtime.getState();

          // Click rules: suspended resumes; inactive starts when manual start is supported; active
          // stops when manual stop is supported; every other case shows the suspend list or a
          // permission request.
          if (SuspendedState.TYPE.is(state)) {
            runtime.send(new ResumeMessage(true));
          } else {
            InactiveState inactiveState = InactiveState.TYPE.as(state);
            ActiveState activeState = ActiveState.TYPE.as(state);

            if (inactiveState != null) {
              if (configuration.isManualStartSupported()) {
                runtime.send(new StartMessage(true));
              } else {
                // When manual start is not supported, a missing record permission is requested,
                // and any other reject reason opens the suspend list instead.
                EnumSet<RejectReason> rejectReasons = inactiveState.getRejectReason();

                if (rejectReasons.contains(RejectReason.PERMISSION)) {
                  runtime.send(new PermissionRequestMessage(Permission.RECORD, true));
                } else {
                  MonitoringUtil.showSuspendList(getActivity(), runtime);
                }
              }
            } else if (activeState != null) {
              if (configuration.isManualStopSupported()) {
                runtime.send(new StopMessage(true));
              } else {
                MonitoringUtil.showSuspendList(getActivity(), runtime);
              }
            } else {
              MonitoringUtil.showSuspendList(getActivity(), runtime);
            }
          }
        });
      }
    }
  }

  @Override
  public void onError(AppKitRuntime runtime, AppKitException throwable) {
    // Errors are shown to the user only when debug is enabled; otherwise they are ignored.
    MRConfiguration configuration = MRConfiguration.of(runtime.getConfiguration());

    if (configuration.isDebugEnabled()) {
      Toast.makeText(getActivity(), throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onStateChange(AppKitRuntime runtime, AppKitState oldState, AppKitState newState) {
    MRConfiguration configuration = MRConfiguration.of(runtime.getConfiguration());

    if (configuration.isHoldToMatchEnabled()) {
      if (ActiveState.TYPE.is(newState)) {
        // If monitoring turns active after the finger was already lifted, it is stopped at once so
        // it never runs without a hold.
        if (!holdToMatchActive) {
          runtime.send(new StopMessage(true));
        }
      } else if (InactiveState.TYPE.is(newState)) {
        // Falling back to inactive within 500 ms of the press shows the hold hint: pressed at t
        // and inactive at t+300 shows it, inactive at t+800 does not.
        if (System.currentTimeMillis() < holdStartTime + 500) {
          Toast.makeText(getContext(), getString(R.string.error_hold_to_match_message),
              Toast.LENGTH_LONG).show();
        }
      }

      // The blink loop restarts on every state change in this mode, and stops itself when no hold
      // is active.
      updateRecordIcon();
    }

    updateFieldsWithNewState(newState);
  }

  @Override
  public void onConfiguration(AppKitRuntime runtime, Map<String, String> newConfiguration) {
    // Configuration updates refresh the texts even in the locked state, unlike the check in
    // onViewCreated.
    updateWhiteLabelContent(WhiteLabel.of(newConfiguration), runtime.getState());
  }

  private void updateWhiteLabelContent(WhiteLabel content, AppKitState state) {
    buttonMonitor.setText(content.getStateAction(state));
    textViewState.setText(content.getStateTitle(state));
    textViewStateDescription.setText(content.getStateText(state));
  }

  private void updateFieldsWithNewState(AppKitState newState) {
    // The indicator is on only when active; suspended and every other state show it off.
    if (ActiveState.TYPE.is(newState)) {
      viewState.setBackgroundResource(R.drawable.live_indicator_on);
    } else if (SuspendedState.TYPE.is(newState)) {
      viewState.setBackgroundResource(R.drawable.live_indicator_off);
    } else {
      viewState.setBackgroundResource(R.drawable.live_indicator_off);
    }

    WhiteLabel content = MRConfiguration.of(runtime.getConfiguration()).getWhiteLabel();
    buttonMonitor.setText(content.getStateAction(newState));
    textViewState.setText(content.getStateTitle(newState));
    textViewStateDescription.setText(content.getStateText(newState));

    // The button is hidden, keeping its space, when inactive for sleep or offline without a
    // permission reason: {SLEEP} hides it, while {SLEEP, PERMISSION} or {} keep it visible.
    boolean showMessage = false;
    InactiveState inactiveState = InactiveState.TYPE.as(newState);

    if (inactiveState != null) {
      EnumSet<RejectReason> rejectReasons = inactiveState.getRejectReason();

      if (!rejectReasons.contains(RejectReason.PERMISSION)) {
        showMessage = rejectReasons.contains(RejectReason.SLEEP) || rejectReasons.contains(
            RejectReason.OFFLINE);
      }
    }

    if (showMessage) {
      buttonMonitor.setVisibility(View.INVISIBLE);
    } else {
      buttonMonitor.setVisibility(View.VISIBLE);
    }
  }

  private void updateRecordIcon() {
    // Dropping any pending tick first keeps a single blink loop; each tick reposts itself while a
    // hold is active, otherwise it clears the icon and ends.
    recordHandler.removeCallbacksAndMessages(null);
    recordHandler.post(new Runnable() {

      @Override
      public void run() {
        if (holdToMatchActive) {
          recordIconShowing = !recordIconShowing;
          textViewState.setCompoundDrawablesWithIntrinsicBounds(
              recordIconShowing ? R.drawable.ic_rec_indicator_on : R.drawable.ic_rec_indicator_off,
              0, 0, 0);
          recordHandler.postDelayed(this, recordBlinkDelay);
        } else {
          recordIconShowing = false;
          textViewState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
      }
    });
  }
}

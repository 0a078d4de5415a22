/*
 * Shared base for the overview tab fragments: it obtains the runtime on attach, reads the
 * bottom-navigation flag from its arguments, and prepares the common view parts once the view is
 * created. When the view is created it applies the dark-mode background, pulls the space filler up
 * when the flag is set, and registers a rewards listener if a subclass enables rewards. Subclasses
 * opt in by overriding isRewardsEnabled and rewards. willBeDisplayed and willBeHidden fade the
 * shared container in and out.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taldatix.panelsync.Rewards;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.WhiteLabel;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.OverviewFragmentSpaceFillerView;
import com.taldatix.panelsync.message.RewardsListenerMessage;

import java.util.Objects;

import org.quanodor.appkit.AppKitRuntime;

public abstract class OverviewBaseFragment extends Fragment {

  /**
   * Assigned in onAttach, so subclasses can use it from onAttach onward.
   */
  protected AppKitRuntime runtime;
  boolean compensateBottomNavigationSpace;
  private View fragmentContainer;
  private RewardsListenerMessage.Delegate delegate;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    runtime = AppKitRuntime.getRuntime(context);
  }

  protected MRConfiguration getConfiguration() {
    // A new wrapper is built on every call, so it always reflects the runtime's current
    // configuration.
    return new MRConfiguration(runtime.getConfiguration());
  }

  protected WhiteLabel getWhiteLabel() {
    return getConfiguration().getWhiteLabel();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is retained across configuration changes, which keeps the runtime and the flag.
    setRetainInstance(true);

    if (getArguments() != null) {
      compensateBottomNavigationSpace = getArguments().getBoolean("compensateBottomNavigationSpace");
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

    fragmentContainer = view.findViewById(R.id.container_base_overview_fragment);

    OverviewFragmentSpaceFillerView fragmentSpaceFillerView =
        view.findViewById(R.id.overview_fragment_space_filler_view);

    // When the flag is set, the filler is shifted up by 56 dp through a negative top margin.
    if (compensateBottomNavigationSpace && fragmentSpaceFillerView != null) {
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, AppUtils.getPixelsForDp(-56), 0, 0);
      fragmentSpaceFillerView.setLayoutParams(params);
    }

    if (isRewardsEnabled()) {
      // The lambda reads the field, not itself, so replies that arrive after onDestroyView nulls
      // the field are dropped.
      delegate = rewards -> {
        if (delegate != null) {
          rewards(rewards);
        }
      };
      runtime.send(new RewardsListenerMessage(), delegate);
    }
  }

  @Override
  public void onDestroyView() {
    delegate = null;
    super.onDestroyView();
  }

  public void willBeDisplayed() {
    // Does nothing before the view is created or while the fragment is detached.
    if (getActivity() == null || fragmentContainer == null) {
      return;
    }

    Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
    fragmentContainer.startAnimation(animationFadeIn);
  }

  public void willBeHidden() {
    if (getActivity() == null || fragmentContainer == null) {
      return;
    }

    Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    fragmentContainer.startAnimation(animationFadeOut);
  }

  /**
   * Defaults to false, so no rewards listener is registered unless a subclass overrides this.
   */
  protected boolean isRewardsEnabled() {
    return false;
  }

  protected void rewards(Rewards rewards) {
  }
}

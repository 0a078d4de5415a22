package com.taldatix.panelsync.plugins;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.state.ActiveState;

import org.quanodor.appkit.AppKitService;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.provider.RuntimeProvider;

@TimeoutRegistration(lifecycle = RegistrationLifecycle.SERVICE)
public final class DozeWakeupPlugin implements Plugin, LifecycleListener, StateChangeListener, TimeoutListener {

	// CONSTANTS

	private static final long DOZE_WAKE_INTERVAL_MS = 1000 * 60 * 12;

	// PRIVATE PROPERTIES

	private PluginContext context;

	// PRIVATE METHODS

	@TargetApi(Build.VERSION_CODES.O)
	private void startServiceCompat(RuntimeProvider context, Intent intent) {
		context.getContext().startService(intent);
	}

	// PLUGIN

	@Override
	public String[] getRequirements() {

		// "doze-wake" is only made available by DozeAvailabilityPlugin when battery optimization
		// is not ignored, so this plugin only runs then.
		return new String[] {
				"production",
				Feature.MONITOR.token(),
				"doze-wake"
		};
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStateChange(AppKitState previous, AppKitState present) {

		if (ActiveState.TYPE.is(present)) {
			// Entering the active state schedules the first exact wake-up.
			context.setExactTimeout(System.currentTimeMillis() + DOZE_WAKE_INTERVAL_MS, true);
		}
	}

	@Override
	public void onTimeout() {

		Log.d("PanelSync", "Doze timeout.");

		// Re-schedule the timeout while active

		if (ActiveState.TYPE.is(context.getState())) {
			// Rescheduled only while active. After leaving the active state the chain ends with
			// this timeout.
			context.setExactTimeout(System.currentTimeMillis() + DOZE_WAKE_INTERVAL_MS, true);
		}

		// Start the service to wake the app from Doze

		RuntimeProvider runtimeContext = context.getProvider(RuntimeProvider.class);

		// The service is started even on that last timeout, when the app is no longer active.
		startServiceCompat(runtimeContext, new Intent(runtimeContext.getContext(), AppKitService.class));
	}

	@Override
	public void setContext(PluginContext context) {

		this.context = context;
	}
}

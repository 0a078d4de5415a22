package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.DiagnosticsListener;
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.message.ProfileDowngradeMessage;
import com.taldatix.panelsync.message.ProfileResetMessage;
import com.taldatix.panelsync.message.ProfileUpgradeMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.state.SuspendedState;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.plugin.WakeListener;
import org.quanodor.appkit.plugin.WakeRegistration;

/**
 * Steers the power profile from the measured battery drain while unplugged. Also rejects a start
 * with OFFLINE when the level is below the configured offline threshold.
 */
@MessageRegistration(StartMessage.class)
@ActivationRegistration
@TimeoutRegistration
@WakeRegistration
public final class PowerProfilePlugin
	implements Plugin, LifecycleListener, ServiceListener, ActivationListener, StateChangeListener, TimeoutListener, MessageListener,
	WakeListener, DiagnosticsListener
{
	/**
	 * Delays in milliseconds: 8 s before the first check, a check every 30 min, a 20 min minimum
	 * measurement window and a 2 h maximum window.
	 */
	private static final long ACTIVATE_DELAY = 8000;
	private static final long NORMAL_INTERVAL = 1800000;
	private static final long MEASURE_INTERVAL = 1200000;
	private static final long MAX_MEASURE_INTERVAL = 7200000;

	private PluginContext context;
	private Diagnostics diagnostics;

	private long measureStartTime;
	private float measureStartLevel;

	@Override
	public String[] getRequirements()
	{
		return new String[] { "user-configuration", "profile", "production" };
	}

	@Override
	public void onActivate()
	{
		// The first battery check runs 8 s after activation rather than at once.
		context.setTimeout(System.currentTimeMillis() + ACTIVATE_DELAY, true);
	}

	@Override
	public void onPassivate()
	{
	}

	@Override
	public void onCreate()
	{
		diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
	}

	@Override
	public void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type)
	{
		// Only unplugging matters here, because the listener is registered only while the battery
		// is plugged.
		if (!diagnostics.isBatteryPlugged())
			onBatteryUnplugged();
	}

	@Override
	public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate)
		throws Exception
	{
		StartMessage startMessage = StartMessage.TYPE.as(message);
		if (startMessage != null)
		{
			if (!diagnostics.isBatteryPlugged())
			{
				Configuration configuration = Configuration.of(context.getConfiguration());
				// Only checked while unplugged. A low level also sends a forced downgrade from
				// inside isBatteryLevelOk.
				if (!isBatteryLevelOk(configuration, System.currentTimeMillis()))
					startMessage.getRejectReason().add(RejectReason.OFFLINE);
			}
		}
		return true;
	}

	@Override
	public void onService()
	{
		// A service start forces a new measurement and a profile reset.
		checkBattery(true);
	}

	@Override
	public void onStateChange(AppKitState fromState, AppKitState toState)
	{
		if (SuspendedState.TYPE.is(toState))
		{
			// While suspended, no battery listener and no timeout stay active. Leaving suspension
			// runs a fresh check.
			diagnostics.unregisterListener(this);
			context.cancelTimeout();
		}
		else if (SuspendedState.TYPE.is(fromState))
		{
			checkBattery(false);
		}
	}

	@Override
	public void onTimeout()
	{
		checkBattery(false);
	}

	@Override
	public void onWake()
	{
		checkBattery(false);
	}

	@Override
	public void setContext(PluginContext context)
	{
		this.context = context;
	}

	private void checkBattery(boolean force)
	{
		Log.d("PanelSync", "Battery check.");

		if (diagnostics.isBatteryPlugged())
		{
			Log.d("PanelSync", "Battery plugged.");
			// This listener is the only way an unplug is noticed between timeouts.
			// onBatteryUnplugged removes it again.
			diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.BATTERY));
			context.send(new ProfileUpgradeMessage(true));
		}
		else
		{
			applyProfile(force);
		}
	}

	private void applyProfile(boolean force)
	{
		Configuration configuration = Configuration.of(context.getConfiguration());

		// Clearing the start time makes measureBatteryUse only record a new starting point and
		// return null.
		if (force)
			measureStartTime = 0;

		long now = System.currentTimeMillis();
		boolean sleepTime = configuration.isSleepTime(now);
		boolean primeTime = configuration.isPrimeTime(now);

		// The next check is scheduled before measuring. During sleep time it is set for the wake
		// time, otherwise 30 min later.
		if (sleepTime)
			context.setTimeout(configuration.getWakeTime(now), true);
		else
			context.setTimeout(now + NORMAL_INTERVAL, true);

		Boolean profile = measureBatteryUse(now, primeTime);

		// Below the offline level, only the forced downgrade from isBatteryLevelOk is sent.
		if (isBatteryLevelOk(configuration, now))
		{
			// A forced check resets the profile instead of upgrading or downgrading it.
			if (force)
				context.send(new ProfileResetMessage());
			else if (profile != null)
			{
				if (sleepTime)
					Log.d("PanelSync", "No profile downgrade / upgrade during sleep time.");
				else if (profile)
					context.send(new ProfileUpgradeMessage());
				else
					context.send(new ProfileDowngradeMessage());
			}
		}
	}

	private void onBatteryUnplugged()
	{
		Log.d("PanelSync", "Battery unplugged.");
		diagnostics.unregisterListener(this);
		applyProfile(true);
	}

	private boolean isBatteryLevelOk(Configuration configuration, long now)
	{
		boolean primeTime = configuration.isPrimeTime(now);
		float batteryOfflineLevel = configuration.getBatteryOfflineLevel(primeTime);
		if (diagnostics.getBatteryLevel() < batteryOfflineLevel)
		{
			Log.d("PanelSync", "Battery level below threshold.");
			context.send(new ProfileDowngradeMessage(true));
			return false;
		}
		return true;
	}

	/**
	 * Returns true to upgrade, false to downgrade, or null when there is no verdict yet or use is
	 * average.
	 */
	private Boolean measureBatteryUse(long now, boolean primeTime)
	{
		Configuration configuration = Configuration.of(context.getConfiguration());
		Boolean profile = null;

		if (measureStartTime == 0)
		{
			// First measurement: only remember the starting point
			measureStartTime = now;
			measureStartLevel = diagnostics.getBatteryLevel();
			return null;
		}

		float batteryLevel = diagnostics.getBatteryLevel();
		// Levels are fractions, with -1 as unknown. For example, 0.80 falling to 0.76 over
		// 1,200,000 ms gives a use of 0.04 and 3600000 * 0.04 / 1200000 = 0.12 per hour.
		float batteryUse = measureStartLevel - batteryLevel;
		long batteryInterval = now - measureStartTime;
		boolean batteryMeasureComplete = batteryInterval >= MEASURE_INTERVAL;

		float batteryUsePerHour;
		if (batteryUse > 0)
		{
			batteryUsePerHour = batteryInterval == 0 ? 0 : 3600000F * batteryUse / batteryInterval;

			DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
			Log.d("PanelSync", String.format(Locale.getDefault(), "Battery used since %s %d%% (%d%% -> %d%%). Normalized per hour: %.2f%%.",
				dateFormat.format(new Date(measureStartTime)),
				Math.round(batteryUse * 100),
				Math.round(measureStartLevel * 100),
				Math.round(batteryLevel * 100),
				100 * batteryUsePerHour));

			// A report is sent only when the level dropped and the window reached 20 min.
			if (batteryMeasureComplete)
			{
				Map<String, Object> variables = new LinkedHashMap<>();

				String batteryState;
				if (batteryLevel == 1.0)
					batteryState = "full";
				else if (diagnostics.isBatteryPlugged())
					batteryState = "charging";
				else if (batteryLevel == -1.0f)
					batteryState = "unknown";
				else
					batteryState = "unplugged";

				variables.put("platform", "android");
				variables.put("batteryUsePerHour", String.format(Locale.ROOT, "%.4f", batteryUsePerHour));
				variables.put("batteryUse", String.format(Locale.ROOT, "%.2f", batteryUse));
				variables.put("batteryTime", String.format(Locale.ROOT, "%d", batteryInterval / 1000));
				variables.put("batteryState", batteryState);
				variables.put("batteryLevel", batteryLevel);
				context.send(new ReportMessage("power", variables));
			}

			float batteryDowngradeRate = configuration.getBatteryDowngradeRate(primeTime);
			float batteryUpgradeRate = configuration.getBatteryUpgradeRate(primeTime);

			// The downgrade rate is tested first, so it wins if the two thresholds overlap.
			if (batteryUsePerHour >= batteryDowngradeRate)
			{
				Log.d("PanelSync", "Battery use: high.");
				profile = false;
			}
			else if (batteryUsePerHour <= batteryUpgradeRate)
			{
				Log.d("PanelSync", "Battery use: low.");
				profile = true;
			}
			else
			{
				Log.d("PanelSync", "Battery use: average.");
			}
		}
		else if (batteryUse == 0)
		{
			Log.d("PanelSync", "Battery level did not change.");
			// A level that is unchanged or rising counts as low use.
			profile = true;
		}
		else
		{
			Log.d("PanelSync", "Battery charged.");
			profile = true;
		}

		// A verdict from a window shorter than 20 min is dropped. The start point is kept, so the
		// window keeps growing.
		if (profile != null && !batteryMeasureComplete)
		{
			Log.d("PanelSync", "More battery measurements needed.");
			profile = null;
		}

		// The start point only moves after a verdict or after 2 h of average use, which bounds the
		// window.
		if (profile != null || batteryInterval >= MAX_MEASURE_INTERVAL)
		{
			measureStartTime = now;
			measureStartLevel = batteryLevel;
		}
		return profile;
	}
}

package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.state.ActiveState;

import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * Sends a stop message when it detects the device has slept while in the active state.
 */
@TimeoutRegistration
public final class SleepDetectionPlugin implements Plugin, StateChangeListener, TimeoutListener {

    /**
     * The poll interval to check if the CPU is still awake for.
     */
    private static final long POLL_INTERVAL_MS = 60_000;

    /**
     * The delta diff between sleep and awake that indicates a sleep.
     */
    private static final long SLEEP_THRESHOLD_MS = 180_000;

    /**
     * A reference to the plugin context.
     */
    private PluginContext context;

    /**
     * The timestamp recorded at the last timeout handler call.
     */
    private long lastActiveTime;

    @Override
    public String[] getRequirements() {
        // Sleep detection only runs while these requirements are available.
        return new String[]{"production", Feature.MONITOR.token()};
    }

    @Override
    public void onStateChange(AppKitState from, AppKitState to) {
        if (ActiveState.TYPE.is(to)) {
            Log.d("PanelSync", "Starting sleep detection.");
            // start sleep detect, rescheduling ourself to wake up again after the poll interval
            rescheduleSleepCheck(System.currentTimeMillis());
        } else if (ActiveState.TYPE.is(from)) {
            Log.d("PanelSync", "Stopping sleep detection.");
            // stop all in-progress sleep checks, by canceling the scheduled one
            context.cancelTimeout();
        }
    }

    @Override
    public void onTimeout() {
        long now = System.currentTimeMillis();
        // A callback arriving more than SLEEP_THRESHOLD_MS after the last check counts as sleep.
        // With a 60 s poll, a callback 250 s after scheduling is detected, while one at 61 s is
        // not. The check is skipped before the first reschedule.
        boolean sleep = lastActiveTime > 0 && now - lastActiveTime > SLEEP_THRESHOLD_MS;

        if (sleep) {
            Log.d("PanelSync", "Sleep detected.");
            // notify the rest of the application about this happening
            context.send(new StopMessage());
        } else {
            // no sleep detected, check again later
            rescheduleSleepCheck(System.currentTimeMillis());
        }
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    /**
     * Updates the last active time and reschedules this plugins timeout to run again in the poll interval
     * duration.
     *
     * @param time The time to reschedule from, as notated by {@link System#currentTimeMillis()}.
     */
    private void rescheduleSleepCheck(long time) {
        lastActiveTime = time;
        // lastActiveTime is the scheduling time, so the measured gap includes the 60 s poll
        // interval.
        context.setTransientTimeout(time + POLL_INTERVAL_MS);
    }
}

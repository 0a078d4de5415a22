/*
 * Measures a generator speed test and reports the saved time as diagnostics. At service start, a
 * stored time just marks "speed-test" available, while no stored time starts a test. Entering the
 * locked state clears the time and runs again. A run writes to a temporary cache file through a
 * MobileSync session and keeps the work queue busy until the task's callback. On success it marks
 * the feature and sends a ReportMessage.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.mobilesync.MobileSyncTask;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.provider.SpeedTestProvider;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.work.BackgroundWorker;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;

/**
 * Runs a generator speed test when no result is stored (or after locking) and reports the measured time.
 */
public final class SpeedTestPlugin implements Plugin, LifecycleListener, ServiceListener,
                                              StateChangeListener {

    private PluginContext context;
    private MobileSyncProvider mobileSync;
    private SpeedTestProvider speedTestProvider;
    private BackgroundWorker workQueue;
    private PreferencesProvider configProvider;

    @Override
    public String[] getRequirements() {
        return new String[] { "mobile-sync", "runtime-configuration", Permission.RECORD.token() };
    }

    @Override
    public void onCreate() {
        this.mobileSync = this.context.getProvider(MobileSyncProvider.class);
        this.speedTestProvider = this.context.getProvider(SpeedTestProvider.class);
        this.configProvider = this.context.getProvider(PreferencesProvider.class);
        // Work handler from the preferences provider; a startWork and finishWork pair brackets
        // each run.
        this.workQueue = this.configProvider.createWorkHandler();
    }

    @Override
    public void onService() {
        if (this.speedTestProvider.getSavedTime() == null) {
            runSpeedTest();
        } else {
            this.context.setAvailable("speed-test");
        }
    }

    @Override
    public void onStateChange(final AppKitState fromState, final AppKitState toState) {
        if (LockedState.TYPE.is(toState)) {
            this.speedTestProvider.clearTime();
            runSpeedTest();
        }
    }

    @Override
    public void setContext(final PluginContext context) {
        this.context = context;
    }

    private void runSpeedTest() {
        // The enabled flag stays set while a test runs, so a second call during a run returns at
        // once.
        if (this.speedTestProvider.isSpeedTestEnabled()) {
            return;
        }
        try {
            // The temporary file lives in the cache directory and is deleted in the completion
            // callback.
            final File outputFile = File.createTempFile("speedtest", ".cas", this.configProvider.getContext().getCacheDir());
            final MobileSyncSession session = this.mobileSync.createRuntime().createSession();
            // Set before the task starts and reset in its callback on both success and failure.
            this.speedTestProvider.setSpeedTestEnabled(true);
            final MobileSyncTask task = session.createGeneratorTask(outputFile, "speedtest", Collections.emptyMap(), error -> {
                final Integer time;
                if (error == null) {
                    // Success reports the time the speed test provider holds after the task; if
                    // that is null, nothing is reported.
                    time = this.speedTestProvider.getSavedTime();
                    Log.d("PanelSync", "Speed test finished in " + time + " ms.");
                } else {
                    Log.w("PanelSync", "Failed to perform speed test.", error);
                    time = null;
                }
                this.speedTestProvider.setSpeedTestEnabled(false);
                if (time != null) {
                    this.context.setAvailable("speed-test");
                    this.context.send(new ReportMessage("diagnostics", Collections.singletonMap("speedtestTime", time)));
                }
                // The file and the work count are released whatever the outcome.
                outputFile.delete();
                this.workQueue.finishWork();
            });
            // startWork runs before resume so the work is counted before the callback can call
            // finishWork.
            this.workQueue.startWork();
            task.resume();
        } catch (final IOException error) {
            Log.w("PanelSync", "Failed to perform speed test.", error);
        }
    }
}

package com.taldatix.panelsync.plugins;

import android.os.Build;
import android.util.Log;

import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncAnalyzer;
import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncExtensionException;
import com.taldatix.mobilesync.MobileSyncMedia;
import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.mobilesync.MobileSyncTask;
import com.taldatix.panelsync.BackgroundException;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.PanelSyncVolumeAnalyzer;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.Profile;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.MuteMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.message.ResumeMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.message.SpectrumListenerMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.message.SuspendMessage;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.provider.SyncSettings;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;
import com.taldatix.panelsync.util.FileUtils;
import com.taldatix.panelsync.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.SuppressMessageException;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * The audio monitoring plugin.
 */
@MessageRegistrations({
        @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                value = {
                        SpectrumListenerMessage.class,
                        RewardsMessage.class,
                        FeatureRequestMessage.class,
                        StartMessage.class}),
        @MessageRegistration(lifecycle = RegistrationLifecycle.SERVICE,
                value = {
                        StopMessage.class,
                        ResumeMessage.class,
                        SuspendMessage.class}),
})
@TimeoutRegistration
public final class MonitorPlugin implements
        Plugin,
        LifecycleListener,
        MessageListener,
        StateChangeListener,
        TimeoutListener {
    private PluginContext context;
    private SyncSettings credentials;
    private StorageDirectoryProvider storage;
    private MobileSyncProvider syncProvider;
    private MobileSyncSession session;

    private boolean generating;
    private boolean interactive;
    private boolean internal;
    private boolean intervalSupported;
    private boolean captureWhileSuspended;
    private Profile profile;
    private boolean autoStart;
    private boolean muted;
    private Long suspendUntil;

    private Time clock;
    private long startTimestamp;
    // Written by the spectrum analyzer for each buffer and read by the completion listener.
    private volatile long endTimestamp;
    private volatile SpectrumListenerMessage.Delegate spectrumDelegate;

    private interface FileTargetFactory {
        File[] filesFor(long endTimestamp);
    }

    public void onCreate() {
        this.credentials = this.context.getProvider(SyncSettings.class);
        this.storage = this.context.getProvider(StorageDirectoryProvider.class);
        this.syncProvider = this.context.getProvider(MobileSyncProvider.class);
    }

    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        final SpectrumListenerMessage spectrumMessage = SpectrumListenerMessage.TYPE.as(message);
        final RewardsMessage rewardsMessage = RewardsMessage.TYPE.as(message);
        final FeatureRequestMessage featureRequestMessage = FeatureRequestMessage.TYPE.as(message);
        final StartMessage startMessage = StartMessage.TYPE.as(message);

        // The spectrum delegate is stored before the production check, so a listener is kept even
        // when production is unavailable.
        if (spectrumMessage != null) {
            this.spectrumDelegate = spectrumMessage.cast(delegate);
        }

        if (!this.context.isAvailable("production")) {
            return true;
        }

        final StopMessage stopMessage = StopMessage.TYPE.as(message);
        final ResumeMessage resumeMessage = ResumeMessage.TYPE.as(message);
        final SuspendMessage suspendMessage = SuspendMessage.TYPE.as(message);

        if (rewardsMessage != null &&
                this.context.isAvailable(Feature.MONITOR.token())) {
            final Feature feature = Feature.MONITOR;

            // The capture flag in the rewards multiplier requires the record permission and a
            // non-suspended state.
            final boolean captureEnabled =
                    this.context.isAvailable(Permission.RECORD.token()) &&
                            !SuspendedState.TYPE.is(this.context.getState());
            final float multiplier = Configuration
                    .of(this.context.getConfiguration())
                    .getMultiplierRate(feature);

            final RewardsMultiplier rewardsMultiplier = new RewardsMultiplier(
                    feature, multiplier, captureEnabled);

            rewardsMessage.apply(rewardsMultiplier);

            return true;
        }
        if (featureRequestMessage != null &&
                this.context.isAvailable(Feature.MONITOR.token())) {
            final Feature feature = Feature.MONITOR;

            // A monitor request asks for the record permission if it is missing and resumes if the
            // monitor is suspended. Both keep the request's interactive flag.
            if (featureRequestMessage.getFeatures().contains(feature)) {
                if (!this.context.isAvailable(Permission.RECORD.token())) {
                    this.context.send(new PermissionRequestMessage(
                            Permission.RECORD,
                            featureRequestMessage.isInteractive()));
                }

                if (SuspendedState.TYPE.is(this.context.getState())) {
                    this.context.send(new ResumeMessage(
                            featureRequestMessage.isInteractive()));
                }
            }

            return true;
        }

        // Process the StartMessage.
        if (startMessage != null) {
            final AppKitState state = this.context.getState();

            if (!InactiveState.TYPE.is(state)) {
                throw new SuppressMessageException(
                        "Not starting monitoring: not in inactive state");
            }

            final EnumSet<RejectReason> rejectReason =
                    startMessage.getRejectReason();
            if (!this.context.isAvailable(
                    "mobile-sync", "authenticated", "profile")) {
                rejectReason.add(RejectReason.OTHER);
            }

            // The state is replaced only if it is an InactiveState whose reasons differ, so an
            // identical state is not re-entered. The reason set belongs to the message and is
            // modified in place above.
            this.context.changeState(
                    s -> {
                        InactiveState st = InactiveState.TYPE.as(s);
                        return (st != null) &&
                                !st.getRejectReason().equals(rejectReason);
                    },
                    new InactiveState(rejectReason));

            // The rejection is thrown after the state change so the updated reasons are already
            // visible.
            if (!rejectReason.isEmpty()) {
                throw new SuppressMessageException(String.format(
                        "Not starting monitoring: %s",
                        rejectReason));
            }

            this.interactive = startMessage.isInteractive();
            // Internal capture requires both provider support and the message flag.
            this.internal = this.syncProvider.isAudioCaptureAvailable() &&
                    startMessage.isInternal();
            this.intervalSupported = startMessage.isIntervalSupported();
            // Clearing the flag on the message itself means the value read back below, and any
            // later reader of this message, sees false.
            if (!Configuration.of(this.context.getConfiguration())
                    .isCaptureWhileSuspendedEnabled()) {
                startMessage.setCaptureWhileSuspended(false);
            }
            this.captureWhileSuspended = startMessage.isCaptureWhileSuspended();
            this.profile = startMessage.getProfile();

            startSession(startMessage.getInfo());

            return false;
        }

        // Process the StopMessage.
        if (stopMessage != null) {
            if (ActiveState.TYPE.is(this.context.getState())) {
                stopTasks(stopMessage.isAutoStart());
            }

            return false;
        }

        // Process the ResumeMessage.
        if (resumeMessage != null) {
            if (SuspendedState.TYPE.is(this.context.getState())) {
                enterSuspendedState();
            }

            return false;
        }

        // Process the SuspendMessage.
        if (suspendMessage != null) {
            // An inactive monitor goes straight to SuspendedState. An active one records
            // suspendUntil and stops its tasks, and the completion listener then enters
            // SuspendedState.
            if (InactiveState.TYPE.is(this.context.getState())) {
                enterSuspendedUntil(suspendMessage.until());
            }

            if (ActiveState.TYPE.is(this.context.getState())) {
                stopTasksUntil(suspendMessage.until());
            }

            return false;
        }

        return true;
    }

    public void onStateChange(AppKitState from, AppKitState to) {
        // Every transition clears generating, so startSession is never blocked by a session from
        // an earlier state.
        this.generating = false;

        // Delete all fingerprint files when entering the LockedState.
        if (LockedState.TYPE.is(to)) {
            try {
                final File dir = this.storage.getFingerprintDir();
                Log.d("PanelSync", "Removing fingerprint files.");
                int count = 0;
                for (File f : dir.listFiles()) {
                    if (f.delete()) {
                        count++;
                    }
                }
                Log.d("PanelSync", String.format(
                        Locale.getDefault(),
                        "Removed %d files.", count));
            } catch (IOException e) {
                throw new AppKitException(e);
            }
        }

        if (ActiveState.TYPE.is(from)) {
            this.context.cancelTimeout();
        }
    }

    public void onTimeout() {
        // The task is toggled only while active. Leaving ActiveState cancels the pending timeout
        // in onStateChange.
        this.context.handleIf(ActiveState.TYPE, () -> {
            for (MobileSyncTask task : this.session.getTasks()) {
                switch (task.getState()) {
                    case SUSPENDED -> task.resume();
                    case RUNNING -> task.suspend();
                }
            }
        });
    }

    public void setContext(PluginContext context) {
        this.context = context;
    }

    // Analyzers run in the given order on each buffer. An exception stops the remaining ones for
    // that buffer.
    private MobileSyncAnalyzer combineAnalyzers(final MobileSyncAnalyzer... analyzers) {
        return buffer -> {
            for (MobileSyncAnalyzer analyzer : analyzers) {
                analyzer.analyze(buffer);
            }
        };
    }

    // This applies only when the current state is SuspendedState, and the target is a plain
    // InactiveState.
    private void enterSuspendedState() {
        this.context.changeState(
                SuspendedState.TYPE,
                new InactiveState());
    }

    // This applies only when the current state is InactiveState.
    private void enterSuspendedUntil(final long until) {
        this.context.changeState(
                InactiveState.TYPE,
                new SuspendedState(until));
    }

    private MobileSyncSession.SessionCallback createSessionCallback() {
        return new MobileSyncSession.SessionCallback() {
        };
    }

    private MobileSyncTask.TaskCallback createTaskCallback() {
        return (task, from, to) -> {
            if (task.isInterrupted()) {
                Log.d("PanelSync", String.format(
                        "MobileSync state change: %s interrupted: true.",
                        to));
            } else {
                Log.d("PanelSync", String.format(
                        "MobileSync state change: %s.",
                        to));
            }
            
            // Every move to RUNNING schedules the next timeout after the profile run time, and
            // every move to SUSPENDED schedules one after the suspend time. Together with
            // onTimeout this alternates the task. Example: with runTime 60000, the timeout is due
            // 60 s after the task starts running. A time of 0 or less schedules nothing.
            if (to == MobileSyncTask.State.RUNNING) {
                this.context.changeState(
                        InactiveState.TYPE,
                        new ActiveState(
                                this.interactive,
                                this.internal,
                                this.captureWhileSuspended));

                if (this.intervalSupported) {
                    final Configuration config = Configuration.of(
                            this.context.getConfiguration());
                    final Profile profile = this.profile;

                    if (profile != null && profile.getRunTime(config) > 0) {
                        this.context.setTransientTimeout(
                                System.currentTimeMillis() + profile.getRunTime(config));
                    }
                }

            } else if (to == MobileSyncTask.State.SUSPENDED) {
                if (this.intervalSupported) {
                    final Configuration config = Configuration.of(
                            this.context.getConfiguration());
                    final Profile profile = this.profile;

                    if (profile != null && profile.getSuspendTime(config) > 0) {
                        this.context.setTransientTimeout(
                                System.currentTimeMillis() + profile.getSuspendTime(config));
                    }
                }
            }
        };
    }

    private MobileSyncAnalyzer spectrumAnalyzer() {
        final Time clock = this.clock;

        return buffer -> {
            if (clock != null) {
                endTimestamp = clock.now();
            }

            SpectrumListenerMessage.Delegate delegate = spectrumDelegate;

            if (delegate != null) {
                delegate.spectrum(buffer);
            }
        };
    }

    private MobileSyncAnalyzer volumeAnalyzer(final MobileSyncTask task) {
        final Configuration config = Configuration.of(this.context.getConfiguration());

        // A mute duration of 0 disables the volume check, and the caller then installs only the
        // spectrum analyzer.
        if (config.getMuteDuration() == 0) {
            return null;
        }

        // muted is reset for each new session so an earlier mute does not suppress this run's
        // output.
        this.muted = false;

        final AtomicBoolean warned = new AtomicBoolean();
        final AtomicBoolean done = new AtomicBoolean();

        return new PanelSyncVolumeAnalyzer(
                300) {
            protected void onVolume(float dB) {
                if (done.get()) {
                    return;
                }

                Log.d("PanelSync", String.format(
                        Locale.getDefault(),
                        "Volume: %.2f dB",
                        dB));

                // Internal capture and interactive starts never mute. Interactive starts send one
                // report and then stop checking.
                if (internal) {
                    done.set(true);
                    return;
                }

                if (interactive) {
                    final Map<String, Object> event = new LinkedHashMap<>();
                    event.put("platform", "android");
                    event.put("volumeLevel", dB);
                    context.send(new ReportMessage("audio", event));

                    done.set(true);
                    return;
                }

                // Below the mute threshold the run ends. The report, the MuteMessage and muted =
                // true must all come before the throw, because the completion listener checks
                // muted to skip file output.
                if (dB < config.getMuteThreshold()) {
                    /*
                     * Volume too low.
                     */
                    Log.d("PanelSync", "Volume too low. Stop monitoring.");

                    final Map<String, Object> event = new LinkedHashMap<>();
                    event.put("volumeLevel", dB);
                    event.put("mute", true);
                    context.send(new ReportMessage("audio", event));

                    context.send(new MuteMessage());

                    muted = true;

                    throw new AppKitException("Volume too low");
                }

                // Between the mute and retry thresholds, the volume is checked again later instead
                // of muting.
                if (dB < config.getMuteRetryThreshold()) {
                    /*
                     * Volume low. Check again after a while.
                     */
                    Log.d("PanelSync", "Volume low. Checking volume again after a while.");

                    // The warned flag is shared by the low and okay branches, so only the first
                    // reading is reported. For example, a low reading followed by an okay one
                    // sends just the low report.
                    if (!warned.getAndSet(true)) {
                        final Map<String, Object> event = new LinkedHashMap<>();
                        event.put("platform", "android");
                        event.put("volumeLevel", dB);
                        context.send(new ReportMessage("audio", event));
                    }

                    skip(3000);
                } else {
                    /*
                     * Volume okay.
                     */
                    Log.d("PanelSync", "Volume okay. Stop checking volume.");

                    if (!warned.getAndSet(true)) {
                        final Map<String, Object> event = new LinkedHashMap<>();
                        event.put("platform", "android");
                        event.put("volumeLevel", dB);
                        context.send(new ReportMessage("audio", event));
                    }

                    done.set(true);
                }
            }
        };
    }

    private MobileSync.CompletionListener createCompletionListener(
            final File partFile,
            final FileTargetFactory fileTargetFactory,
            final Map<String, String> info) {
        return exception -> {
            generating = false;
            // autoStart is consumed once. Only the stop that set it affects this completion.
            final boolean autoRestart = autoStart;
            autoStart = false;

            // A muted run skips error handling and file output and goes straight to the final
            // state change.
            if (!muted) {
                if (exception != null) {
                    // The exception is rethrown so the catch clauses can dispatch on its type. The
                    // extension case is tested first.
                    try {
                        throw exception;
                    } catch (MobileSyncExtensionException e) {
                        Log.d("PanelSync", "Falling back to microphone.");

                        // Marking capture unavailable makes the restarted StartMessage compute
                        // internal as false, so the next session uses the microphone.
                        if (internal) {
                            syncProvider.setAudioCaptureAvailable(false);
                        }

                        context.changeState(ActiveState.TYPE, new InactiveState());
                        context.send(new StartMessage());

                        return;
                    } catch (MobileSyncException e) {
                        final Throwable cause = exception.getCause();

                        // This is matched by fully qualified class name instead of instanceof, so
                        // no compile-time reference to that class is needed. A renamed class would
                        // stop matching and would fall through to the error path.
                        if (cause != null &&
                                cause.getClass().getName().equals(
                                        "com.taldatix.mobilesync.ext.IncompatibleSampleRateException")) {
                            Log.d("PanelSync", "Incompatible sample rate.");

                            context.changeState(ActiveState.TYPE, new InactiveState());
                            context.send(new StartMessage());

                            return;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Log.d("PanelSync", "Fingerprint session failed. Current state: " + context.getState() + ".");
                            context.setError(new BackgroundException(exception));
                        } else {
                            context.setError(new AppKitException(exception));
                        }
                    }
                }

                // After an error is set, processing still continues here, so a partial fingerprint
                // that meets the duration threshold is still copied and reported.
                if (partFile.exists()) {
                    final long endTimestamp = MonitorPlugin.this.endTimestamp;
                    final Configuration config = Configuration.of(
                            this.context.getConfiguration());

                    try {
                        final long threshold = config.getMonitorDurationThreshold();
                        final long duration = endTimestamp - startTimestamp;

                        // Both timestamps come from the same Time clock: endTimestamp starts equal
                        // to startTimestamp and moves forward with each analysed buffer. If no
                        // buffer arrives, the duration stays 0 and the file is dropped. Example:
                        // start 1000, end 61000 gives 60000, which is kept only if the threshold
                        // is at most 60000.
                        if (duration > 0 && duration >= threshold) {
                            final Set<String> generatedFiles = new HashSet<>();
                            final List<File> outputFiles = new ArrayList<>();

                            for (File targetFile : fileTargetFactory.filesFor(endTimestamp)) {
                                FileUtils.copyFile(partFile, targetFile);

                                Log.d("PanelSync", String.format(
                                        Locale.getDefault(),
                                        "Created fingerprint file (%d bytes).",
                                        targetFile.length()));

                                outputFiles.add(targetFile);
                                generatedFiles.add(targetFile.getName());
                            }

                            if (config.isBroadcastFingerprintFileEnabled()) {
                                this.context.send(new FileMessage(outputFiles));
                            }

                            for (final String fileName : generatedFiles) {
                                // A start or end that is not positive is left out. Duration is
                                // reported only when end is after start, and the report time falls
                                // back to now when start is not positive.
                                final long start = FileUtils.parseTimestamp(fileName, true);
                                final long end = FileUtils.parseTimestamp(fileName, false);
                                final Map<String, Object> event = new LinkedHashMap<>();

                                if (start > 0 && end > start) {
                                    event.put("duration", end - start);
                                }

                                event.put("file", fileName);

                                // Info entries are written after "duration" and "file", so an info
                                // key with either name replaces that value in the report.
                                for (Map.Entry<String, String> prop : info.entrySet()) {
                                    event.put(prop.getKey(), prop.getValue());
                                }

                                this.context.send(new ReportMessage(
                                        "monitor",
                                        event,
                                        start > 0 ? start : Time.instance().now(),
                                        config.isImmediateReport("monitor", false)));
                            }
                        } else {
                            /*
                             * The duration is not positive or below the configured threshold.
                             */
                            Log.d("PanelSync", String.format(
                                    Locale.getDefault(),
                                    "Invalid startTimestamp / endTimestamp (%d, %d).",
                                    startTimestamp,
                                    endTimestamp));
                        }
                    } catch (IOException e) {
                        this.context.setError(new AppKitException(e));
                    } finally {
                        partFile.delete();
                    }
                }
            }

            // suspendUntil is set only by stopTasksUntil. When it is set, the run ends in
            // SuspendedState instead of InactiveState.
            if (this.suspendUntil == null) {
                this.context.changeState(ActiveState.TYPE, new InactiveState(autoRestart));
            } else {
                this.context.changeState(ActiveState.TYPE, new SuspendedState(this.suspendUntil));
            }
        };
    }

    private void startSession(Map<String, String> info) {
        // Guards against a second generator task while one is still producing. The flag is cleared
        // by the completion listener, by the failure paths below, and by every state change.
        if (generating) {
            return;
        }

        this.suspendUntil = null;

        // The user and access tokens must be non-empty, otherwise no session is created. The pin
        // is optional and added only when present.
        final String userToken = this.credentials.getUserToken();
        if (userToken == null || userToken.isEmpty()) {
            throw new AppKitException("Expected valid user token");
        }

        final String accessToken = this.credentials.getAccessToken();
        if (accessToken == null || accessToken.isEmpty()) {
            throw new AppKitException("Expected valid access token");
        }

        final String pin = this.credentials.getLegacyToken();

        final MobileSyncRuntime runtime = this.syncProvider.createRuntime();

        // Push and pull bracket the profile and property changes. The pull sits in finally so it
        // runs even when session creation throws.
        runtime.pushConfiguration();

        try {
            if (this.profile != null) {
                Configuration config = Configuration.of(context.getConfiguration());
                this.profile.apply(config, runtime);
            }

            if (this.internal && this.syncProvider.isAudioCaptureAvailable()) {
                this.session = this.syncProvider.createCaptureSession(
                        runtime,
                        this.storage,
                        createSessionCallback(),
                        this.context.getDelegateQueue().getHandler());

                // When no capture session can be made, the same start is re-sent for the
                // microphone path. This is possible because the state is still inactive.
                if (this.session == null) {
                    Log.d("PanelSync", "Falling back to microphone.");
                    this.context.send(new StartMessage(this.interactive));
                    return;
                }
            } else {
                // The capture-while-suspended property is set only on the microphone path.
                runtime.setProperty(
                        "mobilesync.capture_while_suspended",
                        String.valueOf(this.captureWhileSuspended));

                Log.d("PanelSync", String.format(
                        "Capture while suspended: %b",
                        this.captureWhileSuspended));

                this.session = runtime.createSession(
                        createSessionCallback(),
                        this.context.getDelegateQueue().getHandler());
            }
        } finally {
            runtime.pullConfiguration();
        }

        try {
            // The clock must be set before spectrumAnalyzer() is called below, because the
            // analyzer captures the clock once when it is created. If the clock were null,
            // endTimestamp would never advance.
            this.clock = Time.instance();
            this.startTimestamp = this.clock.now();
            this.endTimestamp = this.startTimestamp;

            final File fingerprintDir = this.storage.getFingerprintDir();
            final File matchDir = this.storage.getMatchDir();
            final File matchUploadDir = this.storage.getUploadCategoryDir("match");
            // The reference is "<accessToken>-<startTimestamp>". The in-progress file is
            // "<reference>.cas.part", and final files are "<reference>-<endTimestamp>.cas", e.g.
            // "<accessToken>-1000-61000.cas".
            final String reference = String.format(
                    "%s-%s",
                    accessToken,
                    String.valueOf(this.startTimestamp));
            final File file = new File(
                    fingerprintDir,
                    String.format("%s.cas.part", reference));
            final boolean uploadMatchFiles =
                    Configuration.of(this.context.getConfiguration())
                            .isStaticUploadEnabled();

            final FileTargetFactory targetFactory = new FileTargetFactory() {
                public File[] filesFor(long endTimestamp) {
                    final String fileName = String.format(
                            "%s-%s.cas",
                            reference,
                            String.valueOf(endTimestamp));
                    final List<File> files = new ArrayList<>();

                    files.add(new File(matchDir, fileName));

                    if (uploadMatchFiles) {
                        files.add(new File(matchUploadDir, fileName));
                    }

                    return files.toArray(new File[0]);
                }
            };

            Log.d("PanelSync", "Generating fingerprint file.");

            final Map<String, String> attributes = new LinkedHashMap<>(info);
            attributes.put("uuid", UUID.randomUUID().toString());
            attributes.put("timeZone", TimeZone.getDefault().getID());

            final String deviceId = RuntimeUtils.getMachineId(runtime);
            // deviceId is added only when non-empty.
            if (!deviceId.isEmpty()) {
                attributes.put("deviceId", deviceId);
            }

            attributes.put("platform", "android");

            final String version = this.context.getEnvironment().get("version");
            if (version != null) {
                attributes.put("version", version);
            }

            attributes.put("userToken", userToken);
            attributes.put("accessToken", accessToken);
            attributes.put("startTimestamp", String.valueOf(this.startTimestamp));
            attributes.put("interactive", String.valueOf(this.interactive));
            attributes.put("internal", String.valueOf(this.internal));
            attributes.put("captureWhileSuspended", String.valueOf(this.captureWhileSuspended));

            if (pin != null && !pin.isEmpty()) {
                attributes.put("pin", pin);
            }

            if (this.profile != null) {
                attributes.put("profile", this.profile.name());

                if (this.intervalSupported) {
                    final Configuration config = Configuration.of(context.getConfiguration());

                    attributes.put("runTime",
                            String.valueOf(this.profile.getRunTime(config)));
                    attributes.put("suspendTime",
                            String.valueOf(this.profile.getSuspendTime(config)));
                }
            }

            final MobileSyncMedia media = new MobileSyncMedia.Builder()
                    .setReference(reference)
                    .setInfo(attributes)
                    .build();
            final MobileSyncTask task = this.session.createGeneratorTask(
                    file,
                    media.getReference(),
                    media.getInfo(),
                    createCompletionListener(
                            file,
                            targetFactory,
                            attributes));

            task.setTaskCallback(createTaskCallback());
            task.setFailIfInterrupted(true);

            final MobileSyncAnalyzer volumeAnalyzer = volumeAnalyzer(task);
            final MobileSyncAnalyzer spectrumAnalyzer = spectrumAnalyzer();

            // Volume runs before spectrum. When the volume check throws on mute, the spectrum
            // analyzer is not reached for that buffer, so endTimestamp does not move.
            if (volumeAnalyzer != null) {
                task.setAnalyzer(combineAnalyzers(volumeAnalyzer, spectrumAnalyzer));
            } else {
                task.setAnalyzer(spectrumAnalyzer);
            }

            // generating is set just before resume. Each catch below clears it again, so a failed
            // start does not block later starts.
            this.generating = true;
            task.resume();
        } catch (MobileSyncExtensionException e) {
            if (this.internal) {
                Log.d("PanelSync", "Falling back to microphone.");
                this.syncProvider.setAudioCaptureAvailable(false);
                this.generating = false;
                this.context.send(new StartMessage(this.interactive));

                return;
            }
            throw new AppKitException(e);
        } catch (MobileSyncException e) {
            this.generating = false;
            throw new AppKitException(e);
        } catch (IOException e) {
            this.generating = false;
            throw new AppKitException(e);
        }
    }

    private void stopTasks(boolean autoStart) {
        this.autoStart = autoStart;
        // A plain stop clears any pending suspension so the completion ends in InactiveState.
        this.suspendUntil = null;

        for (MobileSyncTask t : this.session.getTasks()) {
            t.stop();
        }
    }

    private void stopTasksUntil(final long until) {
        this.suspendUntil = until;

        for (MobileSyncTask t : this.session.getTasks()) {
            t.stop();
        }
    }

    public String[] getRequirements() {
        return new String[]{
                "mobile-sync",
                "authenticated",
                "profile",
                "production",
                Feature.MONITOR.token()};
    }
}

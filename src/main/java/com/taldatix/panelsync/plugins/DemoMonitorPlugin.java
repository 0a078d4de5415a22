/*
 * Runs audio matching sessions for the demo feature and moves the plugin between InactiveState,
 * ActiveState and SuspendedState in response to app messages. onMessage records listener
 * delegates, answers rewards and feature requests, and turns start, stop, suspend, resume, profile
 * and file messages into runnables that context.handleIf runs only in the matching state.
 * startSession configures a runtime from the demo mode and profile, creates a capture or
 * microphone session, then loads a saved media database or registers media files before running
 * its next step. launchMonitoring queues matchRunnable on the session. The task callback sets
 * ActiveState when the task runs and InactiveState or SuspendedState when it completes. The flags
 * registered, registering, sessionStarting, internal, microphoneAllowed, suspendUntil and
 * stopAutoStart carry the state between these steps.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncAnalyzer;
import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncExtensionException;
import com.taldatix.mobilesync.MobileSyncMatch;
import com.taldatix.mobilesync.MobileSyncMedia;
import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.mobilesync.MobileSyncTask;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.PanelSyncVolumeAnalyzer;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.Profile;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.MonitorListenerMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.ProfileChangedMessage;
import com.taldatix.panelsync.message.ResumeMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.message.SpectrumListenerMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.message.SuspendMessage;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.SuspendedState;
import com.taldatix.panelsync.util.RuntimeUtils;
import com.taldatix.panelsync.work.BackgroundWorker;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.SuppressMessageException;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.StateChangeListener;

@ActivationRegistration
@MessageRegistrations({
        // The first group holds the listener, rewards, feature-request and start messages,
        // registered with the CREATE lifecycle; the second holds the messages that restart, stop,
        // suspend or resume a session, registered with the SERVICE lifecycle.
        @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = {
                MonitorListenerMessage.class,
                SpectrumListenerMessage.class,
                RewardsMessage.class,
                FeatureRequestMessage.class,
                StartMessage.class
        }),
        @MessageRegistration(lifecycle = RegistrationLifecycle.SERVICE, value = {
                ProfileChangedMessage.class,
                FileMessage.class,
                StopMessage.class,
                ResumeMessage.class,
                SuspendMessage.class
        })})
public final class DemoMonitorPlugin extends BaseMonitorPlugin implements Plugin, LifecycleListener, MessageListener, StateChangeListener, ActivationListener {

    private ProfileProvider profileProvider;
    private StorageDirectoryProvider storageProvider;
    private MobileSyncProvider sessionProvider;
    private Profile profile;
    private BackgroundWorker workQueue;
    // Set by suspendTasks and read when the task completes: if it is non-null, the plugin moves to
    // SuspendedState instead of InactiveState, and the value is then cleared. stopMonitoring
    // clears it so that a stop always ends inactive.
    private Long suspendUntil;
    // Set by startSession from the demo mode. It picks which listener matchRunnable gives the
    // task. A demo mode other than "live" or "progressive" leaves the previous value.
    private boolean progressiveMode;
    private MobileSyncSession session;
    // True once media loading or registration has called back, even if that failed.
    // startMonitoring and resumeMonitoring read it to decide whether a new session is needed.
    private boolean registered;
    // Guards startSession against starting again while a media load or registration is still
    // pending.
    private boolean registering;
    private Long sessionStartTimestamp;
    // Stops launchMonitoring from starting a second match task. It is cleared on every state
    // change, when the task finishes (clearStartState), and when task creation throws.
    private boolean sessionStarting;
    private boolean interactive;
    // True only when microphoneAllowed is set and the start message asked for internal capture. It
    // makes startSession try a capture session.
    private boolean internal;
    // Starts true. It becomes false after an extension failure, so every later start computes
    // internal as false and uses the microphone session.
    private boolean microphoneAllowed;

    // Tokens this plugin declares it needs. onMessage and onCreate also check several of them one
    // by one through context.isAvailable or getProvider.
    @Override
    public String[] getRequirements() {
        return new String[] {
                "mobile-sync",
                "profile",
                "demo",
                Feature.MONITOR.token(),
                Permission.RECORD.token()
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        profileProvider = context.getProvider(ProfileProvider.class);
        storageProvider = context.getProvider(StorageDirectoryProvider.class);
        sessionProvider = context.getProvider(MobileSyncProvider.class);
        // This handler is acquired while a media registration is pending and released when it
        // completes or fails to start.
        workQueue = context.getProvider(PreferencesProvider.class).createWorkHandler();
        microphoneAllowed = true;
    }

    @Override
    protected boolean isReportingEnabled() {
        return true;
    }

    // Returns false after handling start, stop, resume and suspend, and true in every other case,
    // including when "demo" is unavailable.
    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        MonitorListenerMessage monitorListener = MonitorListenerMessage.TYPE.as(message);
        SpectrumListenerMessage spectrumListener = SpectrumListenerMessage.TYPE.as(message);
        RewardsMessage rewards = RewardsMessage.TYPE.as(message);
        FeatureRequestMessage featureRequest = FeatureRequestMessage.TYPE.as(message);
        // Listener delegates are recorded before the "demo" check, so they are kept even while the
        // demo feature is unavailable.
        if (monitorListener != null) {
            MonitorListenerMessage.Delegate monitorListenerDelegate = monitorListener.cast(delegate);
            if (monitorListenerDelegate != null) {
                delegateBroadcaster.addListener(monitorListenerDelegate);
            }
        } else if (spectrumListener != null) {
            spectrumDelegate = spectrumListener.cast(delegate);
        }
        // Without "demo", every message after the listener handling is ignored.
        if (!context.isAvailable("demo")) {
            return true;
        }
        // The profile is loaded lazily on the first message that passes the demo check, and
        // refreshed on ProfileChangedMessage.
        if (profile == null) {
            profile = profileProvider.getOverrideProfile();
        }
        ProfileChangedMessage profileChanged = ProfileChangedMessage.TYPE.as(message);
        FileMessage file = FileMessage.TYPE.as(message);
        StartMessage start = StartMessage.TYPE.as(message);
        StopMessage stop = StopMessage.TYPE.as(message);
        ResumeMessage resume = ResumeMessage.TYPE.as(message);
        SuspendMessage suspend = SuspendMessage.TYPE.as(message);
        // The multiplier is reported as enabled only with RECORD permission and outside
        // SuspendedState. For example, a suspended state with permission granted still reports it
        // disabled, at the configured rate.
        if (rewards != null && context.isAvailable(Feature.MONITOR.token())) {
            boolean enabled = context.isAvailable(Permission.RECORD.token()) && !SuspendedState.TYPE.is(context.getState());
            Configuration configuration = Configuration.of(context.getConfiguration());
            float rate = configuration.getMultiplierRate(Feature.MONITOR);
            rewards.apply(new RewardsMultiplier(Feature.MONITOR, rate, enabled));
            return true;
        }
        // Both requests can go out for one feature request: a missing RECORD permission sends a
        // permission request, and a suspended state also sends a ResumeMessage.
        if (featureRequest != null && context.isAvailable(Feature.MONITOR.token())) {
            if (featureRequest.getFeatures().contains(Feature.MONITOR)) {
                if (!context.isAvailable(Permission.RECORD.token())) {
                    context.send(new PermissionRequestMessage(Permission.RECORD, featureRequest.isInteractive()));
                }
                if (SuspendedState.TYPE.is(context.getState())) {
                    context.send(new ResumeMessage(featureRequest.isInteractive()));
                }
            }
            return true;
        }
        if (start != null) {
            // This set belongs to the start message and is extended in place, so the sender can
            // see the added OTHER reason.
            EnumSet<RejectReason> rejectReason = start.getRejectReason();
            if (!context.isAvailable("mobile-sync", "profile")) {
                rejectReason.add(RejectReason.OTHER);
            }
            // The InactiveState is replaced only when the current state is inactive with a
            // different reason set, so a refusal is published without changing state repeatedly.
            // For example, inactive with no reasons plus a missing profile gives {OTHER}, which
            // differs, so the state changes and the exception below follows.
            context.changeState((state) ->
                    InactiveState.TYPE.is(state)
                            && !InactiveState.TYPE.as(state).getRejectReason().equals(rejectReason), new InactiveState(rejectReason));
            if (!rejectReason.isEmpty()) {
                throw new SuppressMessageException(String.format("Not starting monitoring: %s", rejectReason));
            }
            interactive = start.isInteractive();
            internal = microphoneAllowed && start.isInternal();
            // From InactiveState, startMonitoring runs. The ReportTask given as the other branch
            // runs resumeMonitoring only in SuspendedState.
            context.handleIf(InactiveState.TYPE, startMonitoring(start.getInfo()),
                    new ReportTask() {
                        @Override
                        public void run() {
                            context.handleIf(SuspendedState.TYPE, resumeMonitoring(start.getInfo()));
                        }
                    });
            return false;
        } else if (profileChanged != null) {
            Profile oldProfile = profile;
            profile = profileProvider.getOverrideProfile();
            Configuration configuration = Configuration.of(context.getConfiguration());
            // A restart happens only when the profile reference changed and the mode differs, or
            // when one side is null. Replacing null with a profile restarts; the same reference
            // never does. Media are re-registered only if monitoring is active.
            if (oldProfile != profile && (oldProfile == null || profile == null
                    || !oldProfile.getMode(configuration).equals(profile.getMode(configuration)))) {
                restartSession(ActiveState.TYPE.is(context.getState()));
            }
            return true;
        } else if (file != null) {
            // A file under the database directory invalidates the loaded media, so the session is
            // rebuilt.
            if (filesInRegistrationDir(file.getFiles())) {
                restartSession(ActiveState.TYPE.is(context.getState()));
            }
            return true;
        } else if (stop != null) {
            context.handleIf(ActiveState.TYPE, stopMonitoring(stop.isAutoStart()));
            return false;
        } else if (resume != null) {
            // Resuming sends a fresh StartMessage, so it takes the same checks as a normal start.
            context.handleIf(SuspendedState.TYPE, startRunnable());
            return false;
        } else if (suspend != null) {
            // From InactiveState the suspension is immediate. From ActiveState the tasks are
            // stopped, and the completion callback moves to SuspendedState using the stored
            // deadline.
            context.handleIf(InactiveState.TYPE, suspendUntil(suspend.until()), new ReportTask() {
                @Override
                public void run() {
                    context.handleIf(ActiveState.TYPE, suspendTasks(suspend.until()));
                }
            });
            return false;
        }
        return true;
    }

    @Override
    public void onActivate() {
    }

    // When background demo is not supported, losing activation stops monitoring through a
    // StopMessage.
    @Override
    public void onPassivate() {
        Configuration configuration = Configuration.of(context.getConfiguration());
        if (!configuration.isDemoBackgroundSupported()) {
            context.send(new StopMessage());
        }
    }

    // sessionStarting is cleared on every transition. An InactiveState marked autoStart, set after
    // a stop with autoStart, sends a new StartMessage with the last interactive flag.
    @Override
    public void onStateChange(AppKitState oldState, AppKitState newState) {
        sessionStarting = false;
        if (ActiveState.TYPE.is(newState)) {
            delegateBroadcaster.getProxy().monitoringStarted();
        } else if (ActiveState.TYPE.is(oldState)) {
            delegateBroadcaster.getProxy().monitoringFinished();
        }
        InactiveState inactiveState = InactiveState.TYPE.as(newState);
        if (inactiveState != null && inactiveState.isAutoStart()) {
            context.send(new StartMessage(interactive));
        }
    }

    // The flag decides whether media are registered. If it is false, the new session just replaces
    // the old one with nothing loaded.
    private void restartSession(boolean start) {
        startSession(start, null);
    }

    // A new session is built when none is registered or when its capture mode disagrees with
    // internal. For example, internal true with an empty capture_class means the current session
    // uses the microphone, so it is rebuilt; internal false with a non-empty capture_class is
    // rebuilt too.
    private Runnable startMonitoring(final Map<String, String> info) {
        return () -> {
            if (!registered || internal == session.getProperty("mobilesync.capture_class").isEmpty()) {
                startSession(true, launchMonitoring(info));
            } else {
                launchMonitoring(info).run();
            }
        };
    }

    // Unlike startMonitoring, this keeps a registered session whatever its capture mode.
    private Runnable resumeMonitoring(final Map<String, String> info) {
        return () -> {
            if (!registered) {
                startSession(true, launchMonitoring(info));
            } else {
                launchMonitoring(info).run();
            }
        };
    }

    private Runnable clearStartState() {
        return () -> {
            sessionStarting = false;
            sessionStartTimestamp = null;
        };
    }

    // Does nothing while a start is pending or when no session exists. The caller's info is copied
    // and then extended, so a caller key such as "uuid" is overwritten. The same timestamp goes to
    // both the info map and matchRunnable.
    private Runnable launchMonitoring(final Map<String, String> info) {
        return () -> {
            if (sessionStarting) {
                return;
            }
            if (session == null) {
                return;
            }
            sessionStarting = true;
            sessionStartTimestamp = System.currentTimeMillis();
            Map<String, String> combinedInfo = new LinkedHashMap<>(info);
            combinedInfo.put("uuid", UUID.randomUUID().toString());
            combinedInfo.put("timeZone", TimeZone.getDefault().getID());
            String machineId = RuntimeUtils.getMachineId(session);
            // deviceId is left out when no machine id is available.
            if (!machineId.isEmpty()) {
                combinedInfo.put("deviceId", machineId);
            }
            combinedInfo.put("platform", "android");
            combinedInfo.put("startTimestamp", String.valueOf(sessionStartTimestamp));
            combinedInfo.put("interactive", String.valueOf(interactive));
            combinedInfo.put("internal", String.valueOf(internal));
            if (profile != null) {
                combinedInfo.put("profile", profile.name());
            }
            // clearStartState runs after the match task completes, which allows a later launch.
            session.executeWork(matchRunnable(sessionStartTimestamp, combinedInfo, clearStartState()));
        };
    }

    // Only records flags and stops tasks. The state change to inactive happens later in
    // taskCallback, which reads stopAutoStart.
    private Runnable stopMonitoring(final boolean autoStart) {
        return () -> {
            stopAutoStart = autoStart;
            suspendUntil = null;
            if (session != null) {
                for (MobileSyncTask task : session.getTasks()) {
                    task.stop();
                }
            }
        };
    }

    private Runnable suspendUntil(final long until) {
        return () -> context.changeState(InactiveState.TYPE, new SuspendedState(until));
    }

    // Returns true at the first file whose parent directory equals the database directory. An
    // IOException is reported as an error and counts as false.
    private boolean filesInRegistrationDir(List<File> files) {
        try {
            File databaseDir = storageProvider.getDatabaseDir();
            if (databaseDir != null) {
                for (File file : files) {
                    if (file.getParentFile().equals(databaseDir)) {
                        return true;
                    }
                }
            }
        } catch (IOException exception) {
            context.setError(new AppKitException(exception));
        }
        return false;
    }

    private Runnable suspendTasks(final long until) {
        return () -> {
            suspendUntil = until;
            if (session != null) {
                for (MobileSyncTask task : session.getTasks()) {
                    task.stop();
                }
            }
        };
    }

    // Stops the old session's tasks before building a new one, and resets registered so callers
    // treat the new session as unloaded until its callback runs.
    private void startSession(boolean register, final Runnable next) {
        if (registering) {
            return;
        }
        if (session != null) {
            for (MobileSyncTask task : session.getTasks()) {
                task.stop();
            }
        }
        MobileSyncSession newSession = null;
        registered = false;
        MobileSyncRuntime runtime = sessionProvider.createRuntime();
        try {
            // pullConfiguration is in finally, so the pushed configuration is always popped even
            // if creating the session throws.
            runtime.pushConfiguration();
            Configuration configuration = Configuration.of(context.getConfiguration());
            if (configuration.getDemoMode().equals("live")) {
                progressiveMode = false;
                runtime.setProperty("match.algorithm", "live");
                runtime.removeProperty("match.filter.algorithm");
            } else if (configuration.getDemoMode().equals("progressive")) {
                progressiveMode = true;
                runtime.setProperty("match.algorithm", "progressive");
                runtime.setProperty("match.filter.algorithm", "monitor");
            }
            if (profile != null) {
                profile.apply(configuration, runtime);
            }
            // A null capture session falls back to the plain runtime session below.
            if (internal && sessionProvider.isAudioCaptureAvailable()) {
                newSession = sessionProvider.createCaptureSession(
                        runtime, storageProvider, sessionCallback(), context.getDelegateQueue().getHandler());
                if (newSession == null) {
                    // Fall back to microphone.
                    Log.d("PanelSync", "Falling back to microphone.");
                }
            }
            if (newSession == null) {
                newSession = runtime.createSession(sessionCallback(), context.getDelegateQueue().getHandler());
            }
        } finally {
            runtime.pullConfiguration();
        }
        // The completion callback clears registering and sets registered even after an error,
        // which is only reported as a failure. It runs next, then releases workQueue in finally,
        // pairing the acquire here. On an IOException both flags are undone at once.
        if (register) {
            registering = true;
            session = newSession;
            workQueue.acquire();
            try {
                delegateBroadcaster.getProxy().registrationStarted();
                File databaseDir = storageProvider.getDatabaseDir();
                loadOrRegister(databaseDir, new File(databaseDir, "database.cad"), createMediaListener(), (error) -> {
                    if (error != null) {
                        delegateBroadcaster.getProxy().failure("Failed to register media");
                    }
                    registering = false;
                    registered = true;
                    delegateBroadcaster.getProxy().registrationFinished();
                    try {
                        if (next != null) {
                            next.run();
                        }
                    } finally {
                        workQueue.release();
                    }
                });
            } catch (IOException exception) {
                registering = false;
                workQueue.release();
                context.setError(new AppKitException(exception));
            }
        } else {
            session = newSession;
        }
    }

    // Registration from scratch happens only when loadDatabase declines, which it does when the
    // database is missing or stale.
    private void loadOrRegister(
            File libraryDir, File databaseFile,
            MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener) {
        if (!loadDatabase(libraryDir, databaseFile, mediaListener, completionListener)) {
            registerDirectory(libraryDir, databaseFile, mediaListener, completionListener);
        }
    }

    // Every media file except the database itself is registered, and the database is saved after
    // each success. compareAndSet keeps only the first error. The completion step is queued with
    // executeWork after all registerMedia calls have been issued.
    private void registerDirectory(final File directory, final File databaseFile,
                                   MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener) {
        AtomicReference<MobileSyncException> failure = new AtomicReference<>();
        for (File file : directory.listFiles(mediaFileFilter())) {
            if (databaseFile == null || !file.getAbsolutePath().startsWith(databaseFile.getAbsolutePath())) {
                session.registerMedia(file, mediaListener, (registerError) -> {
                    if (registerError != null) {
                        Log.w("PanelSync", "Failed to register media.", registerError);
                        failure.compareAndSet(null, registerError);
                    } else {
                        session.save(databaseFile, (saveError) -> {
                            if (saveError != null) {
                                Log.w("PanelSync", "Failed to save database.", saveError);
                                failure.compareAndSet(null, saveError);
                            }
                        });
                    }
                });
            }
        }
        session.executeWork(() -> {
            if (completionListener != null) {
                completionListener.onCompletion(failure.get());
            }
        });
    }

    // Returns false so that the caller re-registers. If any media file is as new as or newer than
    // the database, the database is deleted. For example, a database and a file both modified at
    // 1000 counts as stale because of <=. Otherwise it loads asynchronously and returns true. A
    // load error deletes the database and goes to the completion listener without re-registering.
    private boolean loadDatabase(final File directory, final File databaseFile,
                                 MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener) {
        if (databaseFile == null || !databaseFile.exists()) {
            return false;
        }

        for (File file : directory.listFiles(mediaFileFilter())) {
            if (!file.getAbsolutePath().startsWith(databaseFile.getAbsolutePath())
                    && databaseFile.lastModified() <= file.lastModified()) {
                Log.d("PanelSync", "Removing stale database file.");
                databaseFile.delete();
                return false;
            }
        }

        session.load(databaseFile, (error) -> {
            if (error != null) {
                Log.w("PanelSync", "Failed to load media.", error);
                databaseFile.delete();
                if (completionListener != null) {
                    completionListener.onCompletion(error);
                }
            } else {
                session.selectAllMedia(mediaListener, completionListener);
            }
        });
        return true;
    }

    // Accepts regular files only, excluding names ending in ".part".
    private FileFilter mediaFileFilter() {
        return (file) -> file.isFile() && !file.getName().endsWith(".part");
    }

    private Runnable startRunnable() {
        return () -> context.send(new StartMessage());
    }

    // In live mode a match is forwarded only when its reference differs from the previous one, so
    // the sequence A, A, B is reported as A, B. In progressive mode only the latest match is kept,
    // and at completion it is forwarded through the same filter, or progressiveMatchNotFound is
    // reported; next then runs.
    private Runnable matchRunnable(final long timestamp, final Map<String, String> info, final Runnable next) {
        return () -> {
            lastReference = null;
            lastMatch = null;
            MobileSyncMedia media = new MobileSyncMedia.Builder()
                    .setInfo(info)
                    .build();
            MobileSync.MatchListener liveListener = createMatchListener(timestamp, media, progressiveMode);
            MobileSync.MatchListener unattributedListener = (match) -> {
                if (lastReference == null || !lastReference.equals(match.getMedia().getReference())) {
                    lastReference = match.getMedia().getReference();
                    liveListener.onMatch(match);
                }
            };
            MobileSync.MatchListener progressiveListener = (match) -> lastMatch = match;
            try {
                MobileSyncTask task = session.createMatcherTask(progressiveMode ? progressiveListener : unattributedListener, (error) -> {
                    if (progressiveMode) {
                        if (lastMatch != null) {
                            unattributedListener.onMatch(lastMatch);
                        } else {
                            delegateBroadcaster.getProxy().progressiveMatchNotFound();
                        }
                    }
                    if (next != null) {
                        next.run();
                    }
                });
                task.setTaskCallback(taskCallback());
                // With this set, interrupting the task ends it with an error that the task
                // callback handles at COMPLETED.
                task.setFailIfInterrupted(true);
                task.setAnalyzer(combineAnalyzers(volumeAnalyzer(), spectrumAnalyzer()));
                task.resume();
            } catch (MobileSyncExtensionException exception) {
                sessionStarting = false;
                if (internal) {
                    // Fall back to microphone.
                    Log.d("PanelSync", "Falling back to microphone.");
                    microphoneAllowed = false;
                    context.send(new StartMessage(interactive));
                }
                throw exception;
            } catch (MobileSyncException exception) {
                sessionStarting = false;
                Log.d("PanelSync", "Failed to create match task.", exception);
                throw exception;
            }
        };
    }

    private MobileSyncSession.SessionCallback sessionCallback() {
        return new MobileSyncSession.SessionCallback() {
        };
    }

    // The volatile delegate is copied into a local once per buffer, so the null check and the call
    // use the same value even if onMessage replaces it meanwhile.
    private MobileSyncAnalyzer spectrumAnalyzer() {
        return (spectrummedBuffer) -> {
            SpectrumListenerMessage.Delegate delegate = spectrumDelegate;
            if (delegate != null) {
                delegate.spectrum(spectrummedBuffer);
            }
        };
    }

    // Logs each averaged volume value in dB at debug level.
    private MobileSyncAnalyzer volumeAnalyzer() {
        return new PanelSyncVolumeAnalyzer(300) {
            @Override
            protected void onVolume(float avgDb) {
                Log.d("PanelSync", String.format(Locale.getDefault(), "Volume: %.2f dB", avgDb));
            }
        };
    }

    // Passes the same buffer to each analyzer in array order: volume first, then spectrum.
    private MobileSyncAnalyzer combineAnalyzers(final MobileSyncAnalyzer... analyzers) {
        return new MobileSyncAnalyzer() {
            @Override
            public void analyze(ByteBuffer buffer) {
                for (MobileSyncAnalyzer analyzer : analyzers) {
                    analyzer.analyze(buffer);
                }
            }
        };
    }

    private String lastReference;
    private MobileSyncMatch lastMatch;
    private boolean stopAutoStart;
    // volatile because onMessage writes it and the analyzer reads it, possibly on another thread.
    private volatile SpectrumListenerMessage.Delegate spectrumDelegate;

    // stopAutoStart is read and cleared on every state change of any task, so a stop's autoStart
    // flag reaches only the next callback. RUNNING gives ActiveState, with record true when the
    // session has a capture class, from either InactiveState or SuspendedState.
    private MobileSyncTask.TaskCallback taskCallback() {
        return (task, oldState, newState) -> {
            Log.d("PanelSync", String.format("MobileSync state change: %s.", newState));
            boolean autoStart = stopAutoStart;
            stopAutoStart = false;
            if (newState == MobileSyncTask.State.RUNNING) {
                boolean record = !task.getSession().getProperty("mobilesync.capture_class").isEmpty();
                context.handleIf(InactiveState.TYPE, () ->
                                context.changeState(InactiveState.TYPE, new ActiveState(true, record, true)),
                        (ReportTask) () ->
                                context.changeState(SuspendedState.TYPE, new ActiveState(true, record, true)));
            } else if (newState == MobileSyncTask.State.COMPLETED) {
                RuntimeException runtimeException = task.getError();
                if (runtimeException != null) {
                    // The error is rethrown only to dispatch on its type. An extension failure
                    // switches to the microphone and restarts. An incompatible sample rate also
                    // restarts. Any other error is reported before the final state change.
                    try {
                        throw runtimeException;
                    } catch (MobileSyncExtensionException ignored) {
                        Log.d("PanelSync", "Falling back to microphone.");
                        microphoneAllowed = false;
                        context.changeState(ActiveState.TYPE, new InactiveState());
                        context.send(new StartMessage(interactive));
                        return;
                    } catch (MobileSyncException ignored) {
                        Throwable cause = runtimeException.getCause();
                        // The cause is matched by exact class name, so subclasses of that class
                        // are not treated as a sample-rate failure.
                        if (cause != null && cause.getClass().getName()
                                .equals("com.taldatix.mobilesync.ext.IncompatibleSampleRateException")) {
                            Log.d("PanelSync", "Incompatible sample rate.");
                            context.changeState(ActiveState.TYPE, new InactiveState());
                            context.send(new StartMessage(interactive));
                            return;
                        }
                    } catch (RuntimeException ignored) {
                        // Reported below like any other error.
                    }
                    // Other errors are reported, then the state is finalised below.
                    context.setError(new AppKitException(runtimeException));
                }
                // The autoStart flag stored by stopMonitoring ends up in InactiveState, where
                // onStateChange turns it into a new start.
                if (suspendUntil == null) {
                    context.changeState(ActiveState.TYPE, new InactiveState(autoStart));
                } else {
                    context.changeState(ActiveState.TYPE, new SuspendedState(suspendUntil));
                    suspendUntil = null;
                }
            }
        };
    }

}

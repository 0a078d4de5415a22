/*
 * Connects the Beatgrid engine to Android and keeps a small configuration state machine for it.
 * The constructor installs three kinds of delegate: device and runtime facts, HTTP posts, and
 * key-value store access. The engine calls these, and they answer through ContextProvider, send
 * any failure to the error reporter and return a neutral value instead of throwing. Configuration
 * loads on a dedicated worker thread while configurationState is guarded by the lock; the result
 * goes to an optional completion listener and to every registered RuntimeCallback through their
 * handlers. After a successful load, renewals are timed on the main looper and carried out on the
 * worker. Settings access, push/pull and session creation all run under the same lock, and the
 * test flag turns misuse into exceptions instead of silent no-ops.
 */
package com.taldatix.mobilesync.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.taldatix.ext.Beatgrid;
import com.taldatix.ext.BeatgridRemotingHandle;
import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public final class MobileSyncRuntimeImpl extends MobileSyncRuntime {

    /**
     * Moves NOT_CONFIGURED to CONFIGURATION_IN_PROGRESS when a load is posted, then to CONFIGURED
     * on success or back to NOT_CONFIGURED on any failure. It is read and written under lock.
     */
    private enum ConfigurationState {
        NOT_CONFIGURED,
        CONFIGURATION_IN_PROGRESS,
        CONFIGURED
    }

    private final ContextProvider contextProvider;
    /**
     * Backed by a WeakHashMap, so a session the app no longer references can be collected without
     * being removed here.
     */
    private final Set<MobileSyncSessionImpl> sessions;
    /**
     * Copy-on-write, so the worker can iterate it while notifying, even while other threads
     * register or unregister callbacks.
     */
    private final List<CallbackRegistration> callbackRegistrations;
    private final MobileSyncErrorReporter<MobileSyncException> errorReporter;
    /**
     * Set only from the "license.debug" setting at the end of each successful load; it is false
     * when that key is absent.
     */
    private boolean debug;
    /**
     * When true, API misuse such as a null callback, an unconfigured runtime or an overlapping
     * load throws. When false, the same calls are ignored or allowed to proceed.
     */
    private boolean test;
    private final Lock lock;
    /**
     * Bound to the main looper and used only to time renewals; the renewal work itself is posted
     * to workHandler.
     */
    private final Handler configurationHandler;
    private ConfigurationState configurationState;
    /**
     * Generation counter: each scheduling increments it, and a pending timer whose captured value
     * no longer matches does nothing. Only the most recently scheduled renewal can therefore fire.
     */
    private long configurationRenewCount;
    private final Diagnostics diagnostics;
    /**
     * Single worker thread, so configuration loads and renewals run one after another in posting
     * order.
     */
    private final Handler workHandler;

    public MobileSyncRuntimeImpl(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
        sessions = Collections.newSetFromMap(new WeakHashMap<>());
        callbackRegistrations = new CopyOnWriteArrayList<>();
        errorReporter = new MobileSyncErrorReporter<>();
        lock = new ReentrantLock();
        configurationHandler = new Handler(Looper.getMainLooper());
        configurationState = ConfigurationState.NOT_CONFIGURED;

        // Each delegate is registered with userdata 0L, and its lambda ignores userdata and
        // forwards to an instance method. The engine can call back into this runtime as soon as
        // these lines run, even before diagnostics and workHandler are assigned.
        Beatgrid.bm_install_runtime_delegate(0L, (userdata, key) -> delegateRuntime(key));
        Beatgrid.bm_install_remoting_delegate(0L, (userdata, request, response) -> delegateRemoting(request, response));
        Beatgrid.bm_install_store_delegates(0L, (userdata, key) -> delegateRead(key), (userdata, key, value) -> delegateWrite(key, value));

        diagnostics = Diagnostics.getInstance(contextProvider);

        HandlerThread handlerThread = contextProvider.createHandlerThread("MobileSyncRuntime Worker");
        handlerThread.start();
        workHandler = contextProvider.createHandler(handlerThread);
    }

    @Override
    protected ContextProvider getContextProvider() {
        return contextProvider;
    }

    /**
     * Maps engine keys to device facts; any key not matched here, including unknown ones, yields
     * "". Exceptions go to the reporter with the key in the message, and the method then also
     * returns "".
     */
    private String delegateRuntime(String key) {
        try {
            if ("runtime.machine.id".equals(key)) {
                return contextProvider.getSecureSetting(Settings.Secure.ANDROID_ID);
            } else if ("runtime.machine.name".equals(key)) {
                // The machine name is deliberately reported as an empty string.
                return "";
            } else if ("runtime.machine.type".equals(key)) {
                return Build.MANUFACTURER;
            } else if ("runtime.machine.model".equals(key)) {
                return Build.MODEL;
            } else if ("runtime.machine.info".equals(key)) {
                return getMachineInfo();
            } else if ("runtime.os.name".equals(key)) {
                return "Android";
            } else if ("runtime.os.arch".equals(key)) {
                return System.getProperty("os.arch");
            } else if ("runtime.os.version".equals(key)) {
                return Build.VERSION.RELEASE;
            } else if ("runtime.api.name".equals(key)) {
                return "MobileSync SDK for Android";
            } else if ("runtime.api.version".equals(key)) {
                return "1.8.5";
            } else if ("runtime.api.build".equals(key)) {
                return "21";
            } else if ("runtime.api.locking".equals(key)) {
                return String.valueOf(true);
            } else if ("license.region".equals(key)) {
                return Locale.getDefault().getCountry();
            } else if ("diagnostics.battery.level".equals(key)) {
                float level = diagnostics.getBatteryLevel();
                // A level of -1 marks an unknown level and becomes ""; otherwise it is formatted
                // with two decimals in the root locale, e.g. 0.5 gives "0.50" regardless of the
                // device locale.
                return level != -1.0f ? String.format(Locale.ROOT, "%.2f", level) : "";
            } else if ("diagnostics.battery.state".equals(key)) {
                // Plugged wins over the level, so a plugged device at 1.0 reports "charging"
                // rather than "full".
                if (diagnostics.isBatteryPlugged()) {
                    return "charging";
                } else {
                    float level = diagnostics.getBatteryLevel();
                    if (level == 1.0) {
                        return "full";
                    } else if (level == -1.0f) {
                        return "unknown";
                    }
                    return "unplugged";
                }
            } else if ("diagnostics.info".equals(key)) {
                return "";
            }
            return "";
        } catch (SecurityException e) {
            // failures of the reporter itself are swallowed
            try {
                errorReporter.exception(new MobileSyncException(String.format("Runtime information for key \"%s\" cannot be retrieved.", key), e));
            } catch (Throwable ignored) {
            }
        } catch (OutOfMemoryError e) {
            try {
                errorReporter.error(e);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            try {
                errorReporter.exception(new MobileSyncException(String.format("Runtime information for key \"%s\" request failed.", key), t));
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Sends the request body to the request URL through ContextProvider.doPost and stores the
     * reply in the response handle. It returns 0 on success and -1 on any failure. The reporter's
     * message is chosen by failure type, so a missing INTERNET permission gets a manifest hint.
     */
    private int delegateRemoting(BeatgridRemotingHandle request, BeatgridRemotingHandle response) {
        try {
            // The permission is checked before any network call, and its absence goes through the
            // same SecurityException path as a denial raised by doPost.
            if (!contextProvider.hasPermission(Manifest.permission.INTERNET)) {
                throw new SecurityException("Permission denied (missing INTERNET permission)");
            }
            response.setContent(contextProvider.doPost(new URL(request.getUrl()), request.getContent(), request.getContentType()));
            return 0;
        } catch (IOException e) {
            try {
                errorReporter.exception(new MobileSyncException("Remoting request failed.", e));
            } catch (Throwable ignored) {
            }
        } catch (SecurityException e) {
            try {
                errorReporter.exception(new MobileSyncException("Remoting request failed. Please add <uses-permission android:name=\"android.permission.INTERNET\"/> to the AndroidManifest.xml file.", e));
            } catch (Throwable ignored) {
            }
        } catch (OutOfMemoryError e) {
            try {
                errorReporter.error(e);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            try {
                errorReporter.exception(new MobileSyncException("Remoting request failed. Please check your App configuration.", t));
            } catch (Throwable ignored) {
            }
        }
        return -1;
    }

    /**
     * Returns the stored value, or "" after reporting when the read throws.
     */
    private String delegateRead(String key) {
        try {
            return contextProvider.readStore( key);
        } catch (IOException e) {
            try {
                errorReporter.exception(new MobileSyncException("Store read failed.", e));
            } catch (Throwable ignored) {
            }
        } catch (SecurityException e) {
            try {
                errorReporter.exception(new MobileSyncException("Store read failed. Please check your App permissions.", e));
            } catch (Throwable ignored) {
            }
        } catch (OutOfMemoryError e) {
            try {
                errorReporter.error(e);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            try {
                errorReporter.exception(new MobileSyncException("Store read failed. Please check your App configuration.", t));
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Returns true once writeStore returns normally, and false after reporting any exception from
     * it.
     */
    private boolean delegateWrite(String key, String value) {
        try {
            contextProvider.writeStore(key, value);
            return true;
        } catch (IOException e) {
            try {
                errorReporter.exception(new MobileSyncException("Store write failed.", e));
            } catch (Throwable ignored) {
            }
        } catch (SecurityException e) {
            try {
                errorReporter.exception(new MobileSyncException("Store write failed. Please check your App permissions.", e));
            } catch (Throwable ignored) {
            }
        } catch (OutOfMemoryError e) {
            try {
                errorReporter.error(e);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            try {
                errorReporter.exception(new MobileSyncException("Store write failed. Please check your App configuration.", t));
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    boolean isDebug() {
        return debug;
    }

    @Override
    public boolean isTest() {
        return test;
    }

    @Override
    public void setTest(boolean test) {
        this.test = test;
    }

    @Override
    public void registerRuntimeCallback(RuntimeCallback callback) {
        registerRuntimeCallback(callback, null);
    }

    @Override
    public void registerRuntimeCallback(RuntimeCallback callback, Handler handler) {
        // A null callback is dropped silently unless test mode is on.
        if (callback == null) {
            if (test) {
                throw new IllegalArgumentException("callback must not be null");
            }
            return;
        }
        // new Handler() binds to the calling thread's looper, so registering from a thread without
        // one fails here. The same callback can be registered more than once and is then notified
        // once per registration.
        Handler h = handler != null ? handler : new Handler();
        callbackRegistrations.add(new CallbackRegistration(callback, h));
    }

    @Override
    public void unregisterRuntimeCallback(RuntimeCallback callback) {
        // Matching is by identity, and only the first matching registration is removed, so a
        // callback registered twice needs two calls.
        if (callback == null && test) {
            throw new IllegalArgumentException("callback must not be null");
        }
        CallbackRegistration callbackRegistration = null;
        for (CallbackRegistration cr : callbackRegistrations) {
            if (cr.callback == callback) {
                callbackRegistration = cr;
                break;
            }
        }
        if (callbackRegistration != null) {
            callbackRegistrations.remove(callbackRegistration);
        }
    }

    @Override
    public boolean isConfigured() {
        lock.lock();
        try {
            return configurationState == ConfigurationState.CONFIGURED;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Throws only in test mode; outside test mode, callers proceed against whatever settings the
     * engine currently holds.
     */
    private void checkConfiguration() {
        if (test && configurationState != ConfigurationState.CONFIGURED) {
            throw new IllegalStateException("Runtime not configured. Invoke loadConfiguration and await completion callback.");
        }
    }

    /**
     * Overloads funnel into the private three-argument form; a stream is first copied to a
     * temporary file, while a File is handed to the engine by path.
     */
    @Override
    public void loadConfiguration(InputStream inputStream) {
        loadConfiguration(inputStream, null);
    }

    @Override
    public void loadConfiguration(File file) {
        loadConfiguration(file, null);
    }

    @Override
    public void loadConfiguration(final InputStream inputStream, final MobileSync.CompletionListener listener) {
        loadConfiguration(inputStream, null, listener);
    }

    @Override
    public void loadConfiguration(final File file, final MobileSync.CompletionListener listener) {
        loadConfiguration(null, file, listener);
    }

    private void loadConfiguration(final InputStream inputStream, final File file, final MobileSync.CompletionListener listener) {
        lock.lock();
        try {
            // An overlapping load is rejected only in test mode, and the stream is closed first so
            // it is not leaked. Outside test mode a second load is queued behind the first on the
            // single worker.
            if (configurationState == ConfigurationState.CONFIGURATION_IN_PROGRESS) {
                if (test && inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (test) {
                    throw new IllegalStateException("Runtime configuration in progress.");
                }
            }
            final Handler handler;
            try {
                // The listener handler is created on the caller's thread so the completion runs
                // there. If that thread has no looper, the stream is closed and the exception goes
                // back to the caller before any state changes.
                handler = listener != null ? new Handler() : null;
            } catch (RuntimeException e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                throw e;
            }
            // State is set while the lock is still held, so a concurrent caller cannot see
            // NOT_CONFIGURED after this load was accepted.
            configurationState = ConfigurationState.CONFIGURATION_IN_PROGRESS;
            workHandler.post(() -> {
                File newFile = null;
                MobileSyncException exception = null;
                Map<String, String> map = null;
                try {
                    File f = file;
                    if (f == null) {
                        // toFile closes the stream whether or not the copy succeeds. The temporary
                        // file is remembered in newFile so every exit path below deletes it.
                        f = toFile(inputStream);
                        newFile = f;
                    }
                    errorReporter.begin();
                    Beatgrid.bm_settings_load(f.getAbsolutePath());
                    errorReporter.end();
                    // The engine reports load failure through bm_errno rather than an exception,
                    // so it must be checked right after bm_settings_load.
                    if (Beatgrid.bm_errno() != 0) {
                        throw new MobileSyncException(Beatgrid.bm_strerror());
                    }
                    // Reads settings without validation, because the state is still
                    // CONFIGURATION_IN_PROGRESS and checkConfiguration would throw in test mode.
                    map = getProperties(false);
                    String debugProperty = map.get("license.debug");
                    debug = Boolean.parseBoolean(debugProperty != null ? debugProperty : "false");
                    String testModeProperty = map.get("mobilesync.test");
                    // Test mode changes only when "mobilesync.test" is present, so an explicit
                    // setTest value survives configurations that omit the key.
                    if (testModeProperty != null) {
                        test = Boolean.parseBoolean(testModeProperty);
                    }
                    lock.lock();
                    configurationState = ConfigurationState.CONFIGURED;
                    lock.unlock();
                    if (newFile != null) {
                        newFile.delete();
                    }
                } catch (MobileSyncException e) {
                    exception = e;
                    lock.lock();
                    configurationState = ConfigurationState.NOT_CONFIGURED;
                    lock.unlock();
                    if (newFile != null) {
                        newFile.delete();
                    }
                } catch (RuntimeException e) {
                    exception = new MobileSyncException(e);
                    lock.lock();
                    configurationState = ConfigurationState.NOT_CONFIGURED;
                    lock.unlock();
                    if (newFile != null) {
                        newFile.delete();
                    }
                } catch (Throwable e) {
                    lock.lock();
                    configurationState = ConfigurationState.NOT_CONFIGURED;
                    lock.unlock();
                    if (newFile != null) {
                        newFile.delete();
                    }
                    throw e;
                }

                if (exception == null) {
                    // Renewal starts only after a successful load; a failed load leaves no timer
                    // running.
                    scheduleConfigurationRenewal(0);
                }

                if (listener != null) {
                    final MobileSyncException finalException = exception;
                    // On success the listener receives null; on failure it receives the exception.
                    handler.post(() -> listener.onCompletion(finalException));
                }

                for (CallbackRegistration callbackRegistration : callbackRegistrations) {
                    final MobileSyncException finalException = exception;
                    final Map<String, String> finalMap = map;
                    // Each registration is notified on its own handler, with the settings map on
                    // success or the exception on failure.
                    callbackRegistration.handler.post(() -> {
                        if (finalException == null) {
                            callbackRegistration.callback.onLoadConfigurationFinished(this, finalMap);
                        } else {
                            callbackRegistration.callback.onLoadConfigurationFailed(this, finalException);
                        }
                    });
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * The interval is in seconds: "license.interval" wins, and otherwise half of
     * "license.lease.time" is used, e.g. a lease of 3600 gives 1800 s. A retry overrides both with
     * attempt × 30 s, so attempt 2 waits 60 s. An interval of 0 schedules nothing.
     */
    private void scheduleConfigurationRenewal(final int attempt) {
        long count = ++configurationRenewCount;

        // Uses the validating getProperty, which in test mode requires CONFIGURED; the load sets
        // that state before it calls here.
        String s2 = getProperty("license.interval");
        double interval = !s2.isEmpty() ? Double.parseDouble(s2) : 0.0;
        if (interval == 0.0) {
            String s1 = getProperty("license.lease.time");
            interval = !s1.isEmpty() ? Double.parseDouble(s1) / 2.0 : 0.0;
        }

        if (attempt != 0) {
            interval = attempt * 30.0;
        }

        if (interval > 0.0) {
            configurationHandler.postDelayed(() -> {
                if (count == configurationRenewCount) {
                    renewConfiguration(attempt);
                }
            }, (long) (interval * 1000.0));
        }
    }

    /**
     * Runs the renewal on the worker. A failed renewal reschedules with attempt + 1 for a growing
     * retry delay, and success resets to the regular interval.
     */
    private void renewConfiguration(int attempt) {
        workHandler.post(() -> {
            if (!Beatgrid.bm_settings_renew()) {
                scheduleConfigurationRenewal(attempt + 1);
            } else {
                scheduleConfigurationRenewal(0);
            }
        });
    }

    /**
     * Runs the engine push synchronously on the caller's thread while holding the lock, so it
     * waits for any other settings access to finish.
     */
    @Override
    public void pushConfiguration() {
        lock.lock();
        try {
            if (test && configurationState != ConfigurationState.CONFIGURED) {
                throw new IllegalStateException("Runtime not configured.");
            }
            if (!Beatgrid.bm_settings_push()) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void pullConfiguration() {
        lock.lock();
        try {
            if (test && configurationState != ConfigurationState.CONFIGURED) {
                throw new IllegalStateException("Runtime not configured.");
            }
            // A false result becomes a MobileSyncException carrying the engine's error text.
            if (!Beatgrid.bm_settings_pull()) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isCompressionEnabled() {
        // Stored inverted: an empty or "false" value parses as false, so compression counts as
        // enabled unless the property is exactly "true" in any case.
        return !Boolean.parseBoolean(getProperty("fingerprint.uncompressed"));
    }

    @Override
    public void setCompressionEnabled(boolean enabled) {
        setProperty("fingerprint.uncompressed", enabled ? "false" : "true");
    }

    /**
     * Builds a snapshot in the engine's key order and returns it read-only. Each key is read
     * without repeating the validation, and the lock is reentrant, so the nested getProperty calls
     * do not block.
     */
    private Map<String, String> getProperties(boolean validateConfiguration) {
        lock.lock();
        try {
            if (validateConfiguration) {
                checkConfiguration();
            }
            Map<String, String> map = new LinkedHashMap<>();
            Iterable<String> keys = Beatgrid.bm_settings_get_keys();
            if (Beatgrid.bm_errno() != 0) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
            for (String key : keys) {
                map.put(key, getProperty(key, false));
            }
            return Collections.unmodifiableMap(map);
        } finally {
            lock.unlock();
        }
    }

    private String getProperty(String key, boolean validateConfiguration) {
        lock.lock();
        try {
            if (validateConfiguration) {
                checkConfiguration();
            }
            // A null return from the engine signals an error; an empty string is a normal value
            // and is passed through.
            String s = Beatgrid.bm_settings_get(key);
            if (s == null) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
            return s;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getProperty(String key) {
        return getProperty(key, true);
    }

    @Override
    public boolean setProperty(String key, String value) {
        lock.lock();
        try {
            checkConfiguration();
            // Failure is detected through bm_errno, so a false result without an error is returned
            // to the caller as-is.
            boolean result = Beatgrid.bm_settings_set(key, value);
            if (Beatgrid.bm_errno() != 0) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean removeProperty(String key) {
        // Removal is expressed as setting the value to the empty string, so a removed key then
        // reads as "".
        return setProperty(key, "");
    }

    @Override
    public Map<String, String> getProperties() {
        return getProperties(true);
    }

    @Override
    public MobileSyncSession createSession() {
        // The anonymous callback overrides nothing and relies on the interface's default methods.
        return createSession(new MobileSyncSession.SessionCallback() {
        });
    }

    @Override
    public MobileSyncSession createSession(MobileSyncSession.SessionCallback callback) {
        return createSession(callback, null);
    }

    @Override
    public MobileSyncSession createSession(MobileSyncSession.SessionCallback callback, Handler handler) {
        lock.lock();
        try {
            checkConfiguration();
            // Without an explicit handler, the session's callbacks go to a handler from
            // ContextProvider. The session is tracked only weakly in sessions.
            Handler h = handler != null ? handler : contextProvider.createHandler();
            MobileSyncSessionImpl session = new MobileSyncSessionImpl(this, callback, h);
            sessions.add(session);
            return session;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies the stream to a temporary file and always closes the stream afterwards, on success as
     * well. A null stream raises NullPointerException, and any copy failure is wrapped in
     * MobileSyncException with a hint about closing the stream too early.
     */
    File toFile(InputStream inputStream) {
        try {
            Objects.requireNonNull(inputStream, "Input stream");
            try {
                File file = contextProvider.createTempFile("beatgrid", "tmp");
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                    copy(inputStream, outputStream);
                }
                return file;
            } catch (Exception e) {
                throw new MobileSyncException("Failed to process input stream. This issue may be caused by closing the input stream after passing the stream reference to the MobileSync SDK. Please let the MobileSync SDK close stream on completion.", e);
            }
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Copies the file into the given stream and closes that stream when done; an IOException is
     * wrapped in MobileSyncException.
     */
    void toStream(File file, OutputStream outputStream) {
        Objects.requireNonNull(file, "File");
        Objects.requireNonNull(outputStream, "Output stream");
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            try {
                copy(inputStream, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            throw new MobileSyncException(e);
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies until read returns no bytes and returns the total count. For a 20000-byte stream the
     * reads are 8192, 8192 and 3616, giving 20000. Neither stream is closed here.
     */
    static long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long size = 0L;
        while (true) {
            int read = inputStream.read(buffer);
            if (read > 0) {
                outputStream.write(buffer, 0, read);
                size += read;
            } else {
                break;
            }
        }
        return size;
    }

    /**
     * Starts from availableProcessors but replaces it with the count of "cpuN" entries when the
     * directory can be listed. For example, eight entries give "//CORES/8".
     */
    private String getCoresInfo() {
        int cores = Runtime.getRuntime().availableProcessors();
        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File file) {
                    return Pattern.matches("cpu[0-9]+", file.getName());
                }
            }
            File[] files = (new File("/sys/devices/system/cpu/")).listFiles(new CpuFilter());
            if (files != null) {
                cores = files.length;
            }
        } catch (Throwable t) {
            // ignore
        }
        return "//CORES/" + cores;
    }

    /**
     * Prefers ActivityManager's total memory. If that is unavailable or 0, it falls back to the
     * second field of the first /proc/meminfo line times 1024, e.g. 3882000 gives 3975168000. Any
     * failure leaves 0, which is reported as "//MEMORY/UNKNOWN".
     */
    @SuppressLint("ObsoleteSdkInt")
    private String getMemoryInfo() {
        long memory = 0L;
        try {
            ActivityManager activityManager = contextProvider.getSystemService(ActivityManager.class);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memInfo);
                memory = memInfo.totalMem;
            }
            if (memory == 0L) {
                try (FileReader reader = new FileReader("/proc/meminfo");
                     BufferedReader buffer = new BufferedReader(reader, BUFFER_SIZE)) {
                    memory = Integer.parseInt(buffer.readLine().split("\\s+")[1]) * 1024L;
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        if (memory > 0) {
            return "//MEMORY/" + memory;
        }
        return "//MEMORY/UNKNOWN";
    }

    private String getBatteryInfo() {
        float capacity = diagnostics.getBatteryCapacity();
        // Non-positive capacity counts as unknown; otherwise the capacity is rounded to the
        // nearest whole number.
        if (capacity > 0) {
            return "//BATTERY/" + Math.round(capacity);
        }
        return "//BATTERY/UNKNOWN";
    }

    public String getByteOrderInfo() {
        return "//BYTE_ORDER/" + ByteOrder.nativeOrder();
    }

    /**
     * Lists each mono 16-bit rate for which a minimum buffer size exists and an AudioRecord can be
     * built and initialized. Each probe recorder is released at once so the microphone is not held.
     */
    private String getSampleRatesInfo() {
        try {
            final int[] SAMPLE_RATES = new int[]{4000, 8000, 11025, 16000, 22050, 24000, 44100, 48000};
            StringBuilder builder = new StringBuilder();
            builder.append("//SAMPLE_RATES/");
            // The loop bound matches the eight entries of SAMPLE_RATES; rates whose minimum buffer
            // size is not positive are skipped without building a recorder.
            for (int rate = 0; rate < 8; rate++) {
                int size = AudioRecord.getMinBufferSize(SAMPLE_RATES[rate], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (size > 0) {
                    try {
                        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATES[rate], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                        int state = audioRecord.getState();
                        audioRecord.release();
                        if (state != AudioRecord.STATE_INITIALIZED) {
                            continue;
                        }
                        // A separator is added only after an earlier rate, so the first rate
                        // follows the prefix's trailing slash, e.g. "//SAMPLE_RATES/8000/16000".
                        // If no rate succeeds the result is "//SAMPLE_RATES/" with nothing after
                        // it, and UNKNOWN appears only when the outer try fails.
                        if (builder.charAt(builder.length() - 1) != '/') {
                            builder.append("/");
                        }
                        builder.append(SAMPLE_RATES[rate]);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            return builder.toString();
        } catch (Throwable ignored) {
        }
        return "//SAMPLE_RATES/UNKNOWN";
    }

    /**
     * Joins the five probes into one string, e.g.
     * "//CORES/8//MEMORY/…//BATTERY/…//BYTE_ORDER/LITTLE_ENDIAN//SAMPLE_RATES/…". It is returned
     * for the "runtime.machine.info" key.
     */
    private String getMachineInfo() {
        return getCoresInfo() + getMemoryInfo() + getBatteryInfo() + getByteOrderInfo() + getSampleRatesInfo();
    }

    /**
     * Pairs a callback with the handler whose thread it must be called on; the handler is fixed
     * when the callback is registered.
     */
    private static class CallbackRegistration {

        private final RuntimeCallback callback;
        private final Handler handler;

        CallbackRegistration(RuntimeCallback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }
    }
}

/*
 * Runs media reading, selection, registration, unregistration, matching, archiving, extraction and
 * registry load and save as jobs posted to one private worker HandlerThread, and reports their
 * results through Handler posts. Each public call checks the closed state and picks a listener
 * handler on the calling thread. It adjusts the reader or writer counter under the shared lock,
 * then posts a job. That job pushes settings, calls the Beatgrid library, pulls settings back,
 * releases the counter and reports completion. Per-item results pass through the inner callback
 * classes to the optional listener handler and to the session callback handler. Tasks are tracked
 * through registerTask and unregisterTask, and closing stops them and defers shutdown until that
 * list is empty.
 */
package com.taldatix.mobilesync.impl;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.taldatix.ext.Beatgrid;
import com.taldatix.ext.BeatgridFileCallback;
import com.taldatix.ext.BeatgridMatch;
import com.taldatix.ext.BeatgridMatchCallback;
import com.taldatix.ext.TaldaTix;
import com.taldatix.ext.TaldaTixCallback;
import com.taldatix.ext.BeatgridRegistry;
import com.taldatix.ext.BeatgridSettingsHandle;
import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncGeneratorTask;
import com.taldatix.mobilesync.MobileSyncMatch;
import com.taldatix.mobilesync.MobileSyncMatcherTask;
import com.taldatix.mobilesync.MobileSyncMedia;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.mobilesync.MobileSyncTask;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The session owns a worker thread from construction until shutdown. Library work runs on that
 * single thread in posting order, except for getProperty, getProperties and isMediaRegistered,
 * which run on the caller's thread.
 */
public final class MobileSyncSessionImpl implements MobileSyncSession {
    private final MobileSyncRuntimeImpl runtime;
    private final MobileSyncSession.SessionCallback callback;
    /**
     * Bound to workerThread's looper, so every posted job runs serially on that one thread.
     */
    private final Handler workHandler;
    /**
     * Receives every SessionCallback notification. The caller supplies it, or the context provider
     * creates one when the caller passes null.
     */
    private final Handler callbackHandler;
    /**
     * Not final because load swaps in a newly loaded registry and close sets it to null. Jobs read
     * the field when they run, not when they are posted.
     */
    private BeatgridRegistry registry;
    /**
     * Pushed before each library call by pushSettings, so settings calls see this handle's values.
     */
    private final BeatgridSettingsHandle settingsHandle;
    /**
     * Library calls are bracketed with begin and end, and the inner callback classes report the
     * failures they catch into it.
     */
    private final MobileSyncErrorReporter<MobileSyncException> errorReporter;
    /**
     * Read once from the library settings at construction, so later setting changes do not alter
     * it for this session.
     */
    private final boolean captureStopInline;
    private final boolean captureWhileStopped;
    /**
     * Copy-on-write list, also changed only under lock. getTasks and close work on copies of it.
     */
    private final List<MobileSyncTask> tasks;
    private final HandlerThread workerThread;

    private final Lock lock;
    /**
     * Pending read jobs (select, match, save, isMediaRegistered), guarded by lock. A job is
     * counted from the moment it is posted until its finally block runs.
     */
    private int registryReaderCount;
    /**
     * Pending write jobs (register, unregister, unregisterAll, load), guarded by lock. Register
     * and unregister jobs compare it with 1 to decide whether to prepare the registry.
     */
    private int registryWriterCount;
    /**
     * Volatile so checkClosed can read it without holding lock.
     */
    private volatile boolean closed;
    /**
     * Changed by increaseUseCount and descreaseUseCount, neither of which takes lock.
     */
    private int useCount;
    /**
     * Shared with tasks through getRecordState and setRecordState. shutdown stops its audio
     * capture and clears it.
     */
    private RecordState recordState;
    /**
     * Context class loader of the constructing thread, handed to every task this session creates.
     * It stays null when reading it throws SecurityException.
     */
    private final ClassLoader classloader;

    /**
     * The callback is required. Construction fails with MobileSyncException if the library reports
     * an error after the registry and settings have been obtained.
     */
    public MobileSyncSessionImpl(MobileSyncRuntimeImpl runtime, MobileSyncSession.SessionCallback callback, Handler callbackHandler) {
        if (callback == null) throw new IllegalArgumentException("callback must not be null");
        // A null handler is replaced with one from the context provider before the field is set.
        if (callbackHandler == null) callbackHandler = runtime.getContextProvider().createHandler();
        this.runtime = runtime;
        this.errorReporter = new MobileSyncErrorReporter<>();
        // settingsHandle must be assigned before the two getProperty calls below, because
        // getProperty pushes it through pushSettings. runtime is also set first, since checkClosed
        // inside getProperty asks runtime whether it is in test mode.
        this.settingsHandle = Beatgrid.bm_get_settings_handle(true);
        this.registry = Beatgrid.bm_get_registry();
        // Boolean.parseBoolean is true only for "true" in any case, so "TRUE" enables the flag and
        // "1" or "yes" leaves it off.
        this.captureStopInline = Boolean.parseBoolean(getProperty("mobilesync.capture_stop_inline"));
        this.captureWhileStopped = Boolean.parseBoolean(getProperty("mobilesync.capture_while_stopped"));

        if (runtime.isDebug()) {
            Log.d("MobileSyncSession", String.format("Using %s registry.", registry.getInfo().isLocal() ? "local" : "remote"));
            if (captureStopInline) Log.d("MobileSyncSession", "Capturing is stopped inline when request by task.");
            if (captureWhileStopped) Log.d("MobileSyncSession", "Reusing audio capture for session; session will not support concurrent tasks in this mode.");
        }

        // The error check comes before the worker thread is created, so a failure here leaves no
        // thread running.
        if (Beatgrid.bm_errno() != 0) throw new MobileSyncException(Beatgrid.bm_strerror());
        this.callback = callback;
        this.callbackHandler = callbackHandler;

        ClassLoader classloader = null;
        try {
            // Read in a privileged block so a security manager check covers only this library
            // code. If it throws SecurityException, the class loader stays null and construction
            // continues.
            classloader = AccessController.doPrivileged((PrivilegedAction<ClassLoader>) () -> Thread.currentThread().getContextClassLoader());
        } catch (SecurityException e) {
            if (runtime.isDebug()) Log.d("MobileSyncSession", "Failed to obtain context classloader.", e);
        }
        this.classloader = classloader;
        this.tasks = new CopyOnWriteArrayList<>();
        this.lock = new ReentrantLock();

        // The thread is started before the handler is built, so its looper exists when
        // createHandler binds to it.
        this.workerThread = runtime.getContextProvider().createHandlerThread("MobileSyncSession Worker");
        workerThread.start();
        this.workHandler = runtime.getContextProvider().createHandler(workerThread);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close(false);
    }

    @Override
    public void close() {
        close(true);
    }

    /**
     * The lock is only taken when takeLock is true. Closing happens once; repeated calls find
     * closed already set.
     */
    private void close(boolean takeLock) {
        boolean shutdown = false;
        if (takeLock) lock.lock();
        try {
            if (!closed) {
                closed = true;
                // Iterates a separate copy, so any change to this.tasks while a task stops does
                // not disturb the loop.
                Iterable<MobileSyncTask> tasks = new ArrayList<>(this.tasks);
                for (MobileSyncTask task : tasks) {
                    task.stop();
                }
                // will shutdown through unregisterTask if there are tasks
                shutdown = this.tasks.isEmpty();
            }
        }
        finally {
            if (takeLock) lock.unlock();
        }
        // shutdown runs outside the lock. When tasks remain, unregisterTask performs it after the
        // last one leaves.
        if (shutdown) shutdown();
        // Set to null on every call, including repeat calls that find closed already set.
        registry = null;
    }

    /**
     * Enforced only when the runtime reports test mode. Otherwise calls on a closed session go
     * ahead.
     */
    private void checkClosed() {
        if (isTest() && closed) throw new IllegalStateException("Session closed.");
    }

    @SuppressLint("ObsoleteSdkInt")
    private void shutdown() {
        // quitSafely lets jobs that were already posted and due finish before the looper stops.
        // Work posted after this point is not run.
        workerThread.quitSafely();
        // Stops any audio capture shared by tasks and drops the state, so a later getRecordState
        // returns null.
        if (recordState != null && recordState.audioCapture != null) {
            recordState.audioCapture.stop();
            recordState = null;
        }
    }

    ContextProvider getContextProvider() {
        return runtime.getContextProvider();
    }

    boolean isDebug() {
        return runtime.isDebug();
    }

    boolean isTest() {
        return runtime.isTest();
    }

    Lock getLock() {
        return lock;
    }

    boolean isCaptureStopInline() {
        return captureStopInline;
    }

    boolean isCaptureWhileStopped() {
        return captureWhileStopped;
    }

    RecordState getRecordState() {
        return recordState;
    }

    void setRecordState(RecordState recordState) {
        this.recordState = recordState;
    }

    void increaseUseCount() {
        useCount++;
    }

    void descreaseUseCount() {
        useCount--;
    }

    int getUseCount() {
        return useCount;
    }

    /**
     * Every library call in this class is preceded by this push. A false return becomes
     * MobileSyncException carrying the library's error text.
     */
    void pushSettings() {
        if (!Beatgrid.bm_settings_push_with_handle(settingsHandle)) throw new MobileSyncException(Beatgrid.bm_strerror());
    }

    /**
     * Paired with pushSettings in a finally block everywhere, so settings are pulled back even
     * when the call in between fails.
     */
    void pullSettings() {
        if (!Beatgrid.bm_settings_pull()) throw new MobileSyncException(Beatgrid.bm_strerror());
    }

    /**
     * In test mode, a client read while any write is pending throws IllegalStateException. For
     * example, a queued registerMedia makes a following selectAllMedia throw. Passing client=false
     * skips the check, and outside test mode the method only counts.
     */
    void increaseReaderCount(boolean client) {
        lock.lock();
        try {
            if (isTest() && registryWriterCount > 0 && client) throw new IllegalStateException("Registration in progress.");
            registryReaderCount++;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * The counter is decremented before the check, so dropping below zero both leaves it negative
     * and raises AssertionError.
     */
    void decreaseReaderCount() {
        lock.lock();
        try {
            if (--registryReaderCount < 0) throw new AssertionError("Reader count < 0.");
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Mirror of increaseReaderCount. In test mode, a client write while any read is pending throws
     * IllegalStateException before the count changes.
     */
    private void increaseWriterCount(boolean client) {
        lock.lock();
        try {
            if (isTest() && registryReaderCount > 0 && client) throw new IllegalStateException("Selection or matching in progress.");
            registryWriterCount++;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Called from the finally blocks of write jobs on the worker thread, after the library call
     * and any registry preparation.
     */
    private void decreaseWriterCount() {
        lock.lock();
        try {
            registryWriterCount--;
            if (registryReaderCount < 0) throw new AssertionError("Writer count < 0.");
        }
        finally {
            lock.unlock();
        }
    }

    BeatgridRegistry getRegistry() {
        return registry;
    }

    MobileSyncSession.SessionCallback getSessionCallback() {
        return callback;
    }

    Handler getCallbackHandler() {
        return callbackHandler;
    }

    /**
     * Taken under lock so the addition is ordered with close's check of the task list.
     */
    void registerTask(MobileSyncTask task) {
        lock.lock();
        try {
            tasks.add(task);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Removal and the closed check happen together under lock. Example: close with two live tasks
     * defers shutdown, the first unregister leaves one task and skips it, and the second triggers
     * it outside the lock.
     */
    void unregisterTask(MobileSyncTask task) {
        boolean shutdown = false;
        lock.lock();
        try {
            tasks.remove(task);
            shutdown = closed && tasks.isEmpty();
        }
        finally {
            lock.unlock();
        }
        if (shutdown) shutdown();
    }

    @Override
    public String getDefaultExtension() {
        // Reads the setting on each call through isCompressionEnabled, so it reflects the current
        // library settings.
        return isCompressionEnabled() ? "cas" : "casx";
    }

    @Override
    public boolean isCompressionEnabled() {
        // Compression is on unless the setting parses as true. An unset-looking value such as
        // "false" or "0" therefore yields "cas" in getDefaultExtension.
        return !Boolean.parseBoolean(getProperty("fingerprint.uncompressed"));
    }

    @Override
    public String getProperty(String key) {
        // Runs synchronously on the calling thread, unlike the media operations.
        checkClosed();
        String value;
        pushSettings();
        try {
            value = Beatgrid.bm_settings_get(key);
            // A missing key throws, but the finally still pulls settings before the exception
            // leaves.
            if (value == null) throw new MobileSyncException("Can't find the value for key " + key + " " + Beatgrid.bm_strerror());
        } finally {
            pullSettings();
        }
        return value;
    }

    @Override
    public Map<String, String> getProperties() {
        checkClosed();
        pushSettings();
        try {
            Map<String, String> settings = new LinkedHashMap<>();

            Iterable<String> keys = Beatgrid.bm_settings_get_keys();
            // Failure of the key listing is detected through bm_errno, not through the returned
            // value.
            if (Beatgrid.bm_errno() != 0) throw new MobileSyncException(Beatgrid.bm_strerror());
            for (String key : keys) {
                String value = Beatgrid.bm_settings_get(key);
                // A key that lists but has no value aborts the whole call instead of skipping that
                // key.
                if (value == null) throw new MobileSyncException(Beatgrid.bm_strerror());
                settings.put(key, value);
            }
            return Collections.unmodifiableMap(settings);
        }
        finally {
            pullSettings();
        }
    }

    @Override
    public void readMedia(InputStream stream) {
        readMedia(stream, null);
    }

    @Override
    public void readMedia(File file) {
        readMedia(file, null);
    }

    @Override
    public void readMedia(InputStream stream, MobileSync.MediaListener listener) {
        readMedia(stream, listener, null);
    }

    @Override
    public void readMedia(File file, MobileSync.MediaListener listener) {
        readMedia(file, listener, null);
    }

    @Override
    public void readMedia(InputStream stream, MobileSync.MediaListener listener, MobileSync.CompletionListener completion) {
        readMedia(stream, null, listener, completion);
    }

    @Override
    public void readMedia(final File file, final MobileSync.MediaListener listener, final MobileSync.CompletionListener completion) {
        readMedia(null, file, listener, completion);
    }

    /**
     * Exactly one of stream and file is non-null. The stream is consumed later on the worker
     * thread, not during this call.
     */
    private void readMedia(final InputStream stream, final File file, final MobileSync.MediaListener listener, final MobileSync.CompletionListener completion) {
        checkClosed();
        // Computed here, on the calling thread, because getListenerHandler compares the current
        // thread with the callback looper's thread. It stays null when there is nothing to notify.
        final Handler listenerHandler = listener == null && completion == null ? null : getListenerHandler();
        workHandler.post(() -> {
            File tempFile = null;
            MobileSyncException error = null;
            try {
                try {
                    File actual = file;
                    if (actual == null) {
                        // The stream is copied to a temporary file, because the library reads only
                        // from a path. The copy is deleted in the outer finally.
                        actual = tempFile = runtime.toFile(stream);
                    }
                    pushSettings();
                    try {
                        errorReporter.begin();
                        // The callback is invoked per media read. A false return from the library
                        // turns into MobileSyncException with its error text.
                        boolean success = Beatgrid.bm_read_fingerprint_file(0, actual.getAbsolutePath(), new DefaultMediaCallback(listenerHandler, listener, CallbackType.READ));
                        if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                        // Reached only when the library call succeeded. A failure skips end and
                        // goes straight to the catch.
                        errorReporter.end();
                    }
                    finally {
                        pullSettings();
                    }
                }
                catch (MobileSyncException e) {
                    error = e;
                }
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            finally {
                if (tempFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
            }
            // Runs after the temporary file is deleted, whatever the outcome, with error null on
            // success.
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.READ);
        });
    }

    @Override
    public void selectAllMedia() {
        selectAllMedia(null);
    }

    @Override
    public void selectAllMedia(MobileSync.MediaListener listener) {
        selectAllMedia(listener, null);
    }

    /**
     * The reader count is taken on the caller's thread before posting and released in the job's
     * finally. The queued job therefore counts as a read from the moment of the call.
     */
    @Override
    public void selectAllMedia(final MobileSync.MediaListener listener, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = listener == null && completion == null ? null : getListenerHandler();
        increaseReaderCount(true);
        workHandler.post(() -> {
            MobileSyncException error = null;
            try {
                try {
                    pushSettings();
                    try {
                        errorReporter.begin();
                        // Reads the registry field when the job runs, so a load posted earlier on
                        // the same worker takes effect first.
                        boolean success = Beatgrid.bm_select_all(0, registry, new DefaultMediaCallback(listenerHandler, listener, CallbackType.SELECT));
                        if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                        errorReporter.end();
                    }
                    finally {
                        pullSettings();
                    }
                }
                catch (MobileSyncException e) {
                    error = e;
                }
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            finally {
                decreaseReaderCount();
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.SELECT);
        });
    }

    @Override
    public void selectMedia(final Iterable<String> refs) {
        selectMedia(refs, null);
    }

    @Override
    public void selectMedia(final Iterable<String> refs, MobileSync.MediaListener listener) {
        selectMedia(refs, listener, null);
    }

    @Override
    public void selectMedia(final Iterable<String> refs, final MobileSync.MediaListener listener, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = listener == null && completion == null ? null : getListenerHandler();
        increaseReaderCount(true);
        workHandler.post(() -> {
            MobileSyncException error = null;
            try {
                try {
                    pushSettings();
                    try {
                        errorReporter.begin();
                        errorReporter.begin();
                        // Selection is limited to the given references. Each match is delivered
                        // through DefaultMediaCallback as SELECT.
                        boolean success = Beatgrid.bm_select_references(0, registry, toArray(refs), new DefaultMediaCallback(listenerHandler, listener, CallbackType.SELECT));
                        if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                        errorReporter.end();
                    }
                    finally {
                        pullSettings();
                    }
                }
                catch (MobileSyncException e) {
                    error = e;
                }
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            finally {
                decreaseReaderCount();
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.SELECT);
        });
    }

    @Override
    public boolean isMediaRegistered(String ref) {
        checkClosed();
        increaseReaderCount(true);
        try {
            pushSettings();
            try {
                AtomicBoolean registered = new AtomicBoolean();
                // The lambda records that the library reported a media for ref. The result is true
                // only if that happened at least once during the call.
                boolean success = Beatgrid.bm_select_references(0, registry, new String[] { ref }, (ctx, media) -> {
                    registered.set(true);
                    return false;
                });
                if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                return registered.get();
            }
            finally {
                pullSettings();
            }
        }
        catch (MobileSyncException e) {
            // A MobileSyncException is rethrown unchanged, and any other runtime exception is
            // wrapped. The reader count is released on every path.
            throw e;
        }
        catch (RuntimeException e) {
            throw new MobileSyncException(e);
        }
        finally {
            decreaseReaderCount();
        }
    }

    @Override
    public void registerMedia(InputStream stream) {
        registerMedia(stream, null);
    }

    @Override
    public void registerMedia(File file) {
        registerMedia(file, null);
    }

    @Override
    public void registerMedia(InputStream stream, final MobileSync.MediaListener listener) {
        registerMedia(stream, listener, null);
    }

    @Override
    public void registerMedia(File file, final MobileSync.MediaListener listener) {
        registerMedia(file, listener, null);
    }

    @Override
    public void registerMedia(InputStream stream, final MobileSync.MediaListener listener, final MobileSync.CompletionListener completion) {
        registerMedia(stream, null, listener, completion);
    }

    @Override
    public void registerMedia(final File file, final MobileSync.MediaListener listener, final MobileSync.CompletionListener completion) {
        registerMedia(null, file, listener, completion);
    }

    /**
     * The writer count is taken before the job is posted. If that throws in test mode, the stream
     * is closed here because no job will ever consume it.
     */
    private void registerMedia(final InputStream stream, final File file, final MobileSync.MediaListener listener, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = listener == null && completion == null ? null : getListenerHandler();
        try {
            increaseWriterCount(true);
        }
        catch (IllegalStateException e) {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ignore) { /* no op */ }
            }
            throw e;
        }
        workHandler.post(() -> {
            File tempFile = null;
            MobileSyncException error = null;
            try {
                try {
                    File actual = file;
                    if (actual == null) {
                        actual = tempFile = runtime.toFile(stream);
                    }
                    pushSettings();
                    try {
                        errorReporter.begin();
                        boolean success = Beatgrid.bm_register_fingerprint_file(0L, registry, actual.getAbsolutePath(), new DefaultMediaCallback(listenerHandler, listener, CallbackType.REGISTER));
                        if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                        errorReporter.end();
                    }
                    finally {
                        try {
                            // This job still holds its own writer count, so 1 means no other write
                            // is pending and the registry is prepared once after a burst. Example:
                            // with two registrations queued, the first sees 2 and skips, and the
                            // second sees 1 and prepares.
                            if (registryWriterCount == 1 && !Beatgrid.bm_prepare_registry(registry)) {
                                // Set inside the finally. If the registration itself threw, the
                                // catch below overwrites this, so the registration's own failure
                                // is reported.
                                error = new MobileSyncException(Beatgrid.bm_strerror());
                            }
                        } finally {
                            pullSettings();
                        }
                    }
                }
                catch (MobileSyncException e) {
                    error = e;
                }
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            finally {
                // The writer count is released before the completion is posted, so a completion
                // listener that starts a read is not rejected by the count from this job.
                decreaseWriterCount();
                if (tempFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.REGISTER);
        });
    }

    @Override
    public void unregisterMedia(final Iterable<String> refs) {
        unregisterMedia(refs, null);
    }

    @Override
    public void unregisterMedia(final Iterable<String> refs, final MobileSync.MediaListener listener) {
        unregisterMedia(refs, listener, null);
    }

    @Override
    public void unregisterMedia(final Iterable<String> refs, final MobileSync.MediaListener listener, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = listener == null && completion == null ? null : getListenerHandler();
        increaseWriterCount(true);
        workHandler.post(() -> {
            MobileSyncException error = null;
            try {
                try {
                    pushSettings();
                    try {
                        errorReporter.begin();
                        boolean success = Beatgrid.bm_unregister_references(0L, registry, toArray(refs), new DefaultMediaCallback(listenerHandler, listener, CallbackType.UNREGISTER));
                        if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                        errorReporter.end();
                    }
                    finally {
                        try {
                            if (registryWriterCount == 1 && !Beatgrid.bm_prepare_registry(registry)) {
                                error = new MobileSyncException(Beatgrid.bm_strerror());
                            }
                        } finally {
                            pullSettings();
                        }
                    }
                }
                catch (MobileSyncException e) {
                    error = e;
                }
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            finally {
                decreaseWriterCount();
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.UNREGISTER);
        });
    }

    @Override
    public void unregisterAllMedia() {
        unregisterAllMedia(null);
    }

    @Override
    public void unregisterAllMedia(final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = completion == null ? null : getListenerHandler();
        increaseWriterCount(true);
        workHandler.post(() -> {
            MobileSyncException error = null;
            try {
                try {
                    pushSettings();
                    try {
                        boolean success = Beatgrid.bm_unregister_all(registry);
                        if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                    }
                    finally {
                        try {
                            // As in registerMedia, the registry is prepared only when this job is
                            // the last pending write.
                            if (registryWriterCount == 1 && !Beatgrid.bm_prepare_registry(registry)) {
                                error = new MobileSyncException(Beatgrid.bm_strerror());
                            }
                        } finally {
                            pullSettings();
                        }
                    }
                }
                catch (MobileSyncException e) {
                    error = e;
                }
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            finally {
                decreaseWriterCount();
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.UNREGISTER);
        });
    }

    @Override
    public void matchMedia(InputStream stream) {
        matchMedia(stream, null);
    }

    @Override
    public void matchMedia(File file) {
        matchMedia(file, null);
    }

    @Override
    public void matchMedia(InputStream stream, MobileSync.MatchListener listener) {
        matchMedia(stream, listener, null);
    }

    @Override
    public void matchMedia(File file, MobileSync.MatchListener listener) {
        matchMedia(file, listener, null);
    }

    @Override
    public void matchMedia(InputStream stream, MobileSync.MatchListener listener, MobileSync.CompletionListener completion) {
        matchMedia(stream, null, listener, completion);
    }

    @Override
    public void matchMedia(final File file, final MobileSync.MatchListener listener, final MobileSync.CompletionListener completion) {
        matchMedia(null, file, listener, completion);
    }

    /**
     * Counted as a read, so in test mode it throws while a write is pending. If it throws, the
     * stream is closed because the posted job will not run.
     */
    private void matchMedia(final InputStream stream, final File file, final MobileSync.MatchListener listener, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = listener == null && completion == null ? null : getListenerHandler();
        try {
            increaseReaderCount(true);
        }
        catch (IllegalStateException e) {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ignore) { /* no op */ }
            }
            throw e;
        }
        workHandler.post(() -> {
            File tempFile = null;
            MobileSyncException error = null;
            try {
                try {
                    File actual = file;
                    if (actual == null) {
                        actual = tempFile = runtime.toFile(stream);
                    }
                    pushSettings();
                    try {
                        errorReporter.begin();
                        // Match results arrive in batches through DefaultMatchCallback, which
                        // converts them and forwards them to the listener and the session
                        // callback.
                        boolean success = Beatgrid.bm_match_fingerprint_file(0L, registry, actual.getAbsolutePath(), new DefaultMatchCallback(listenerHandler, listener));
                        if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                        errorReporter.end();
                    }
                    finally {
                        pullSettings();
                    }
                }
                catch (MobileSyncException e) {
                    error = e;
                }
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            finally {
                decreaseReaderCount();
                if (tempFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.MATCH);
        });
    }

    @Override
    public void archiveFingerprintFiles(File target, File sourceDir) {
        archiveFingerprintFiles(target, sourceDir, (MobileSync.CompletionListener) null);
    }

    @Override
    public void archiveFingerprintFiles(File target, File sourceDir, FileFilter filter) {
        archiveFingerprintFiles(target, sourceDir, filter, null);
    }

    @Override
    public void archiveFingerprintFiles(File target, File sourceDir, Iterable<File> files) {
        archiveFingerprintFiles(target, sourceDir, files, null);
    }

    @Override
    public void archiveFingerprintFiles(File target, Iterable<File> files) {
        archiveFingerprintFiles(target, files, null);
    }

    @Override
    public void archiveFingerprintFiles(File target, File sourceDir, MobileSync.CompletionListener completion) {
        archiveFingerprintFiles(target, sourceDir, filename -> {
            final String name = filename.getName();
            return name.endsWith(".cas") || name.endsWith(".casx");
        }, completion);
    }

    public void archiveFingerprintFiles(File target, File sourceDir, MobileSync.FileListener listener, MobileSync.CompletionListener completion) {
        archiveFingerprintFiles(target, sourceDir, filename -> {
            final String name = filename.getName();
            return name.endsWith(".cas") || name.endsWith(".casx");
        }, listener, completion);
    }

    @Override
    public void archiveFingerprintFiles(File target, File sourceDir, final FileFilter filter, MobileSync.CompletionListener completion) {
        // The FileProvider defers listFiles to the worker thread. A null listing, for example on
        // an unreadable directory, becomes IOException and then the job's error.
        archiveFingerprintFiles(target, sourceDir, (FileProvider) () -> {
            File[] files = sourceDir.listFiles(filter);
            if (files == null) throw new IOException("Failed to list files.");
            return Arrays.asList(files);
        }, null, completion);
    }

    @Override
    public void archiveFingerprintFiles(File target, File sourceDir, final FileFilter filter, MobileSync.FileListener listener, MobileSync.CompletionListener completion) {
        archiveFingerprintFiles(target, sourceDir, (FileProvider) () -> {
            File[] files = sourceDir.listFiles(filter);
            if (files == null) throw new IOException("Failed to list files.");
            return Arrays.asList(files);
        }, listener, completion);
    }

    @Override
    public void archiveFingerprintFiles(File target, File sourceDir, final Iterable<File> files, MobileSync.CompletionListener completion) {
        // The given iterable is read only when the job runs, so it must still hold the intended
        // files then.
        archiveFingerprintFiles(target, sourceDir, (FileProvider) () -> files, null, completion);
    }

    @Override
    public void archiveFingerprintFiles(File target, File sourceDir, final Iterable<File> files, MobileSync.FileListener listener, MobileSync.CompletionListener completion) {
        archiveFingerprintFiles(target, sourceDir, (FileProvider) () -> files, listener, completion);
    }

    @Override
    public void archiveFingerprintFiles(File target, final Iterable<File> files, MobileSync.CompletionListener completion) {
        // With no source directory, entries are stored as each file's toString and an empty string
        // is passed as the prefix.
        archiveFingerprintFiles(target, null, (FileProvider) () -> files, null, completion);
    }

    @Override
    public void archiveFingerprintFiles(File target, final Iterable<File> files, MobileSync.FileListener listener, MobileSync.CompletionListener completion) {
        archiveFingerprintFiles(target, null, (FileProvider) () -> files, listener, completion);
    }

    /**
     * No reader or writer count is taken, because archiving works on files and not on the
     * registry.
     */
    private void archiveFingerprintFiles(final File target, final File prefix, final FileProvider files, final MobileSync.FileListener listener, final MobileSync.CompletionListener completion) {
        checkClosed();
        // The handler is only created when there is a listener or a completion.
        final Handler listenerHandler = listener == null && completion == null ? null : getListenerHandler();
        workHandler.post(() -> {
            MobileSyncException error = null;
            try {
                // LinkedHashSet drops duplicate entries and keeps them in the order the provider
                // yielded them.
                final Set<String> list = new LinkedHashSet<>();
                try {
                    if (prefix != null) {
                        if (!prefix.exists()) throw new IOException(String.format("%s not found.", prefix));
                        if (!prefix.isDirectory()) throw new IOException(String.format("%s not a directory.", prefix));
                        for (File file : files.getFiles()) {
                            // Entries become paths relative to prefix. Example: prefix /data/fp
                            // and file /data/fp/a/x.cas give "a/x.cas". For /other/y.cas,
                            // relativize returns the URI unchanged, its path "/other/y.cas" is
                            // absolute, and the check below rejects it.
                            String entry = prefix.toURI().relativize(file.toURI()).getPath();
                            // Also rejects entries starting with ".", so a relative path that
                            // begins with a dot cannot reach the archive.
                            if (entry.startsWith(".") || new File(entry).isAbsolute()) throw new IOException(String.format("%s is not a child of %s", file, prefix));
                            list.add(entry);
                        }
                    }
                    else {
                        for (File file : files.getFiles()) {
                            list.add(file.toString());
                        }
                    }
                }
                catch (IOException e) {
                    // Thrown inside the outer try, so it ends up as the job's error and the
                    // completion still fires.
                    throw new MobileSyncException(e);
                }

                pushSettings();
                try {
                    // Each archived file is reported through DefaultFileCallback as ARCHIVE to the
                    // listener and to onFileArchived.
                    boolean success = Beatgrid.bm_archive_fingerprint_files(0L, target.toString(), prefix == null ? "" : prefix.toString(), list.toArray(new String[0]), new DefaultFileCallback(listenerHandler, listener, CallbackType.ARCHIVE));
                    if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                } finally {
                    pullSettings();
                }
            }
            catch (MobileSyncException e) {
                error = e;
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.ARCHIVE);
        });
    }

    @Override
    public void extractFingerprintFiles(File source, File target) {
        extractFingerprintFiles(source, target, null, null);
    }

    /**
     * No registry counter is involved. The target directory is checked on the worker thread, and a
     * missing or non-directory target is reported as the job's error, not thrown to the caller.
     */
    @Override
    public void extractFingerprintFiles(final File source, final File target, final MobileSync.FileListener listener, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = listener == null && completion == null ? null : getListenerHandler();
        workHandler.post(() -> {
            MobileSyncException error = null;
            try {
                try {
                    if (!target.exists()) throw new IOException(String.format("%s not found.", target));
                    if (!target.isDirectory()) throw new IOException(String.format("%s not a directory.", target));

                    pushSettings();
                    try {
                        // Each extracted file is reported through DefaultFileCallback as EXTRACT.
                        boolean success = Beatgrid.bm_extract_fingerprint_files(0L, source.toString(), target.toString(), new DefaultFileCallback(listenerHandler, listener, CallbackType.EXTRACT));
                        if (!success) throw new MobileSyncException(Beatgrid.bm_strerror());
                    } finally {
                        pullSettings();
                    }
                }
                catch (IOException e) {
                    throw new MobileSyncException(e);
                }
            }
            catch (MobileSyncException e) {
                error = e;
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.EXTRACT);
        });
    }

    @Override
    public void load(InputStream stream) {
        load(stream, null);
    }

    @Override
    public void load(File file) {
        load(file, null);
    }

    @Override
    public void load(InputStream stream, MobileSync.CompletionListener completion) {
        load(stream, null, completion);
    }

    @Override
    public void load(File file, MobileSync.CompletionListener completion) {
        load(null, file, completion);
    }

    /**
     * Counted as a write because it replaces the registry. In test mode it throws while reads are
     * pending, and the stream is closed here in that case.
     */
    private void load(final InputStream stream, final File file, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = completion == null ? null : getListenerHandler();
        try {
            increaseWriterCount(true);
        }
        catch (IllegalStateException e) {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ignore) { /* no op */ }
            }
            throw e;
        }
        workHandler.post(() -> {
            File tempFile = null;
            MobileSyncException error = null;
            try {
                try {
                    File actual = file;
                    if (actual == null) {
                        actual = tempFile = runtime.toFile(stream);
                    }
                    pushSettings();
                    try {
                        errorReporter.begin();
                        // The local variable shadows the field, so the session's registry changes
                        // only after a non-null load. A failed load leaves the previous registry
                        // in place.
                        BeatgridRegistry registry = Beatgrid.bm_load_registry(actual.getAbsolutePath());
                        if (registry == null) throw new MobileSyncException(Beatgrid.bm_strerror());
                        this.registry = registry;
                        errorReporter.end();
                    }
                    finally {
                        pullSettings();
                    }
                }
                catch (MobileSyncException e) {
                    error = e;
                }
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            finally {
                decreaseWriterCount();
                if (tempFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.LOAD);
        });
    }

    @Override
    public void save(OutputStream stream) {
        save(stream, null);
    }

    @Override
    public void save(File file) {
        save(file, null);
    }

    @Override
    public void save(OutputStream stream, MobileSync.CompletionListener completion) {
        save(stream, null, completion);
    }

    @Override
    public void save(File file, MobileSync.CompletionListener completion) {
        save(null, file, completion);
    }

    /**
     * Counted as a read because it serializes the current registry. The output is staged in a
     * temporary file before it reaches the destination.
     */
    private void save(final OutputStream stream, final File file, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = completion == null ? null : getListenerHandler();
        try {
            increaseReaderCount(true);
        }
        catch (IllegalStateException e) {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ignore) { /* no op */ }
            }
            throw e;
        }
        workHandler.post(() -> {
            File tempFile = null;
            MobileSyncException error = null;

            try {
                try {
                    try {
                        try {
                            // A file destination stages next to it as name+".tmp", so renameTo
                            // stays in the same directory. Example: /x/reg is written to
                            // /x/reg.tmp, then renamed to /x/reg. A stream destination stages in a
                            // provider temp file.
                            tempFile = file == null ? getContextProvider().createTempFile("beatgrid", "tmp") : new File(file.getAbsolutePath() + ".tmp");
                        } catch (IOException e) {
                            throw new MobileSyncException(e);
                        }
                        File actual = tempFile;
                        pushSettings();
                        try {
                            errorReporter.begin();
                            boolean success = Beatgrid.bm_save_registry(registry, actual.getAbsolutePath());
                            if (!success) {
                                //noinspection ResultOfMethodCallIgnored
                                actual.delete();
                                throw new MobileSyncException(Beatgrid.bm_strerror());
                            }
                            errorReporter.end();
                        }
                        finally {
                            pullSettings();
                        }
                    }
                    finally {
                        // Released as soon as the registry has been written, before the rename or
                        // copy. This also covers a failure to create the temporary file.
                        decreaseReaderCount();
                    }
                    // only reached when the registry was written to the temporary file
                    try {
                        if (file != null) {
                            // A failed rename deletes the staged file and reports the destination
                            // path as the error.
                            if (!tempFile.renameTo(file)) {
                                //noinspection ResultOfMethodCallIgnored
                                tempFile.delete();
                                throw new IOException(String.format("Failed to write to %s", file));
                            }
                        }
                        else {
                            // Copies the staged file into the caller's stream. The finally below
                            // then deletes the staged file.
                            runtime.toStream(tempFile, stream);
                        }
                    } catch (IOException e) {
                        throw new MobileSyncException(e);
                    }
                } catch (MobileSyncException e) {
                    error = e;
                }
            } catch (RuntimeException e) {
                error = new MobileSyncException(e);
            } finally {
                // After a successful rename the staged file no longer exists, so only leftovers
                // from stream copies or failures are removed.
                if (tempFile != null && tempFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
            }
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.SAVE);
        });
    }

    @Override
    public void executeWork(Runnable runnable) {
        executeWork(runnable, null);
    }

    /**
     * The runnable runs on the worker thread, in order with the media jobs. Its runtime exceptions
     * become the completion's error.
     */
    @Override
    public void executeWork(final Runnable runnable, final MobileSync.CompletionListener completion) {
        checkClosed();
        final Handler listenerHandler = completion == null ? null : getListenerHandler();
        workHandler.post(() -> {
            MobileSyncException error = null;
            try {
                runnable.run();
            }
            catch (MobileSyncException e) {
                error = e;
            }
            catch (RuntimeException e) {
                error = new MobileSyncException(e);
            }
            // WORK has no case in the session callback's switch, so only the completion listener
            // hears about this job.
            defaultCompletionCallback(listenerHandler, completion, error, CallbackType.WORK);
        });
    }

    @Override
    public MobileSyncMatcherTask createMatcherTask() {
        return createMatcherTask(null);
    }

    @Override
    public MobileSyncMatcherTask createMatcherTask(MobileSync.MatchListener listener) {
        return createMatcherTask(listener, null);
    }

    /**
     * Always passes a listener handler, even when both listener and completion are null. The class
     * loader captured at construction goes to the task.
     */
    @Override
    public MobileSyncMatcherTask createMatcherTask(MobileSync.MatchListener listener, MobileSync.CompletionListener completion) {
        checkClosed();
        return new MobileSyncMatcherTaskImpl(this, getListenerHandler(), listener, completion, classloader);
    }

    @Override
    public MobileSyncGeneratorTask createGeneratorTask(File file) {
        return createGeneratorTask(file, "", Collections.emptyMap());
    }

    @Override
    public MobileSyncGeneratorTask createGeneratorTask(File file, String id, Map<String, String> metadata) {
        return createGeneratorTask(file, id, metadata, null);
    }

    @Override
    public MobileSyncGeneratorTask createGeneratorTask(File file, String id, Map<String, String> metadata, MobileSync.CompletionListener completion) {
        checkClosed();
        // An empty id and empty metadata are what the shorter overloads pass.
        return new MobileSyncGeneratorTaskImpl(this, file, id, metadata, getListenerHandler(), completion, classloader);
    }

    @Override
    public Iterable<MobileSyncTask> getTasks() {
        checkClosed();
        lock.lock();
        try {
            return new ArrayList<>(tasks);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public Iterable<MobileSyncTask> getTasks(MobileSyncTask.State state) {
        checkClosed();
        List<MobileSyncTask> list;
        lock.lock();
        try {
            list = new ArrayList<>();
            for (MobileSyncTask task : tasks) {
                if (task.getState() == state) list.add(task);
            }
        }
        finally {
            lock.unlock();
        }
        return list;
    }

    /**
     * Reuses callbackHandler when called on its looper's thread, and otherwise asks the context
     * provider for a new handler. Callers run this on the thread that made the request.
     */
    private Handler getListenerHandler() {
        return callbackHandler.getLooper().getThread() == Thread.currentThread() ? callbackHandler : getContextProvider().createHandler();
    }

    /**
     * listenerHandler is non-null whenever listener is non-null, because every caller creates it
     * when a completion is present. When both handlers are the same, the completion runs before
     * the session callback.
     */
    private void defaultCompletionCallback(Handler listenerHandler, final MobileSync.CompletionListener listener, final MobileSyncException error, final CallbackType ctype) {
        if (listener != null) listenerHandler.post(() -> listener.onCompletion(error));
        callbackHandler.post(() -> {
            switch (ctype) {
                case READ:
                    if (error == null) callback.onMediaReadingFinished(MobileSyncSessionImpl.this);
                    else callback.onMediaReadingFailed(MobileSyncSessionImpl.this, error);
                    break;
                case SELECT:
                    if (error == null) callback.onMediaSelectionFinished(MobileSyncSessionImpl.this);
                    else callback.onMediaSelectionFailed(MobileSyncSessionImpl.this, error);
                    break;
                case REGISTER:
                    if (error == null) callback.onMediaRegistrationFinished(MobileSyncSessionImpl.this);
                    else callback.onMediaRegistrationFailed(MobileSyncSessionImpl.this, error);
                    break;
                case UNREGISTER:
                    if (error == null) callback.onMediaUnregistrationFinished(MobileSyncSessionImpl.this);
                    else callback.onMediaUnregistrationFailed(MobileSyncSessionImpl.this, error);
                    break;
                case ARCHIVE:
                    if (error == null) callback.onArchivingFinished(MobileSyncSessionImpl.this);
                    else callback.onArchivingFailed(MobileSyncSessionImpl.this, error);
                    break;
                case EXTRACT:
                    if (error == null) callback.onExtractingFinished(MobileSyncSessionImpl.this);
                    else callback.onExtractingFailed(MobileSyncSessionImpl.this, error);
                    break;
                case MATCH:
                    if (error == null) callback.onMediaMatchingFinished(MobileSyncSessionImpl.this);
                    else callback.onMediaMatchingFailed(MobileSyncSessionImpl.this, error);
                    break;
                case LOAD:
                    if (error == null) callback.onLoadingFinished(MobileSyncSessionImpl.this);
                    else callback.onLoadingFailed(MobileSyncSessionImpl.this, error);
                    break;
                case SAVE:
                    if (error == null) callback.onSavingFinished(MobileSyncSessionImpl.this);
                    else callback.onSavingFailed(MobileSyncSessionImpl.this, error);
                    break;
            }
        });
    }

    /**
     * Collections are copied in one step, and other iterables are walked element by element. An
     * empty input yields an empty array.
     */
    private static String[] toArray(Iterable<String> list) {
        final List<String> outer;
        if (list instanceof Collection) {
            @SuppressWarnings("unchecked")
            final Collection<String> collection = (Collection<String>) list;
            outer = new ArrayList<>(collection);
        }
        else {
            outer = new ArrayList<>();
            for (String inner : list) {
                outer.add(inner);
            }
        }
        return outer.toArray(new String[0]);
    }

    @Override
    public String getDefaultArchiveExtension() {
        return "car";
    }

    /**
     * Selects which pair of SessionCallback methods fires on completion, and which per-item method
     * the inner callbacks call.
     */
    enum CallbackType {
        READ,
        SELECT,
        REGISTER,
        UNREGISTER,
        MATCH,
        ARCHIVE,
        EXTRACT,
        LOAD,
        SAVE,
        WORK
    }

    /**
     * Called by the library once per archived or extracted file. It returns true when both posts
     * were made, and false after a failure has been recorded in errorReporter.
     */
    private class DefaultFileCallback implements BeatgridFileCallback {
        final Handler listenerHandler;
        final MobileSync.FileListener listener;
        final CallbackType ctype;

        DefaultFileCallback(Handler listenerHandler, MobileSync.FileListener listener, CallbackType ctype) {
            this.listenerHandler = listenerHandler;
            this.listener = listener;
            this.ctype = ctype;
        }

        @Override
        public boolean fileCallback(long ctx, final String name) {
            boolean retval = false;
            try {
                final File file = new File(name);
                // The listener is posted only when present. The session callback is always posted.
                if (listener != null) listenerHandler.post(() -> listener.onFile(file));
                callbackHandler.post(() -> {
                    // Only ARCHIVE and EXTRACT are passed to this class. Any other type posts
                    // nothing to the session callback.
                    switch (ctype) {
                        case ARCHIVE:
                            callback.onFileArchived(MobileSyncSessionImpl.this, file);
                            break;
                        case EXTRACT:
                            callback.onFileExtracted(MobileSyncSessionImpl.this, file);
                            break;
                    }
                });
                retval = true;
            }
            catch (MobileSyncException e) {
                // Each catch wraps the reporter call, so no throwable escapes back into the
                // library from this callback.
                try {
                    errorReporter.exception(e);
                } catch (Throwable ignore) {
                }
            }
            catch (OutOfMemoryError e) {
                try {
                    errorReporter.error(e);
                } catch (Throwable ignore) {
                }
            }
            catch (Throwable t) {
                try {
                    errorReporter.exception(new MobileSyncException("Processing match failed.", t));
                } catch (Throwable ignore) {
                }
            }
            return retval;
        }
    }

    /**
     * Receives match batches from the library. Returning false signals that converting or posting
     * failed, and the cause is recorded in errorReporter.
     */
    private class DefaultMatchCallback implements BeatgridMatchCallback {
        final Handler listenerHandler;
        final MobileSync.MatchListener listener;

        DefaultMatchCallback(Handler listenerHandler, MobileSync.MatchListener listener) {
            this.listenerHandler = listenerHandler;
            this.listener = listener;
        }

        @Override
        public boolean matchCallback(long ctx, List<BeatgridMatch> matches) {
            boolean retval = false;
            try {
                final List<MobileSyncMatch> list = new ArrayList<>(matches.size());
                int pos = 0;
                // Each match is converted with its position and the batch size. Example: a batch
                // of three gets positions 0, 1 and 2, each with total 3.
                for (BeatgridMatch match : matches) {
                    list.add(MobileSyncConverters.convert(pos++, matches.size(), match));
                }
                // The list is complete before both posts, so the listener and the session callback
                // each see the whole batch in the same order.
                if (listener != null) listenerHandler.post(() -> {
                    for (MobileSyncMatch match : list) {
                        listener.onMatch(match);
                    }
                });
                callbackHandler.post(() -> {
                    for (MobileSyncMatch match : list) {
                        callback.onMediaMatched(MobileSyncSessionImpl.this, match);
                    }
                });
                retval = true;
            }
            catch (MobileSyncException e) {
                try {
                    errorReporter.exception(e);
                } catch (Throwable ignore) {
                }
            }
            catch (OutOfMemoryError e) {
                try {
                    errorReporter.error(e);
                } catch (Throwable ignore) {
                }
            }
            catch (Throwable t) {
                try {
                    errorReporter.exception(new MobileSyncException("Processing match failed.", t));
                } catch (Throwable ignore) {
                }
            }
            return retval;
        }
    }

    /**
     * Called by the library per media for read, select, register and unregister. The ctype chooses
     * which session callback method receives the converted media.
     */
    private class DefaultMediaCallback implements TaldaTixCallback {
        final Handler listenerHandler;
        final MobileSync.MediaListener listener;
        final CallbackType ctype;

        DefaultMediaCallback(Handler listenerHandler, MobileSync.MediaListener listener, CallbackType ctype) {
            this.listenerHandler = listenerHandler;
            this.listener = listener;
            this.ctype = ctype;
        }

        @Override
        public boolean mediaCallback(long ctx, TaldaTix media) {
            boolean retval = false;
            try {
                // Converted once, so the listener and the session callback receive the same
                // MobileSyncMedia instance.
                final MobileSyncMedia m = MobileSyncConverters.convert(media);
                if (listener != null) listenerHandler.post(() -> listener.onMedia(m));
                callbackHandler.post(() -> {
                    switch (ctype) {
                        case READ:
                            callback.onMediaRead(MobileSyncSessionImpl.this, m);
                            break;
                        case SELECT:
                            callback.onMediaSelected(MobileSyncSessionImpl.this, m);
                            break;
                        case REGISTER:
                            callback.onMediaRegistered(MobileSyncSessionImpl.this, m);
                            break;
                        case UNREGISTER:
                            callback.onMediaUnregistered(MobileSyncSessionImpl.this, m);
                            break;
                    }
                });
                retval = true;
            }
            catch (MobileSyncException e) {
                try {
                    errorReporter.exception(e);
                } catch (Throwable ignore) {
                }
            }
            catch (OutOfMemoryError e) {
                try {
                    errorReporter.error(e);
                } catch (Throwable ignore) {
                }
            }
            catch (Throwable t) {
                try {
                    errorReporter.exception(new MobileSyncException("Processing media failed.", t));
                } catch (Throwable ignore) {
                }
            }
            return retval;
        }
    }

    /**
     * Lets the archive job obtain its file list on the worker thread, with listing failures
     * surfacing as IOException.
     */
    private interface FileProvider {
        Iterable<File> getFiles() throws IOException;
    }
}

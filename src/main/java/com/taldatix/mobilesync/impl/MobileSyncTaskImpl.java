/*
 * Runs one audio-capture task through the READY, RUNNING, SUSPENDED and COMPLETED states for a
 * session and hands the captured PCM bytes to its subclass. The public resume, suspend and stop
 * calls go through performIf to the session's callback thread, where the current state picks the
 * action. resumeWhenReady prepares the recorder and posts the capture run to a private worker
 * thread, which calls runTask. callbackSample reads chunks from the capture object into a shared
 * ByteBuffer, hands them out, and blocks on a lock condition while suspended. The volatile stop
 * and suspend flags and suspendLock link the callback thread to the worker. Reaching COMPLETED
 * unregisters the task, reports the error and quits the worker looper.
 */
package com.taldatix.mobilesync.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.taldatix.ext.BeatgridAudioFormat;
import com.taldatix.ext.BeatgridSpectrumInterceptor;
import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncAnalyzer;
import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncExtensionException;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.mobilesync.MobileSyncTask;
import com.taldatix.mobilesync.provider.AudioContext;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses supply the default audio format and the activate, passivate, prepareTask, runTask and
 * cancelTask hooks; this base class owns the threads, the recorder and the state transitions.
 */
public abstract class MobileSyncTaskImpl implements MobileSyncTask {

    // Fallback action for performIf when the task is not in the expected state.
    private interface Otherwise extends Runnable {
    }

    final MobileSyncSessionImpl session;

    final Handler listenerHandler;

    /**
     * Collects failures from the analyzer wrapper and from callbackSample, so those failures are
     * reported rather than thrown into the audio path.
     */
    final MobileSyncErrorReporter<MobileSyncException> errorReporter;

    /**
     * Comes from the context provider in prepareCapturing and may rewrite, supply, drain or end
     * the sample stream; it is null when the provider returns none.
     */
    protected AudioContext.AudioVisitor audioVisitor;

    /**
     * Set by setAnalyzer; it returns 0 after a successful analysis and -1 after any failure.
     */
    BeatgridSpectrumInterceptor spectrumInterceptor;

    TaskCallback callback;

    /**
     * Chooses what interrupt does after a read error: stop the task when true, suspend it when
     * false.
     */
    private boolean failIfInterrupted;

    /**
     * Worker looper that runs startCapturing, runTask and stopCapturing off the callback thread.
     */
    private final Handler workHandler;

    /**
     * Guards the suspend flag and the condition the worker waits on while it is suspended.
     */
    private final Lock suspendLock;

    private final Condition suspendCondition;

    /**
     * Defaults to true when the property is empty, but it only takes effect on API level 23 and
     * above.
     */
    private final boolean captureNonBlocking;

    /**
     * When true, the worker never blocks on suspend. Audio keeps being read, and the bytes read
     * while suspended are returned negated.
     */
    private final boolean captureWhileSuspended;

    private final boolean captureClassOptional;

    /**
     * Null selects one of the built-in blocking or non-blocking capture classes.
     */
    private final Class<? extends MobileSyncAudioCapture> captureClass;

    private final boolean captureDebug;

    /**
     * True when the audio visitor is an AudioOverride. In that case the recorder is never read and
     * the visitor fills the sample buffer itself.
     */
    private boolean audioOverride;

    /**
     * Taken from the context provider. When set, trySuspend never blocks, and the first stop or
     * suspend makes the visitor drain before the stream ends.
     */
    private boolean drainAudioBuffer;

    /**
     * True while recordState.buffer still holds unread bytes from the last chunk; a new chunk is
     * read only when this is false.
     */
    private boolean readMode;

    /**
     * Holds the recorder, its format, its byte rate and the chunk buffer; the session may share it
     * when capture continues while stopped.
     */
    private RecordState recordState;

    /**
     * Volatile because the callback thread writes it and the worker thread polls it in
     * callbackSample.
     */
    private volatile boolean stop;

    private volatile boolean suspend;

    /**
     * Changed only by changeState, whose update runs through performIf on the callback thread.
     */
    private State state;

    private boolean interrupted;

    /**
     * Holds the first failure; finish keeps an earlier error rather than replacing it.
     */
    private MobileSyncException error;

    /**
     * Counts delivered bytes plus the bytes skipped after a suspension.
     */
    private int byteCount;

    private final MobileSync.CompletionListener completionListener;

    /**
     * Sample rate used for the single retry when the recorder rejects the default format.
     */
    private static final int FALLBACK_SAMPLE_RATE = 44100;

    /**
     * May be null, in which case getCaptureClass uses this class's own loader.
     */
    private final ClassLoader classloader;

    MobileSyncTaskImpl(MobileSyncSessionImpl session, Handler listenerHandler,
                       MobileSync.CompletionListener completionListener, ClassLoader classloader) {
        this.session = session;
        this.listenerHandler = listenerHandler;
        errorReporter = new MobileSyncErrorReporter<>();
        this.completionListener = completionListener;
        this.classloader = classloader;
        state = State.READY;

        // Each task gets its own worker thread, which shutdown later ends by quitting its looper.
        HandlerThread thread = session.getContextProvider().createHandlerThread("MobileSyncTask Worker");
        thread.start();

        workHandler = session.getContextProvider().createHandler(thread);

        suspendLock = new ReentrantLock();
        suspendCondition = suspendLock.newCondition();

        String property;
        property = session.getProperty("mobilesync.capture_non_blocking");
        // An empty property means true here, whereas the other boolean properties default to false
        // through parseBoolean.
        captureNonBlocking = property.isEmpty() || Boolean.parseBoolean(property);

        property = session.getProperty("mobilesync.capture_while_suspended");
        captureWhileSuspended = Boolean.parseBoolean(property);

        property = session.getProperty("mobilesync.capture_class_optional");
        captureClassOptional = Boolean.parseBoolean(property);

        property = session.getProperty("mobilesync.capture_class");
        if (!property.isEmpty()) {
            // Loaded once per task; a missing class is fatal unless capture_class_optional was
            // read above, which is why that property is parsed first.
            captureClass = getCaptureClass(property);
        } else {
            captureClass = null;
        }

        property = session.getProperty("mobilesync.capture_debug");
        captureDebug = Boolean.parseBoolean(property);

        failIfInterrupted = true;

        // Registration comes last, after every final field has been assigned.
        session.registerTask(this);
    }

    @Override
    protected void finalize() throws Throwable {
        // Quitting the worker looper here ends its thread even if the task never reached
        // COMPLETED.
        super.finalize();
        shutdown();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends MobileSyncAudioCapture> getCaptureClass(final String name) {
        return AccessController.doPrivileged(new PrivilegedAction<Class<? extends MobileSyncAudioCapture>>() {
            @Override
            public Class<? extends MobileSyncAudioCapture> run() {
                ClassLoader classLoader = classloader;
                if (classLoader == null) {
                    classLoader = getClass().getClassLoader();
                }
                try {
                    return (Class<MobileSyncAudioCapture>) classLoader.loadClass(name);
                } catch (ClassNotFoundException e) {
                    if (!captureClassOptional) {
                        throw new MobileSyncExtensionException(String.format("Audio capture class not found: %s", name));
                    }
                    if (isDebugEnabled()) {
                        Log.d("MobileSyncTask", "Failed to load custom audio capture class.", e);
                    }
                } catch (RuntimeException | Error e) {
                    if (!captureClassOptional) {
                        throw new MobileSyncExtensionException(String.format("Failed to load capture class: %s", name), e);
                    }
                    if (isDebugEnabled()) {
                        Log.d("MobileSyncTask", "Failed to load capture class.", e);
                    }
                }
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private MobileSyncAudioCapture newAudioCaptureInstance() {
        if (captureClass != null) {
            if (isDebugEnabled()) {
                Log.d("MobileSyncTask", "Using custom audio capturing.");
            }
            MobileSyncAudioCapture capture = AccessController.doPrivileged(
                    (PrivilegedAction<MobileSyncAudioCapture>) () -> {
                        Map properties = session.getProperties();

                        try {
                            try {
                                Constructor<MobileSyncAudioCapture> constructor =
                                        (Constructor<MobileSyncAudioCapture>) captureClass.getConstructor(Map.class);

                                return constructor.newInstance(properties);
                            } catch (NoSuchMethodException e) {
                                try {
                                    // Copies the session properties into a Properties object for
                                    // capture classes that declare a Properties constructor
                                    // instead of a Map one.
                                    Properties propertiesCopy = new Properties();
                                    for (Map.Entry<String, String> entry : session.getProperties().entrySet()) {
                                        propertiesCopy.setProperty(entry.getKey(), entry.getValue());
                                    }
                                    Constructor<MobileSyncAudioCapture> constructor =
                                            (Constructor<MobileSyncAudioCapture>) captureClass.getConstructor(Properties.class);

                                    return constructor.newInstance(propertiesCopy);
                                } catch (NoSuchMethodException ignore) {
                                    return captureClass.newInstance();
                                }
                            }
                        } catch (Throwable e) {
                            if (captureClassOptional) {
                                if (isDebugEnabled()) {
                                    Log.d("MobileSyncTask", "Failed to create capture class.", e);
                                }
                            } else {
                                throw new MobileSyncExtensionException("Failed to create capture class.", e);
                            }
                        }
                        return null;
                    });
            // A null result from an optional class falls through to the built-in captures below.
            if (capture != null) {
                return capture;
            }
        }
        if (Build.VERSION.SDK_INT >= VERSION_CODES.M && captureNonBlocking) {
            if (isDebugEnabled()) {
                Log.d("MobileSyncTask", "Using non-blocking audio capturing.");
            }
            return new NonBlockingMobileSyncAudioCapture();
        }
        if (isDebugEnabled()) {
            Log.d("MobileSyncTask", "Using blocking audio capturing.");
        }
        return new BlockingMobileSyncAudioCapture();
    }

    private boolean isDebugEnabled() {
        return session.isDebug();
    }

    final boolean isStopping() {
        return stop;
    }

    @Override
    public final void setFailIfInterrupted(boolean mode) {
        failIfInterrupted = mode;
    }

    @Override
    public final boolean failIfInterrupted() {
        return failIfInterrupted;
    }

    @Override
    public final MobileSyncSession getSession() {
        return session;
    }

    @Override
    public final State getState() {
        return state;
    }

    @Override
    public final boolean isInterrupted() {
        return interrupted;
    }

    @Override
    public final MobileSyncException getError() {
        return error;
    }

    @Override
    public final void resume() {
        // activate runs at once on the calling thread, before the state decides what happens; the
        // last fallback calls passivate to undo it when the task is neither READY nor SUSPENDED.
        activate(true);

        performIf(State.READY, resumeWhenReady(),
                (Otherwise) () ->
                        performIf(State.SUSPENDED, resumeWhenSuspended(),
                                (Otherwise) this::passivate));
    }

    @Override
    public final void suspend() {
        // A call in any state other than RUNNING has no effect.
        performIf(State.RUNNING, suspendWhenRunning());
    }

    @Override
    public final void stop() {
        // Picks the stop action for READY, RUNNING or SUSPENDED; a COMPLETED task is left alone.
        performIf(State.READY, stopWhenReady(),
                (Otherwise) () ->
                        performIf(State.RUNNING, stopWhenRunning(),
                                (Otherwise) () ->
                                        performIf(State.SUSPENDED, stopWhenSuspended())));
    }

    @Override
    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setAnalyzer(final MobileSyncAnalyzer analyzer) {
        // Passing null clears the interceptor. Otherwise every analyzer failure, including
        // OutOfMemoryError, goes to the error reporter and yields -1.
        spectrumInterceptor = analyzer == null ? null : (apiContext, data) -> {
            try {
                analyzer.analyze(data);
                return 0;
            } catch (MobileSyncException e) {
                try {
                    errorReporter.exception(e);
                } catch (Throwable ignore) {
                }
            } catch (OutOfMemoryError e) {
                try {
                    errorReporter.error(e);
                } catch (Throwable ignore) {
                }
            } catch (Throwable e) {
                try {
                    errorReporter.exception(new MobileSyncException(e));
                } catch (Throwable ignore) {
                }
            }
            return -1;
        };
    }

    /**
     * Blocks the worker while the task is suspended. It returns the number of bytes the recorder
     * would have produced during the wait, at least 1, or 0 when it did not block. It never blocks
     * when a drain is pending, when capturing while suspended, or when the last pass delivered
     * bytes.
     */
    private int trySuspend(int byteCount) throws InterruptedException {
        if (drainAudioBuffer) {
            return 0;
        }
        if (captureWhileSuspended) {
            return 0;
        }
        if (byteCount > 0) {
            return 0;
        }
        if (suspend) {
            suspendLock.lock();
            try {
                // Checked again under the lock because resume may clear the flag between the
                // unlocked check and lock().
                if (suspend) {
                    long start = System.currentTimeMillis();

                    // passivate runs before the state becomes SUSPENDED.
                    passivate();
                    try {
                        changeState(State.RUNNING, State.SUSPENDED);

                        do {
                            // The loop covers spurious wakeups; only a cleared suspend flag, set
                            // by resume or stop, ends the wait.
                            suspendCondition.await();
                        } while (suspend);
                    } finally {
                        // After a stop during suspension the state stays SUSPENDED and
                        // activate(false) is called, so the worker's finish(SUSPENDED) later
                        // completes the task.
                        if (stop) {
                            activate(false);
                        } else {
                            changeState(State.SUSPENDED, State.RUNNING);
                        }
                    }

                    // Number of bytes that would have been captured while suspended.
                    float sleep = Math.max(1.0f, (System.currentTimeMillis() - start) * recordState.bytesPerSecond / 1000.0f);

                    // For example, 500 ms at 88200 bytes per second gives 44100, which
                    // callbackSample returns as -44100.
                    return (int) sleep;
                }
            } finally {
                suspendLock.unlock();
            }
        }
        return 0;
    }

    /**
     * Fills sampleBuffer and returns how many bytes it holds. A negative value is a count of bytes
     * to skip, either after a suspension or while capturing during a suspension. 0 means end of
     * stream or a failure, which is sent to errorReporter rather than thrown.
     */
    final int callbackSample(byte[] sampleBuffer) {
        try {
            int samplesRead;
            int limit;

            do {
                boolean read = false;
                samplesRead = 0;
                limit = 0;

                try {
                    // The first stop or suspend with draining enabled asks the visitor to drain
                    // once, so its pending output is still handed out before the stream ends.
                    if ((stop || suspend) && drainAudioBuffer) {
                        readMode = true;
                        drainAudioBuffer = false;

                        if (audioVisitor != null) {
                            audioVisitor.drain();
                        }
                    } else if (!stop && (captureWhileSuspended || !suspend) && !readMode) {
                        // A new chunk is read only once the previous one is fully handed out
                        // (readMode false), and none after a stop, so the loop below ends.
                        recordState.buffer.clear();
                        readMode = true;

                        if (!audioOverride) {
                            recordState.audioCapture.read(recordState.buffer);
                        }

                        // Flipping sets the buffer's limit to the bytes just read and its position
                        // to 0, so remaining() below is the chunk size.
                        recordState.buffer.flip();
                    }
                    if (readMode) {
                        samplesRead = recordState.buffer.remaining();
                        // For example, a 4096-byte chunk and a 1024-byte sampleBuffer copy 1024
                        // bytes; readMode stays true and the next three calls hand out the other
                        // 3072.
                        limit = Math.min(sampleBuffer.length, samplesRead);

                        if (limit > 0) {
                            recordState.buffer.get(sampleBuffer, 0, limit);
                            read = true;
                        }
                        if (!recordState.buffer.hasRemaining()) {
                            readMode = false;
                        }
                        if (audioVisitor != null) {
                            // The visitor may change the data. A negative result ends the stream,
                            // a smaller count truncates the delivery, and a larger count (as with
                            // an override) is capped at sampleBuffer's length.
                            int visited = audioVisitor.visit(sampleBuffer, 0, limit);

                            if (visited < 0) {
                                throw new EOFException("End of stream.");
                            }
                            if (visited < limit) {
                                limit = visited;
                            } else {
                                limit = Math.min(sampleBuffer.length, visited);
                            }
                            read = limit > 0;
                            samplesRead = visited;
                        }
                    }
                } catch (EOFException e) {
                    // End of stream leaves the loop with 0 bytes, so the method returns 0.
                    samplesRead = 0;
                    limit = 0;
                    break;
                } catch (IOException e) {
                    // Other read errors interrupt the task only if it is RUNNING; the loop then
                    // carries on until stop ends it.
                    performIf(State.RUNNING, interrupt(e));
                }
                try {
                    int sleep = trySuspend(limit);

                    if (sleep != 0) {
                        byteCount += sleep;
                        if (captureDebug) {
                            Log.d("MobileSyncTask", "Capture: skipping " + sleep + " bytes.");
                        }
                        // Skipped bytes are returned negated and added to byteCount, so the count
                        // reflects the time spent suspended.
                        return -sleep;
                    }
                    // With nothing to deliver, the worker waits about as long as the recorder
                    // needs to fill sampleBuffer; for example, 4096 bytes at 88200 bytes per
                    // second waits 46 ms.
                    if (!read && limit == 0) {
                        int time = (int) ((float) sampleBuffer.length / recordState.audioCapture.getBytesPerSecond() * 1000.0f);

                        Thread.sleep(time);
                    }
                } catch (InterruptedException e) {
                    // Do nothing
                }
            } while (limit == 0 && (!stop || drainAudioBuffer));

            // Bytes captured during a suspension are returned negated and are left out of
            // byteCount.
            if (suspend && captureWhileSuspended) {
                return -limit;
            }
            byteCount += limit;
            if (captureDebug) {
                // Logs at most the first 16 bytes as hex, with an ellipsis when more were
                // delivered.
                Log.d("MobileSyncTask", "Capture: read [" + encodeHexString(sampleBuffer, 0,
                        Math.min(16, limit)) + (limit > 16 ? "..." : "") + "] (" + limit + " bytes).");
            }
            return limit;
        } catch (MobileSyncException e) {
            try {
                errorReporter.exception(e);
            } catch (Throwable ignore) {
            }
        } catch (OutOfMemoryError e) {
            try {
                errorReporter.error(e);
            } catch (Throwable ignore) {
            }
        } catch (Throwable e) {
            try {
                errorReporter.exception(new MobileSyncException("Capturing audio failed. Please check your App configuration.", e));
            } catch (Throwable ignore) {
            }
        }
        // Reached only after an exception was caught and reported; end of stream returns earlier.
        if (captureDebug) {
            Log.d("MobileSyncTask", "Capture: unexpected end of stream.");
        }
        return 0;
    }

    private void performIf(final State state, final Runnable runnable) {
        performIf(state, runnable, null);
    }

    /**
     * Runs at once when the caller is on the callback looper's thread, and otherwise posts there.
     * The state is tested when the runnable runs, not when performIf is called, and otherwise
     * (which may be null) runs on a mismatch.
     */
    private void performIf(final State state, final Runnable runnable, final Runnable otherwise) {
        Runnable perform = () -> {
            if (MobileSyncTaskImpl.this.state == state) {
                if (runnable != null) {
                    runnable.run();
                }
            } else if (otherwise != null) {
                otherwise.run();
            }
        };
        if (session.getCallbackHandler().getLooper().getThread() == Thread.currentThread()) {
            perform.run();
        } else {
            session.getCallbackHandler().post(perform);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void shutdown() {
        // quitSafely lets messages that are already due finish before the worker looper stops.
        workHandler.getLooper().quitSafely();
    }

    /**
     * Changes the state only if it still equals prevState when the runnable runs. Listeners are
     * told in a later post, using the callback captured at the moment of the change.
     */
    private void changeState(final State prevState, final State state) {
        performIf(prevState, () -> {
            MobileSyncTaskImpl.this.state = state;

            final TaskCallback callback = MobileSyncTaskImpl.this.callback;

            session.getCallbackHandler().post(() -> {
                if (callback != null) {
                    callback.onStateChange(MobileSyncTaskImpl.this, prevState, state);
                }
                // Reads the current state at post time; on COMPLETED it unregisters the task,
                // reports the error to the completion listener, and always quits the worker.
                if (MobileSyncTaskImpl.this.state == State.COMPLETED) {
                    try {
                        session.unregisterTask(MobileSyncTaskImpl.this);
                        if (completionListener != null) {
                            completionListener.onCompletion(error);
                        }
                    } finally {
                        shutdown();
                    }
                }
            });
        });
    }

    /**
     * Requires the RECORD_AUDIO permission. When capture continues while stopped, the session's
     * lock guards one shared RecordState that is created once and reused with its buffer cleared;
     * otherwise each task creates its own. It then gets the audio visitor and calls prepareTask,
     * wrapping every failure in a MobileSyncException.
     */
    private void prepareCapturing() {
        try {
            ContextProvider contextProvider = session.getContextProvider();

            if (contextProvider.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                if (session.isCaptureWhileStopped()) {
                    session.getLock().lock();
                    try {
                        if (session.getRecordState() == null) {
                            recordState = createRecordState(contextProvider);
                            session.setRecordState(recordState);
                        } else {
                            recordState = session.getRecordState();
                            resetCapturing();
                        }
                    } finally {
                        session.getLock().unlock();
                    }
                } else {
                    recordState = createRecordState(contextProvider);
                }

                byteCount = 0;

                BeatgridAudioFormat audioFormat = recordState.audioFormat;

                if (isDebugEnabled()) {
                    Log.d("MobileSyncTask", String.format("Capturing sampleRate: %d Hz sampleSize: %d bit channels: %d.",
                            (int) audioFormat.getSampleRate(),
                            audioFormat.getSampleSizeInBits(),
                            audioFormat.getChannels()));
                }

                // The visitor receives Android constants: one channel maps to mono and any other
                // count to stereo, and 8 bits maps to PCM 8-bit and any other size to PCM 16-bit.
                audioOverride = (audioVisitor = contextProvider.getAudioVisitor(

                        (int) audioFormat.getSampleRate(),

                        audioFormat.getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO :
                                AudioFormat.CHANNEL_IN_STEREO,

                        audioFormat.getSampleSizeInBits() == 8 ? AudioFormat.ENCODING_PCM_8BIT :
                                AudioFormat.ENCODING_PCM_16BIT)) instanceof AudioContext.AudioOverride;

                drainAudioBuffer = contextProvider.drainAudioBuffer();

                prepareTask(audioFormat);
            } else {
                throw new SecurityException("Permission denied (missing RECORD_AUDIO permission)");
            }
        } catch (SecurityException | IOException e) {
            throw new MobileSyncException(e);
        } catch (MobileSyncException e) {
            throw e;
        } catch (Throwable e) {
            throw new MobileSyncException("Caught exception from recording hardware.", e);
        }
    }

    /**
     * Initialises a capture with the subclass's default format. If that throws IOException, it
     * retries once with a new capture at 44100 Hz; when the default is already 44100 Hz or the
     * retry fails, the first exception is thrown. The format, byte rate and direct buffer size are
     * taken from the capture that succeeded.
     */
    private RecordState createRecordState(ContextProvider contextProvider) throws IOException {
        MobileSyncAudioFormat format = MobileSyncConverters.convert(getDefaultAudioFormat());
        MobileSyncAudioCapture audioCapture;

        try {
            audioCapture = newAudioCaptureInstance();
            audioCapture.init(contextProvider, format);
        } catch (IOException e) {
            if (format.getSampleRate() == FALLBACK_SAMPLE_RATE) {
                throw e;
            }
            format = new MobileSyncAudioFormat(format.getChannels(), FALLBACK_SAMPLE_RATE,
                    format.getSampleSizeInBits(), format.isSigned(), format.isBigEndian());
            try {
                audioCapture = newAudioCaptureInstance();
                audioCapture.init(contextProvider, format);
            } catch (IOException ignore) {
                throw e;
            }
        }

        BeatgridAudioFormat audioFormat = MobileSyncConverters.convert(audioCapture.getAudioFormat());

        int bytesPerSecond = audioCapture.getBytesPerSecond();
        ByteBuffer buffer = ByteBuffer.allocateDirect(audioCapture.getRecommendedBufferSize());

        return new RecordState(audioCapture, audioFormat, bytesPerSecond, buffer);
    }

    private void startCapturing() {
        try {
            recordState.audioCapture.start();
        } catch (MobileSyncException e) {
            throw e;
        } catch (Throwable e) {
            throw new MobileSyncException("Caught exception from recording hardware.", e);
        }
    }

    private void resetCapturing() {
        recordState.buffer.clear();
    }

    /**
     * Runtime failures from the recorder are wrapped as MobileSyncException so the resume and
     * suspend handlers can catch them.
     */
    private void resumeCapturing() {
        try {
            recordState.audioCapture.resume();
        } catch (MobileSyncException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new MobileSyncException("Caught exception from recording subsystem.", e);
        }
    }

    private void suspendCapturing() {
        try {
            recordState.audioCapture.suspend();
        } catch (MobileSyncException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new MobileSyncException("Caught exception from recording subsystem.", e);
        }
    }

    private void stopCapturing() {
        // Skipped when capture continues while stopped, so a recorder shared through the session
        // keeps running after this task ends.
        if (!session.isCaptureWhileStopped()) {
            try {
                recordState.audioCapture.stop();
            } catch (MobileSyncException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new MobileSyncException("Caught exception from recording subsystem.", e);
            } finally {
                // The visitor is closed even if stopping the recorder threw.
                try {
                    if (audioVisitor != null) {
                        audioVisitor.close();
                    }
                } catch (MobileSyncException e) {
                    throw e;
                } catch (IOException e) {
                    throw new MobileSyncException("Audio visitor threw exception.", e);
                } catch (RuntimeException e) {
                    throw new MobileSyncException("Caught exception from recording subsystem.", e);
                }
            }
        }
    }

    @SuppressWarnings("UnusedAssignment")
    private Runnable resumeWhenReady() {
        return () -> {
            // In test mode, with capture while suspended, more than one user of the session is
            // rejected.
            if (session.isTest() && captureWhileSuspended) {
                session.getLock().lock();
                try {
                    if (session.getUseCount() > 1) {
                        throw new IllegalStateException(
                                "Concurrent tasks not allowed in this mode."
                        );
                    }
                } finally {
                    session.getLock().unlock();
                }
            }

            boolean perform = false;

            try {
                prepareCapturing();

                if (isDebugEnabled()) {
                    Log.d("MobileSyncTask", String.format("Capturing %d bytes per second.", (int) recordState.bytesPerSecond));
                }

                workHandler.post(() -> {
                    boolean prepared = false;

                    try {
                        try {
                            startCapturing();

                            prepared = true;

                            // Posted, not direct: the state becomes RUNNING on the callback
                            // thread, possibly after runTask has started.
                            changeState(State.READY, State.RUNNING);
                            try {
                                runTask();
                            } finally {
                                if (isDebugEnabled()) {
                                    Log.d("MobileSyncTask", String.format("Task processed %d bytes.", byteCount));
                                }
                                stopCapturing();
                            }
                        } finally {
                            passivate();
                        }
                    } catch (Throwable e) {
                        // Only MobileSyncException is recorded as the task's error; any other
                        // throwable completes the task without one and is then rethrown on the
                        // worker thread.
                        MobileSyncException failure = e instanceof MobileSyncException ? (MobileSyncException) e : null;

                        // Once the recorder has started, the task may be RUNNING or SUSPENDED;
                        // before that it is still READY.
                        if (prepared) {
                            performIf(State.RUNNING, finish(State.RUNNING, failure),
                                    finish(State.SUSPENDED, failure));
                        } else {
                            performIf(State.READY, finish(State.READY, failure));
                        }
                        if (failure == null) {
                            throw e;
                        }
                        return;
                    }
                    // A suspension that ended in a stop leaves the state SUSPENDED, so either
                    // state is completed here.
                    performIf(State.RUNNING, finish(State.RUNNING, null),
                            finish(State.SUSPENDED, null));
                });

                perform = true;
            } catch (MobileSyncException e) {
                error = e;
            } finally {
                if (!perform) {
                    passivate();

                    changeState(State.READY, State.COMPLETED);
                }
            }
        };
    }

    private Runnable resumeWhenSuspended() {
        // Clears the previous interrupt and error, and resumes the recorder unless capture never
        // paused. On failure it cancels the task and sets stop so the woken worker winds down. The
        // worker waiting in trySuspend is always woken.
        return () -> {
            boolean resume = false;

            try {
                interrupted = false;
                error = null;
                try {
                    if (!captureWhileSuspended) {
                        resumeCapturing();
                    } else {
                        passivate();
                    }
                    resume = true;
                    if (session.isTest() && captureWhileSuspended) {
                        session.getLock().lock();
                        try {
                            if (session.getUseCount() > 1) {
                                throw new IllegalStateException(
                                        "Concurrent tasks not allowed in this mode."
                                );
                            }
                        } finally {
                            session.getLock().unlock();
                        }
                    }
                } catch (MobileSyncException e) {
                    error = e;
                    try {
                        cancelTask();
                    } catch (Exception ignore) {
                    }
                }
            } finally {
                stop = !resume;

                suspendLock.lock();
                try {
                    suspend = false;
                    suspendCondition.signal();
                } finally {
                    suspendLock.unlock();
                }
                // With capture while suspended, the worker never blocked in trySuspend, so the
                // move back to RUNNING happens here.
                if (captureWhileSuspended && resume) {
                    changeState(State.SUSPENDED, State.RUNNING);
                }
            }
        };
    }

    private Runnable suspendWhenRunning() {
        // Pauses the recorder unless capture continues while suspended, then sets the flag; the
        // worker blocks on its next empty pass through trySuspend. If pausing fails, the task is
        // cancelled and completed with that error.
        return () -> {
            if (!suspend) {
                try {
                    if (!captureWhileSuspended) {
                        suspendCapturing();
                    }

                    suspendLock.lock();
                    try {
                        suspend = true;
                    } finally {
                        suspendLock.unlock();
                    }
                    // The worker does not block in this mode, so the change to SUSPENDED is made
                    // here.
                    if (captureWhileSuspended) {
                        changeState(State.RUNNING, State.SUSPENDED);
                    }
                } catch (MobileSyncException e) {
                    error = e;
                    try {
                        cancelTask();
                    } catch (Exception ignore) {
                    } finally {
                        changeState(State.RUNNING, State.COMPLETED);
                    }
                }
            }
        };
    }

    private Runnable stopWhenReady() {
        // Nothing was started yet, so the task completes directly from READY.
        return () -> {
            if (!stop) {
                stop = true;

                changeState(State.READY, State.COMPLETED);
            }
        };
    }

    private Runnable stopWhenRunning() {
        // Setting the flag makes callbackSample's loop end; the recorder is also stopped here only
        // when the session asks for an inline stop.
        return () -> {
            if (!stop) {
                stop = true;

                if (session.isCaptureStopInline()) {
                    stopCapturing();
                }
            }
        };
    }

    /**
     * The waiting worker is woken with stop already set, so trySuspend calls activate(false) and
     * the run ends in SUSPENDED.
     */
    private Runnable stopWhenSuspended() {
        return () -> {
            if (!stop) {
                stop = true;

                suspendLock.lock();
                try {
                    suspend = false;
                    suspendCondition.signal();
                } finally {
                    suspendLock.unlock();
                }
                if (session.isCaptureStopInline()) {
                    stopCapturing();
                }
            }
        };
    }

    /**
     * Ignored once stopping. Otherwise it records the read error and calls stop or suspend, which
     * go through performIf again.
     */
    private Runnable interrupt(final IOException e) {
        return () -> {
            if (!stop) {
                interrupted = true;
                error = new MobileSyncException(e);

                if (failIfInterrupted) {
                    stop();
                } else {
                    suspend();
                }
            }
        };
    }

    /**
     * Keeps an earlier error, such as one set by interrupt, over the failure passed in.
     */
    private Runnable finish(final State state, final MobileSyncException e) {
        return () -> {
            if (error == null) {
                error = e;
            }
            changeState(state, State.COMPLETED);
        };
    }

    /**
     * Writes two lowercase hex digits per byte, so a byte of -91 becomes "a5"; callers pass offset
     * 0, so length is the byte count.
     */
    private String encodeHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();

        for (int n = offset; n < length; n++) {
            sb.append(Character.forDigit((data[n] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(data[n] & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Format tried first when creating the recorder; its sample rate may be replaced by 44100 on
     * the retry.
     */
    protected abstract BeatgridAudioFormat getDefaultAudioFormat();

    /**
     * resume calls this with true before the state is checked, and trySuspend calls it with false
     * when a stop ends a suspension.
     */
    protected abstract void activate(boolean seek);

    /**
     * Called when capture ends or a suspension starts, and to undo activate when resume does not
     * apply.
     */
    protected abstract void passivate();

    /**
     * Receives the format the recorder actually uses, after the audio visitor is set.
     */
    protected abstract void prepareTask(BeatgridAudioFormat format);

    /**
     * Runs on the worker thread between startCapturing and stopCapturing; its return lets the task
     * finish.
     */
    protected abstract void runTask();

    /**
     * Called when resuming or suspending the recorder fails; any exception it throws is ignored.
     */
    protected abstract void cancelTask();
}

/*
 * Captures PCM audio from an Android AudioRecord on a dedicated thread and hands it to the
 * consumer through two lock-free queues of direct buffers. init settles the format, sizes and
 * allocates the buffers and creates the thread. start begins recording and launches the thread,
 * which takes an empty buffer from readQueue, fills it and puts it on writeQueue. read drains
 * writeQueue into the caller's buffer and returns each buffer to readQueue. suspend, resume and
 * stop talk to the thread through volatile flags and a lock with a condition, and they start and
 * finish the record-audio app operation on newer platform versions.
 */
package com.taldatix.mobilesync.impl;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements a {@link MobileSyncAudioCapture} using {@link android.media.AudioRecord}.
 *
 * <h2>Main features</h2>
 * <ul>
 * <li>Provides public API for starting/stopping/suspending audio capture.
 * <li>A private thread takes care of reading samples from hardware.
 * <li>Supports {@link #suspend suspend} / {@link #resume resume} of the capture.
 * </ul>
 */
final class BlockingMobileSyncAudioCapture implements MobileSyncAudioCapture {
    /**
     * Sets both the number of read buffers and, through getRecommendedBufferSize, the size
     * multiplier.
     */
    private static final int DEFAULT_QUEUE_COUNT = 128;

    /**
     * Number of direct buffers allocated in init, each bufferSize bytes long.
     */
    private final int queueCount;
    /**
     * Empty buffers waiting for the capture thread to fill them; read and the thread itself put
     * buffers back here.
     */
    private final Queue<ByteBuffer> readQueue;
    /**
     * Filled buffers whose limit marks the bytes captured, waiting for read to copy them out.
     */
    private final Queue<ByteBuffer> writeQueue;
    /**
     * Lets the capture thread wait while suspended; resume and stop signal it while holding
     * suspendLock.
     */
    private final Condition suspendCondition;
    private final Lock suspendLock;

    private Thread captureThread;
    private ContextProvider contextProvider;
    private int bytesPerSecond;
    /**
     * Set by suspend and also by the thread after a negative read; cleared by resume and stop.
     */
    private volatile boolean suspend;
    /**
     * Set only by stop; ends the capture loop.
     */
    private volatile boolean stopped;
    /**
     * Raised by the thread on a capture error and reported to the consumer as an IOException by
     * read.
     */
    private volatile boolean failed;
    /**
     * True between a successful startOp and its finishOp, so finishAppOps only ends an operation
     * that was started.
     */
    private boolean appOpsStarted;
    /**
     * Volatile because stop clears it after joining the thread while other calls read it.
     */
    private volatile AudioRecord audioRecord;
    /**
     * Twice the hardware minimum; it is the size of each queued buffer and of each hardware read.
     */
    private int bufferSize;
    private MobileSyncAudioFormat audioFormat;

    /**
     * Construct a new BlockingMobileSyncAudioCapture instance.
     */
    public BlockingMobileSyncAudioCapture() {
        this(DEFAULT_QUEUE_COUNT);
    }

    /**
     * Construct a new BlockingMobileSyncAudioCapture instance.
     *
     * @param queueCount The number of read buffers to allocate.
     */
    public BlockingMobileSyncAudioCapture(int queueCount) {
        // The queues are concurrent because the capture thread and the consumer use them without
        // taking a lock.
        this.queueCount = queueCount;
        readQueue = new ConcurrentLinkedQueue<>();
        writeQueue = new ConcurrentLinkedQueue<>();
        suspendLock = new ReentrantLock();
        suspendCondition = suspendLock.newCondition();
    }

    @Override
    public void init(ContextProvider contextProvider, MobileSyncAudioFormat defaultAudioFormat)
            throws IOException {
        this.contextProvider = contextProvider;
        int audioSource = contextProvider.getAudioSource();
        int sampleRateInHz = defaultAudioFormat.getSampleRate();
        // Any channel count other than 1 becomes stereo, and any sample size other than 8 bits
        // becomes 16-bit PCM.
        int channelConfig = (defaultAudioFormat.getChannels() == 1)
                ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int audioFormat = (defaultAudioFormat.getSampleSizeInBits() == 8)
                ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        // The provider may substitute another rate, so the stored format is rebuilt from the
        // values actually used, with byte order taken from the platform.
        sampleRateInHz = contextProvider.getSampleRateInHz(
                audioSource, sampleRateInHz, channelConfig, audioFormat);
        this.audioFormat = new MobileSyncAudioFormat(
                (channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2,
                sampleRateInHz,
                (audioFormat == AudioFormat.ENCODING_PCM_8BIT) ? 8 : 16,
                defaultAudioFormat.isSigned(),
                ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
        
        // Calculate average bytes per second for the particular configuration.
        bytesPerSecond = this.audioFormat.getSampleRate() * this.audioFormat.getChannels()
                * this.audioFormat.getSampleSizeInBits() / 8;

        // SecurityException and IllegalArgumentException raised by the AudioRecord calls are
        // turned into IOException so init has a single failure type.
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                throw new IOException(String.format(
                        "Sample rate %d not supported by hardware.", sampleRateInHz));
            }
            if (minBufferSize == AudioRecord.ERROR) {
                throw new IOException(String.format(
                        "Cannot query hardware for sample rate %d.", sampleRateInHz));
            }
            // For example, a minimum of 3584 bytes gives 7168-byte buffers, and the AudioRecord
            // gets ten times that, 71680 bytes, as its internal buffer.
            bufferSize = 2 * minBufferSize;
            
            // Create audio record.
            audioRecord = new AudioRecord(
                    audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize * 10);
            // A record that failed to initialize is released and the field cleared, so later
            // start, suspend and resume calls fail with "Audio record not available".
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                throw new IOException("Failed to acquire hardware resources for capturing.");
            }
        } catch (SecurityException exc) {
            // Invalid permission.
            throw new IOException("Audio recording permission was not granted", exc);
        } catch (IllegalArgumentException exc) {
            // Invalid configuration.
            throw new IOException("Invalid recording configuration.", exc);
        }

        // Allocate read buffers.
        for (int i = 0; i < queueCount; ++i) {
            // Total memory is queueCount times bufferSize, for example 128 × 7168 = 917504 bytes.
            readQueue.offer(ByteBuffer.allocateDirect(bufferSize));
        }

        // Create thread for reading samples.
        captureThread = newCaptureThread();
    }

    /**
     * The thread is only created here; start launches it.
     */
    private Thread newCaptureThread() {
        return new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // Runs until stop sets stopped, or until a failure breaks out of the loop.
                while (!stopped) {
                    // Get empty read buffer.
                    ByteBuffer buffer = readQueue.poll();
                    // No empty buffer means the consumer has fallen behind; the thread waits about
                    // one buffer's playtime, for example 7168 / 88200 × 1000 ≈ 81 ms at 44100 Hz
                    // mono 16-bit.
                    if (buffer == null) {
                        Log.w("MobileSyncAudioCapture", "Buffer overflow");

                        // Wait for the necessary time to consume the whole buffer before continuing.
                        try {
                            Thread.sleep((int) ((float) bufferSize / getBytesPerSecond() * 1000.0f));
                        } catch (InterruptedException ignored) {
                            // Ignore interrupts.
                        }
                    } else {
                        int read = audioRecord.read(buffer, buffer.remaining());
                        // A negative result counts as a failure only when neither stop nor suspend
                        // caused it. Setting suspend parks the loop until resume or stop instead
                        // of letting it spin on errors.
                        if (read < 0) {
                            failed = !stopped && !suspend;
                            suspend = suspend || !stopped; // to pause reading loop.
                            ((Buffer) buffer).clear();
                            readQueue.offer(buffer);
                        } else if (read == 0) {
                            // Zero bytes read into a buffer that has room is a failure unless
                            // stopping or suspended, and it ends the thread.
                            if (buffer.limit() != 0) {
                                failed = !stopped && !suspend;
                                if (failed) {
                                    Log.d("MobileSyncAudioCapture", "Failed to capture audio.");
                                    break;
                                }
                            }
                            ((Buffer) buffer).clear();
                            // Add back empty buffer to read queue.
                            readQueue.offer(buffer);
                        } else {
                            // A positive count for a zero-limit buffer is treated as inconsistent,
                            // so the thread sets failed and exits.
                            if (buffer.limit() == 0) {
                                Log.e("MobileSyncAudioCapture", "Assertion failed: buffer limit should be 0.");
                                failed = true;
                                break;
                            }
                            ((Buffer) buffer).limit(read);
                            // Setting the limit to the count marks the captured bytes as the
                            // buffer's remaining content for read.
                            writeQueue.offer(buffer);
                        }
                    }

                    // Check if we should suspend the capture.
                    if (suspend) {
                        suspendLock.lock();
                        try {
                            if (suspend) {
                                try {
                                    while (suspend) {
                                        suspendCondition.await();
                                    }
                                } catch (InterruptedException ignored) {
                                    // Do nothing.
                                }
                            }
                        } finally {
                            suspendLock.unlock();
                        }
                    }
                }
            } catch (RuntimeException exc) {
                // The exception is logged and rethrown, ending the thread; the finally block logs
                // the exit in every case.
                Log.w("MobileSyncAudioCapture", "Unexpected exception.", exc);
                throw exc;
            } finally {
                Log.d("MobileSyncAudioCapture", "Audio capture thread finished.");
            }
        },
        "MobileSyncAudioCapture"
        );
    }

    @Override
    public MobileSyncAudioFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public int getRecommendedBufferSize() {
        // Always scales by DEFAULT_QUEUE_COUNT, whatever queueCount was passed in, for example
        // 7168 × 128 = 917504.
        return bufferSize * DEFAULT_QUEUE_COUNT;
    }
    
    @Override
    public int getBytesPerSecond() {
        return bytesPerSecond;
    }

    @Override
    public void start() {
        AudioRecord audioRecord = this.audioRecord;
        try {
            if (audioRecord == null) {
                throw new IllegalStateException("Audio record not available.");
            }
            // Guards against a second start while the thread is still running.
            if (captureThread.isAlive()) {
                throw new IllegalStateException("Capture thread already alive.");
            }
            // The app operation starts before recording, and it is finished again if
            // startRecording throws, so a failed start leaves no open operation.
            checkAppOps();
            try {
                // Start recording.
                audioRecord.startRecording();
            } catch (IllegalStateException exc) {
                finishAppOps();
                throw exc;
            }
            // Start the reading thread.
            captureThread.start();
        } catch (IllegalStateException exc) {
            // Every IllegalStateException here, including those from checkAppOps and the guards,
            // reaches the caller wrapped in MobileSyncException.
            throw new MobileSyncException(exc);
        }
    }

    @Override
    public void read(ByteBuffer targetBuffer) throws IOException {
        // Whole buffers are copied only while the target has more than bufferSize bytes left, so
        // each one fits. For example, with 10000 bytes left and 7168-byte buffers, one buffer is
        // copied and the loop stops at 2832. The loop also stops when no filled buffer is waiting.
        while (targetBuffer.remaining() > bufferSize) {
            ByteBuffer buffer = writeQueue.poll();
            if (buffer == null) {
                break;
            }
            if (!buffer.hasRemaining()) {
                throw new IOException("Assertion error.");
            }
            targetBuffer.put(buffer);
            ((Buffer) buffer).clear();
            readQueue.offer(buffer);
        }
        // The failure is reported after draining, so audio captured before it still reaches the
        // caller.
        if (failed) {
            throw new IOException("Read failed.");
        }
    }

    @Override
    public void suspend() {
        // suspend is set before the record is stopped, so the thread's resulting negative read
        // sees suspend and does not mark failed.
        suspendLock.lock();
        try {
            AudioRecord audioRecord = this.audioRecord;
            if (audioRecord == null) {
                throw new IllegalStateException("Audio record not available.");
            }
            failed = false;
            suspend = true;
            try {
                audioRecord.stop();
            } finally {
                // Runs in a finally block so the app operation ends even if stopping the record
                // throws.
                finishAppOps();
            }
        } catch (IllegalStateException exc) {
            throw new MobileSyncException(exc);
        } finally {
            suspendLock.unlock();
        }
    }
    
    /**
     * On Q and later this starts the record-audio operation for this uid and package, using the
     * overload with tag and message from R onward, and throws IllegalStateException unless the
     * result is MODE_ALLOWED. Below Q it does nothing and appOpsStarted stays false.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void checkAppOps() {
        Context context = contextProvider.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
            int uid = Process.myUid();
            String packageName = context.getPackageName();
            // Start the audio capture application operation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (appOpsManager.startOp(AppOpsManager.OPSTR_RECORD_AUDIO, uid, packageName, null, null) != AppOpsManager.MODE_ALLOWED) {
                    throw new IllegalStateException("No permission.");
                }
            } else {
                if (appOpsManager.startOp(AppOpsManager.OPSTR_RECORD_AUDIO, uid, packageName) != AppOpsManager.MODE_ALLOWED) {
                    throw new IllegalStateException("No permission.");
                }
            }
            appOpsStarted = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void finishAppOps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && appOpsStarted) {
            // Cleared first, so repeated calls finish the operation only once.
            appOpsStarted = false;
            Context context = contextProvider.getApplicationContext();
            AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
            int uid = Process.myUid();
            String packageName = context.getPackageName();
            // Finish the audio capture application operation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                appOpsManager.finishOp(AppOpsManager.OPSTR_RECORD_AUDIO, uid, packageName, null);
            } else {
                appOpsManager.finishOp(AppOpsManager.OPSTR_RECORD_AUDIO, uid, packageName);
            }
        }
    }
    
    @Override
    public void resume() {
        suspendLock.lock();
        try {
            AudioRecord audioRecord = this.audioRecord;
            if (audioRecord == null) {
                throw new IllegalStateException("Audio record not available.");
            }
            // If checkAppOps or startRecording throws, suspend stays true and the capture thread
            // keeps waiting.
            checkAppOps();
            audioRecord.startRecording();
            failed = false;
            suspend = false;
            // Only the capture thread waits on this condition, so a single signal is enough.
            suspendCondition.signal();
        } catch (IllegalStateException exc) {
            throw new MobileSyncException(exc);
        } finally {
            suspendLock.unlock();
        }
    }

    @Override
    public void stop() {
        try {
            suspendLock.lock();
            try {
                // stopped is set and suspend cleared before the signal, so a waiting thread wakes,
                // sees stopped and leaves the loop; stopping the record also unblocks a pending
                // read.
                stopped = true;
                suspend = false;
                failed = false;
                AudioRecord audioRecord = this.audioRecord;
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } finally {
                        finishAppOps();
                    }
                }
                suspendCondition.signal();
            } catch (IllegalStateException exc) {
                throw new MobileSyncException(exc);
            } finally {
                suspendLock.unlock();
            }
        } finally {
            // The join sits in the outer finally, so it runs even if stopping the record threw;
            // joining a thread that never started returns at once. Afterwards the record is
            // released and the field is cleared.
            try {
                captureThread.join(); // Wait for the capture thread to finish.
            } catch (InterruptedException ignored) {

            } finally {
                // Free up some resources.
                AudioRecord audioRecord = this.audioRecord;
                this.audioRecord = null;
                if (audioRecord != null) {
                    audioRecord.release();
                }
            }
        }
    }

}

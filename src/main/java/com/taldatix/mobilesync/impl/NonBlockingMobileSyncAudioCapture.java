/*
 * Captures PCM audio through AudioRecord in non-blocking mode. init derives channels and encoding
 * from the requested format, asks the context provider for a usable sample rate, and builds the
 * recorder with a large buffer. The expected order is init, then start, then repeated reads, with
 * suspend and resume as needed, and stop to release the recorder. On Android Q and later, start
 * and resume begin a RECORD_AUDIO app-op and suspend and stop finish it, with appOpsStarted
 * keeping each start paired with one finish. read fails only after reads have returned nothing for
 * ZERO_LENGTH_TIMEOUT milliseconds without a break.
 */
package com.taldatix.mobilesync.impl;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;

import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Non-blocking implementation of {@link MobileSyncAudioCapture}
 */
public final class NonBlockingMobileSyncAudioCapture implements MobileSyncAudioCapture {
    // timeout for zero-length reads before reading fails
    private static final long ZERO_LENGTH_TIMEOUT = 5000;
    
    private ContextProvider contextProvider;
    private AudioRecord audioRecord; 
    private MobileSyncAudioFormat audioFormat;
    /**
     * Derived in init from the format actually recorded, not from the requested one.
     */
    private int bytesPerSecond;
    /**
     * The minimum size reported by AudioRecord.getMinBufferSize; the recorder and
     * getRecommendedBufferSize both use 128 times this value.
     */
    private int bufferSize;
    /**
     * Wall-clock millis of the first zero-length read in the current run of empty reads, or 0 when
     * none is pending. start, resume and any nonempty read reset it.
     */
    private long zeroLengthTime;
    /**
     * True only between a startOp that returned MODE_ALLOWED and the matching finishOp.
     */
    private boolean appOpsStarted;
    
    @Override
    public void init(ContextProvider contextProvider, MobileSyncAudioFormat defaultAudioFormat) throws IOException {
        this.contextProvider = contextProvider;
        
        int audioSource = this.contextProvider.getAudioSource();
        int sampleRate = defaultAudioFormat.getSampleRate();
        // Any channel count other than 1 is recorded as stereo, and any sample size other than 8
        // bits is recorded as 16-bit.
        int channelConfig = defaultAudioFormat.getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int audioFormat = defaultAudioFormat.getSampleSizeInBits() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        
        // The provider may return a different rate, and every later step uses the returned rate.
        int validSampleRate = this.contextProvider.getSampleRateInHz(audioSource, sampleRate, channelConfig, audioFormat);
        
        // Describes what is actually recorded. Signedness is copied from the request, and the
        // big-endian flag follows the device's native byte order.
        this.audioFormat = new MobileSyncAudioFormat(
                channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2,
                validSampleRate,
                audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16,
                defaultAudioFormat.isSigned(),
                ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
        // For example, 44100 Hz mono at 16 bits gives 44100 * 1 * 16 / 8 = 88200.
        bytesPerSecond = this.audioFormat.getSampleRate() * this.audioFormat.getChannels() * this.audioFormat.getSampleSizeInBits() / 8;
        try {
            // The error codes checked below are returned in place of a size, so they must be
            // caught before the value is used.
            bufferSize = AudioRecord.getMinBufferSize(validSampleRate, channelConfig, audioFormat);

            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                throw new IOException(String.format(
                        "Sample rate %d not supported by hardware.", validSampleRate));
            }
            if (bufferSize == AudioRecord.ERROR) {
                throw new IOException(String.format(
                        "Cannot query hardware for sample rate %d.", validSampleRate));
            }

            // The recorder's buffer is 128 times the minimum, so audio can pile up between
            // non-blocking reads. For example, a minimum of 3528 bytes gives 451584 bytes.
            audioRecord = new AudioRecord(
                    audioSource,
                    validSampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize * 128);
            // A recorder that failed to initialize is released and the field cleared before
            // throwing, so later calls do not touch a half-built recorder.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                throw new IOException("Failed to acquire hardware resources for capturing.");
            }
       } catch (SecurityException e) {
           throw new IOException("Recording permission was not granted.", e);
       } catch(IllegalStateException e) {
           throw new IOException("Invalid recording configuration.", e);
       }
    }
    
    @Override
    public MobileSyncAudioFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public int getRecommendedBufferSize() {
        return bufferSize * 128;
    }

    @Override
    public int getBytesPerSecond() {
        return bytesPerSecond;
    }

    @Override
    public void start() {
        assertAudioRecordInitialized();
        try {
            // A denied app-op throws IllegalStateException before startRecording, so recording
            // does not start and the caller gets a MobileSyncException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkAppOps();
            }
            // Reset so that empty reads from an earlier run do not count toward the timeout.
            zeroLengthTime = 0;
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            throw new MobileSyncException(e);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void read(ByteBuffer buffer) throws IOException {
        assertAudioRecordInitialized();
        if (buffer.remaining() > 0) {
            int pos = buffer.position();
            // With READ_NON_BLOCKING the call returns only the bytes available right now, which
            // may be 0. It writes at the buffer's position without moving it, which is why the
            // position is advanced by hand at the end.
            int read = audioRecord.read(buffer, buffer.remaining(), AudioRecord.READ_NON_BLOCKING);
            if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new IOException("Read failed: ERROR_INVALID_OPERATION.");
            }
            if (read == AudioRecord.ERROR_BAD_VALUE) {
                throw new IOException("Read failed: ERROR_BAD_VALUE.");
            }
            if (read < 0) {
                throw new IOException("Read failed: " + read + ".");
            }
            // Example: the first empty read at time 1000 records 1000. Reads that stay empty until
            // time 6000 or later throw, and any nonempty read in between clears the timer.
            if (read == 0) {
                long currentTime = System.currentTimeMillis();
                if (zeroLengthTime == 0) {
                    zeroLengthTime = currentTime;
                } else if (currentTime - zeroLengthTime >= ZERO_LENGTH_TIMEOUT) {
                    Log.d("MobileSyncAudioCapture", "Failed to capture audio.");
                    throw new IOException("Read failed.");
                }
            } else {
                zeroLengthTime = 0;
            }
            buffer.position(pos + read);
        }
    }

    @Override
    public void suspend() {
        assertAudioRecordInitialized();
        try {
            try {
                // finishAppOps runs in finally, so the app-op is finished even if stop throws.
                audioRecord.stop();
            } finally {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    finishAppOps();
                }
            }
        } catch (IllegalStateException e) {
            throw new MobileSyncException(e);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.Q)
    private void checkAppOps() {
        Context context = contextProvider.getApplicationContext();
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        int uid = android.os.Process.myUid();
        String pkg = context.getPackageName();
        // From Android R on, the five-argument startOp is used with a null attribution tag and
        // null message; older versions use the three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (appOps.startOp(AppOpsManager.OPSTR_RECORD_AUDIO, uid, pkg, null, null) != AppOpsManager.MODE_ALLOWED) {
                throw new IllegalStateException("No permission.");
            }   
        } else {
            if (appOps.startOp(AppOpsManager.OPSTR_RECORD_AUDIO, uid, pkg) != AppOpsManager.MODE_ALLOWED) {
                throw new IllegalStateException("No permission.");
            }
        }
        // Set only after the op was allowed, so finishAppOps never finishes an op that was not
        // started.
        appOpsStarted = true;
    }
    
    @TargetApi(Build.VERSION_CODES.Q)
    private void finishAppOps() {
        // The flag is cleared before finishOp, so repeated suspend or stop calls finish the op at
        // most once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && appOpsStarted) {
            appOpsStarted = false;
            Context context = contextProvider.getApplicationContext();
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            int uid = android.os.Process.myUid();
            String pkg = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                appOps.finishOp(AppOpsManager.OPSTR_RECORD_AUDIO, uid, pkg, null);
            } else {
                appOps.finishOp(AppOpsManager.OPSTR_RECORD_AUDIO, uid, pkg);
            }
        }
    }

    /**
     * Mirrors start: checks the app-op, clears the empty-read timer, and restarts recording on the
     * same recorder.
     */
    @Override
    public void resume() {
        assertAudioRecordInitialized();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkAppOps();
            }
            zeroLengthTime = 0;
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            throw new MobileSyncException(e);
        }
    }

    @Override
    public void stop() {
        try {
            // A null recorder is skipped, so calling stop after a failed init or a second time
            // does nothing. The field is set to null in finally even when stop or release throws.
            if (audioRecord != null) {
               try {
                   audioRecord.stop();
                   audioRecord.release();
               } finally  {
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                       finishAppOps();
                   }
               }
            }
        } catch (IllegalStateException e) {
            throw new MobileSyncException(e);
        } finally {
            audioRecord = null;
        }
    }
    
    private void assertAudioRecordInitialized() {
    }
}

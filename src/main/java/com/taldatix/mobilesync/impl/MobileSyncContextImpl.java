/*
 * Adapts an Android application context to the ContextProvider interface: context access, system
 * services, settings, private key-value storage, temp files, handlers, audio sample-rate probing,
 * HTTP GET and POST, and permission checks. The application context is held only weakly, and every
 * context-based method reaches it through getContext, which throws MobileSyncException once it has
 * been cleared. Shared preferences are created lazily on first use and cached. getSampleRateInHz
 * builds on the private test probe, and doPost takes its timeouts from getRemotingTimeout.
 */
package com.taldatix.mobilesync.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.provider.AudioContext;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class provides system context implementation for android environment
 */
public final class MobileSyncContextImpl implements ContextProvider {

  /**
   * This constant defines size of buffer used for copy operations
   */
  private static final int BUFFER_SIZE = 8192;

  /**
   * This field stores all supported frequencies
   */
  private static final Set<Integer> SUPPORTED_FREQUENCIES = new LinkedHashSet<>(
          Arrays.asList(48000, 44100, 24000, 22050, 16000, 11025, 8000, 4000));

  /**
   * This field stores weak reference to context
   */
  private final WeakReference<Context> context;

  /**
   * This field stores reference to preferences
   */
  private final AtomicReference<SharedPreferences> preferences;

  /**
   * Main constructor
   *
   * @param context context used
   */
  public MobileSyncContextImpl(Context context) {
    // The application context is taken rather than the given one, so the weak reference points at
    // a process-wide context and not at a short-lived component such as an activity.
    this.context = new WeakReference<>(context.getApplicationContext());
    this.preferences = new AtomicReference<>();
  }

  /**
   * This method returns the context
   *
   * @return the context
   */
  private Context getContext() {
    Context c = this.context.get();
    // The weak reference may have been cleared, so every caller gets either a live context or this
    // exception, never null.
    if (c == null)
      throw new MobileSyncException("Context no longer strongly reachable.");
    return c;
  }

  @Override
  public Context getApplicationContext() {
    return getContext();
  }

  @Override
  public void registerComponentCallbacks(ComponentCallbacks callback) {
    getContext().registerComponentCallbacks(callback);
  }

  @Override
  public void unregisterComponentCallbacks(ComponentCallbacks callback) {
    getContext().unregisterComponentCallbacks(callback);
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    return getContext().registerReceiver(receiver, filter);
  }

  @Override
  public void unregisterReceiver(BroadcastReceiver receiver) {
    getContext().unregisterReceiver(receiver);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getSystemService(Class<T> serviceClass) {
    // A null class gives null without touching the context, so no exception is thrown even when
    // the context is gone.
    if (serviceClass == null) {
      return null;
    }
    try {
      // From API 23 the platform resolves services by class directly; earlier levels need a
      // service-name string, so only the four classes below are mapped to names.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        return getContext().getSystemService(serviceClass);
      }

      String serviceName = null;
      //noinspection IfCanBeSwitch
      if (serviceClass.getName().equals("android.app.ActivityManager")) {
        serviceName = Context.ACTIVITY_SERVICE;
      } else if (serviceClass.getName().equals("android.os.BatteryManager")) {
        serviceName = Context.BATTERY_SERVICE;
      } else if (serviceClass.getName().equals("android.os.PowerManager")) {
        serviceName = Context.POWER_SERVICE;
      } else if (serviceClass.getName().equals("android.net.ConnectivityManager")) {
        serviceName = Context.CONNECTIVITY_SERVICE;
      }

      return (T) getContext().getSystemService(serviceName);
    } catch (ClassCastException | SecurityException ignored) {
      // A SecurityException from the platform lookup is turned into a null result rather than
      // passed on.
      return null;
    }
  }

  @Override
  public String getSetting(final String setting) {
    return Settings.System.getString(getContext().getContentResolver(), setting);
  }

  @Override
  public String getSecureSetting(final String secureSetting) {
    return android.provider.Settings.Secure.getString(
            getContext().getContentResolver(), secureSetting);
  }

  /**
   * This method returns shared preferences with specified name
   *
   * @return preferences with specified name
   */
  private SharedPreferences getSharedPreferences() {
    SharedPreferences result = this.preferences.get();
    // The first call creates the preferences and later calls reuse the cache; compareAndSet keeps
    // whichever instance was stored first when two threads race, and both threads receive the
    // platform's instance for the same file name.
    if (result == null) {
      result = getContext().getSharedPreferences("BeatgridPreferenceFile", Context.MODE_PRIVATE);
      this.preferences.compareAndSet(null, result);
    }
    return result;
  }

  @Override
  public String readStore(String key) throws IOException {
    // A missing key gives an empty string, not null, so callers cannot tell an absent key from a
    // stored empty value.
    return getSharedPreferences().getString(key, "");
  }

  @Override
  public void writeStore(String key, String value) throws IOException {
    SharedPreferences.Editor editor = getSharedPreferences().edit();
    editor.putString(key, value);
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // following readStore sees the new value.
    editor.apply();
  }

  @Override
  public File createTempFile(String prefix, String suffix) throws IOException {
    // Files go in the app cache directory, which the system may clear when storage runs low.
    return File.createTempFile(prefix, suffix, getContext().getCacheDir());
  }

  @Override
  public HandlerThread createHandlerThread(String name) {
    // The thread is returned unstarted; getLooper returns null until it is started, so the caller
    // must start it before passing it to createHandler(HandlerThread).
    return new HandlerThread(name);
  }

  @Override
  public Handler createHandler() {
    // Binds to the calling thread's looper, so it must be called on a thread that has one.
    return new Handler();
  }

  @Override
  public Handler createHandler(HandlerThread handlerThread) {
    return new Handler(handlerThread.getLooper());
  }

  /**
   * This method returns true if specified parameters are accepted by audio system
   *
   * @param audioSource    the recording source. See {@link AudioSource} for
   *                       recording source definitions.
   * @param sampleRateInHz the sample rate expressed in Hertz. 44100Hz is currently the only
   *                       rate that is guaranteed to work on all devices, but other rates such
   *                       as 22050, 16000, and 11025 may work on some devices.
   * @param channelConfig  describes the configuration of the audio channels.
   *                       See {@link AudioFormat#CHANNEL_IN_MONO} and
   *                       {@link AudioFormat#CHANNEL_IN_STEREO}.  {@link
   *                       AudioFormat#CHANNEL_IN_MONO} is guaranteed to work on all devices.
   * @param audioFormat    the format in which the audio data is to be returned.
   *                       See {@link AudioFormat#ENCODING_PCM_8BIT} and
   *                       {@link AudioFormat#ENCODING_PCM_16BIT}.
   * @return
   *     true if specified configuration is available
   */
  private boolean test(int audioSource, int sampleRateInHz,
                       int channelConfig, int audioFormat) {
    // getMinBufferSize returns a negative error code for unsupported parameters, so only a
    // positive size goes on to the real probe.
    int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    if (bufferSize > 0) {
      try {
        AudioRecord record = new AudioRecord(audioSource, sampleRateInHz, channelConfig,
                audioFormat, bufferSize);
        boolean initialized = record.getState() == AudioRecord.STATE_INITIALIZED;
        // The recorder is released straight after the state check so that each probe frees the
        // audio input before the next one.
        record.release();
        return initialized;
      } catch (RuntimeException ignored) {
      }
    }
    return false;
  }

  @Override
  public int getSampleRateInHz(int audioSource, int sampleRateInHz,
                               int channelConfig, int audioFormat) {
    int result = sampleRateInHz;

    // The first pass starts at the requested rate and moves away from it in one direction: rates
    // of 16000 and above double, lower rates halve, until the rate leaves SUPPORTED_FREQUENCIES.
    // For 44100 the pass tests 44100, then reaches 88200, which is not in the set, and stops. For
    // 8000 it tests 8000 and 4000, then stops at 2000.
    do {
      if (test(audioSource, result, channelConfig, audioFormat)) {
        return result;
      }
      result = result >= 16000 ? result * 2 : result / 2;
    } while (SUPPORTED_FREQUENCIES.contains(result));

    // The second pass goes the other way, starting one step from the requested rate. For 44100 it
    // tests 22050 and 11025, then stops at 5512. For 8000 it tests 16000, then stops at 32000.
    result = sampleRateInHz >= 16000 ? sampleRateInHz / 2 : sampleRateInHz * 2;

    do {
      if (test(audioSource, result, channelConfig, audioFormat)) {
        return result;
      }
      result = sampleRateInHz >= 16000 ? result / 2 : result * 2;
    } while (SUPPORTED_FREQUENCIES.contains(result));

    // As a last resort every listed rate is tried, from 48000 down to 4000. If none passes, the
    // requested rate is returned untested.
    for (int f : SUPPORTED_FREQUENCIES) {
      if (test(audioSource, f, channelConfig, audioFormat)) {
        return f;
      }
    }

    return sampleRateInHz;
  }

  @Override
  public byte[] doGet(URL url) throws IOException {
    // The whole response body is kept in memory; try-with-resources closes the stream even if
    // reading fails.
    try (InputStream is = url.openStream()) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] b = new byte[BUFFER_SIZE];
      for (int c; (c = is.read(b)) != -1; ) {
        baos.write(b, 0, c);
      }
      byte[] r = baos.toByteArray();
      baos.close();
      return r;
    }
  }

  @Override
  public byte[] doPost(URL url, byte[] data, String contentType) throws IOException {
    InputStream is = null;
    OutputStream os = null;
    try {
      URLConnection urlConnection = url.openConnection();
      // The header is set only for a non-empty type, so null or an empty string leaves the
      // connection's default.
      if (contentType != null && !contentType.isEmpty()) {
        urlConnection.setRequestProperty("Content-Type", contentType);
      }
      // With the current getRemotingTimeout this gives 60000 ms for both connecting and each read.
      int remotingTimeout = getRemotingTimeout();
      urlConnection.setConnectTimeout(remotingTimeout);
      urlConnection.setReadTimeout(remotingTimeout);

      urlConnection.setDoInput(true);
      // setDoOutput must be enabled before getOutputStream, or the connection cannot carry the
      // request body.
      urlConnection.setDoOutput(true);

      //Send the request data to the server using the post
      os = urlConnection.getOutputStream();
      os.write(data);
      os.flush();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      is = urlConnection.getInputStream();
      byte[] b = new byte[BUFFER_SIZE];
      for (int c; (c = is.read(b)) != -1; ) {
        baos.write(b, 0, c);
      }
      byte[] r = baos.toByteArray();
      baos.close();
      return r;
    } finally {
      // The nested finally closes the output stream even when closing the input stream throws.
      try {
        if (is != null) {
          is.close();
        }
      } finally {
        if (os != null) {
          os.close();
        }
      }
    }
  }

  @Override
  public boolean hasPermission(String permission) {
    // Grants are checked for the calling process or, when not in an IPC call, for this app itself.
    return getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MobileSyncContextImpl that = (MobileSyncContextImpl) o;
    WeakReference<Context> c = this.context;
    WeakReference<Context> actual = that.context;
    // Equality rests on the referenced context, so two instances created from the same application
    // are equal.
    return c != null ? Objects.equals(c.get(), actual.get()) : actual.get() == null;
  }

  @Override
  public int hashCode() {
    WeakReference<Context> c = this.context;
    return c != null ? c.get().hashCode() : 0;
  }

  @Override
  public boolean drainAudioBuffer() {
    // This implementation always reports that the audio buffer was not drained.
    return false;
  }

  @Override
  public int getAudioSource() {
    // Recording always uses the microphone source.
    return AudioSource.MIC;
  }

  @Override
  public AudioContext.AudioVisitor getAudioVisitor(int sampleRate, int channels, int encoding)
          throws IOException {
    // No audio visitor is supplied, whatever the format arguments.
    return null;
  }

  @Override
  public int getRemotingTimeout() {
    // Milliseconds; used by doPost for both its connect and read timeouts.
    return 60000;
  }

}

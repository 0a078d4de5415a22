package com.taldatix.panelsync.plugins;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.message.AppActivityMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.SuspendedState;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.ConfigurationListener;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * Gates the start of monitoring on audio focus, the background record-audio app op and the audio
 * mode. It also stops monitoring on a focus loss and schedules a start on a focus gain.
 */
@MessageRegistration(StartMessage.class)
@TimeoutRegistration
public final class AudioFocusPlugin
        implements Plugin,
        LifecycleListener,
        ConfigurationListener,
        MessageListener,
        StateChangeListener,
        TimeoutListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final long RETRY_DELAY_MILLIS = 180000; // 3 min
    private static final long NO_DELAY_MILLIS = 0;

    /**
     * A method reference is a different object from this. The O+ request registers this field,
     * while the pre-O request registers this, so abandoning must pass the matching one.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChange;

    private PluginContext context;
    private AudioManager audioManager;
    private Configuration configuration;
    /**
     * Set when focus is granted or a gain callback arrives, and cleared on any loss or abandon.
     * When true, a background start with music playing skips the VoIP checks.
     */
    private boolean focusGained;

    // Fetches the app that is currently in the foreground.
    private String queryActiveApp() {
        // Stays null if the delegate reports failure or never reports an app.
        final AtomicReference<String> result = new AtomicReference<>();
        context.sendSynchronous(new AppActivityMessage(), new AppActivityMessage.Delegate() {
            @Override
            public void appActivity(String packageName) {
                result.set(packageName);
            }

            @Override
            public void failure(String message) {
            }
        });
        return result.get();
    }

    // Requests audio focus with the new AudioAttributes API.
    @TargetApi(Build.VERSION_CODES.O)
    private int requestFocusWithAttributes() {
        AudioAttributes attribs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attribs)
                .setOnAudioFocusChangeListener(focusListener)
                .build();

        // The request carries focusListener, so abandonFocus must pass focusListener on O+.
        return audioManager.requestAudioFocus(request);
    }

    private void abandonFocus() {
        // Abandons with the listener the focus was requested with.
        audioManager.abandonAudioFocus(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? this : focusListener);
        focusGained = false;
    }

    @Override
    public String[] getRequirements() {
        return new String[]{
                "user-configuration",
                "production",
                Feature.MONITOR.token()
        };
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Values outside the listed cases leave focusGained and the state unchanged.
        switch (focusChange) {
            // A ducking loss still clears focusGained, so the next background start with music
            // playing runs the VoIP checks again.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                focusGained = false;
                Log.d("PanelSync",
                        String.format("Audio focus lost (%s).",
                                describeFocusChange(focusChange)));
                // A ducking loss keeps monitoring running.
                if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Only an active session is stopped; in other states the loss is just
                    // recorded.
                    this.context.handleIf(ActiveState.TYPE, () -> {
                        Log.d("PanelSync", "Stopping monitoring.");
                        this.context.send(new StopMessage(false, true));
                    });
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                focusGained = true;
                Log.d("PanelSync",
                        String.format("Audio focus gained (%s).",
                                describeFocusChange(focusChange)));
                // A gain only triggers a start from the inactive state. The timeout fires
                // onTimeout, which sends a StartMessage.
                this.context.handleIf(InactiveState.TYPE, () -> {
                    Log.d("PanelSync", String.format(Locale.getDefault(),
                            "Starting monitoring after %s ms.", NO_DELAY_MILLIS));
                    // setTimeout takes an absolute wall-clock time in milliseconds, not a delay.
                    this.context.setTimeout(System.currentTimeMillis() + NO_DELAY_MILLIS);
                });
                break;
        }
    }

    @Override
    public void onConfiguration(Map<String, String> data) {
        this.configuration = Configuration.of(data);
    }

    @Override
    public void onCreate() {
        audioManager = (AudioManager) context.getProvider(RuntimeProvider.class).getContext().
                getSystemService(Context.AUDIO_SERVICE);
        // Later updates replace this through onConfiguration.
        configuration = Configuration.of(this.context.getConfiguration());
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message,
            T delegate) {
        StartMessage startMessage = StartMessage.TYPE.as(message);
        if (startMessage != null) {
            // Internal starts give up focus and skip every check below.
            if (startMessage.isInternal()) {
                this.abandonFocus();
            } else {
                // Use app ops to get if the background record audio permission is granted on R+.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The app op result is checked before the early return, so a missing
                    // background permission is always recorded alongside earlier reasons.
                    Context context = this.context.getProvider(RuntimeProvider.class).getContext();

                    // Background permission granted if result is strictly MODE_ALLOWED.
                    int result = context.getSystemService(
                            AppOpsManager.class).startOp(AppOpsManager.OPSTR_RECORD_AUDIO,
                            android.os.Process.myUid(),
                            context.getPackageName(),
                            null,
                            null);
                    if (result != AppOpsManager.MODE_ALLOWED) {
                        Log.d("PanelSync", "No background record audio permission granted.");
                        startMessage.getRejectReason().add(RejectReason.BACKGROUND);
                    } else {
                        Log.d("PanelSync", "Background record audio permission granted.");
                    }
                }

                // Any reject reason so far ends the checks.
                if (!startMessage.getRejectReason().isEmpty()) {
                    return true;
                }

                try {
                    boolean shouldRequestFocus = false;

                    // Focus is requested only for interactive starts or when no music is playing.
                    // A background start over playing music proceeds without focus unless a
                    // scenario below rejects it.
                    if (!startMessage.isInteractive() &&
                            audioManager.isMusicActive()) {
                        // We skip the following checks if VoIP compatibility mode is disabled
                        // or if focus is already held.
                        if (configuration.isVoipCompatibilityEnabled() && !focusGained) {
                            // 1) App activity permission is granted: reject unless the active
                            // app is in the audio focus app list.
                            if (context.isAvailable(Permission.APP_ACTIVITY.token())) {
                                String activeApp = queryActiveApp();
                                // An unknown active app counts as not being on the list.
                                if (activeApp == null ||
                                        !Arrays.asList(configuration.getAudioFocusAppList()).
                                                contains(activeApp)) {
                                    Log.d("PanelSync", "Audio player is active (scenario 1)");
                                    startMessage.getRejectReason().add(RejectReason.PLAYBACK);
                                    return true;
                                }
                            }
                            // 2) App activity permission can be requested: reject unless VoIP
                            // compatibility is optional.
                            else if (context.isAvailable(Permission.APP_ACTIVITY.requestToken())) {
                                if (!configuration.isVoipCompatibilityOptional()) {
                                    Log.d("PanelSync",
                                            "Audio player is active (scenario 2)");
                                    startMessage.getRejectReason().add(RejectReason.PLAYBACK);
                                    return true;
                                }
                            }
                            // 3) Both of the conditions above are false.
                            else {
                                Log.d("PanelSync", "Audio player is active (scenario 3)");
                            }
                        }
                    } else {
                        shouldRequestFocus = true;
                    }

                    // This check runs on every path, including starts that never request focus.
                    // Any mode other than MODE_NORMAL rejects the start.
                    if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                        Log.d("PanelSync", "Audio not available");
                        startMessage.getRejectReason().add(RejectReason.OTHER);
                        return true;
                    }

                    if (shouldRequestFocus) {
                        // Request audio focus
                        int result;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            // Before O, the listener is this, which abandonFocus relies on.
                            result = audioManager.requestAudioFocus(this,
                                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        } else {
                            result = requestFocusWithAttributes();
                        }

                        // Any result other than GRANTED, including FAILED, rejects the start.
                        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            Log.d("PanelSync", "Could not acquire audio focus");
                            startMessage.getRejectReason().add(RejectReason.OTHER);
                            return true;
                        }

                        focusGained = true;
                        Log.d("PanelSync", "Audio focus acquired.");
                    }
                } catch (AppKitException e) {
                    // Retries the start after 3 minutes.
                    this.context.setTimeout(System.currentTimeMillis() + RETRY_DELAY_MILLIS);
                    // The exception still propagates; the retry is scheduled in addition to it.
                    throw e;
                }
            }
        }
        return true;
    }

    @Override
    public void onStateChange(AppKitState fromState, AppKitState toState) {
        if (ActiveState.TYPE.is(toState)) {
            // Cancels a pending retry or gain-triggered start so it cannot send a second start
            // once active.
            this.context.cancelTimeout();
        } else if (SuspendedState.TYPE.is(toState)) {
            this.abandonFocus();
        }
    }

    @Override
    public void onTimeout() {
        // A timeout that fires while already active does nothing.
        if (!ActiveState.TYPE.is(this.context.getState())) {
            context.send(new StartMessage());
        }
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    /**
     * Used only for log output; values not listed map to "UNKNOWN".
     */
    private String describeFocusChange(int focusChange) {
        String description;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                description = "LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                description = "LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                description = "LOSS";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                description = "GAIN_TRANSIENT_EXCLUSIVE";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                description = "GAIN_TRANSIENT_MAY_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                description = "GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                description = "GAIN";
                break;
            default:
                description = "UNKNOWN";
        }
        return description;
    }
}

package com.taldatix.panelsync.plugins;

import android.content.Context;
import android.media.AudioManager;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * With a headset plugged in the microphone hears little of what plays, so a start then captures
 * the device's playback instead (internal_headset; internal_headset_playback only while music
 * plays), with or without run/suspend intervals as internal_headset.interval says.
 */
@MessageRegistration(StartMessage.class)
public final class HeadsetPlugin implements Plugin, MessageListener {

    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[]{"internal-headset"};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        StartMessage start = StartMessage.TYPE.as(message);
        Configuration configuration = Configuration.of(context.getConfiguration());
        AudioManager audio = (AudioManager) context.getProvider(RuntimeProvider.class).getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (start != null && context.getProvider(DiagnosticsProvider.class).getDiagnostics().isHeadsetPlugged()
                && (configuration.isInternalHeadsetEnabled()
                || configuration.isInternalHeadsetAndPlaybackEnabled() && audio.isMusicActive())) {
            start.setInternal(true);
            start.setIntervalSupported(configuration.isInternalHeadsetIntervalEnabled());
        }
        return true;
    }
}

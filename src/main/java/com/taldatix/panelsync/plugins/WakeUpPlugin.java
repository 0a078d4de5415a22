package com.taldatix.panelsync.plugins;

import android.content.Context;
import android.media.AudioManager;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.message.RewardsListenerMessage;
import com.taldatix.panelsync.message.WakeUpListenerMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * The daily wake-up reminder: at the wake hour the wake-up listeners get the score, the score of
 * the wake-up before, and whether recording is allowed. While a capture runs or music plays it is
 * sent only as wakeup_when_active, wakeup_when_playing and wakeup_when_active_and_playing allow.
 */
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = WakeUpListenerMessage.class)
@TimeoutRegistration
public final class WakeUpPlugin implements Plugin, LifecycleListener, ServiceListener, MessageListener, TimeoutListener {

    private PluginContext context;
    private DelegateBroadcaster<WakeUpListenerMessage.Delegate> listeners;
    private volatile Integer score;
    private Integer startOfDayScore;
    /** Held here, as the rewards listeners are held weakly. */
    private final RewardsListenerMessage.Delegate rewardsListener = rewards -> score = rewards.getScore();

    @Override
    public String[] getRequirements() {
        return new String[]{"wakeup", "user-configuration"};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        listeners = new DelegateBroadcaster<>(WakeUpListenerMessage.Delegate.class, context.getDelegateQueue());
    }

    @Override
    public void onService() {
        context.send(new RewardsListenerMessage(), rewardsListener);
        arm();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        listeners.addListener(WakeUpListenerMessage.TYPE.as(message).cast(delegate));
        return true;
    }

    @Override
    public void onTimeout() {
        Configuration configuration = Configuration.of(context.getConfiguration());
        boolean active = ActiveState.TYPE.is(context.getState());
        boolean playing = ((AudioManager) context.getProvider(RuntimeProvider.class).getContext()
                .getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
        boolean allowed = active && playing ? configuration.isWakeUpSupportedWhenActiveAndPlaying()
                : active ? configuration.isWakeUpSupportedWhenActive()
                : !playing || configuration.isWakeUpSupportedWhenPlaying();
        Integer current = score;
        if (allowed && current != null) {
            listeners.getProxy().wakeUp(current, startOfDayScore == null ? current : startOfDayScore,
                    context.isAvailable(Permission.RECORD.token()));
            startOfDayScore = current;
        }
        arm();
    }

    private void arm() {
        context.setTimeout(Configuration.of(context.getConfiguration()).getWakeTime(System.currentTimeMillis()));
    }
}

package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.taldatix.panelsync.message.AdvertisingIdMessage;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * The advertising id from Google Play services. Reading it blocks, so it is read once on a
 * worker thread and the synchronous AdvertisingIdMessage is answered from that copy. A user who
 * limits ad tracking gets no id.
 */
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = AdvertisingIdMessage.class)
public final class AdvertisingIdPlugin implements Plugin, LifecycleListener, MessageListener {

    private PluginContext context;
    private volatile String advertisingId;
    private volatile String failure = "Advertising id not yet known";

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        RuntimeProvider runtimeProvider = context.getProvider(RuntimeProvider.class);
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info info =
                        AdvertisingIdClient.getAdvertisingIdInfo(runtimeProvider.getContext());
                if (info.isLimitAdTrackingEnabled()) {
                    failure = "Ad tracking is limited";
                } else {
                    advertisingId = info.getId();
                }
            } catch (Exception e) {
                Log.w("PanelSync", "No advertising id", e);
                failure = String.format("No advertising id: %s", e);
            }
        }, "AdvertisingId").start();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        AdvertisingIdMessage.Delegate reply = AdvertisingIdMessage.TYPE.as(message).cast(delegate);
        String id = advertisingId;
        if (id != null) {
            reply.advertisingId(id);
        } else {
            reply.failure(failure);
        }
        return false;
    }
}

package com.taldatix.panelsync.plugins;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.text.format.DateUtils;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.message.AppActivityChangedMessage;
import com.taldatix.panelsync.message.AppActivityMessage;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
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
 * The app in the foreground, from the usage statistics (which need the usage access permission):
 * answers AppActivityMessage at once, and every app_activity.timeout ms sends an
 * AppActivityChangedMessage when another app came to the foreground.
 */
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = AppActivityMessage.class)
@TimeoutRegistration
public final class ForegroundAppPlugin implements Plugin, MessageListener, ServiceListener, TimeoutListener {

    private PluginContext context;
    private String lastApp;

    /**
     * The foreground app as AppActivityMessage tells it, or null when it is not known.
     */
    static String query(PluginContext context) {
        AtomicReference<String> result = new AtomicReference<>();
        context.sendSynchronous(new AppActivityMessage(), new AppActivityMessage.Delegate() {
            @Override
            public void appActivity(String packageName) {
                result.set(packageName);
            }

            @Override
            public void failure(String reason) {
            }
        });
        return result.get();
    }

    @Override
    public String[] getRequirements() {
        return new String[]{Permission.APP_ACTIVITY.token()};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        AppActivityMessage.Delegate callback = AppActivityMessage.TYPE.as(message).cast(delegate);
        String app = foregroundApp();
        if (app != null) {
            callback.appActivity(app);
        } else {
            callback.failure("App activity unknown");
        }
        return false;
    }

    @Override
    public void onService() {
        onTimeout();
    }

    @Override
    public void onTimeout() {
        int timeout = Configuration.of(context.getConfiguration()).getAppActivityTimeout();
        if (timeout <= 0) {
            return;
        }
        String app = foregroundApp();
        if (!Objects.equals(app, lastApp)) {
            lastApp = app;
            context.send(new AppActivityChangedMessage());
        }
        context.setTransientTimeout(System.currentTimeMillis() + timeout);
    }

    /**
     * The app of the last move to the foreground during the past day.
     */
    private String foregroundApp() {
        if (!context.isAvailable(Permission.APP_ACTIVITY.token())
                || !Configuration.of(context.getConfiguration()).isAppActivityEnabled()) {
            return null;
        }
        UsageStatsManager usage = (UsageStatsManager) context.getProvider(RuntimeProvider.class).getContext()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usage.queryEvents(now - DateUtils.DAY_IN_MILLIS, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String app = null;
        while (events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                app = event.getPackageName();
            }
        }
        return app;
    }
}

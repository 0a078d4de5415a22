package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.message.AppActivityChangedMessage;
import com.taldatix.panelsync.message.ReportMessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

/**
 * App tracking (app_track): when the foreground app changes, the time spent in the one before is
 * reported ("app") if its package matches app_track.include and not app_track.exclude; with
 * app_track.md5_only the package name is sent as its MD5 hash only.
 */
@MessageRegistration(AppActivityChangedMessage.class)
public final class AppActivityTracker implements Plugin, MessageListener {

    private PluginContext context;
    private String app;
    private long since;

    @Override
    public String[] getRequirements() {
        return new String[]{"app-track", Permission.APP_ACTIVITY.token()};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate)
            throws NoSuchAlgorithmException {
        Configuration configuration = Configuration.of(context.getConfiguration());
        long now = Time.instance().now();
        if (app != null && app.matches(configuration.getAppTrackInclusionFilter())
                && !app.matches(configuration.getAppTrackExclusionFilter())) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("package", configuration.isAppTrackMD5Only() ? String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(app.getBytes(StandardCharsets.UTF_8)))) : app);
            event.put("duration", now - since);
            context.send(new ReportMessage("app", event, since));
        }
        app = ForegroundAppPlugin.query(context);
        since = now;
        return true;
    }
}

package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.DiagnosticsListener;
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.Profile;
import com.taldatix.panelsync.message.DownloadMessage;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.ProfileChangedMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * Downloads configured content when the profile mode changes. Checked on start, on the timer, on
 * profile change and on connectivity change.
 */
@MessageRegistration(ProfileChangedMessage.class)
@TimeoutRegistration
public final class ProfileSyncPlugin implements Plugin, LifecycleListener, ServiceListener,
        MessageListener, TimeoutListener, DiagnosticsListener {
    /**
     * 30 × 1000 = 30 s before the first check when download on start is off.
     */
    private static final long STARTUP_DELAY_MS = 30L * 1000L;
    /**
     * 8 × 3600 × 1000 = 28,800,000 ms between checks.
     */
    private static final long SYNC_INTERVAL_MS = 8L * 3600L * 1000L;

    private PluginContext context;
    private ProfileProvider profileProvider;
    private StorageDirectoryProvider storageProvider;
    private Diagnostics diagnostics;
    /**
     * Mode of the last download pass; null until the first, so the first online check always
     * downloads.
     */
    private String lastMode;

    /*
     *  CONFIGURATION:
     *
     *      mapping of target path to url templates, separated by ","
     *      {mode}          Mode of current profile
     *      {project}       Name of current project
     *      {date}          Dates of the last 'days' days
     *      {panel}         Name of current panel
     *      {language}      Current language, with "default" as fallback
     *      {platform}      Always "android"
     *      {site}          Site url
     */

    /**
     * Initiate content download, based on current profile.
     */
    private void downloadConfiguredContent() {
        Configuration configuration = Configuration.of(context.getConfiguration());
        Map<String, String> downloads = configuration.getDownloadConfiguration();
        int days = configuration.getDownloadDays();
        String mode = profileProvider.getOverrideProfile().getMode(configuration);
        String project = configuration.getProject();
        String panel = configuration.getPanel();
        String site = configuration.getSiteUrl();

        // Each key is a target path with dots for separators, e.g. "media.images" becomes
        // "media/images". Each value is a comma list of URL templates.
        for (Map.Entry<String, String> entry : downloads.entrySet()) {
            // replace dots with path separators in key
            String target = entry.getKey().replaceAll("\\.", "/");
            String urls = entry.getValue();

            // An empty value throws. AppKitException is unchecked here, so it ends the whole pass
            // and later entries are skipped.
            if (urls == null || urls.length() == 0) {
                throw new AppKitException(String.format("Invalid content urls: %s", urls));
            }

            // ISO language of the default locale, e.g. "en". {site} is replaced first, so
            // placeholders inside the site URL are replaced too; targets never get {site}.
            String language = Locale.getDefault().getLanguage();
            DateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

            // iterate comma separated list of url templates (sync all resources)
            for (String item : urls.split(",")) {
                // apply replacements
                item = item
                        // site-locator
                        .replace("{site}", site)
                        // selected mode
                        .replace("{mode}", mode)
                        // project name from configuration
                        .replace("{project}", project)
                        // panel name from configuration
                        .replace("{panel}", panel)
                        // android..
                        .replace("{platform}", "android");

                // repeat replacements for arguments (target = local files)
                String targetPath = target
                        // use selected mode;
                        .replace("{mode}", mode)
                        // use configured project
                        .replace("{project}", project)
                        // use configured panel name
                        .replace("{panel}", panel)
                        // use 'android' as platform
                        .replace("{platform}", "android");

                // if urls have dates;
                if (item.contains("{date}") || targetPath.contains("{date}")) {
                    // start today and step back one day at a time
                    Calendar calendar = Calendar.getInstance();

                    // days = 3 queues today, yesterday and the day before, each as yyyyMMdd; days
                    // of 0 or less queues nothing.
                    for (int i = 0; i < days; i++) {
                        // format current
                        String date = format.format(new Date(calendar.getTimeInMillis()));

                        // {date} takes priority: a template holding both {date} and {language}
                        // keeps {language} as literal text.
                        queueDownload(item.replace("{date}", date), targetPath.replace("{date}", date));

                        // step back
                        calendar.add(Calendar.DATE, -1);
                    }
                } else if (item.contains("{language}")) {
                    // if url is language-specific
                    queueDownloadWithFallback(
                            // locale-specific
                            item.replace("{language}", language),
                            // default fallback
                            item.replace("{language}", "default"),
                            // locale-specific
                            targetPath.replace("{language}", language),
                            // default fallback
                            targetPath.replace("{language}", "default"));
                } else {
                    // Only the URL decides the language branch; a {language} in the target alone
                    // stays literal.
                    queueDownload(item, targetPath);
                }
            }
        }
    }

    /**
     * Perform sync, if enabled and required.
     */
    private void syncIfDue() {
        // Offline profiles stop both the timer and connectivity watching. Online ones re-arm the
        // 8-hour timer before the network check, so checks go on while disconnected.
        Profile profile = profileProvider.getOverrideProfile();

        // if this profile is configured as offline?
        if (!profile.isOnline()) {
            // stop monitoring connectivity
            diagnostics.unregisterListener(this);

            // no timeouts
            context.cancelTimeout();
        } else {
            // set next timeout
            context.setTimeout(System.currentTimeMillis() + SYNC_INTERVAL_MS);

            // if connected as expected
            if (isNetworkAllowed()) {
                Configuration configuration = Configuration.of(context.getConfiguration());
                String mode = profile.getMode(configuration);

                // if mode changed
                if (lastMode == null || !lastMode.equals(mode)) {
                    // Set before downloading, so a pass that throws is not retried until the mode
                    // changes.
                    lastMode = mode;

                    // An unchanged mode makes the timer check do nothing.
                    downloadConfiguredContent();
                }
            }
        }
    }

    @Override
    public String[] getRequirements() {
        return new String[]{"authenticated", "user-configuration", "profile"};
    }

    @Override
    public void onCreate() {
        profileProvider = context.getProvider(ProfileProvider.class);
        storageProvider = context.getProvider(StorageDirectoryProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type) {
        // Any connection triggers a check; syncIfDue applies the Wi-Fi requirement again.
        if (diagnostics.isConnected()) {
            syncIfDue();
        }
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T callback) {
        if (ProfileChangedMessage.TYPE.is(message)) {

            // Same offline handling as syncIfDue, which reads the profile again in the online
            // case.
            Profile profile = profileProvider.getOverrideProfile();

            // if this profile is configured as offline?
            if (!profile.isOnline()) {
                // stop monitoring connectivity
                diagnostics.unregisterListener(this);

                // no timeouts
                context.cancelTimeout();
            } else {
                syncIfDue();
            }
        }

        // Always true, also for profile changes.
        return true;
    }

    @Override
    public void onService() {
        Configuration configuration = Configuration.of(context.getConfiguration());

        // sync if on start
        if (configuration.isDownloadOnStartEnabled()) {
            // Sync at once when download on start is on; otherwise onTimeout makes the first check
            // 30 s later.
            syncIfDue();
        } else {
            // delay first due check
            context.setTimeout(System.currentTimeMillis() + STARTUP_DELAY_MS);
        }
    }

    @Override
    public void onTimeout() {
        // sync if due
        syncIfDue();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    /**
     * Queue a download to local target.
     */
    private void queueDownload(String source, String target) {
        // No fallback, so a failed download here is not retried.
        queueDownloadWithFallback(source, null, target, null);
    }

    /**
     * Queue download with fallback.
     */
    private void queueDownloadWithFallback(final String source, final String sourceFallback,
                                           final String target, final String targetFallback) {
        try {
            // A malformed URL throws MalformedURLException, an IOException, caught below; the
            // other templates are still queued.
            context.send(new DownloadMessage(new URL(source), storageProvider.ensureDirectory(target)),

                    new DownloadMessage.Delegate() {
                        @Override
                        public void downloaded(File file, boolean cached) {
                            // if new
                            if (!cached) {
                                // Files served from the local copy are not sent again as a
                                // FileMessage.
                                context.send(new FileMessage(file));
                            }
                        }

                        // Retries once with the "default" URL and target. The retry has no
                        // fallback of its own, so it cannot loop.
                        @Override
                        public void failure(String reason) {
                            // if has fallback
                            if (sourceFallback != null && targetFallback != null) {
                                // queue fallback
                                queueDownload(sourceFallback, targetFallback);
                            }
                        }
                    });
        } catch (IOException cause) {
            context.setError(new AppKitException(cause));
        }
    }

    /**
     * With Wi-Fi required only Wi-Fi counts, otherwise any connection. On success it stops
     * watching; on failure it registers for CONNECTIVITY updates, which return through
     * onDiagnostics.
     */
    private boolean isNetworkAllowed() {
        Configuration configuration = Configuration.of(context.getConfiguration());
        boolean requireWifi = configuration.isDownloadWifiRequired();

        // check connectivity
        if ((requireWifi && diagnostics.isWifiActive()) || (!requireWifi) && diagnostics.isConnected()) {
            // done checking
            diagnostics.unregisterListener(this);

            return true;
        }

        // watch for updates
        diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.CONNECTIVITY));

        return false;
    }
}

/*
 * Supplies the appkit plugin loader with the application's plugin classes as one ordered,
 * read-only list built anew on each call to getPluginClasses. Every class is added unconditionally
 * except two: one depends on the device's Android API level and one on a compile-time flag. On
 * Android 6.0 (API 23) or later the list holds 80 classes, each appearing once; on older devices
 * it holds 79.
 */
package com.taldatix.panelsync.application;

import android.os.Build;

import com.taldatix.panelsync.plugins.FileLogger;
import com.taldatix.panelsync.plugins.ProfileSelector;
import com.taldatix.panelsync.plugins.FileUploader;
import com.taldatix.panelsync.plugins.AppFilterPlugin;
import com.taldatix.panelsync.plugins.PropertyDeletePlugin;
import com.taldatix.panelsync.plugins.UserAttributePlugin;
import com.taldatix.panelsync.plugins.MonitorStartPlugin;
import com.taldatix.panelsync.plugins.PropertyWriterPlugin;
import com.taldatix.panelsync.plugins.UserAttributeReadPlugin;
import com.taldatix.panelsync.plugins.InternalAppPlugin;
import com.taldatix.panelsync.plugins.PropertyReadPlugin;
import com.taldatix.panelsync.plugins.UserAttributeWritePlugin;
import com.taldatix.panelsync.plugins.AdvertisingIdPlugin;
import com.taldatix.panelsync.plugins.HeadsetPlugin;
import com.taldatix.panelsync.plugins.DeviceInfoPlugin;
import com.taldatix.panelsync.plugins.UserInfoPlugin;
import com.taldatix.panelsync.plugins.AppActivityPlugin;
import com.taldatix.panelsync.plugins.DemoMonitorPlugin;
import com.taldatix.panelsync.plugins.PropertyWritePlugin;
import com.taldatix.panelsync.plugins.WakeUpPlugin;
import com.taldatix.panelsync.plugins.UsageStatsPlugin;
import com.taldatix.panelsync.plugins.MonitorPlugin;
import com.taldatix.panelsync.plugins.ProtectedAppPlugin;
import com.taldatix.panelsync.plugins.ForegroundAppPlugin;
import com.taldatix.panelsync.plugins.AutoStartPlugin;
import com.taldatix.panelsync.plugins.ReadyPlugin;
import com.taldatix.panelsync.plugins.MonitorWorkPlugin;
import com.taldatix.panelsync.plugins.AppActivityTracker;
import com.taldatix.panelsync.plugins.SleepModePlugin;
import com.taldatix.panelsync.plugins.RecordPermissionPlugin;
import com.taldatix.panelsync.plugins.AppVersionPlugin;
import com.taldatix.panelsync.plugins.ForegroundServicePlugin;
import com.taldatix.panelsync.plugins.ReportFilePlugin;
import com.taldatix.panelsync.plugins.AudioFocusPlugin;
import com.taldatix.panelsync.plugins.RewardsInvitePlugin;
import com.taldatix.panelsync.plugins.ResetPlugin;
import com.taldatix.panelsync.plugins.AuthPlugin;
import com.taldatix.panelsync.plugins.InviteRequestPlugin;
import com.taldatix.panelsync.plugins.SuspensionPlugin;
import com.taldatix.panelsync.plugins.BluedotPlugin;
import com.taldatix.panelsync.plugins.InviteSecretPlugin;
import com.taldatix.panelsync.plugins.RewardsPlugin;
import com.taldatix.panelsync.plugins.CleanupPlugin;
import com.taldatix.panelsync.plugins.InvitePlugin;
import com.taldatix.panelsync.plugins.SleepDetectionPlugin;
import com.taldatix.panelsync.plugins.ConfigurationPlugin;
import com.taldatix.panelsync.plugins.LocationPlugin;
import com.taldatix.panelsync.plugins.SpeedTestPlugin;
import com.taldatix.panelsync.plugins.DebugPlugin;
import com.taldatix.panelsync.plugins.LocationPermission;
import com.taldatix.panelsync.plugins.StatusPlugin;
import com.taldatix.panelsync.plugins.DiagnosticsPlugin;
import com.taldatix.panelsync.plugins.LoggingPlugin;
import com.taldatix.panelsync.plugins.SurveyPlugin;
import com.taldatix.panelsync.plugins.DownloadPlugin;
import com.taldatix.panelsync.plugins.MotdPlugin;
import com.taldatix.panelsync.plugins.NotificationPlugin;
import com.taldatix.panelsync.plugins.ProfileSyncPlugin;
import com.taldatix.panelsync.plugins.MailPlugin;
import com.taldatix.panelsync.plugins.TextSyncPlugin;
import com.taldatix.panelsync.plugins.DozeAvailabilityPlugin;
import com.taldatix.panelsync.plugins.MatchingPlugin;
import com.taldatix.panelsync.plugins.TextPollingPlugin;
import com.taldatix.panelsync.plugins.DozeWakeupPlugin;
import com.taldatix.panelsync.plugins.MatchScheduler;
import com.taldatix.panelsync.plugins.TimeSyncPlugin;
import com.taldatix.panelsync.plugins.EmailChangePlugin;
import com.taldatix.panelsync.plugins.LicenseLoader;
import com.taldatix.panelsync.plugins.TimelinePlugin;
import com.taldatix.panelsync.plugins.FileMatchPlugin;
import com.taldatix.panelsync.plugins.MonitorListenerPlugin;
import com.taldatix.panelsync.plugins.TimelinePollPlugin;
import com.taldatix.panelsync.plugins.PropertyFileSyncPlugin;
import com.taldatix.panelsync.plugins.MotionPlugin;
import com.taldatix.panelsync.plugins.TokenRequestPlugin;
import com.taldatix.panelsync.plugins.ReportSyncPlugin;
import com.taldatix.panelsync.plugins.TokenResendPlugin;
import com.taldatix.panelsync.plugins.UploadSyncPlugin;
import com.taldatix.panelsync.plugins.PowerProfilePlugin;
import com.taldatix.panelsync.plugins.UploadPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.spi.PluginLoader;

public class ApplicationPluginLoader extends PluginLoader {
    
    /**
     * Compile-time switch for the FileMatchPlugin entry; as a true constant it means the entry is
     * always added, and setting it to false drops just that one class from the list.
     */
    private static final boolean FINGERPRINT_WINDOW = true;

    /**
     * Nothing is cached, so each call allocates and fills a new list, and two calls return equal
     * but distinct collections.
     */
    @Override
    public Iterable<Class<? extends Plugin>> getPluginClasses() {
        // An ArrayList keeps insertion order, so the returned view yields classes in exactly the
        // sequence of the add calls below; reordering these lines changes that sequence.
        final List<Class<? extends Plugin>> classes = new ArrayList<>();

        // Set apart as the first entry, so anything walking the returned list meets it before all
        // other classes.
        classes.add(DebugPlugin.class);

        classes.add(MailPlugin.class);
        classes.add(FileLogger.class);
        classes.add(ReadyPlugin.class);
        classes.add(LicenseLoader.class);
        classes.add(AuthPlugin.class);
        classes.add(LoggingPlugin.class);
        classes.add(SpeedTestPlugin.class);
        classes.add(AdvertisingIdPlugin.class);
        classes.add(ConfigurationPlugin.class);
        classes.add(ProfileSelector.class);
        classes.add(PowerProfilePlugin.class);

        // Build.VERSION_CODES.M is API level 23 (Android 6.0); on older devices DozeWakeupPlugin
        // is left out entirely, so the list is one shorter and every later entry moves up one
        // position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            classes.add(DozeWakeupPlugin.class);
        }

        classes.add(ProtectedAppPlugin.class);

        // This run of 27 unconditional entries is the largest block; the blank lines between
        // blocks only group the source and have no effect on the list.
        classes.add(RecordPermissionPlugin.class);
        classes.add(LocationPermission.class);
        // Unlike DozeWakeupPlugin above, this class is added on every API level; only the former
        // carries the version check.
        classes.add(DozeAvailabilityPlugin.class);
        classes.add(UsageStatsPlugin.class);
        classes.add(TokenRequestPlugin.class);
        classes.add(TokenResendPlugin.class);
        classes.add(InviteRequestPlugin.class);
        classes.add(InviteSecretPlugin.class);
        classes.add(ResetPlugin.class);
        classes.add(NotificationPlugin.class);
        classes.add(SuspensionPlugin.class);
        classes.add(LocationPlugin.class);
        classes.add(MotionPlugin.class);
        classes.add(AppActivityPlugin.class);
        classes.add(ForegroundServicePlugin.class);
        classes.add(AppVersionPlugin.class);
        classes.add(UserInfoPlugin.class);
        classes.add(UserAttributePlugin.class);
        classes.add(RewardsInvitePlugin.class);
        classes.add(SleepModePlugin.class);
        classes.add(HeadsetPlugin.class);
        classes.add(InternalAppPlugin.class);
        classes.add(MonitorStartPlugin.class);
        classes.add(AppFilterPlugin.class);
        classes.add(AudioFocusPlugin.class);
        classes.add(WakeUpPlugin.class);
        classes.add(AutoStartPlugin.class);

        classes.add(ProfileSyncPlugin.class);
        classes.add(DownloadPlugin.class);
        classes.add(UploadSyncPlugin.class);

        // FileUploader is added before UploadPlugin, and both after UploadSyncPlugin; the list
        // records only this order, not any link between the classes.
        classes.add(FileUploader.class);
        classes.add(UploadPlugin.class);

        classes.add(SleepDetectionPlugin.class);
        classes.add(MonitorWorkPlugin.class);
        classes.add(DemoMonitorPlugin.class);
        classes.add(MonitorPlugin.class);
        classes.add(MonitorListenerPlugin.class);
        classes.add(MatchScheduler.class);
        classes.add(MatchingPlugin.class);
        // Always true here, so FileMatchPlugin sits between MatchingPlugin and EmailChangePlugin;
        // with the flag false those two would become neighbours.
        if (FINGERPRINT_WINDOW) {
            classes.add(FileMatchPlugin.class);
        }
        classes.add(EmailChangePlugin.class);
        classes.add(AppActivityTracker.class);
        classes.add(PropertyDeletePlugin.class);
        classes.add(PropertyReadPlugin.class);
        classes.add(DeviceInfoPlugin.class);
        // PropertyWritePlugin and PropertyWriterPlugin, added further down, have near-identical
        // names but are distinct classes, and both are registered.
        classes.add(PropertyWritePlugin.class);

        classes.add(TimelinePollPlugin.class);
        classes.add(TimelinePlugin.class);

        // These two are separate entries from UserAttributePlugin, which is registered in the
        // large block above.
        classes.add(UserAttributeReadPlugin.class);
        classes.add(UserAttributeWritePlugin.class);
        classes.add(PropertyFileSyncPlugin.class);
        classes.add(PropertyWriterPlugin.class);
        classes.add(ReportSyncPlugin.class);
        classes.add(ReportFilePlugin.class);

        classes.add(TextPollingPlugin.class);
        classes.add(TextSyncPlugin.class);
        classes.add(BluedotPlugin.class);

        classes.add(ForegroundAppPlugin.class);
        classes.add(StatusPlugin.class);
        classes.add(InvitePlugin.class);
        classes.add(MotdPlugin.class);
        classes.add(CleanupPlugin.class);
        classes.add(DiagnosticsPlugin.class);
        classes.add(TimeSyncPlugin.class);

        // RewardsPlugin and SurveyPlugin close the list, so they are the last classes the returned
        // view yields.
        classes.add(RewardsPlugin.class);
        classes.add(SurveyPlugin.class);

        // Callers that cast the Iterable to a Collection still cannot add or remove classes; such
        // attempts throw UnsupportedOperationException. The backing list is local, so no other
        // code can change it afterwards.
        return Collections.unmodifiableCollection(classes);
    }
}

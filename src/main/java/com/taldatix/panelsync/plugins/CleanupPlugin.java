package com.taldatix.panelsync.plugins;

import android.text.format.DateUtils;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * Deletes date-named directories older than the configured cleanup days inside the database, match
 * and report directories. Cleanup only runs while the battery is plugged in.
 */
@TimeoutRegistration
public final class CleanupPlugin implements Plugin, LifecycleListener, ServiceListener, TimeoutListener {

    /**
     * The delay after which to retry the cleanup routine when the battery is not plugged in.
     */
    private static final long CLEANUP_INTERVAL_MS = 6 * 60 * 60 * 1000;

    /**
     * A reference to the plugin context.
     */
    private PluginContext context;

    /**
     * The storage directory provider to read all relevant directories from.
     */
    private StorageDirectoryProvider storageProvider;

    /**
     * Connection to the diagnostics layer.
     */
    private Diagnostics diagnostics;

    @Override
    public String[] getRequirements() {
        // Cleanup runs only while these requirements are available.
        return new String[]{"cleanup", "user-configuration", "profile"};
    }

    @Override
    public void onCreate() {
        storageProvider = context.getProvider(StorageDirectoryProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public void onService() {
        // When cleanup does run, this class schedules no further timeout. It runs again only on
        // the next service start or timeout.
        runCleanup();
    }

    @Override
    public void onTimeout() {
        runCleanup();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    /**
     * Run the cleanup routine. If the battery is not plugged in, a new cleanup timeout is scheduled
     * instead of running the cleanup.
     */
    private void runCleanup() {
        // we're waiting for the battery to be plugged in
        if (!diagnostics.isBatteryPlugged()) {
            // While unplugged, cleanup is retried every six hours (21,600,000 ms).
            context.setTimeout(System.currentTimeMillis() + CLEANUP_INTERVAL_MS, true);
            return;
        }

        // An IOException from the storage provider abandons all remaining directories for this
        // run.
        try {
            // The date-named directories lie directly under each root, and the match and database
            // roots already hold the profile's mode.
            cleanDirectory(storageProvider.getDatabaseDir());
            cleanDirectory(storageProvider.getMatchDir());
            cleanDirectory(storageProvider.getReportDir());
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Delete all expired date directories in a directory.
     *
     * @param dir Clean up the expired date directories in this directory.
     */
    private void cleanDirectory(File dir) {
        File[] expiredDirectories = dir.listFiles(this::isExpiredDateDirectory);
        for (File d : expiredDirectories) {
            deleteRecursively(d);
        }
    }

    /**
     * Recursively delete a directory.
     *
     * @param dir The directory to delete.
     */
    private void deleteRecursively(File dir) {
        // Contents are deleted before the directory itself, since File.delete does not remove a
        // non-empty directory. Failed deletes are ignored.
        for (File d : dir.listFiles()) {
            if (d.isDirectory()) {
                deleteRecursively(d);
            } else {
                d.delete();
            }
        }
        dir.delete();
    }

    /**
     * Determine if a directory given by a certain date should be deleted, any date after the cleanup range is
     * given for is expired.
     *
     * @param path The path to test.
     * @return If the given path represents a date in the past relative to the cleanup days.
     */
    private boolean isExpiredDateDirectory(File path) {
        Configuration config = Configuration.of(context.getConfiguration());

        if (!path.isDirectory()) {
            return false;
        }

        // A new SimpleDateFormat is created per call because instances are not thread-safe.
        // DateFormat.parse(String) reads from the start of the name, so trailing text after the
        // date still parses. Names that do not parse are kept.
        DateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        long time;
        try {
            time = format.parse(path.getName()).getTime();
        } catch (ParseException e) {
            return false;
        }
        // A directory is expired once today is at least cleanupDays after its date. For example,
        // with 3 days, the directory for day D is deleted from day D+3 on.
        time += DateUtils.DAY_IN_MILLIS * config.getCleanupDays();
        return RuntimeUtils.truncateToDay(new Date()).getTime() >= time;
    }
}

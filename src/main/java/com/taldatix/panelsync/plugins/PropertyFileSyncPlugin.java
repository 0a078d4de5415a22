/*
 * Uploads property files left in the session and user storage directories as property writes, and
 * deletes each file once its write succeeds. syncFiles is the entry point from the activation,
 * service, timeout, wake and connectivity callbacks. It limits runs to one per 30 seconds, lists
 * the files and sends them as a FileMessage, which this plugin handles in onMessage. onMessage
 * loads each file into a string map and sends a PropertyWriteMessage tagged with the directory the
 * file came from. lastSyncTime is shared by both paths and by onWake's throttle, and onCreate must
 * run first to fetch the storage and diagnostics providers.
 */
package com.taldatix.panelsync.plugins;

import android.text.format.DateUtils;
import android.util.Log;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.DiagnosticsListener;
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.PropertyWriteMessage;
import com.taldatix.panelsync.message.PropertyWriteMessage.PropertyWriteSource;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.StorageProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.plugin.WakeListener;
import org.quanodor.appkit.plugin.WakeRegistration;

@ActivationRegistration
@MessageRegistration(FileMessage.class)
@TimeoutRegistration
@WakeRegistration
public final class PropertyFileSyncPlugin implements Plugin, LifecycleListener, ServiceListener, ActivationListener,
    MessageListener, TimeoutListener, WakeListener, DiagnosticsListener {

    /**
     * Minimum gap between two sync runs, 30 × 1,000 = 30,000 ms; also the wake interval while the
     * battery is plugged in.
     */
    private static final long SYNC_INTERVAL = DateUtils.SECOND_IN_MILLIS * 30;
    /**
     * Fallback timeout set at each run so that a sync happens at least hourly; also the wake
     * interval on battery.
     */
    private static final long MAX_SYNC_INTERVAL = DateUtils.HOUR_IN_MILLIS;

    private PluginContext context;

    private StorageProvider directories;

    private Diagnostics diagnostics;

    /**
     * Time of the last sync run or FileMessage handling, in milliseconds; zero means neither has
     * happened yet.
     */
    private long lastSyncTime;

    private void syncFiles() {
        // A call within 30 seconds of the last run only reschedules. With a run at T, a call at T
        // plus 10 seconds sets a timeout at T plus 40 seconds instead of syncing.
        if (lastSyncTime != 0 && System.currentTimeMillis() - lastSyncTime < SYNC_INTERVAL) {
            this.context.setTimeout(System.currentTimeMillis() + SYNC_INTERVAL);
        } else {
            lastSyncTime = System.currentTimeMillis();
            // The time and the hourly timeout are set before the connectivity check. An offline
            // attempt therefore also counts as a run, and then waits for either connectivity or
            // the timeout.
            this.context.setTimeout(lastSyncTime + MAX_SYNC_INTERVAL);

            if (diagnostics.isConnected()) {
                // Once online, the connectivity listener is no longer needed; the else branch
                // registers it again whenever a run finds no connection.
                diagnostics.unregisterListener(this);

                try {
                    // Session files come first and user files second, each sorted by name, so
                    // files are processed in a stable order.
                    File[] srcFiles = directories.getSessionDir().listFiles(fileOnlyFilter());

                    Arrays.sort(srcFiles, (a, b) -> a.getName().compareTo(b.getName()));

                    File[] extraFiles = directories.getUserDir().listFiles(fileOnlyFilter());

                    Arrays.sort(extraFiles, (a, b) -> a.getName().compareTo(b.getName()));

                    List<File> files = new ArrayList<>();
                    files.addAll(Arrays.asList(srcFiles));
                    files.addAll(Arrays.asList(extraFiles));

                    // No message is sent when neither directory holds a file.
                    if (!files.isEmpty()) {
                        this.context.send(new FileMessage(files));
                    }
                } catch (IOException e) {
                    // Directory lookup failures are rethrown as the unchecked AppKitException,
                    // since this method declares no checked exceptions.
                    throw new AppKitException(e);
                }
            } else {
                diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.CONNECTIVITY));
            }
        }
    }

    // Interface Implementations

    @Override
    public String[] getRequirements() {
        return new String[] { "rest" };
    }

    @Override
    public void onActivate() {
        syncFiles();
    }

    @Override
    public void onPassivate() {
        // Do Nothing
    }

    @Override
    public void onCreate() {
        directories = context.getProvider(StorageProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type) {
        // Syncs only when the connectivity notice finds the device connected; syncFiles then
        // removes this listener.
        if (diagnostics.isConnected()) {
            syncFiles();
        }
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        FileMessage fileMessage = FileMessage.TYPE.as(message);

        if (fileMessage != null) {
            // Handling a file batch counts as a sync for the 30-second throttle and for onWake,
            // whether or not any file is uploaded.
            lastSyncTime = System.currentTimeMillis();

            try {
                // When offline, the whole batch is skipped and the files stay on disk for a later
                // run.
                if (!diagnostics.isConnected()) {
                    Log.d("PanelSync", "Skip property file processing: not connected to internet.");
                    return true;
                }

                Configuration configuration = Configuration.of(this.context.getConfiguration());

                File sessionDir = directories.getSessionDir();
                File userDir = directories.getUserDir();

                for (File propertyFile : fileMessage.getFiles()) {
                    // Only files directly inside one of the two directories are handled. If both
                    // directories are the same, the file is treated as a session file.
                    boolean session = propertyFile.getParentFile().equals(sessionDir);
                    boolean user = propertyFile.getParentFile().equals(userDir);

                    if (!session && !user) {
                        continue;
                    }

                    if (propertyFile.exists()) {
                        // Immediate messages bypass the Wi-Fi and charging age limits.
                        if (!fileMessage.isImmediate()) {
                            // Age in whole days, rounded down, and never below zero when the
                            // modification time is in the future. A file changed 50 hours ago is 2
                            // days old.
                            long days = Math.max(0,
                                    (System.currentTimeMillis() - propertyFile.lastModified()) / DateUtils.DAY_IN_MILLIS);

                            // On Wi-Fi the limit is zero, and no age is below it. Otherwise a file
                            // younger than the configured number of days waits: a limit of 3 skips
                            // files aged 0 to 2 days.
                            int propertyDaysWifiOnly = diagnostics.isWifiActive() ? 0 : configuration.getPropertyDaysWifiOnly();

                            if (days < propertyDaysWifiOnly) {
                                Log.d("PanelSync", String.format(Locale.getDefault(),
                                        "Skipping processing of %s. Properties can only be uploaded through wifi first %d days.",
                                        propertyFile, propertyDaysWifiOnly));
                                continue;
                            }

                            // The same rule applies for charging, after the Wi-Fi check, so a file
                            // must pass both.
                            int propertyDaysChargingOnly = diagnostics.isBatteryPlugged() ? 0 : configuration.getPropertyDaysChargingOnly();

                            if (days < propertyDaysChargingOnly) {
                                Log.d("PanelSync", String.format(Locale.getDefault(),
                                        "Skipping processing of %s. Properties can only be uploaded when charging first %d days.",
                                        propertyFile, propertyDaysChargingOnly));
                                continue;
                            }
                        }

                        Properties properties = new Properties();

                        try (InputStream stream = new FileInputStream(propertyFile)) {
                            properties.load(stream);
                        } catch (IOException e) {
                            // A file that cannot be read is deleted, so it does not fail again on
                            // every run; the error is reported before moving on to the next file.
                            propertyFile.delete();
                            this.context.setError(new AppKitException(String.format("Failed to read properties: %s",
                                    e.getMessage()), e));
                            continue;
                        }

                        // Keys and values become strings. The map follows the Properties iteration
                        // order, which is not the order of lines in the file.
                        Map<String, String> propertyMap = new LinkedHashMap<>();

                        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                            propertyMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                        }

                        PropertyWriteSource source = session
                                ? PropertyWriteSource.SESSION
                                : PropertyWriteSource.USER;

                        // The file is deleted only in wrote. After a failed write it stays on disk
                        // and is sent again on a later sync.
                        this.context.send(new PropertyWriteMessage(propertyMap, source),
                                new PropertyWriteMessage.Delegate() {
                                    @Override
                                    public void failure(Map<String, String> properties, String error) {
                                        Log.w("PanelSync", String.format("Failed to write properties %s: %s",
                                                propertyFile, error));

                                        context.setError(new AppKitException(String.format("Failed to write properties: %s",
                                                error)));
                                    }

                                    @Override
                                    public void wrote(Map<String, String> properties) {
                                        propertyFile.delete();
                                    }
                                });
                    } else {
                        Log.d("PanelSync", String.format("Properties file no longer exists: %s", propertyFile));
                    }
                }
            } catch (IOException e) {
                throw new AppKitException(e);
            }
        }

        // Always returns true, including for other messages and for skipped batches.
        return true;
    }

    @Override
    public void onService() {
        syncFiles();
    }

    @Override
    public void onTimeout() {
        syncFiles();
    }

    @Override
    public void onWake() {
        // A wake syncs only if no sync has run yet or enough time has passed: 30 seconds while
        // plugged in, one hour on battery. For example, unplugged with 20 minutes since the last
        // run, it does nothing.
        if (this.lastSyncTime == 0 || System.currentTimeMillis() - this.lastSyncTime >= (diagnostics.isBatteryPlugged()
                ? SYNC_INTERVAL : MAX_SYNC_INTERVAL)) {
            syncFiles();
        }
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    /**
     * Accepts regular files only, so subdirectories of the storage directories are never sent.
     */
    private FileFilter fileOnlyFilter() {
        return file -> file.isFile();
    }
}

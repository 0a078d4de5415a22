/*
 * Finds report files in the storage provider's report directory, parses each into a category, a
 * timestamp and key/value data, and queues an upload of each one on the REST provider's event
 * executor. Activation, service start, timeouts, wakes and regained connectivity all lead to
 * syncReports. It throttles runs, re-arms the timeout and, when online, sends a name-sorted
 * FileMessage of the directory's files. onMessage handles FileMessages, keeps only files that sit
 * directly in the report directory, and builds an upload task for each through createUploadTask.
 * After upload, each file is moved into a dated or error folder or deleted, depending on the
 * configuration for its category.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.DiagnosticsListener;
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.StorageProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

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
public final class ReportSyncPlugin implements Plugin,
    LifecycleListener, ServiceListener, ActivationListener,
    MessageListener, TimeoutListener, WakeListener, DiagnosticsListener {
    /**
     * Throttle gap of 30000 ms. syncReports refuses runs closer together than this, and onWake
     * uses it as the required gap while charging.
     */
    private static final long MIN_INTERVAL = 30 * 1000; // Min 30 sec
    /**
     * 3600000 ms. This is the regular timeout that syncReports re-arms on every run, and the wake
     * gap onWake requires on battery.
     */
    private static final long LONG_INTERVAL = 60 * 60 * 1000; // 1 hour

    private PluginContext context;
    private StorageProvider storageProvider;
    private RestProvider restProvider;
    private Diagnostics diagnostics;
    /**
     * Epoch milliseconds of the last sync or FileMessage handling. Zero means neither has happened
     * yet, which turns off the throttles in syncReports and onWake.
     */
    private long lastRunTime;

    @NonNull
    private static FileFilter fileOnlyFilter() {
        // Used by syncReports so that subdirectories, such as the dated folders made by
        // dateDirectory inside the report directory, are not sent as report files.
        return File::isFile;
    }

    @Override
    public @NonNull String[] getRequirements() {
        return new String[] { "rest" };
    }

    @Override
    public void onActivate() {
        syncReports();
    }

    @Override
    public void onCreate() {
        // Relies on setContext having run first, because context is dereferenced here.
        storageProvider = context.getProvider(StorageProvider.class);
        restProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public void onPassivate() {
    }

    @Override
    public void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type) {
        // Acts only on regained connectivity. syncReports registers this listener while offline
        // and removes it once online.
        if (diagnostics.isConnected()) {
            syncReports();
        }
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        FileMessage fileMessage = FileMessage.TYPE.as(message);
        if (fileMessage != null) {
            // Stamped before the connectivity check, so even a skipped message counts as a run for
            // the throttles in syncReports and onWake.
            lastRunTime = System.currentTimeMillis();

            try {
                if (!diagnostics.isConnected()) {
                    Log.d("PanelSync", "Skip report file processing: not connected to internet.");
                    // The files are left in place, and the next timeout, wake or connectivity
                    // callback retries them.
                    return true;
                }

                // Read once per message and captured by every upload task created in the loop
                // below.
                Configuration configuration = Configuration.of(context.getConfiguration());
                File reportDir = storageProvider.getReportDir();
                // Files are handled in the message's order; syncReports sorts them by name.
                for (File reportFile : fileMessage.getFiles()) {
                    // Check if file is in a report directory.
                    if (!reportFile.getParentFile().equals(reportDir)) {
                        continue;
                    }

                    // Check if the report file still exists.
                    if (!reportFile.exists()) {
                        Log.d("PanelSync",
                            String.format("Report file no longer exists: %s", reportFile));
                        continue;
                    }

                    // Check if the file matches the report naming.
                    String[] parts = reportFile.getName().split("-");
                    // Names split on '-' must give two or three pieces: "crash-12345.txt" gives
                    // ["crash", "12345.txt"]. Any other shape is deleted and reported as an error,
                    // and the loop moves on.
                    if (parts.length != 2 && parts.length != 3) {
                        reportFile.delete();
                        context.setError(
                            new AppKitException("Unknown report file: " + reportFile.getName()));
                        continue;
                    }

                    // Check if we are allowed to upload on wifi/charging only.
                    if (!fileMessage.isImmediate()) {
                        // Whole days since last modification, by floor division and clamped to 0
                        // for future times. A file modified 36 hours ago gives 129600000 /
                        // 86400000 = 1. With no wifi and a configured 3 days, 1 < 3, so the file
                        // is skipped. Immediate messages bypass both gates.
                        long lastModified = reportFile.lastModified();
                        long days =
                            Math.max(0, (System.currentTimeMillis() - lastModified) / 86400000);
                        int wifiDays = diagnostics.isWifiActive() ?
                            0 : configuration.getReportDaysWifiOnly();
                        if (days < wifiDays) {
                            Log.d("PanelSync", String.format(Locale.getDefault(),
                                "Skipping processing of %s. Report can only be uploaded through wifi " +
                                    "first %d days.", reportFile, wifiDays));
                            continue;
                        }

                        // The charging gate uses the same day count. A file must pass both gates
                        // to be queued.
                        int chgDays = diagnostics.isBatteryPlugged() ?
                            0 : configuration.getReportDaysChargingOnly();
                        if (days < chgDays) {
                            Log.d("PanelSync", String.format(Locale.getDefault(),
                                "Skipping processing of %s. Report can only be uploaded when charging " +
                                    "first %d days.", reportFile, chgDays));
                            continue;
                        }
                    }

                    // Extract category and timestamp from filename.
                    String category = parts[parts.length - 2];
                    String ts = parts[parts.length - 1];

                    // Cuts the timestamp at the first '_' and then at the first '.': "12345_2.txt"
                    // becomes "12345".
                    if (ts.contains("_")) {
                        ts = ts.substring(0, ts.indexOf('_'));
                    }

                    if (ts.contains(".")) {
                        ts = ts.substring(0, ts.indexOf('.'));
                    }

                    long timestamp;
                    try {
                        // A non-numeric timestamp deletes the file and throws. Unlike the other
                        // checks, this ends processing of the rest of this message.
                        timestamp = Long.parseLong(ts);
                    } catch (NumberFormatException e) {
                        reportFile.delete();
                        throw new AppKitException(
                            "Cannot process report file: " + reportFile.getName(), e);
                    }

                    // Read values from report file.
                    Properties properties = new Properties();
                    // Properties.load reads key=value lines. On a read error the file is deleted,
                    // the error is set on the context, and the loop continues.
                    try (InputStream is = new FileInputStream(reportFile)) {
                        properties.load(is);
                    } catch (IOException e) {
                        reportFile.delete();
                        context.setError(new AppKitException(
                            String.format("Failed to read report: %s", e.getMessage()), e));
                        continue;
                    }

                    // Copies keys and values as strings; the insertion order is whatever
                    // properties.entrySet() yields.
                    Map<String, String> data = new LinkedHashMap<>();
                    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                        data.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }

                    // Queue for upload.
                    restProvider.getEventExecutor().execute(createUploadTask(
                        reportFile, category, timestamp, data, configuration));
                }
            } catch (IOException e) {
                // Covers an IOException from getReportDir.
                throw new AppKitException(e);
            }
        }
        return true;
    }

    @Override
    public void onService() {
        syncReports();
    }

    @Override
    public void onTimeout() {
        syncReports();
    }

    @Override
    public void onWake() {
        // With no previous run, it syncs at once. Otherwise, with the last run 10 minutes ago
        // (600000 ms), a plugged device syncs (600000 ≥ 30000) and a device on battery returns
        // (600000 < 3600000).
        if (lastRunTime != 0) {
            boolean plugged = diagnostics.isBatteryPlugged();
            long interval = System.currentTimeMillis() - lastRunTime;
            if (interval < (plugged ? MIN_INTERVAL : LONG_INTERVAL)) {
                return;
            }
        }

        syncReports();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @NonNull
    private Runnable createUploadTask(
        @NonNull File reportFile, @NonNull String category, long timestamp,
        @NonNull Map<String, String> data, @NonNull Configuration configuration) {

        // Checks existence again because the file may be gone by the time the executor runs the
        // task.
        return () -> {
            AtomicReference<String> errorReference = new AtomicReference<>();
            // Failures for the "error" category are only logged and are not set on the context.
            boolean ignoreErrors = "error".equals(category);
            try {
                if (!reportFile.exists()) {
                    return;
                }

                // A false result does not stop the task: the file is still moved or deleted, and
                // the recorded message is reported afterwards.
                if (!restProvider.sendReport(category, timestamp, data)) {
                    errorReference.set("Failed to upload report");
                }

                // Move or remove the uploaded report file.
                if (configuration.retainReportFile(category)) {
                    // Make sure there is no existing file with
                    // the same name or create a unique one.
                    File targetDir = errorReference.get() == null ?
                        dateDirectory(reportFile, timestamp) : errorDirectory();
                    // Successful uploads go to a yyyyMMdd subfolder, failed ones to
                    // errorDirectory. A null folder means mkdirs failed, and the file stays where
                    // it is.
                    if (targetDir == null) {
                        Log.w("PanelSync",
                            String.format("Failed to move report file after uploading: %s", reportFile));
                        if (!ignoreErrors) {
                            context.setError(new AppKitException(
                                "Failed to move report file after uploading"));
                        }
                        return;
                    }

                    // Tries the plain name first, then appends "_2", "_3" and so on after the
                    // whole name, e.g. "crash-12345.txt_2". The loop ends at the first free name,
                    // whether the rename then succeeds or fails.
                    for (int i = 0; true; i++) {
                        String fileName = reportFile.getName();
                        fileName = String.format("%s%s",
                            fileName, i == 0 ? "" : "_" + (i + 1));

                        File targetFile = new File(targetDir, fileName);
                        if (!targetFile.exists()) {
                            if (!reportFile.renameTo(targetFile)) {
                                Log.w("PanelSync",
                                    String.format("Failed to move report file after uploading: %s", reportFile));
                                if (!ignoreErrors) {
                                    context.setError(new AppKitException(
                                        "Failed to move report file after uploading"));
                                }
                                break;
                            }

                            // An upload failure is reported only after the file has been moved out
                            // of the report directory.
                            if (errorReference.get() != null) {
                                Log.w("PanelSync",
                                    String.format("%s: %s", errorReference.get(), reportFile));
                                if (!ignoreErrors) {
                                    context.setError(new AppKitException(errorReference.get()));
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // Without retention the file is deleted whether or not the upload succeeded.
                    // The upload error is reported only when the delete works.
                    if (!reportFile.delete()) {
                        Log.w("PanelSync",
                            String.format("Failed to remove report file after uploading: %s", reportFile));
                        if (!ignoreErrors) {
                            context.setError(
                                new AppKitException("Failed to remove report file after uploading"));
                        }
                    } else if (errorReference.get() != null) {
                        Log.w("PanelSync",
                            String.format("%s: %s", errorReference.get(), reportFile));
                        if (!ignoreErrors) {
                            context.setError(new AppKitException(errorReference.get()));
                        }
                    }
                }
            } catch (IOException e) {
                // Covers an IOException from sendReport; the file is left in place for a later
                // sync.
                Log.w("PanelSync",
                    String.format("Failed to upload report: %s", reportFile), e);
                if (!ignoreErrors) {
                    context.setError(new AppKitException("Failed to upload report", e));
                }
            }
        };
    }

    @Nullable
    private File dateDirectory(@NonNull File reportFile, long timestamp) {
        // Folder name is the report timestamp formatted in the default time zone. mkdirs failing
        // yields null.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        File targetDir = new File(reportFile.getParentFile(), dateFormat.format(new Date(timestamp)));
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                return null;
            }
        }
        return targetDir;
    }

    @NonNull
    private File errorDirectory() {
        try {
            // Rethrown unchecked, so the task's IOException handler does not catch it.
            return storageProvider.getReportFile("error");
        } catch (IOException e) {
            throw new AppKitException(e);
        }
    }

    private void syncReports() {
        // Inside the 30 s window, it only re-arms a timeout. With the last run 10 s ago, it
        // returns and fires again at now + 30 s.
        if (lastRunTime != 0 && System.currentTimeMillis() - lastRunTime < MIN_INTERVAL) {
            context.setTimeout(System.currentTimeMillis() + MIN_INTERVAL);
            return;
        }

        // Stamped, and the hourly timeout armed, before the connectivity check, so offline
        // attempts also count as runs.
        lastRunTime = System.currentTimeMillis();
        context.setTimeout(lastRunTime + LONG_INTERVAL);

        if (diagnostics.isConnected()) {
            // Once online, it stops listening. Offline, the else branch registers for CONNECTIVITY
            // so onDiagnostics retries.
            diagnostics.unregisterListener(this);

            // Send message.
            try {
                File categoryDir = storageProvider.getReportDir();
                File[] files = categoryDir.listFiles(fileOnlyFilter());
                // Lexicographic sort by name, which orders by category text, then by timestamp
                // text.
                if (files.length > 0) {
                    Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
                    context.send(new FileMessage(Arrays.asList(files)));
                }
            } catch (IOException e) {
                throw new AppKitException(e);
            }
        } else {
            diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.CONNECTIVITY));
        }
    }

}

/*
 * Scans each upload category directory and turns its files into UploadMessages, deleting each file
 * its delegate reports as uploaded. Activation, service start (when enabled), timeouts, wakes and
 * regained connectivity lead to syncUploads. It throttles with lastRunTime, re-arms the timeout,
 * checks wifi or plain connectivity according to configuration, and sends one name-sorted
 * FileMessage per category directory. onMessage handles FileMessages: it keeps files under the
 * upload directory, applies the wifi-only and charging-only day windows unless the message is
 * immediate, and sends each file with its parent folder's name as the category.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import androidx.annotation.NonNull;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.DiagnosticsListener;
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.UploadMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.StorageProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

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
public final class UploadSyncPlugin implements Plugin,
    LifecycleListener, ServiceListener, ActivationListener,
    MessageListener, TimeoutListener, WakeListener, DiagnosticsListener {
    /**
     * 30000 ms. This is the throttle gap for syncUploads, the retry delay in onService, and the
     * wake gap while charging.
     */
    private static final long MIN_INTERVAL = 30 * 1000; // Min 30 sec
    /**
     * 3600000 ms. This is the regular timeout re-armed by each sync and the wake gap on battery.
     */
    private static final long LONG_INTERVAL = 60 * 60 * 1000; // 1 hour

    private PluginContext context;
    private StorageProvider storageProvider;
    private Diagnostics diagnostics;
    /**
     * Epoch milliseconds of the last sync or FileMessage handling. Zero disables the throttles.
     */
    private long lastRunTime;

    @Override
    public void onActivate() {
        syncUploads();
    }

    @Override
    public void onCreate() {
        storageProvider = context.getProvider(StorageProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public void onPassivate() {
    }

    @Override
    public void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type) {
        // Only regained connectivity triggers a sync. syncUploads re-checks the wifi requirement
        // itself.
        if (diagnostics.isConnected()) {
            syncUploads();
        }
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        FileMessage fileMessage = FileMessage.TYPE.as(message);
        if (fileMessage != null) {
            // Stamped before the connectivity check, so a skipped message still counts as a run.
            lastRunTime = System.currentTimeMillis();

            try {
                if (!diagnostics.isConnected()) {
                    Log.d("PanelSync", "Skip upload file processing: not connected to internet.");
                    return true;
                }

                Configuration configuration = Configuration.of(context.getConfiguration());
                File uploadDir = storageProvider.getUploadDir();
                for (File uploadFile : fileMessage.getFiles()) {
                    // Check if file is in the upload dir.
                    if (!uploadFile.getAbsolutePath().startsWith(uploadDir.getAbsolutePath())) {
                        continue;
                    }

                    // Check if the upload file specifies a category.
                    File categoryDir = uploadFile.getParentFile();
                    // Null only when the path has no parent. Such a file is deleted.
                    if (categoryDir == null) {
                        Log.w("PanelSync",
                            String.format("Skipping upload of %s: no category.", uploadFile));
                        uploadFile.delete();
                        continue;
                    }

                    // Category is the immediate folder name: ".../upload/photos/a.jpg" gives
                    // "photos".
                    String category = categoryDir.getName();

                    // Check if the upload file still exists.
                    if (!uploadFile.exists()) {
                        Log.d("PanelSync",
                            String.format("Upload file no longer exists: %s", uploadFile));
                        continue;
                    }

                    // Check if we are allowed to upload on wifi/charging only.
                    if (!fileMessage.isImmediate()) {
                        // Whole days since modification, by floor division. A file 2 days old with
                        // a 3-day wifi window and no wifi is skipped (2 < 3).
                        long lastModified = uploadFile.lastModified();
                        long days =
                            Math.max(0, (System.currentTimeMillis() - lastModified) / 86400000);
                        int wifiDays = diagnostics.isWifiActive() ?
                            0 : configuration.getUploadDaysWifiOnly();
                        if (days < wifiDays) {
                            Log.d("PanelSync", String.format(Locale.getDefault(),
                                "Skipping upload of %s. File can only be uploaded through wifi " +
                                    "first %d days.", uploadFile, wifiDays));
                            continue;
                        }

                        int chgDays = diagnostics.isBatteryPlugged() ?
                            0 : configuration.getUploadDaysChargingOnly();
                        if (days < chgDays) {
                            Log.d("PanelSync", String.format(Locale.getDefault(),
                                "Skipping upload of %s. File can only be uploaded when charging " +
                                    "first %d days.", uploadFile, chgDays));
                            continue;
                        }
                    }

                    // The delegate deletes the file once it is uploaded. On failure nothing
                    // happens, so the file stays for the next sync.
                    context.send(new UploadMessage(category, uploadFile), new UploadMessage.Delegate() {
                        @Override
                        public void uploaded(File uploadFile) {
                            uploadFile.delete();
                        }
                        @Override
                        public void failure(File uploadFile, String errorMessage) {
                        }
                    });
                }
            } catch (IOException e) {
                throw new AppKitException(e);
            }
        }
        return true;
    }

    @Override
    public void onService() {
        // When upload-on-start is off, only a 30 s timeout is armed. onTimeout then syncs without
        // checking this setting.
        boolean onStartEnabled =
            Configuration.of(context.getConfiguration()).isUploadOnStartEnabled();
        if (onStartEnabled) {
            syncUploads();
        } else {
            // Check again after the minimum interval.
            context.setTimeout(System.currentTimeMillis() + MIN_INTERVAL);
        }
    }

    @Override
    public void onTimeout() {
        syncUploads();
    }

    @Override
    public void onWake() {
        // Same rule as in ReportSyncPlugin: 30 s gap when plugged, one hour on battery, and an
        // immediate sync when lastRunTime is 0.
        if (lastRunTime != 0) {
            boolean plugged = diagnostics.isBatteryPlugged();
            long interval = System.currentTimeMillis() - lastRunTime;
            if (interval < (plugged ? MIN_INTERVAL : LONG_INTERVAL)) {
                return;
            }
        }

        syncUploads();
    }

    @Override
    public @NonNull String[] getRequirements() {
        return new String[] { "user-configuration", "static-upload" };
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    private void syncUploads() {
        // Read before the throttle check, on every call.
        Configuration configuration = Configuration.of(context.getConfiguration());
        if (lastRunTime != 0 && System.currentTimeMillis() - lastRunTime < MIN_INTERVAL) {
            context.setTimeout(System.currentTimeMillis() + MIN_INTERVAL);
            return;
        }

        lastRunTime = System.currentTimeMillis();
        context.setTimeout(System.currentTimeMillis() + LONG_INTERVAL);

        boolean uploadWifiRequired = configuration.isUploadWifiRequired();
        // && binds tighter than ||: (wifi required and wifi active) or (wifi not required and
        // connected). With wifi required and only mobile data, it registers the listener instead.
        if (uploadWifiRequired && diagnostics.isWifiActive() || !uploadWifiRequired && diagnostics.isConnected()) {
            diagnostics.unregisterListener(this);

            // Find uploads.
            try {
                File[] categoryDirs = storageProvider.getUploadCategoryDirs();
                for (File categoryDir : categoryDirs) {
                    // A null listing, when the directory cannot be read, is skipped.
                    File[] files = categoryDir.listFiles(File::isFile);
                    if (files == null) {
                        continue;
                    }
                    Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
                    if (files.length > 0) {
                        // One FileMessage per category directory, sent only when it has files.
                        context.send(new FileMessage(Arrays.asList(files)));
                    }
                }
            } catch (IOException e) {
                throw new AppKitException(e);
            }
        } else {
            diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.CONNECTIVITY));
        }
    }
}

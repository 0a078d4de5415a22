package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.message.UploadMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * Dynamic uploads: each configured "upload.<category>" names a path under the app's files, where
 * "{date}" stands for each of the last "upload_days" days (yyyyMMdd). Every hour, each such file
 * that exists and changed since it was last uploaded is sent as an UploadMessage. The files stay:
 * unlike the static uploads, they belong to the parts that write them.
 */
@TimeoutRegistration
public final class FileUploader implements Plugin, ServiceListener, TimeoutListener {

    private static final long INTERVAL = 60 * 60 * 1000;

    private PluginContext context;
    // Path and modification time of each file uploaded while the app runs.
    private final Set<String> uploaded = new HashSet<>();

    private void upload() {
        context.setTimeout(System.currentTimeMillis() + INTERVAL);
        Configuration configuration = Configuration.of(context.getConfiguration());
        File filesDir = context.getProvider(RuntimeProvider.class).getContext().getFilesDir();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        for (Map.Entry<String, String> entry : configuration.getUploadConfiguration().entrySet()) {
            Calendar calendar = Calendar.getInstance();
            int days = entry.getValue().contains("{date}") ? configuration.getUploadDays() : 1;
            for (int i = 0; i < days; i++, calendar.add(Calendar.DATE, -1)) {
                File file = new File(filesDir,
                        entry.getValue().replace("{date}", format.format(calendar.getTime())));
                final String key = file.getPath() + ":" + file.lastModified();
                if (file.isFile() && !uploaded.contains(key)) {
                    context.send(new UploadMessage(entry.getKey(), file), new UploadMessage.Delegate() {
                        @Override
                        public void uploaded(File file) {
                            uploaded.add(key);
                        }

                        @Override
                        public void failure(File file, String message) {
                        }
                    });
                }
            }
        }
    }

    @Override
    public String[] getRequirements() {
        return new String[]{"dynamic-upload", "rest"};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onService() {
        upload();
    }

    @Override
    public void onTimeout() {
        upload();
    }
}

package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.provider.StorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

/**
 * Keeps each report as a properties file named "category-timestamp.txt" in the report directory,
 * the form ReportSyncPlugin reads, and hands the file on as a FileMessage. Reports thus survive
 * until they are uploaded.
 */
@MessageRegistration(ReportMessage.class)
public final class ReportFilePlugin implements Plugin, LifecycleListener, MessageListener {

    private PluginContext context;
    private StorageProvider storageProvider;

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
        storageProvider = context.getProvider(StorageProvider.class);
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        ReportMessage report = ReportMessage.TYPE.as(message);
        try {
            File directory = storageProvider.getReportDir();
            // On a clash a suffix goes before the extension: 123.txt, then 123_2.txt.
            File file;
            for (int i = 1; (file = new File(directory, String.format("%s-%d%s.txt", report.getCategory(),
                    report.getTimestamp(), i == 1 ? "" : "_" + i))).exists(); i++) {
            }
            Properties properties = new Properties();
            for (Map.Entry<String, ?> entry : report.getData().entrySet()) {
                properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
            try (OutputStream outputStream = new FileOutputStream(file)) {
                properties.store(outputStream, null);
            }
            context.send(new FileMessage(file, report.isImmediate()));
        } catch (IOException e) {
            throw new AppKitException(e);
        }
        return false;
    }
}

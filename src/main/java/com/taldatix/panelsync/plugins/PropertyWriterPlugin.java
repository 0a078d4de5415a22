/*
 * Writes each PropertyMessage to a new Java properties file in the session or user directory, then
 * announces the file with a FileMessage carrying the message's immediate flag. The file name comes
 * from the current time, with a numbered suffix when that name already exists, so an existing file
 * is not reused.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.PropertyMessage;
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

@MessageRegistration(PropertyMessage.class)
public final class PropertyWriterPlugin implements Plugin, LifecycleListener, MessageListener {
    private static final boolean verbose = false;

    @Nullable
    private PluginContext context;
    @Nullable
    private StorageProvider storageProvider;

    @NonNull
    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void onCreate() {
        // Needs setContext to have run first; the provider supplies both target directories.
        storageProvider = context.getProvider(StorageProvider.class);
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(@NonNull AppKitMessage<T> message, @Nullable T delegate) {
        final PropertyMessage propertyMessage = PropertyMessage.TYPE.as(message);

        if (propertyMessage != null) {
            assert(storageProvider != null);

            try {
                // Write the property file.
                final File directory;

                // Any source other than SESSION goes to the user directory.
                if (propertyMessage.getSource() == PropertyMessage.PropertySource.SESSION) {
                    directory = storageProvider.getSessionDir();
                } else {
                    directory = storageProvider.getUserDir();
                }

                // We create a unique filename for the property file by taking the current millisecond time.
                long time = Time.instance().now();

                // Tries names until one is free. With time 1700 the candidates are 1700.txt,
                // 1700_2.txt, 1700_3.txt and so on, since index 0 has no suffix and index i uses i
                // + 1.
                for (int i = 0; ; i++) {
                    final String fileName = String.format("%s%s.txt", String.valueOf(time), i == 0 ? "" : "_" + (i + 1));
                    final File file = new File(directory, fileName);

                    if (!file.exists()) {
                        // Write all the properties into a file.
                        Log.d("PanelSync", String.format("Writing property file %s.", file));

                        final Properties properties = new Properties();

                        for (final Map.Entry<String, String> property : propertyMessage.getProperties().entrySet()) {
                            // String.valueOf turns a null value into the text null instead of
                            // passing null to setProperty.
                            properties.setProperty(property.getKey(), String.valueOf(property.getValue()));
                        }

                        // try-with-resources closes the stream before the FileMessage is sent, so
                        // the file is fully written before it is announced.
                        try (final OutputStream outputStream = new FileOutputStream(file)) {
                            properties.store(outputStream, null);
                        }

                        context.send(new FileMessage(file, propertyMessage.isImmediate()));

                        break;
                    }
                }
            } catch (IOException e) {
                // An I/O error while writing is rethrown as AppKitException, so no FileMessage is
                // sent for that message.
                throw new AppKitException(e);
            }

            return true;
        }

        return true;
    }

    @Override
    public void setContext(@NonNull PluginContext context) {
        this.context = context;
    }
}

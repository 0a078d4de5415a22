/*
 * Opens a system chooser for a prefilled text/plain ACTION_SEND mail and attaches today's log file
 * when it exists. onMessage builds the intent with the application context taken from
 * RuntimeProvider and returns false for a MailMessage and true otherwise. FLAG_ACTIVITY_NEW_TASK
 * is added because the chooser is started from that application context rather than from an
 * activity.
 */
package com.taldatix.panelsync.plugins;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.taldatix.panelsync.message.MailMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * Open a chooser to send a log mail.
 */
@MessageRegistration(MailMessage.class)
public class MailPlugin implements Plugin, MessageListener {
    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[]{"debug"};
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T callback) {
        if (MailMessage.TYPE.is(message)) {
            // configure intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            String mime = "text/plain";

            intent.setType(mime);
            // EXTRA_EMAIL takes an array of addresses; here it holds a single fixed recipient.
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"diagnostics@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "PanelSync log");

            // Today's log from FileLogger, shared read-only through the app's file provider.
            Context appContext = context.getProvider(RuntimeProvider.class).getContext();
            // The name is the current date as year, month and day digits plus ".log" under
            // files/log; Locale.US keeps the digits ASCII whatever the device locale is.
            File log = new File(appContext.getFilesDir(),
                    "log/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
            if (log.exists()) {
                // The authority is the package name plus ".logs", which must match a declared
                // FileProvider; without the read grant the receiving app could not open the
                // attachment.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(appContext,
                        appContext.getPackageName() + ".logs", log));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // start activity
            appContext
                    .startActivity(Intent.createChooser(intent, "Send log file...")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            // message handled!
            return false;
        }

        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}

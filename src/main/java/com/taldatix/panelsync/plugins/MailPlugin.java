package com.taldatix.panelsync.plugins;

import android.content.Intent;

import com.taldatix.panelsync.message.MailMessage;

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
        // Returns false to mark MailMessage handled. The chooser lets the user pick the mail app;
        // NEW_TASK is needed when the runtime context is not an Activity.
        if (MailMessage.TYPE.is(message)) {
            // configure intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            String mime = "text/plain";

            intent.setType(mime);
            // EXTRA_EMAIL takes a String array of recipients.
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"diagnostics@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "PanelSync log");

            // start activity
            context.getProvider(RuntimeProvider.class).getContext()
                    .startActivity(Intent.createChooser(intent, "Send log file...")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            // message handled!
            return false;
        }

        // Other messages pass on with true.
        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}

package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.message.DebugMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.ErrorListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * While "debug" is available or "log.debug" is on, writes the runtime's messages, state changes
 * and errors to a log file per day (files/log/yyyyMMdd.log, which LoggingPlugin uploads once the
 * day is over) and hands each line to DebugPlugin as a DebugMessage.
 */
@MessageRegistration(wildcard = true)
public final class FileLogger implements Plugin, StateChangeListener, ErrorListener, MessageListener {

    private PluginContext context;

    private void log(String event) {
        if (!context.isAvailable("debug")
                && !Configuration.of(context.getConfiguration()).isLogDebugEnabled()) {
            return;
        }
        Date now = new Date();
        String line = String.format("%tF %<tT.%<tL %s", now, event);
        File directory = new File(context.getProvider(RuntimeProvider.class).getContext().getFilesDir(), "log");
        directory.mkdirs();
        File file = new File(directory, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            throw new AppKitException(e);
        }
        context.send(new DebugMessage(line));
    }

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        // Its own lines come back as DebugMessages.
        if (!DebugMessage.TYPE.is(message)) {
            log(String.format("onMessage(%s)", message));
        }
        return true;
    }

    @Override
    public void onStateChange(AppKitState original, AppKitState current) {
        log(String.format("onStateChange(%s, %s)", original, current));
    }

    @Override
    public boolean onError(AppKitException error) {
        log(String.format("onError(%s)", error));
        return true;
    }
}

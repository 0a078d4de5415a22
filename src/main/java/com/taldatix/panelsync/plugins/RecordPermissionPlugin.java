package com.taldatix.panelsync.plugins;

import android.Manifest;

import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.message.StartMessage;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageRegistration;

/**
 * Microphone permission. A start without it is rejected with PERMISSION, which the UI answers
 * with an interactive request for it.
 */
@MessageRegistration(StartMessage.class)
public final class RecordPermissionPlugin extends PermissionPlugin {

    @Override
    protected String manifestPermission() {
        return Manifest.permission.RECORD_AUDIO;
    }

    @Override
    protected Permission getPermission() {
        return Permission.RECORD;
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate)
            throws Exception {
        StartMessage start = StartMessage.TYPE.as(message);
        if (start != null && !isPermissionGranted()) {
            start.getRejectReason().add(RejectReason.PERMISSION);
        }
        return super.onMessage(message, delegate);
    }
}

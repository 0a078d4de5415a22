package com.taldatix.panelsync.mediarewards.application;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Action;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.message.ActionListenerMessage;

import org.quanodor.appkit.AppKitDelegate;
import org.quanodor.appkit.AppKitRuntime;

/**
 * Asks for an action (a permission or a feature) with a notification when the runtime requests it
 * in the background; the overview screen, which the notification opens, asks in front.
 */
public class ActionDelegate implements AppKitDelegate, ActionListenerMessage.Delegate {

    private static final int NOTIFICATION_ID_ACTION = 488636417;

    private final Context context = MediaRewardsApplication.getInstance();

    private AppKitRuntime runtime;

    @Override
    public void onStart(@NonNull AppKitRuntime runtime) {
        this.runtime = runtime;
        runtime.send(new ActionListenerMessage(), this);
    }

    @Override
    public void requestAction(Action action, boolean requestedByUser) {
        // The user who asked is in front already.
        if (requestedByUser) {
            return;
        }
        WhiteLabel whiteLabel = WhiteLabel.of(runtime.getConfiguration());
        Intent intent = new Intent(context, OverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannel.DEFAULT_CHANNEL_ID)
                .setContentTitle(whiteLabel.getActionTitle(action))
                .setContentText(whiteLabel.getActionText(action))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.primaryColor))
                .setSmallIcon(R.drawable.ic_notification);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID_ACTION, builder.build());
    }
}

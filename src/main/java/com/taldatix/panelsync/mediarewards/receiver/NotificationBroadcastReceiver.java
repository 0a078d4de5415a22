package com.taldatix.panelsync.mediarewards.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;

/**
 * Stores the latest message ID provided with the broadcast
 * as the last dismissed message ID.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Without a "latestMessageId" extra, -1 is stored. apply() writes in the background, so
     * onReceive does not wait for the write to finish.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Store the received message ID as the last dismissed one in our preferences.
        MediaRewardsApplication.getPreferences()
                .edit().putLong("lastDismissedMessageId",
                intent.getLongExtra("latestMessageId", -1)).apply();

    }

}

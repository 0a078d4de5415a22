/*
 * Shows a wake-up notification when the runtime reports a wake-up, and removes it once the runtime
 * reaches the active state. onStart creates the notification channel, registers this object for
 * state changes and sends a WakeUpListenerMessage with this object as its delegate. The runtime
 * then calls wakeUp, which builds a notification whose tap opens OverviewActivity with the score
 * values as extras. onStateChange cancels it. Posting and cancelling both use the same fixed id,
 * so this class keeps at most one wake-up notification on screen, and a newer one replaces the
 * older one.
 */
package com.taldatix.panelsync.mediarewards.application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.message.WakeUpListenerMessage;
import com.taldatix.panelsync.state.ActiveState;

import java.util.Map;
import java.util.Random;

import org.quanodor.appkit.AppKitDelegate;
import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitState;

public class WakeUpDelegate implements AppKitDelegate, AppKitRuntime.RuntimeCallback,
	WakeUpListenerMessage.Delegate {

	/**
	 * Fixed id shared by notify and cancel. Because the id never changes, posting again replaces
	 * the shown notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_GROUP_ID_WAKE_UP = 488636416;

	// --------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------

	private final Context context = MediaRewardsApplication.getInstance();

	// --------------------------------------------------------------------------------
	// AppKitDelegate
	// --------------------------------------------------------------------------------

	@Override
	public void onStart(@NonNull AppKitRuntime runtime) {
		// The channel is created before the listener message is sent, so a wake-up delivered
		// afterwards can post to the "wakeUp" channel.
		createWakeUpNotificationChannel();
		runtime.registerRuntimeCallback(this);
		runtime.send(new WakeUpListenerMessage(), this);
	}

	@Override
	public void onConfiguration(AppKitRuntime runtime, Map<String, String> configuration) {
	}

	@Override
	public void onError(AppKitRuntime runtime, AppKitException error) {
	}

	@Override
	public void onStateChange(AppKitRuntime runtime, AppKitState previousState, AppKitState state) {
		// Only a change into the active state clears the notification. Other state changes leave
		// it in place until it is tapped or times out.
		if (ActiveState.TYPE.is(state)) {
			cancelWakeUpNotification();
		}
	}

	// --------------------------------------------------------------------------------
	// WakeUpListenerMessage.Delegate
	// --------------------------------------------------------------------------------

	@Override
	public void wakeUp(Integer score, Integer startOfDayScore, boolean hasPermission) {
		Log.d("PanelSync", "WakeUp with score: " + score + " startOfDayScore: " + startOfDayScore + " hasPermission: " + hasPermission);

		// The boxed scores are unboxed into int parameters here, so both must be non-null or this
		// call throws NullPointerException.
		createWakeUpNotification(score, startOfDayScore, hasPermission);
	}

	// --------------------------------------------------------------------------------
	// Private methods
	// --------------------------------------------------------------------------------

	private PendingIntent getWakeUpIntent(int score, int startOfDayScore, boolean hasPermission) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The parent stack of OverviewActivity is added too, so Back from the opened screen goes
		// to its declared parent instead of leaving the app. The "showWakeUp" extra and the three
		// values are read by that activity.
		stackBuilder.addNextIntentWithParentStack(new Intent(context, OverviewActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("showWakeUp", true)
			.putExtra("hasPermission", hasPermission)
			.putExtra("score", score)
			.putExtra("startOfDayScore", startOfDayScore));

		// A random request code makes each wake-up's PendingIntent distinct in most cases, so
		// FLAG_UPDATE_CURRENT rarely overwrites the extras of an intent held by an older
		// notification. From Android 12 (S) a mutability flag must be given explicitly, which is
		// why FLAG_MUTABLE is added only there.
		return stackBuilder.getPendingIntent(new Random().nextInt(),
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void createWakeUpNotificationChannel() {
		// Notification channels exist only from API 26 (O). Earlier versions post without a
		// channel, so nothing is created here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		final String WAKE_UP_CHANNEL_ID = "wakeUp";
		// The channel's user-visible name and description reuse the notification's title and body
		// strings.
		final String WAKE_UP_CHANNEL_NAME = context.getString(R.string.wakeup_notification_title);
		final String WAKE_UP_CHANNEL_DESCRIPTION = context.getString(R.string.wakeup_notification_body);

		NotificationChannel channel = new NotificationChannel(WAKE_UP_CHANNEL_ID,
			WAKE_UP_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(WAKE_UP_CHANNEL_DESCRIPTION);
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// getSystemService may return null, and in that case the channel is simply not created.
		if (notificationManager != null) notificationManager.createNotificationChannel(channel);
	}

	private void createWakeUpNotification(int score, int startOfDayScore, boolean hasPermission) {
		// The channel id given to the builder is replaced by setChannelId("wakeUp") below. So the
		// notification goes to the channel created in createWakeUpNotificationChannel. The timeout
		// is 1000 * 60 * 60 * 4 = 14,400,000 ms, which fits in an int.
		Notification wakeUpNotification = new NotificationCompat.Builder(context, "NOTIFICATION_GROUP_WAKE_UP")
			.setContentTitle(context.getResources().getString(R.string.wakeup_notification_body))
			.setSubText(context.getResources().getString(R.string.wakeup_notification_title))
			.setContentIntent(this.getWakeUpIntent(score, startOfDayScore, hasPermission))
			.setAutoCancel(true)
			.setCategory(Notification.CATEGORY_ERROR)
			.setColor(ContextCompat.getColor(context, R.color.primaryColor))
			.setSmallIcon(R.drawable.ic_notification)
			.setOnlyAlertOnce(true)
			.setTimeoutAfter(1000 * 60 * 60 * 4) // 4 hours
			.setChannelId("wakeUp")
			.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with the fixed id replaces any wake-up notification still shown.
		manager.notify(NOTIFICATION_GROUP_ID_WAKE_UP, wakeUpNotification);
	}

	private void cancelWakeUpNotification() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id with nothing posted has no effect, so this is harmless when no wake-up
		// was shown.
		manager.cancel(NOTIFICATION_GROUP_ID_WAKE_UP);
	}

}

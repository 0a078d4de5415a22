/*
 * Turns runtime updates about texts, reward multipliers and idle timeouts into Android
 * notifications, and cancels them when their cause goes away. onStart stores the runtime, creates
 * the multiplier map and registers this object through a NotificationListenerMessage, after which
 * the runtime calls texts, multipliers and idleTimeout. Each callback posts only when
 * introFinished reports the runtime is past the locked and authenticated states and both the
 * general and the per-kind preference switches are on. Message and idle notifications reuse fixed
 * ids; multiplier notifications get one id per feature, tracked in a map and in per-feature
 * preference flags so that a feature is announced once until it becomes active.
 */
package com.taldatix.panelsync.mediarewards.application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.InfoActivity;
import com.taldatix.panelsync.mediarewards.activity.MessageActivity;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.mediarewards.receiver.NotificationBroadcastReceiver;
import com.taldatix.panelsync.message.NotificationListenerMessage;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.LockedState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.quanodor.appkit.AppKitDelegate;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitState;

/**
 * User notification delegate.
 */
public class NotificationDelegate implements AppKitDelegate, NotificationListenerMessage.Delegate {
    /**
     * Shared by every multiplier notification and their summary so the system can bundle them
     * together.
     */
    private static final String MULTIPLIER_GROUP_KEY = "multiplier_group";

    /**
     * The ids are fixed, so a later notify replaces the earlier notification and cancel knows its
     * target. Multiplier ids count up from NOTIFICATION_ID_MULTIPLIER, skipping ids still in use.
     */
    public static final int NOTIFICATION_GROUP_ID_MESSAGE = 0x1D100000;
    /**
     * Id of the multiplier group summary; cancelling it leaves the individual multiplier
     * notifications in place.
     */
    private static final int NOTIFICATION_GROUP_ID_MULTIPLIER = 0x1D100100;
    /**
     * First candidate id; createMultiplierNotifications counts up from here past ids already held
     * in activeMultiplierNotifications.
     */
    private static final int NOTIFICATION_ID_MULTIPLIER = 0x1D000000;
    private static final int NOTIFICATION_ID_IDLE_TIMEOUT = 0x1D000100;

    private final Context context;
    private final NotificationManagerCompat notificationManager;

    private AppKitRuntime runtime;
    /**
     * Highest id of an inbound new text seen since this instance was created, starting at 0 and
     * only ever growing; it drives the dismissal check and is placed in the delete intent.
     */
    private long latestMessageId;
    /**
     * Maps each feature to the id of the multiplier notification this instance has posted for it;
     * it is null until onStart runs, so multipliers must not be delivered before onStart.
     */
    private Map<Feature, Integer> activeMultiplierNotifications;

    public NotificationDelegate() {
        // Uses the application instance rather than an activity, so the context outlives any
        // screen.
        this.context = MediaRewardsApplication.getInstance();
        this.notificationManager = NotificationManagerCompat.from(this.context);
    }

    @Override
    public void onStart(@NonNull AppKitRuntime runtime) {
        this.runtime = runtime;

        activeMultiplierNotifications = new HashMap<>();

        // Registers this object as the NotificationListenerMessage.Delegate; runtime and the map
        // are set first so that callbacks arriving after this call find them ready.
        runtime.send(new NotificationListenerMessage(), this);
    }

    @Override
    public void texts(@NonNull List<Text> texts) {
        // Both switches default to true when never set; while either is off, or the intro is not
        // finished, nothing is posted and an existing message notification is left as it is.
        if (introFinished()
                && MediaRewardsApplication.getPreferences().getBoolean("preference.notifications.receive", true)
                && MediaRewardsApplication.getPreferences().getBoolean("preference.notifications.messages.receive", true)) {
            final List<Text> newMessages = new ArrayList<>();
            for (final Text text : texts) {
                // Only texts that are both inbound and new are shown, and only they can raise
                // latestMessageId.
                if (text.isInbound() && text.isNew()) {
                    newMessages.add(text);

                    // The maximum is kept across calls, not only within this batch: ids 5 and 9
                    // give 9, and a later batch holding only 7 leaves it at 9.
                    if (text.getId() > latestMessageId) {
                        latestMessageId = text.getId();
                    }
                }
            }

            if (!newMessages.isEmpty()) {
                // When the newest id is not above the last dismissed one, nothing is posted: with
                // lastDismissedMessageId at 9 and latest 9 the batch is skipped, while a new text
                // 10 posts every new text in the batch.
                if (isNewNonDismissedMessage(latestMessageId)) {
                    createMessagesNotification(newMessages);
                }
            } else {
                // Once no inbound text is flagged new any more, the message notification is
                // removed.
                notificationManager.cancel(NOTIFICATION_GROUP_ID_MESSAGE);
            }
        }
    }

    private boolean isNewNonDismissedMessage(final long currentLatestMessageId) {
        // The default of -1 means that, with no dismissal recorded, any id of 0 or more counts as
        // not dismissed.
        return currentLatestMessageId > MediaRewardsApplication.getPreferences().getLong("lastDismissedMessageId", -1);
    }

    @Override
    public void multipliers(@NonNull List<RewardsMultiplier> multipliers) {
        final List<RewardsMultiplier> available = new ArrayList<>();

        for (final RewardsMultiplier multiplier : multipliers) {
            // An active multiplier loses its notification and has its flag cleared, so it can be
            // announced again if it later becomes available but inactive; this runs regardless of
            // the notification switches below.
            if (multiplier.isActive()) {
                final Integer id = activeMultiplierNotifications.remove(multiplier.getFeature());
                if (id != null) {
                    notificationManager.cancel(id);
                }

                MediaRewardsApplication.getPreferences().edit()
                        .putBoolean("notified_inactive_features." + multiplier.getFeature().key(), false)
                        .apply();
            } else if (multiplier.isAvailable()) {
                // Only available, inactive multipliers can be announced; multipliers that are
                // neither active nor available are ignored.
                available.add(multiplier);
            }
        }

        if (introFinished()
                && MediaRewardsApplication.getPreferences().getBoolean("preference.notifications.receive", true)
                && MediaRewardsApplication.getPreferences().getBoolean("preference.notifications.score.receive", true)) {
            if (!available.isEmpty()) {
                createMultiplierNotifications(available);
            } else {
                // Only the summary is cancelled here; child notifications stay until their feature
                // turns active.
                notificationManager.cancel(NOTIFICATION_GROUP_ID_MULTIPLIER);
            }
        }
    }

    @Override
    public void idleTimeout(boolean send) {
        if (introFinished()
                && MediaRewardsApplication.getPreferences().getBoolean("preference.notifications.receive", true)
                && MediaRewardsApplication.getPreferences().getBoolean("preference.notifications.activity.receive", true)) {
            if (send) {
                // Channel id the notification is posted to; setChannelId below overrides the id
                // passed to the builder constructor.
                final String notificationIdleTimeoutChannel = "idle_timeout";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create channel, only necessary for Android Oreo and above.
                    final String channelName = context.getString(R.string.settings_notification_settings_idle_timeout_title);
                    final String description = context.getString(R.string.settings_notification_settings_idle_timeout_description);
                    final int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    final NotificationChannel channel = new NotificationChannel(notificationIdleTimeoutChannel, channelName, importance);
                    channel.setDescription(description);

                    final NotificationManager notificationChannelManager = context.getSystemService(NotificationManager.class);
                    if (notificationChannelManager != null) {
                        // Creating a channel whose id already exists does not duplicate it, so
                        // this can run on every timeout.
                        notificationChannelManager.createNotificationChannel(channel);
                    }
                }

                // Android 12 and above require an explicit mutability flag; FLAG_UPDATE_CURRENT
                // refreshes the extras of a matching existing PendingIntent.
                int pendingIntentFlags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
                    pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
                } else {
                    pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
                }

                // Create content intent.
                final Intent intent = new Intent(context, OverviewActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("featureRequestMessage", Feature.MONITOR);
                // A random request code makes it unlikely that this PendingIntent matches, and
                // overwrites, one held by another notification.
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, pendingIntentFlags);

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_IDLE_TIMEOUT")
                        .setContentTitle(context.getString(R.string.notification_idle_timeout_title))
                        .setContentText(context.getString(R.string.notification_idle_timeout_body))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_idle_timeout_body)))
                        .setAutoCancel(true)
                        .setShowWhen(false)
                        .setContentIntent(pendingIntent)
                        .setColor(ContextCompat.getColor(context, R.color.primaryColor))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setChannelId(notificationIdleTimeoutChannel);

                // The fixed id means repeated timeouts replace a single notification instead of
                // stacking.
                notificationManager.notify(NOTIFICATION_ID_IDLE_TIMEOUT, builder.build());
            } else {
                notificationManager.cancel(NOTIFICATION_ID_IDLE_TIMEOUT);
            }
        } else {
            // Unlike texts and multipliers, turning the switches off or being back before the
            // intro also removes an idle notification that is already showing.
            notificationManager.cancel(NOTIFICATION_ID_IDLE_TIMEOUT);
        }
    }

    /**
     * Ensures the texts channel exists and posts one messaging-style notification listing every
     * text passed in; the title and subtext use the plural for the list size, so three texts
     * select the quantity string for 3.
     */
    private void createMessagesNotification(@NonNull final List<Text> texts) {
        final String notificationTextsChannel = "texts";

        // Create channel, only necessary for Android Oreo and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence channelName = context.getString(R.string.settings_notification_settings_texts_title);
            final String description = context.getString(R.string.settings_notification_settings_texts_description);
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;

            final NotificationChannel channel = new NotificationChannel(notificationTextsChannel, channelName, importance);
            channel.setDescription(description);

            final NotificationManager notificationChannelManager = context.getSystemService(NotificationManager.class);
            if (notificationChannelManager != null) {
                notificationChannelManager.createNotificationChannel(channel);
            }
        }

        // Create messaging style.
        final String inboundTitle = context.getString(R.string.notification_text_title_inbound);
        // Every message is attributed to this one Person, whose name is the inbound title string.
        final Person user = new Person.Builder().setName(inboundTitle).build();

        // This local platform manager shadows the compat field, so the notify call at the end of
        // this method goes through the system service directly.
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(user);

        // Create notification.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_GROUP_MESSAGE")
                .setContentTitle(context.getResources().getQuantityString(R.plurals.notification_text_wrapper_title, texts.size(), texts.size()))
                .setSubText(context.getResources().getQuantityString(R.plurals.notification_text_wrapper_title, texts.size(), texts.size()))
                .setDeleteIntent(getMessageNotificationDeleteIntent())
                .setContentIntent(getMessagesIntent())
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setColor(ContextCompat.getColor(context, R.color.primaryColor))
                .setSmallIcon(R.drawable.ic_notification)
                .setChannelId(notificationTextsChannel);

        // Messages are added in list order with their timestamps in milliseconds, as
        // MessagingStyle expects.
        for (final Text text : texts) {
            messagingStyle.addMessage(text.getBody(), text.getTimestamp().getTime(), user);
        }
        builder.setStyle(messagingStyle);

        // Reusing the fixed id replaces the previous message notification, so it always shows only
        // the current batch.
        notificationManager.notify(NOTIFICATION_GROUP_ID_MESSAGE, builder.build());
    }

    /**
     * Builds the delete intent, a broadcast to NotificationBroadcastReceiver with the dismiss
     * action, carrying latestMessageId as it stands when the notification is built, so a swipe
     * reports the newest id that was displayed.
     */
    private PendingIntent getMessageNotificationDeleteIntent() {
        final Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("mediarewards.notification.intent.action.notification.dismiss");
        deleteIntent.putExtra("latestMessageId", latestMessageId);

        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_MUTABLE;
            pendingIntentFlags |= PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            pendingIntentFlags |= PendingIntent.FLAG_CANCEL_CURRENT;
        }

        // On Android 12 and above the delete intent is marked mutable; FLAG_CANCEL_CURRENT drops
        // any matching earlier PendingIntent before creating this one.
        return PendingIntent.getBroadcast(context, new Random().nextInt(), deleteIntent, pendingIntentFlags);
    }

    /**
     * Posts one notification per available feature that is neither already showing nor flagged as
     * notified, then a group summary if at least one notification was posted.
     */
    private void createMultiplierNotifications(@NonNull final List<RewardsMultiplier> multipliers) {
        // The id search restarts at the base value on every call; ids still in use are skipped by
        // the loop further down.
        int id = NOTIFICATION_ID_MULTIPLIER;
        int count = 0;

        for (final RewardsMultiplier multiplier : multipliers) {
            // The map covers notifications posted by this instance, while the preference flag
            // survives restarts, so a feature flagged earlier is not announced again after the app
            // restarts.
            if (activeMultiplierNotifications.containsKey(multiplier.getFeature())
                    || MediaRewardsApplication.getPreferences()
                            .getBoolean("notified_inactive_features." + multiplier.getFeature().key(), false)) {
                continue;
            }

            // The title is computed first because the default message format embeds it.
            final String title = getMultiplierTitle(multiplier);
            final String text = getMultiplierMessage(multiplier, title);

            final String notificationMultipliersChannel = "multipliers";

            // Create channel, only necessary for Android Oreo and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final CharSequence channelName = context.getString(R.string.settings_notification_settings_multipliers_title);
                final String description = context.getString(R.string.settings_notification_settings_multipliers_description);
                final int importance = NotificationManager.IMPORTANCE_DEFAULT;

                final NotificationChannel channel = new NotificationChannel(notificationMultipliersChannel, channelName, importance);
                channel.setDescription(description);

                final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_MULTIPLIER")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setGroup(MULTIPLIER_GROUP_KEY)
                    .setContentIntent(getMultiplierIntent(multiplier.getFeature()))
                    .setColor(ContextCompat.getColor(context, R.color.primaryColor))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setChannelId(notificationMultipliersChannel);

            // Skips ids held by other features: with 0x1D000000 and 0x1D000001 in use and id at
            // the base, the loop lands on 0x1D000002.
            while (activeMultiplierNotifications.containsValue(id)) {
                id++;
            }
            notificationManager.notify(id, builder.build());

            // The feature is recorded both in memory and as a persisted flag, which multipliers
            // clears once the feature turns active.
            activeMultiplierNotifications.put(multiplier.getFeature(), id);
            MediaRewardsApplication.getPreferences().edit()
                    .putBoolean("notified_inactive_features." + multiplier.getFeature().key(), true)
                    .apply();

            // The next feature's search starts one above the id just used.
            id++;
            count++;
        }

        // A summary is posted only on Android 7 and above, and only when this call posted at least
        // one new child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && count > 0) {
            // No setChannelId follows, so the summary keeps the "miscellaneous" channel id passed
            // here.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "miscellaneous")
                    .setContentTitle(context.getString(R.string.notification_multiplier_wrapper_title))
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setGroup(MULTIPLIER_GROUP_KEY)
                    .setGroupSummary(true)
                    .setColor(ContextCompat.getColor(context, R.color.primaryColor))
                    .setSmallIcon(R.drawable.ic_notification);

            notificationManager.notify(NOTIFICATION_GROUP_ID_MULTIPLIER, builder.build());
        }
    }

    /**
     * Four features have fixed title strings; any other feature asks WhiteLabel for the runtime's
     * configuration, which needs the runtime stored by onStart.
     */
    private String getMultiplierTitle(@NonNull final RewardsMultiplier multiplier) {
        switch (multiplier.getFeature()) {
            case APP_VERSION:
                return context.getString(R.string.notification_multiplier_app_version_title);
            case USER_INFO:
                return context.getString(R.string.notification_multiplier_user_info_title);
            case USER_ATTRIBUTE:
                return context.getString(R.string.notification_multiplier_user_attribute_title);
            case INVITE:
                return context.getString(R.string.notification_multiplier_invite_title);
            default:
                return WhiteLabel.of(runtime.getConfiguration()).getMultiplierTitle(multiplier.getFeature());

        }
    }

    /**
     * Fixed features format the rate alone, while the default format receives the title first and
     * then the rate.
     */
    private String getMultiplierMessage(@NonNull final RewardsMultiplier multiplier, @NonNull final String title) {
        switch (multiplier.getFeature()) {
            case APP_VERSION:
                return String.format(context.getString(R.string.notification_multiplier_app_version_text), multiplier.getRate());
            case USER_INFO:
                return String.format(context.getString(R.string.notification_multiplier_user_info_text), multiplier.getRate());
            case USER_ATTRIBUTE:
                return String.format(context.getString(R.string.notification_multiplier_user_attribute_text), multiplier.getRate());
            case INVITE:
                return String.format(context.getString(R.string.notification_multiplier_invite_text), multiplier.getRate());
            default:
                return String.format(context.getString(R.string.notification_multiplier_text), title, multiplier.getRate());
        }
    }

    private PendingIntent getMultiplierIntent(@NonNull final Feature feature) {
        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // With FLAG_ACTIVITY_SINGLE_TOP an OverviewActivity already on top receives this intent
        // instead of a new instance; the extra names the feature to open.
        final Intent intent = new Intent(context, OverviewActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("featureRequestMessage", feature);
        return PendingIntent.getActivity(context, new Random().nextInt(), intent, pendingIntentFlags);
    }

    private PendingIntent getMessagesIntent() {
        // Builds the back stack overview, then info, then message, so Back from the message screen
        // returns through the info screen to the overview.
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(new Intent(context, OverviewActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        stackBuilder.addNextIntent(new Intent(context, InfoActivity.class));
        stackBuilder.addNextIntent(new Intent(context, MessageActivity.class));

        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return stackBuilder.getPendingIntent(new Random().nextInt(), pendingIntentFlags);
    }

    /**
     * Returns false while the runtime is locked or only authenticated. An instance that the
     * runtime never started (the debug screen's) asks the app's runtime.
     */
    private boolean introFinished() {
        // The runtime field is used once onStart has run; otherwise the app's runtime is looked up
        // from the context.
        final AppKitState state = (runtime != null ? runtime : AppKitRuntime.getRuntime(context)).getState();
        // Any state other than locked or authenticated, including ones not named here, counts as
        // finished.
        return !LockedState.TYPE.is(state) && !AuthenticatedState.TYPE.is(state);
    }
}

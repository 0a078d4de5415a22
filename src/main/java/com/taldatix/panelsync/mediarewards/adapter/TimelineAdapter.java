/*
 * Feeds a RecyclerView with timeline event cards, or with a single placeholder row when there are
 * no events, showing either a load-failure or an empty message depending on the failure flag.
 * Callers fill the adapter through addTimelineItem, addTimelineItemHistory and setFailedToLoad,
 * then refresh the list themselves, because none of these methods notifies the RecyclerView.
 * Binding a card styles it by event type and expiry, builds its history rows from the history map
 * and restores its expanded state from a set of event ids, so that state survives view recycling.
 * Binding an event flagged for notification also posts a system notification once per list
 * position, remembered in shared preferences.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.TimelineEvent;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.util.TimelineEventUtil;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.quanodor.appkit.AppKitRuntime;

public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String ACTIVITY_NOTIFICATION_CHANNEL_ID = "activity.notificationChannel.id";
    private static final int ACTIVITY_NOTIFICATION_ID = 101000101;

    /**
     * Events in display order; an empty list makes the adapter show one placeholder row instead of
     * cards.
     */
    private ArrayList<TimelineEvent> timelineEvents;
    /**
     * Earlier versions of an event, keyed by the event id, already reversed by
     * addTimelineItemHistory before being stored.
     */
    private Map<Long, ArrayList<TimelineEvent>> timelineEventsHistory;
    /**
     * Ids of events whose history panel is open. It is kept here rather than in the view holders
     * because holders are reused for other positions.
     */
    private Set<Long> extendedCells;
    /**
     * Chooses the wording and image of the placeholder row shown when timelineEvents is empty.
     */
    private boolean failedToLoadEvents = false;

    public interface TimelineItemListener {
        void onItemClicked(View view, TimelineEvent timelineEvent);
        void onItemHistoryClicked(View view, long activityItemId);
    }
    private Context context;
    private final int VIEW_TYPE_Empty = 0;
    private final int VIEW_TYPE_Card = 1;
    private TimelineItemListener activityItemListener;

    private class TimelineViewHolder extends RecyclerView.ViewHolder {
        TextView activityTitle;
        TextView activityDate;
        TextView activityDescription;
        Button activityButton;
        ImageView activityImage;
        TextView activityBadge;
        LinearLayout imageLayout;
        LinearLayout mainLayout;
        Button expandButton;
        LinearLayout historyContent;

        TimelineViewHolder(View v) {
            super(v);

            activityTitle = (TextView) v.findViewById(R.id.activity_title);
            activityDate = (TextView) v.findViewById(R.id.activity_date);
            activityDescription = (TextView) v.findViewById(R.id.activity_description);
            activityButton = (Button) v.findViewById(R.id.activity_button);
            activityImage = (ImageView) v.findViewById(R.id.activity_image);
            activityBadge = (TextView) v.findViewById(R.id.activity_badge);
            imageLayout = (LinearLayout) v.findViewById(R.id.image_layout);
            mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
            expandButton = (Button) v.findViewById(R.id.expandButton);
            historyContent = (LinearLayout) v.findViewById(R.id.historyContent);

            // The position is resolved at click time rather than captured at creation, because a
            // recycled holder may now show a different event.
            activityButton.setOnClickListener(view -> {
                if (activityItemListener != null) {
                    activityItemListener.onItemClicked(view, getItem(getAdapterPosition()));
                }
            });
        }

    }

    private class TimelineFailedViewHolder extends RecyclerView.ViewHolder {

        TextView failedTitle;
        TextView failedBody;
        ImageView failedImage;

        TimelineFailedViewHolder(View v) {
            super(v);

            failedTitle = (TextView) v.findViewById(R.id.failed_title);
            failedBody = (TextView) v.findViewById(R.id.failed_body);
            failedImage = (ImageView) v.findViewById(R.id.failed_image);
        }
    }

    public TimelineAdapter(Context context) {
        super();
        timelineEvents = new ArrayList<>();
        timelineEventsHistory = new LinkedHashMap<>();
        extendedCells = new HashSet<>();
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two view types returned by getItemViewType reach this switch, so the null
        // default is never returned for them.
        switch (viewType) {
            case VIEW_TYPE_Empty:
                View viewEmpty = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_failed, parent, false);
                return new TimelineAdapter.TimelineFailedViewHolder(viewEmpty);
            case VIEW_TYPE_Card:
                View viewActivity = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_content, parent, false);
                return new TimelineAdapter.TimelineViewHolder(viewActivity);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_Empty:
                bindViewHolder((TimelineFailedViewHolder) holder);
                break;
            case VIEW_TYPE_Card:
                TimelineEvent timelineEvent = getItem(position);
                if (timelineEvent != null) {
                    bindViewHolder((TimelineViewHolder) holder, position);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // An empty event list still reports one row, so the failed/empty placeholder gets bound.
        return timelineEvents.size() == 0 ? 1 : timelineEvents.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty: with any events every position is a
        // card, and with none the single position 0 is the placeholder.
        return timelineEvents.size() == 0 ? VIEW_TYPE_Empty : VIEW_TYPE_Card;
    }

    private void bindViewHolder(TimelineAdapter.TimelineFailedViewHolder timelineFailedViewHolder) {
        // The failure flag selects every part of the placeholder together (title, body and image),
        // so the three stay consistent.
        String title = failedToLoadEvents ? context.getString(R.string.timeline_failed_title)  : context.getString(R.string.timeline_empty_title);
        String body = failedToLoadEvents ? context.getString(R.string.timeline_failed_body) : context.getString(R.string.timeline_empty_body);
        int imageResource = failedToLoadEvents ? R.drawable.no_load : R.drawable.empty_event;

        timelineFailedViewHolder.failedTitle.setText(title);
        timelineFailedViewHolder.failedBody.setText(body);
        timelineFailedViewHolder.failedImage.setImageDrawable(context.getResources().getDrawable(imageResource));
    }

    private void bindViewHolder(TimelineAdapter.TimelineViewHolder timelineViewHolder, int position) {
        // The helper wraps the event and supplies the derived values used below: expiry, formatted
        // date, event type and whether the event has history.
        TimelineEventUtil timelineEventUtil = new TimelineEventUtil(getItem(position));
        TimelineEvent timelineEvent = timelineEventUtil.getItem();
        // Set notification;
        if (timelineEvent.isNotify()) {
            // Runs on every bind of a flagged event, but setActivityNotification posts only once
            // per position.
            setActivityNotification(position);
        }

        // The action button is hidden when there is no URL or the event has expired, and the
        // bottom padding grows to make up for it.
        final boolean noAction = timelineEvent.getActionUrl() == null || timelineEventUtil.hasExpired();
        final boolean isButtonTitleSet = timelineEvent.getActionLabel() != null && !timelineEvent.getActionLabel().isEmpty();

        int bottomSpace = ViewUtils.dpToPixel(noAction ? 16 : 8, context.getResources().getDisplayMetrics().density);

        // make padding 0 if it has a history
        if (timelineEventUtil.isUpdate()) {
            bottomSpace = 0;
        }

        timelineViewHolder.activityBadge.setVisibility(timelineEvent.isNew() ? View.VISIBLE : View.GONE);
        timelineViewHolder.activityBadge.getBackground().setColorFilter(context.getResources().getColor(R.color.liveColor), PorterDuff.Mode.SRC_ATOP);
        timelineViewHolder.mainLayout.setPadding(0,0,0,bottomSpace);
        timelineViewHolder.activityTitle.setText(timelineEvent.getTitle());
        timelineViewHolder.activityButton.setVisibility(noAction ? View.GONE : View.VISIBLE);
        timelineViewHolder.activityButton.setText(isButtonTitleSet ? timelineEvent.getActionLabel() : context.getString(R.string.white_label_activity_button));

        timelineViewHolder.activityDate.setText(timelineEventUtil.getDate());
        // An empty formatted date hides the date view instead of leaving a blank line.
        timelineViewHolder.activityDate.setVisibility(!timelineEventUtil.getDate().isEmpty()  ? View.VISIBLE : View.GONE);

        timelineViewHolder.activityDescription.setText(timelineEvent.getBody());
        timelineViewHolder.activityDescription.setVisibility(timelineEvent.getBody() == null ? View.GONE : View.VISIBLE);

        // Only the card image changes per type. Expiry and dark-mode colouring are applied the
        // same way for every type inside updateCardType.
        switch (timelineEventUtil.getTimelineEventType()){
            case SURVEY:
                updateCardType(timelineViewHolder, timelineEventUtil, R.drawable.bg_survey_activity);
                break;
            case COUPON:
                updateCardType(timelineViewHolder, timelineEventUtil, R.drawable.bg_coupon_activity);
                break;
            case PRIZE_DRAW:
                updateCardType(timelineViewHolder, timelineEventUtil, R.drawable.bg_prize_draw_activity);
                break;
            default:
                updateCardType(timelineViewHolder, timelineEventUtil, R.drawable.bg_default_activity);
        }
        // The history view must be set up before the expand button, because setupExpandButton
        // reads historyContent's visibility to choose between the "view less" and "view more"
        // labels.
        setupHistoryView(timelineEventUtil, timelineViewHolder);
        setupExpandButton(timelineEventUtil, timelineViewHolder);
    }

    private void setupExpandButton(TimelineEventUtil timelineEventUtil, TimelineAdapter.TimelineViewHolder timelineViewHolder) {
        // The visibility set just before by setupHistoryView reflects extendedCells, so the label
        // matches the saved expanded state of this event.
        boolean isExpended = timelineViewHolder.historyContent.getVisibility() == View.VISIBLE;
        Button expendButton = timelineViewHolder.expandButton;
        expendButton.setText( isExpended ?
                                        context.getString(R.string.timeline_event_view_less_button_title)
                                       : context.getString(R.string.timeline_event_view_more_button_title));
        expendButton.setVisibility(timelineEventUtil.isUpdate() ? View.VISIBLE : View.GONE);
        // The listener is replaced on every bind, so it always refers to the event currently shown
        // in this recycled holder.
        expendButton.setOnClickListener(view -> {
            toggleCardViewHeight(timelineViewHolder, timelineEventUtil.getItem());
            if (activityItemListener != null) {
                activityItemListener.onItemHistoryClicked(view, timelineEventUtil.getItem().getId());
            }
        });
    }

    /**
     * Flips the expanded state of one event in extendedCells and updates only this holder's views,
     * without rebinding the row.
     */
    private void toggleCardViewHeight(TimelineAdapter.TimelineViewHolder timelineViewHolder, TimelineEvent timelineEvent) {
        // For example, if event 7 is not in the set, it is added, the panel becomes visible and
        // the button reads "view less". A second click removes it and reverses both.
        boolean alreadyExpanded = !extendedCells.isEmpty() && extendedCells.contains(timelineEvent.getId());
        if (alreadyExpanded) {
            extendedCells.remove(timelineEvent.getId());
        } else {
            extendedCells.add(timelineEvent.getId());
        }

        timelineViewHolder.historyContent.setVisibility(alreadyExpanded ? View.GONE : View.VISIBLE);
        timelineViewHolder.expandButton.setText(alreadyExpanded ?
                context.getString(R.string.timeline_event_view_more_button_title):
                context.getString(R.string.timeline_event_view_less_button_title));
    }

    /**
     * Rebuilds the history rows from scratch on each bind. Without removeAllViews, a recycled
     * holder would keep rows from the event it showed before.
     */
    private void setupHistoryView(TimelineEventUtil timelineEventUtil, TimelineAdapter.TimelineViewHolder expandableViewHolder) {
        if (timelineEventUtil.isUpdate()) {
            if (expandableViewHolder.historyContent.getChildCount() > 0) {
                expandableViewHolder.historyContent.removeAllViews();
            }
            ArrayList<TimelineEvent> timelineEventHistory = timelineEventsHistory.get(timelineEventUtil.getItem().getId());
            LinearLayout historyContent = expandableViewHolder.historyContent;
            if(timelineEventHistory != null) {
                // Picks a layout by position in the list so the connecting timeline lines look
                // right. For example, three entries get top, center and bottom layouts, while a
                // single entry gets the only-one layout.
                for (int index = 0; index <= timelineEventHistory.size() - 1; index++) {
                    int layoutType;
                    if (timelineEventHistory.size() == 1) {
                        layoutType = R.layout.timeline_history_only_one_content;
                    } else if (index == 0) {
                        layoutType = R.layout.timeline_history_top_content;
                    } else if (index >= timelineEventHistory.size() - 1) {
                        layoutType = R.layout.timeline_history_bottom_content;
                    } else {
                        layoutType = R.layout.timeline_history_center_content;
                    }
                    // The parent card's expiry, not each history entry's own expiry, decides
                    // whether the rows are greyed out.
                    historyContent.addView(setHistoryContent(layoutType, timelineEventHistory.get(index), timelineEventUtil.hasExpired()));
                }
            } else {
                historyContent.setVisibility(View.GONE);
            }
        }
        boolean alreadyExpanded = extendedCells.contains(timelineEventUtil.getItem().getId());
        // The panel is visible only for an event that has history and whose id is in
        // extendedCells. This also hides panels that recycled holders left open.
        expandableViewHolder.historyContent.setVisibility((!alreadyExpanded || !timelineEventUtil.isUpdate()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds one unattached history row for setupHistoryView to add. The line and point views use
     * gray when the parent event has expired, and primaryColor otherwise.
     */
    private LinearLayout setHistoryContent(int historyContentType, TimelineEvent timelineEvent, boolean hasExpired) {
        TimelineEventUtil timelineEventUtil = new TimelineEventUtil(timelineEvent);
        String title = timelineEvent.getTitle();
        String date = timelineEventUtil.getDate();
        int color = hasExpired ? R.color.grayIconColor : R.color.primaryColor;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because setupHistoryView attaches the row itself with addView.
        LinearLayout layout = (LinearLayout) inflater.inflate(historyContentType, null);
        setupTextView(layout, R.id.historyTitle, title, hasExpired ? R.color.grayIconColor : (ViewUtils.isDarkMode(context) ? R.color.whiteColor : R.color.primaryTextColor));
        setupTextView(layout, R.id.historyDate, date, R.color.grayIconColor);
        setupView(layout, R.id.border, ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor);
        // setupView ignores ids that the chosen row layout does not contain, so the same calls
        // work for the top, center, bottom and only-one layouts.
        setupView(layout, R.id.bottom_line, color);
        setupView(layout, R.id.top_line, color);

        ImageView imageView = layout.findViewById(R.id.point);
        if (imageView != null) {
            imageView.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        }

        return layout;
    }

    private void setupView(LinearLayout layout, int viewId, int color) {
        View borderView = layout.findViewById(viewId);
        if (borderView != null) {
            borderView.setBackgroundColor(context.getResources().getColor(color));
        }
    }

    private void setupTextView(LinearLayout layout, int textViewId, String text, int color) {
        // Unlike setupView there is no null check, so every history layout must contain
        // historyTitle and historyDate.
        TextView textView = layout.findViewById(textViewId);
        textView.setText(text);
        textView.setTextColor(context.getResources().getColor(color));
    }

    @SuppressLint("ResourceAsColor")
    private void updateCardType(TimelineAdapter.TimelineViewHolder timelineViewHolder, TimelineEventUtil timelineEventUtil, int imageId) {
        setActivityImage(timelineViewHolder, imageId);
        // Expired events use gray for both the image background and the text. Otherwise the
        // colours depend on dark mode.
        int color = timelineEventUtil.hasExpired() ? R.color.grayIconColor : (ViewUtils.isDarkMode(context) ? R.color.primaryColorDark : R.color.primaryColor);
        int textColor = !timelineEventUtil.hasExpired() ? (ViewUtils.isDarkMode(context) ?  R.color.whiteColor : R.color.primaryTextColor) : R.color.grayIconColor;
        updateCardContentColor(timelineViewHolder, color, textColor);

    }

    private void setActivityImage(TimelineAdapter.TimelineViewHolder timelineViewHolder, int imageId) {
        timelineViewHolder.activityImage.setImageResource(imageId);
    }


    /**
     * Posts at most one notification per list position, using a preferences flag keyed by the
     * notification id.
     */
    private void setActivityNotification(int position) {
        TimelineEvent timelineEvent = getItem(position);
        // The id is offset from the position, so position 2 gives 101000103 and the preference key
        // "101000103". Because the key depends on position and not on the event id, a different
        // event later bound at an already flagged position does not notify.
        int notificationId = position + 101000101;
        String description = context.getString(R.string.white_label_activity_notification_description);

        // Check if the notification has already been published.
        if (!MediaRewardsApplication.getPreferences().getBoolean(Integer.toString(notificationId), false)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, createActivityNotification(timelineEvent.getTitle(), description));
            MediaRewardsApplication.getPreferences().edit().putBoolean(Integer.toString(notificationId), true).apply();
        }
    }

    private static Notification createActivityNotification(String title, String message) {
        MediaRewardsApplication application = MediaRewardsApplication.getInstance();
        Intent intent = new Intent(application, OverviewActivity.class);
        // Tells OverviewActivity which bottom navigation item to open: the Activity tab comes
        // after the monitor, score, geofence and details tabs that are shown.
        Configuration config = MRConfiguration.of(AppKitRuntime.getRuntime(application).getConfiguration());
        intent.putExtra("bottomNavigationCurrentItem", (config.isMonitorTabVisible() ? 1 : 0) + (config.isStatusTabVisible() ? 1 : 0)
                + (config.isGeofenceTabVisible() ? 1 : 0) + (config.isDetailsTabVisible() ? 1 : 0));

        // On API 31 and later a mutability flag is required when creating a PendingIntent, so
        // FLAG_MUTABLE is passed there; earlier versions get no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        // The channel id must match a channel registered elsewhere for the notification to appear
        // on Android 8 and later.
        return new NotificationCompat.Builder(application, ACTIVITY_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setColor(ContextCompat.getColor(application, R.color.primaryColor))
                .setAutoCancel(true)
                .build();
    }

    private void updateCardContentColor(TimelineAdapter.TimelineViewHolder timelineViewHolder, int backgroundColor, int textColor) {
        timelineViewHolder.imageLayout.setBackgroundColor(context.getResources().getColor(backgroundColor));
        timelineViewHolder.activityTitle.setTextColor(ContextCompat.getColor(context, ( textColor)));
        timelineViewHolder.activityDescription.setTextColor(ContextCompat.getColor(context, (textColor)));
    }

    private TimelineEvent getItem(int position) {
        // Throws for an out-of-range position, so callers use it only for card rows, which exist
        // only when the list is non-empty.
        return timelineEvents.get(position);
    }


    public void addTimelineItem(TimelineEvent timelineEvent) {
        timelineEvents.add(timelineEvent);
    }

    public void addTimelineItemHistory(long timelineEventId, ArrayList<TimelineEvent> events) {
        // Reverses the caller's list in place and stores that same list object, so later changes
        // the caller makes to it show up in the history rows.
        Collections.reverse(events);
        timelineEventsHistory.put(timelineEventId, events);
    }

    public void clearActivityItems() {
        // Only the events are cleared. History entries and expanded ids stay, so an event that is
        // re-added with the same id reopens as before.
        timelineEvents = new ArrayList<>();
    }

    public void setTimelineItemListener(TimelineItemListener timelineItemListener) {
        activityItemListener = timelineItemListener;
    }

    /**
     * Reports whether the history panel for the given event id was left open by the user.
     */
    public boolean isHistoryVisible(long id) {
        return extendedCells.contains(id);
    }

    public void setFailedToLoad(boolean b) {
        failedToLoadEvents = b;
    }
}

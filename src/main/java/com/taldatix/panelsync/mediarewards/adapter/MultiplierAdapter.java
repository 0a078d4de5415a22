package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.WhiteLabel;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.SafeRunnable;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quanodor.appkit.AppKitRuntime;

/**
 * MultiplierAdapter.class.
 * <p>Used to display multipliers in a list {@link RecyclerView}</p>.
 */
public class MultiplierAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Context to be passed to subclasses and methods. */
    private Context context;
    /** Reference to the {@link AppKitRuntime} object. */
    private AppKitRuntime runtime;
    /** List of {@link RewardsMultiplier} to display. */
    private List<RewardsMultiplier> multipliers;
    /** Initialized */
    private boolean initialized;

    /**
     * Default Constructor.
     *
     * @param multipliers List of {@link RewardsMultiplier} to be added to the adapter.
     * @param context Context to be passed to methods and subclasses.
     */
    public MultiplierAdapter(List<RewardsMultiplier> multipliers, Context context) {
        // The list is kept by reference, not copied, and a null list is shown as empty. The
        // runtime is looked up once here and read again on every bind.
        this.multipliers = multipliers;
        this.context = context;
        this.runtime = AppKitRuntime.getRuntime(context);
        this.initialized = true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View activityView = layoutInflater.inflate(R.layout.item_multiplier, parent, false);
        return new MultiplierViewHolder(activityView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position is always below getItemCount(), so this get stays within the list.
        RewardsMultiplier multiplier = multipliers.get(position);
        MultiplierViewHolder multiplierViewHolder = (MultiplierViewHolder) holder;

        // Built on every bind from the current runtime configuration, so titles follow that
        // configuration at the time of binding.
        WhiteLabel whiteLabel = WhiteLabel.of(runtime.getConfiguration());

        // Set the multiplier name to the TextView.
        if (multiplier.getFeature() != null) {
            // Without a feature, the name view is not written on this bind.
            multiplierViewHolder.textViewMultiplierName.setText(whiteLabel.getMultiplierTitle(multiplier.getFeature()));
        }

        // Set the multiplier value to the TextView.
        multiplierViewHolder.textViewMultiplierValue.setText(String.format(context.getString(R.string.format_multiplier), multiplier.getRate()));

        // Hide the time badge unless the multiplier is active and has not ended yet.
        if (multiplier.getEndDate() == null || !multiplier.isActive() || new Date().compareTo(multiplier.getEndDate()) >= 0) {
            // No end date, an inactive multiplier, or an end date at or before now all hide the
            // badge.
            multiplierViewHolder.linearLayoutMultiplierBadgeTimeWrapper.setVisibility(View.GONE);
        } else {
            // 3600000 ms is one hour. With an end at 10:30 and now at 09:45, 10:30 minus one hour
            // is 09:30, which is before now, so the countdown runs. An end at 11:30 shows a
            // relative date instead.
            multiplierViewHolder.linearLayoutMultiplierBadgeTimeWrapper.setVisibility(View.VISIBLE); // Show the time badge.

            // Show a live countdown when the multiplier ends within the next hour.
            if (multiplier.getEndDate().getTime() - 3600000 < System.currentTimeMillis()) {

                // Every bind gives the holder the end date of the multiplier it now shows.
                multiplierViewHolder.setEndDate(multiplier.getEndDate());

                // A running countdown is reused; later binds do not start a second one.
                multiplierViewHolder.startExecutor(); // Start the time executor.
            } else {
                // More than an hour remains, so static text is shown and per-second ticking
                // stops.
                multiplierViewHolder.stopExecutor();
                multiplierViewHolder.setEndDate(null);
                multiplierViewHolder.textViewMultiplierTime.setText(AppUtils.getShortRelativeFormattedDateTime(multiplier.getEndDate(), context)); // Set the formatted date.
            }
        }

        // Set the background based on the active state of the multiplier.
        multiplierViewHolder.linearLayoutMultiplierBadgeScoreWrapper.setBackground(
            ContextCompat.getDrawable(
                    context,
                    (multiplier.isActive() && multiplier.isAvailable()) ?
                        R.drawable.points_badge_background_active :
                        R.drawable.points_badge_background_inactive
            )
        );
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return (multipliers != null) ? multipliers.size() : 0;
    }

    /**
     * Set the data by providing a reference to a new list.
     *
     * @param multipliers The list of {@link RewardsMultiplier} to be used.
     */
    public void setData(List<RewardsMultiplier> multipliers) {
        // The RecyclerView is not notified here; the caller has to trigger the refresh.
        this.multipliers = multipliers;
        initialized = true;
    }

    /** Returns true if the list has been initialized. */
    public boolean isInitialized() {
        // In the shown code this is always true once the adapter has been constructed.
        return initialized;
    }

    /**
     * MultiplierViewHolder.class.
     * <p>Used to bind the variables to {@link android.view.View} on the XML.</p>
     */
    private class MultiplierViewHolder extends RecyclerView.ViewHolder implements Runnable {

        /** TextView to hold the multiplier name. */
        TextView textViewMultiplierName;

        /** TextView to hold the multiplier value. */
        TextView textViewMultiplierValue;

        /** TextView that displays the end date. */
        TextView textViewMultiplierTime;

        /** Holds the badge background for the active/inactive state. */
        LinearLayout linearLayoutMultiplierBadgeScoreWrapper;

        /** Holds the background for the multiplier time end. */
        LinearLayout linearLayoutMultiplierBadgeTimeWrapper;

        // Used to handle the custom time formatting.
        Date dateDiff;

        // EndDate of the multiplier.
        private Date endDate;
        // Used to pause or cancel the time execution.
        private ScheduledFuture future;
        // The executor that handles the time updates.
        private ScheduledExecutorService scheduler;

        // Use a special handler to run on the main thread.
        Handler handler = new Handler(context.getMainLooper());

        // How to update the time. Do it on the main thread handler.
        private Runnable runnableUpdateTime = new Runnable() {
            // Posted from the scheduler thread through the main-looper handler, because views may
            // only be changed on the main thread. Only minutes and seconds are shown, so the
            // remaining time should be under an hour.
            @Override
            public void run() {
                // Now run on the main thread handler to update the TextView.
                long remaining = dateDiff.getTime();
                textViewMultiplierTime.setText(String.format(Locale.getDefault(), "%02d:%02d", remaining / 60000, remaining / 1000 % 60)); // Minutes and seconds only.
            }
        };

        // How to kill the UI component. Do it on the main thread handler.
        private Runnable runnableUpdateBadgeTimeWrapper = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread once the countdown has passed the end date.
                linearLayoutMultiplierBadgeTimeWrapper.setVisibility(View.GONE);
            }
        };

        /**
         * Default constructor for the viewHolder class.
         * <br />
         * This will map the variables and set color variables.
         *
         * @param itemView The view that will be inflated to display the data.
         */
        MultiplierViewHolder(View itemView) {
            // The handler field is built from the main looper, so run() can post view updates from
            // the scheduler's own thread.
            super(itemView);

            // The dark mode background is applied once, when the holder is created, not on each
            // bind.
            ViewUtils.setCustomDarkModeBackgroundColor(itemView.findViewById(R.id.details_cell), context);

            textViewMultiplierName = itemView.findViewById(R.id.text_view_multiplier_name);
            textViewMultiplierValue = itemView.findViewById(R.id.text_view_multiplier_value);
            textViewMultiplierTime = itemView.findViewById(R.id.text_view_multiplier_time_value);
            linearLayoutMultiplierBadgeScoreWrapper = itemView.findViewById(R.id.linear_layout_multiplier_badge_score_wrapper);
            linearLayoutMultiplierBadgeTimeWrapper = itemView.findViewById(R.id.linear_layout_multiplier_badge_time_wrapper);

            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (endDate != null && linearLayoutMultiplierBadgeTimeWrapper.getVisibility() == View.VISIBLE) {
                        startExecutor();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    stopExecutor();
                }
            });
        }

        /** Stop and release the executor that handles the time. */
        private void stopExecutor() {
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
                future = null;
            }
        }

        /** Start the executor that handles the time. */
        void startExecutor() {
            // Check if null to avoid overriding.
            if (scheduler == null) {
                // One scheduler thread per holder that shows a countdown.
                scheduler = Executors.newScheduledThreadPool(1);
            }
            if (future == null || future.isDone()) {
                // The first tick runs immediately, then one tick every second.
                future = scheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.SECONDS); // Start the scheduler at fixed rates.
            }
        }

        /** Get the endDate for this object. */
        Date getEndDate() {
            return endDate;
        }

        /**
         * Set the end date of the multiplier
         *
         * @param endDate The endDate that is a dependency of the execution.
         */
        void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        /** Update the remaining time on every tick of the executor. */
        @Override
        public void run() {
            // Runs on the scheduler thread. It reads endDate, which must already be set before
            // startExecutor(). diff turns negative once the end date has passed.
            long diff = endDate.getTime() - System.currentTimeMillis();

            // Stop the executor and hide the badge if it finished.
            if (diff < 0) {
                // Now run on the main thread handler to update the LinearLayout.
                handler.post(SafeRunnable.safe(runnableUpdateBadgeTimeWrapper));

                // This stops later ticks only. The current tick still goes on below and posts a
                // text update. startExecutor() schedules new ticks when the holder is bound to
                // another countdown.
                future.cancel(true); // Kill the instance
            }

            // Create the date once, reuse it afterwards.
            if (dateDiff == null) {
                // A single Date is reused and read by runnableUpdateTime on the main thread, so a
                // value posted earlier can be overwritten before it is shown.
                dateDiff = new Date(diff);
            } else {
                dateDiff.setTime(diff);
            }

            // Now run on the main thread handler to update the TextView.
            handler.post(SafeRunnable.safe(runnableUpdateTime));
        }
    }
}

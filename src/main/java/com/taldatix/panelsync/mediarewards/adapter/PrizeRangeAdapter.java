package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.RewardsPrize;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.List;

/**
 * PrizeRangeAdapter.class.
 * <p>Used to display prize ranges in a list {@link RecyclerView}</p>.
 */
public class PrizeRangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Used to define the view type to be used by this adapter.
    public static final int VIEW_TYPE_STATUS = 0;
    /**
     * Public so that callers can pass one of these values to the constructor. Every row in the
     * adapter uses that single type.
     */
    public static final int VIEW_TYPE_STATUS_DETAILS = 1;

    /** Holds the current progress to know which color to display. */
    private Integer prizeIndex;
    /** Holds the type of view being displayed. */
    private int viewType;
    /** Used to resolve layouts and colors. */
    private Context context;
    /** Initialized */
    private boolean initialized;
    /** The prizes to display. */
    private List<RewardsPrize> prizes;

    /**
     * Default constructor for the class.
     *
     * @param context Context to be passed to methods and subclasses.
     * @param prizes List of {@link RewardsPrize} to be added to the adapter.
     * @param viewType Labels that correspond to valid view types to be processed by this adapter.
     * @param prizeIndex Holds the last known index of the reached prize and is used to change the color.
     */
    public PrizeRangeAdapter(Context context, List<RewardsPrize> prizes, int viewType, @Nullable Integer prizeIndex) {
        // A null prizeIndex means no prize is marked as reached, so every row uses the default
        // text color.
        this.context = context;
        this.prizes = prizes;
        this.viewType = viewType;
        this.prizeIndex = prizeIndex;
        this.initialized = true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This switches on the adapter's field, not on the parameter. getItemViewType() returns
        // the same field, so the two always agree.
        switch (this.viewType) {
            // Represents the big view with the prize details.
            case VIEW_TYPE_STATUS_DETAILS:
                LayoutInflater layoutInflater1 = LayoutInflater.from(parent.getContext());
                View activityView1 = layoutInflater1.inflate(R.layout.item_prize_range_big, parent, false);

                return new BigPrizeViewHolder(activityView1);
            // Represents the small view with the prize title only.
            case VIEW_TYPE_STATUS:
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View activityView = layoutInflater.inflate(R.layout.item_prize_range_small, parent, false);

                return new SmallPrizeViewHolder(activityView);
            default:
                // An unknown viewType passed to the constructor ends up here.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // For an unknown viewType nothing is bound.
        switch (this.viewType) {
            // Represents the big view with the prize details.
            case VIEW_TYPE_STATUS_DETAILS:
                bindViewHolder((PrizeRangeAdapter.BigPrizeViewHolder) holder, position);
                break;
            // Represents the small view with the prize title only.
            case VIEW_TYPE_STATUS:
                bindViewHolder((PrizeRangeAdapter.SmallPrizeViewHolder) holder, position);
                break;
        }
    }

    /**
     * Used to represent the Short view.
     *
     * @param holder Reference to the {@link PrizeRangeAdapter.SmallPrizeViewHolder} that contains the item View.
     * @param position Position of the item in the current dataset.
     */
    private void bindViewHolder(PrizeRangeAdapter.SmallPrizeViewHolder holder, int position) {
        // Rows at or below prizeIndex count as reached. With prizeIndex 2, rows 0 to 2 use the
        // primary color and row 3 onward uses the default color. For four prizes, the separator is
        // hidden only on row 3.
        RewardsPrize prize = prizes.get(position);

        // Change the title of the prize.
        holder.textViewPrizeTitle.setText(prize.getValue());

        // Get the default text color.
        int textColorId = ViewUtils.isDarkMode(context) ? R.color.separatorColor : R.color.primaryTextColor;

        // Use the primary color for prizes that were reached.
        holder.textViewPrizeTitle.setTextColor(ContextCompat.getColor(context, (prizeIndex != null && prizeIndex >= position) ? R.color.primaryColor : textColorId));

        // Only hide the last cell of the list.
        holder.viewSepartor.setVisibility((position == prizes.size() - 1) ? View.GONE : View.VISIBLE);
    }

    /**
     * Used to represent the Big view.
     *
     * @param holder Reference to the {@link PrizeRangeAdapter.BigPrizeViewHolder} that contains the item View.
     * @param position Position of the item in the current dataset.
     */
    private void bindViewHolder(PrizeRangeAdapter.BigPrizeViewHolder holder, int position) {
        // Same color rule as the small view: a row is reached when prizeIndex is at least its
        // position.
        RewardsPrize prize = prizes.get(position);

        // Get the default text color.
        int textColorId = ViewUtils.isDarkMode(context) ? R.color.separatorColor : R.color.primaryTextColor;

        // Use the primary color for prizes that were reached.
        holder.textViewPrizeTitle.setTextColor(ContextCompat.getColor(context, (prizeIndex != null && prizeIndex >= position) ? R.color.primaryColor : textColorId));

        // Change the title of the prize.
        holder.textViewPrizeTitle.setText(prize.getValue());

        // Only show the details when there are any.
        if (prize.getDetails() != null && prize.getDetails().trim().length() > 0) {
            // Details that are null or contain only whitespace hide the description; it is shown
            // again here for recycled holders.
            holder.textViewPrizeDescription.setVisibility(View.VISIBLE);
            holder.textViewPrizeDescription.setText(prize.getDetails());
        } else {
            holder.textViewPrizeDescription.setVisibility(View.GONE);
        }

        // The first row shows neither separator, and every later row shows both.
        holder.viewSepartorHorizontal.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
        holder.viewSepartorHorizontalWhite.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so all rows share one pool of view holders.
        return viewType;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return (prizes != null) ? prizes.size() : 0;
    }

    /**
     * Set the data by providing a reference to a new list.
     *
     * @param prizes The list of {@link RewardsPrize} to be used.
     */
    public void setData(List<RewardsPrize> prizes) {
        // The RecyclerView is not notified here; the caller has to trigger the refresh.
        this.prizes = prizes;
        this.initialized = true;
    }

    /** Returns true if the list has been initialized. */
    public boolean isInitialized() {
        // In the shown code this is always true once the adapter has been constructed.
        return initialized;
    }

    /**
     * BigPrizeViewHolder.class.
     * <p>Used to bind the variables to {@link android.view.View} on the XML.</p>
     */
    private class BigPrizeViewHolder extends RecyclerView.ViewHolder {

        // TextViews used to display texts.
        TextView textViewPrizeTitle, textViewPrizeDescription;
        // Separator between title and description text.
        View viewSepartorHorizontal;
        // Second separator, colored like the first one.
        View viewSepartorHorizontalWhite;

        /**
         * Default constructor for the viewHolder class.
         * <br />
         * This will map the variables and set color variables.
         *
         * @param itemView The view that will be inflated to display the data.
         */
        BigPrizeViewHolder(View itemView) {
            super(itemView);

            // The dark mode background is applied once, when the holder is created.
            ViewUtils.setCustomDarkModeBackgroundColor(itemView.findViewById(R.id.details_cell), context);

            textViewPrizeTitle = itemView.findViewById(R.id.text_view_prize_title);
            textViewPrizeDescription = itemView.findViewById(R.id.text_view_prize_description);
            viewSepartorHorizontal = itemView.findViewById(R.id.view_separator_horizontal);
            viewSepartorHorizontalWhite = itemView.findViewById(R.id.view_separator_horizontal_white);

            // Both separators get the same color, chosen once from the dark mode state at
            // creation.
            int colorId = ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor;

            // Color the dividers.
            viewSepartorHorizontal.setBackgroundColor(context.getResources().getColor(colorId));
            viewSepartorHorizontalWhite.setBackgroundColor(context.getResources().getColor(colorId));
        }
    }

    /**
     * SmallPrizeViewHolder.class.
     * <p>Used to bind the variables to {@link android.view.View} on the XML.</p>
     */
    private class SmallPrizeViewHolder extends RecyclerView.ViewHolder {

        // TextViews used to display texts.
        TextView textViewPrizeTitle;
        // Separator between the items.
        View viewSepartor;

        /**
         * Default constructor for the viewHolder class.
         * <br />
         * This will map the variables and set color variables.
         *
         * @param itemView The view that will be inflated to display the data.
         */
        SmallPrizeViewHolder(View itemView) {
            super(itemView);

            textViewPrizeTitle = itemView.findViewById(R.id.text_view_prize_title);
            viewSepartor = itemView.findViewById(R.id.view_separator_horizontal);

            // The separator color is chosen once here, not on each bind.
            int colorId = ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor;

            // Color the divider.
            viewSepartor.setBackgroundColor(context.getResources().getColor(colorId));
        }
    }
}

package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.model.PreferenceItem;
import com.taldatix.panelsync.mediarewards.model.PreferenceSwitchItem;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.ArrayList;

/**
 * PreferenceAdapter.class
 * <p>RecyclerView adapter for the preferences activity.</p>
 */
public class PreferenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Empty space. */
    private final int VIEW_TYPE_SPACE = 0;
    /** Used to set the header of a section. */
    private final int VIEW_TYPE_HEADER = 1;
    /** Items that can be clicked. */
    private final int VIEW_TYPE_CLICKABLE = 2;
    /** Used to toggle certain features on or off. */
    private final int VIEW_TYPE_SWITCH = 3;

    /** Holds all the instances of {@link PreferenceItem}. */
    private ArrayList<PreferenceItem> preferences = new ArrayList<>();

    /** Context to be used in the various methods. */
    private Context context;

    /**
     * Interface definition for a callback to be invoked when a preference is clicked.
     */
    public interface PreferenceClickListener {
        /**
         * position is the adapter position read when the click happens.
         */
        void onPreferenceClick(View view, int position, PreferenceItem preferenceItem);
    }

    /**
     * Interface definition for a callback to be invoked when a preference checked state is changed.
     */
    public interface PreferenceCheckedChangeListener {
        /**
         * position is the one captured when the holder was bound, and preferenceItem already holds
         * the new checked state.
         */
        void onPreferenceCheckedChange(int position, PreferenceItem preferenceItem);
    }

    /**
     * Used when an item is clicked on the list.
     * <br />
     * Used only with CLICKABLE.
     */
    private PreferenceClickListener preferenceClickListener;

    /**
     * When a preference is checked or unchecked.
     * <br />
     * Used only with SWITCH.
     */
    private PreferenceCheckedChangeListener preferenceCheckedChangeListener;

    /**
     * Default Constructor.
     * Assing context object and list of items to be displayed.
     *
     * @param context Reference to the {@link Context} object. Used in multiple methods.
     * @param preferences ArrayList of {@link PreferenceItem} to be displayed.
     */
    public PreferenceAdapter(Context context, ArrayList<PreferenceItem> preferences) {
        // The clear runs on the field's own initial list, before the field is replaced. The
        // caller's list is never cleared, and it is kept by reference.
        this.context = context;
        // Clear any preferences that were stored into the list.
        this.preferences.clear();
        this.preferences = preferences;
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type, or null for an unknown type.
     *
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType(), which throws for unknown item types before this
        // point.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                LayoutInflater layoutInflater1 = LayoutInflater.from(parent.getContext());
                View activityView1 = layoutInflater1.inflate(R.layout.item_preference_header, parent, false);

                return new PreferenceHeaderViewHolder(activityView1);
            case VIEW_TYPE_SWITCH:
                LayoutInflater layoutInflater2 = LayoutInflater.from(parent.getContext());
                View activityView2 = layoutInflater2.inflate(R.layout.item_preference_switch, parent, false);

                return new PreferenceSwitchViewHolder(activityView2);
            case VIEW_TYPE_CLICKABLE:
                LayoutInflater layoutInflater3 = LayoutInflater.from(parent.getContext());
                View activityView3 = layoutInflater3.inflate(R.layout.item_preference_clickable, parent, false);

                return new PreferenceClickableViewHolder(activityView3);
            case VIEW_TYPE_SPACE:
                LayoutInflater layoutInflater0 = LayoutInflater.from(parent.getContext());
                View activityView0 = layoutInflater0.inflate(R.layout.item_preference_space, parent, false);

                return new PreferenceSpaceViewHolder(activityView0);
        }

        // Reached only for a value outside the four constants.
        return null;
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method updates the
     * contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at the given
     * position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *               item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Space rows have nothing to bind, so they fall through.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                bindViewHolder((PreferenceHeaderViewHolder) holder, position);
                break;
            case VIEW_TYPE_CLICKABLE:
                bindViewHolder((PreferenceClickableViewHolder) holder, position);
                break;
            case VIEW_TYPE_SWITCH:
                bindViewHolder((PreferenceSwitchViewHolder) holder, position);
                break;
        }
    }

    /**
     * Used to represent the Header section.
     *
     * @param holder Reference to the {@link PreferenceHeaderViewHolder} that contains the item View.
     * @param position Position of the item in the current dataset.
     */
    private void bindViewHolder(PreferenceHeaderViewHolder holder, int position) {
        // getItem() throws for a position outside the list; this check only covers null entries.
        PreferenceItem preferenceItem = getItem(position);

        if (preferenceItem != null) {
            // Make sure the title is added to the header.
            holder.textViewPreferenceTitle.setText(preferenceItem.getTitle());
        }
    }

    /**
     * Used to represent the Clickable section.
     * <br />
     * This option is meant to allow an extra action to be performed when the item is clicked.
     *
     * @param holder Reference to the {@link PreferenceClickableViewHolder} that contains the item View.
     * @param position Position of the item in the current dataset.
     */
    private void bindViewHolder(PreferenceClickableViewHolder holder, int position) {
        // Holders are recycled, so every view state below is set on each bind rather than only
        // when it differs.
        PreferenceItem preferenceItem = getItem(position);

        if (preferenceItem != null) {
            // Make sure the title is added to this preference.
            holder.textViewPreferenceTitle.setText(preferenceItem.getTitle());

            // Also make sure to add the description for the other textView.
            if (preferenceItem.getDescription() != null) {
                // Shown again here because a recycled holder may have been hidden for an item
                // without a description.
                holder.textViewPreferenceDescription.setVisibility(View.VISIBLE);
                holder.textViewPreferenceDescription.setText(preferenceItem.getDescription());
            } else {
                holder.textViewPreferenceDescription.setVisibility(View.GONE);
            }

            // Only active items can be clicked.
            holder.linearLayoutContainer.setClickable(preferenceItem.isActive());
            holder.linearLayoutContainer.setClickable(preferenceItem.isActive());
        }
    }

    /**
     * Used to represent the Switch section.
     * <br />
     * This option is meant to not add an extra action to be performed but instead toggle a value on or off.
     *
     * @param holder Reference to the {@link PreferenceSwitchViewHolder} that contains the item View.
     * @param position Position of the item in the current dataset.
     */
    private void bindViewHolder(PreferenceSwitchViewHolder holder, int position) {
        // Every item of type SWITCH must be a PreferenceSwitchItem, or this cast throws
        // ClassCastException.
        PreferenceSwitchItem preferenceItem = (PreferenceSwitchItem) getItem(position);

        // Items without a tag get no checked-change listener. Their switch is neither loaded from
        // nor saved to preferences, and it keeps whatever checked state the recycled switch had.
        if (preferenceItem != null) {
            // Make sure the title is added to this preference.
            holder.textViewPreferenceTitle.setText(preferenceItem.getTitle());

            // Also make sure to add the description for the other textView.
            if (preferenceItem.getDescription() != null) {
                holder.textViewPreferenceDescription.setVisibility(View.VISIBLE);
                holder.textViewPreferenceDescription.setText(preferenceItem.getDescription());
            } else {
                holder.textViewPreferenceDescription.setVisibility(View.GONE);
            }

            // Make sure the switch is toggled when the whole item's container is pressed.
            holder.linearLayoutContainer.setOnClickListener(view -> holder.switchPreference.performClick());

            // Drop the listener of a previously bound item before changing the checked state.
            holder.switchPreference.setOnCheckedChangeListener(null);

            // Check for the tag in order to assign the click event or state.
            if (preferenceItem.getTag() != null) {
                // Get this preference value that was saved or use the default value.
                holder.switchPreference.setChecked(MediaRewardsApplication.getPreferences().getBoolean(preferenceItem.getTag(), preferenceItem.isEnabledByDefault()));

                // Save the switch state whenever it changes.
                holder.switchPreference.setOnCheckedChangeListener((compoundButton, isChecked) -> {

                    // Save the changes to the preferences.
                    MediaRewardsApplication.getPreferences().edit().putBoolean(preferenceItem.getTag(), isChecked).apply();

                    // Also update the method local copy of the preference object.
                    preferenceItem.setActive(isChecked);

                    // Trigger any checked listeners if any.
                    if (preferenceCheckedChangeListener != null) {
                        // The position is the one captured at bind time. The listener field is
                        // read when the change happens, so a listener set after binding is still
                        // called.
                        preferenceCheckedChangeListener.onPreferenceCheckedChange(position, preferenceItem);
                    }
                });
            }
        }
    }

    /**
     * Fetch an item from the dataset given its position on the view.
     *
     * @param position Item's position based on the dataset to display.
     *
     * @return Specific {@link PreferenceItem} that was found on the specified location.
     */
    private PreferenceItem getItem(int position) {
        // List.get throws IndexOutOfBoundsException for a position outside the list.
        return preferences.get(position);
    }

    /**
     * Determine the type of view that should be set on this specific position on the list.
     * Based on the item type we will allow to extract the view that should be used or constructed.
     *
     * @param position Position of the list to check the item type.
     *
     * @return Integer value representing the type of the item on the {@link RecyclerView.Adapter}.
     */
    @Override
    public int getItemViewType(int position) {
        // A null type throws NullPointerException in the switch. Any type other than HEADER,
        // SWITCH or CLICKABLE throws a RuntimeException, so every item in the list must be one of
        // those three.
        switch (getItem(position).getType()) {
            case HEADER:
                return VIEW_TYPE_HEADER;
            case SWITCH:
                return VIEW_TYPE_SWITCH;
            case CLICKABLE:
                return VIEW_TYPE_CLICKABLE;
            default:
                throw new RuntimeException("No proper type specified.");
        }
    }

    /**
     * Apply the dark mode colors to the separator and background of the item.
     *
     * @param view The {@link View} from the {@link PreferenceAdapter}.
     */
    private void setupDarkMode(View view) {
        // Every layout passed here needs both a separator view and a dark_background view; if
        // either is missing, findViewById returns null and the call below throws.
        View separator = view.findViewById(R.id.separator);

        // The dark mode result is read once per holder, at creation.
        int colorId = ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor;

        separator.setBackgroundColor(context.getResources().getColor(colorId));

        // Make sure we change the nested view XML elements background.
        ViewUtils.setCustomDarkModeBackgroundColor((LinearLayout) view.findViewById(R.id.dark_background), context);
    }

    /**
     * Get the amount of elements that should be added to the items being displayed.
     *
     * @return Integer signifying the amount of elements to add.
     */
    @Override
    public int getItemCount() {
        // A null list counts as zero items, although getItem() itself does not guard against null.
        return (preferences != null) ? preferences.size() : 0;
    }

    /**
     * Set the preference click listener
     *
     * @param preferenceClickListener The {@link PreferenceClickListener} to add to this list.
     */
    public void setPreferenceClickListener(PreferenceClickListener preferenceClickListener) {
        // Read when the click happens, so setting it after the rows are bound still works.
        this.preferenceClickListener = preferenceClickListener;
    }

    /**
     * Attach a {@link PreferenceCheckedChangeListener} to this adapter.
     * <br />
     * This listener will be notified when a checked state was changed.
     *
     * @param preferenceCheckedChangeListener The {@link PreferenceCheckedChangeListener} to add to this list.
     */
    public void setPreferenceCheckedChangeListener(PreferenceCheckedChangeListener preferenceCheckedChangeListener) {
        // Read when the checked state changes, so setting it after the rows are bound still works.
        this.preferenceCheckedChangeListener = preferenceCheckedChangeListener;
    }

    /**
     * PreferenceHeaderViewHolder.class.
     * <br />
     * Holds a references to the elements to be displayed on the List
     */
    private class PreferenceHeaderViewHolder extends RecyclerView.ViewHolder {

        // Used to hold the title.
        TextView textViewPreferenceTitle;

        /**
         * Default constructor for the ViewHolder.class.
         *
         * @param itemView The {@link View} to be inflated and displayed.
         */
        PreferenceHeaderViewHolder(View itemView) {
            super(itemView);

            textViewPreferenceTitle = itemView.findViewById(R.id.text_view_preference_title);
        }
    }

    /**
     * PreferenceSpaceViewHolder.class.
     * <br />
     * Holds a references to the elements to be displayed on the List
     */
    private class PreferenceSpaceViewHolder extends RecyclerView.ViewHolder {

        /**
         * Default constructor for the ViewHolder.class.
         *
         * @param itemView The {@link View} to be inflated and displayed.
         */
        PreferenceSpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * PreferenceClickableViewHolder.class.
     * <br />
     * Holds a references to the elements to be displayed on the List
     */
    private class PreferenceClickableViewHolder extends RecyclerView.ViewHolder {

        // Holds the textView elements.
        TextView textViewPreferenceTitle, textViewPreferenceDescription;
        
        // Reference to the containing linearLayout.
        // This is done so that we can disable the feature clickable via code.
        LinearLayout linearLayoutContainer;

        /**
         * Default constructor for the ViewHolder.class.
         *
         * @param itemView The {@link View} to be inflated and displayed.
         */
        PreferenceClickableViewHolder(View itemView) {
            // Colors are chosen here once per holder, not on each bind.
            super(itemView);

            setupDarkMode(itemView);

            // The click listener is attached once per holder, not on every bind.
            linearLayoutContainer = itemView.findViewById(R.id.linear_layout_container);
            textViewPreferenceTitle = itemView.findViewById(R.id.text_view_preference_title);
            textViewPreferenceDescription = itemView.findViewById(R.id.text_view_preference_description);

            // Make sure we create a new anon method in order to be able to grab the adapter position.
            linearLayoutContainer.setOnClickListener(view -> {

                // Trigger the interface point when it is assigned.
                if (preferenceClickListener != null) {
                    // The position and item are looked up at click time, so a holder reused for
                    // another row reports the row it shows now.
                    preferenceClickListener.onPreferenceClick(view, getAdapterPosition(), getItem(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * PreferenceSwitchViewHolder.class.
     * <br />
     * Holds a references to the elements to be displayed on the List
     */
    private class PreferenceSwitchViewHolder extends RecyclerView.ViewHolder {

        // Holds the textView elements to change the data easily.
        TextView textViewPreferenceTitle, textViewPreferenceDescription;

        // Holds the actions for the switch element possible
        SwitchCompat switchPreference;

        // Allow to trigger the switch when the whole container is clicked
        LinearLayout linearLayoutContainer;

        /**
         * Default constructor for the ViewHolder.class.
         *
         * @param itemView The {@link View} to be inflated and displayed.
         */
        PreferenceSwitchViewHolder(View itemView) {
            super(itemView);

            // Same dark mode setup as the clickable row; this layout also has to contain a
            // separator view and a dark_background view.
            setupDarkMode(itemView);

            linearLayoutContainer = itemView.findViewById(R.id.linear_layout_container);
            textViewPreferenceTitle = itemView.findViewById(R.id.text_view_preference_title);
            textViewPreferenceDescription = itemView.findViewById(R.id.text_view_preference_description);
            switchPreference = itemView.findViewById(R.id.switch_preference);
        }
    }
}

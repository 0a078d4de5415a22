/*
 * Shows a profile screen as a RecyclerView list built from an in-memory list of ProfileItem. Each
 * item's type maps to one of eight view types, and each view type has its own ViewHolder class and
 * bind method. The owner fills the list with clearProfileItems and addProfileItem and sets the
 * flags, completeness and multipliers that the bind methods read. No setter here calls a notify
 * method, so changes show only after the owner refreshes the list. Taps on button, email, alert
 * and score rows all go to one optional ProfileButtonListener.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.model.ProfileItem;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.ArrayList;

/**
 * Adapter that binds the profile items.
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type ids must stay distinct. getItemViewType returns them, and both
     * onCreateViewHolder and onBindViewHolder switch on them, so a new type needs a case in all
     * three places.
     */
    private static final int VIEW_TYPE_ITEM = 0;

    private static final int VIEW_TYPE_BUTTON = 1;

    private static final int VIEW_TYPE_HEADER = 2;

    private static final int VIEW_TYPE_FOOTER = 3;

    private static final int VIEW_TYPE_SCORE = 4;

    private static final int VIEW_TYPE_ALERT = 5;

    private static final int VIEW_TYPE_EMAIL_ITEM = 6;

    private static final int VIEW_TYPE_EXTENDED_ITEM = 7;

    // Content

    private Context context;

    /**
     * This may be null. Every click handler checks for null when the click happens, so a listener
     * set after the rows are created is still reached.
     */
    private ProfileButtonListener profileButtonListener;

    /**
     * Adapter positions index straight into this list, so the order in which items are added is
     * the order in which they are shown.
     */
    private ArrayList<ProfileItem> profileItems;

    /**
     * This is only stored and returned through the getter. No bind method reads it.
     */
    private boolean userEmailSet;

    /**
     * Two places read this flag. The email bind uses it to add the alert icon, and the email click
     * handler checks it when tapped, so clicks are forwarded only while a change is pending.
     */
    private boolean userEmailAddressChangePending;

    /**
     * While this is false, the score row keeps its incomplete defaults: gray stops, empty bars and
     * the incomplete texts.
     */
    private boolean profileComplete = false;

    /**
     * When false, the score row hides its progress bars, stop images and multiplier texts. The
     * basic state then shows the complete description instead of the basic one.
     */
    private boolean extendedProfileEnabled = false;

    /**
     * The score bind compares this with 1.0 exactly. With the default 0.3 and a complete profile,
     * the row shows the intermediate state until a value is set.
     */
    private double extendedProfileCompleteness = 0.3;

    /**
     * Shown at the basic stop of the score row. With the defaults, the basic stop shows 1.0 and
     * the extended stop shows 1.0 + 3.0 = 4.0, each passed through the format_multiplier string.
     */
    private double profileCompleteMultiplier = 1.0;

    private double extendedProfileCompleteMultiplier = 3.0;

    /**
     * The stored context is used later for resources, colors and the dark-mode checks made in the
     * holder constructors and bind methods.
     */
    public ProfileAdapter(Context context) {
        this.context = context;
        this.profileItems = new ArrayList<ProfileItem>();
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     * Based on the type of item view item the fitting ViewHolder will be created.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ITEM and EMAIL rows inflate the same layout but get different holders, so only email
        // rows get the click handler. Every inflate passes attachToRoot false, because
        // RecyclerView attaches the returned view itself.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                return new ProfileItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_item, parent, false));
            case VIEW_TYPE_EMAIL_ITEM:
                return new ProfileEmailItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_item, parent, false));
            case VIEW_TYPE_EXTENDED_ITEM:
                return new ExtendedProfileItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_clickable, parent, false));
            case VIEW_TYPE_BUTTON:
                return new ProfileButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_button, parent, false));
            case VIEW_TYPE_SCORE:
                return new ProfileScoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_score, parent, false));
            case VIEW_TYPE_HEADER:
                return new ProfileHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_header, parent, false));
            case VIEW_TYPE_FOOTER:
                return new ProfileFooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_footer, parent, false));
            case VIEW_TYPE_ALERT:
                return new ProfileAlertViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_alert, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // This gets the view type again, so each cast matches the holder that onCreateViewHolder
        // made for that type. The score bind takes no position because it reads only adapter
        // fields and not the item.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_ITEM:
                bindViewHolder((ProfileItemViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_EMAIL_ITEM:
                bindViewHolder((ProfileEmailItemViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_EXTENDED_ITEM:
                bindViewHolder((ExtendedProfileItemViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_BUTTON:
                bindViewHolder((ProfileButtonViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_HEADER:
                bindViewHolder((ProfileHeaderViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_FOOTER:
                bindViewHolder((ProfileFooterViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_ALERT:
                bindViewHolder((ProfileAlertViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_SCORE:
                bindViewHolder((ProfileScoreViewHolder) viewHolder);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any item type without a case here throws. An item list with an unsupported type fails
        // when the row is first laid out, not when it is added.
        switch (getItem(position).getType()) {
            case ITEM:
                return VIEW_TYPE_ITEM;
            case EMAIL:
                return VIEW_TYPE_EMAIL_ITEM;
            case EXTENDED_ITEM:
                return VIEW_TYPE_EXTENDED_ITEM;
            case BUTTON:
                return VIEW_TYPE_BUTTON;
            case HEADER:
                return VIEW_TYPE_HEADER;
            case FOOTER:
                return VIEW_TYPE_FOOTER;
            case ALERT:
                return VIEW_TYPE_ALERT;
            case SCORE:
                return VIEW_TYPE_SCORE;
            default:
                throw new RuntimeException("No proper type specified.");
        }
    }

    @Override
    public int getItemCount() {
        // Every item counts as one row, including headers, footers, buttons, alerts and the score
        // row.
        return profileItems.size();
    }

    /**
     * Gets a profile item view.
     */
    private class ProfileItemViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewProfileItem;

        EditText editTextProfileItem;

        /**
         * The views are looked up once per holder and reused on every later bind of a recycled
         * row.
         */
        ProfileItemViewHolder(@NonNull View view) {
            super(view);
            imageViewProfileItem = view.findViewById(R.id.image_view_profile_item);
            editTextProfileItem = view.findViewById(R.id.edit_text_profile_item);
        }

    }

    /** Binds the text of the view. */
    private void bindViewHolder(ProfileItemViewHolder viewHolder, int position) {
        // Reset EditText drawables.
        viewHolder.editTextProfileItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Resources.getDrawable throws if the item's icon id is not a valid drawable resource.
        final ProfileItem profileItem = getItem(position);
        viewHolder.imageViewProfileItem.setImageDrawable(context.getResources().getDrawable(profileItem.getIconResourceId()));
        viewHolder.editTextProfileItem.setText(profileItem.getValue());
    }

    /**
     * Gets a profile email item view.
     */
    private class ProfileEmailItemViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewProfileItem;

        EditText editTextProfileItem;

        ProfileEmailItemViewHolder(@NonNull View view) {
            super(view);
            imageViewProfileItem = view.findViewById(R.id.image_view_profile_item);
            editTextProfileItem = view.findViewById(R.id.edit_text_profile_item);
            // The pending flag is read when the tap happens, not when the row is bound, so
            // changing it takes effect even on rows already on screen.
            editTextProfileItem.setOnClickListener(view1 -> {
                if (profileButtonListener != null && userEmailAddressChangePending) {
                    profileButtonListener.onProfileEmailClick(view1);
                }
            });
        }

    }

    /** Binds the text of the view. */
    private void bindViewHolder(ProfileEmailItemViewHolder viewHolder, int position) {
        // Reset EditText drawables.
        viewHolder.editTextProfileItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // These steps match the plain item bind. Only the pending-change icon below differs.
        final ProfileItem profileItem = getItem(position);
        viewHolder.imageViewProfileItem.setImageDrawable(context.getResources().getDrawable(profileItem.getIconResourceId()));
        viewHolder.editTextProfileItem.setText(profileItem.getValue());

        // The reset at the top of this method clears the icon again when a recycled email row is
        // bound while no change is pending.
        if (userEmailAddressChangePending) {
            // Set alert drawable on the right.
            final Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_error_outline_white_24dp));
            // The drawable is wrapped through DrawableCompat so the error color can be applied
            // with setTint before it goes on the right end of the text field.
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.errorColor));
            viewHolder.editTextProfileItem.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    /**
     * Gets a extended profile item view.
     */
    private class ExtendedProfileItemViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        TextView description;

        LinearLayout linearLayoutContainer;

        /**
         * The separator color is chosen from the dark-mode state once, when the holder is created.
         * A recycled holder keeps that color on later binds.
         */
        ExtendedProfileItemViewHolder(@NonNull View view) {
            super(view);
            View separatorView = view.findViewById(R.id.separator);
            int separatorColor;
            if (ViewUtils.isDarkMode(context)) {
                separatorColor = R.color.separatorColorSecondary;
            } else {
                separatorColor = R.color.separatorColor;
            }
            separatorView.setBackgroundColor(context.getResources().getColor(separatorColor));
            ViewUtils.setCustomDarkModeBackgroundColor(view, context);
            linearLayoutContainer = view.findViewById(R.id.linear_layout_container);
            // The container is made non-clickable and no click listener is attached here, so
            // extended rows only show their text.
            linearLayoutContainer.setClickable(false);
            title = view.findViewById(R.id.text_view_preference_title);
            description = view.findViewById(R.id.text_view_preference_description);
        }

    }

    /** Binds the text of the view. */
    private void bindViewHolder(ExtendedProfileItemViewHolder viewHolder, int position) {
        final ProfileItem profileItem = getItem(position);
        // The item value becomes the title and the item description becomes the second line.
        viewHolder.title.setText(profileItem.getValue());
        viewHolder.description.setText(profileItem.getDescription());
    }

    /**
     * Gets a profile button view.
     */
    private class ProfileButtonViewHolder extends RecyclerView.ViewHolder {

        TextView textViewProfileButtonTitle;

        ProfileButtonViewHolder(@NonNull View view) {
            super(view);
            textViewProfileButtonTitle = view.findViewById(R.id.text_view_profile_button_title);
            // Every BUTTON row calls the same onButtonClick with only the tapped TextView. A
            // listener must tell buttons apart from that view.
            textViewProfileButtonTitle.setOnClickListener(view1 -> {
                if (profileButtonListener != null) {
                    profileButtonListener.onButtonClick(view1);
                }
            });
        }

    }

    /**
     * Binds the text of the view.
     */
    private void bindViewHolder(ProfileButtonViewHolder viewHolder, int position) {
        final ProfileItem profileItem = getItem(position);
        viewHolder.textViewProfileButtonTitle.setText(profileItem.getValue());
    }

    /**
     * Gets a profile alert view.
     */
    private class ProfileAlertViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewAlertItem;

        EditText editTextAlertItem;

        Button alertFixItButton;

        ProfileAlertViewHolder(@NonNull View view) {
            super(view);
            View separatorView = view.findViewById(R.id.separator);
            int separatorColor;
            if (ViewUtils.isDarkMode(context)) {
                separatorColor = R.color.separatorColorSecondary;
            } else {
                separatorColor = R.color.separatorColor;
            }
            separatorView.setBackgroundColor(context.getResources().getColor(separatorColor));
            imageViewAlertItem = view.findViewById(R.id.image_view_alert);
            editTextAlertItem = view.findViewById(R.id.edit_text_alert);
            alertFixItButton = view.findViewById(R.id.alert_fix_button);
            // The lambda passes the holder's whole row view, not the button, to onClick. The
            // listener therefore gets the alert row as its view.
            alertFixItButton.setOnClickListener(view1 -> {
                onClick(view);
            });
        }

        private void onClick(View view) {
            // This calls the same onProfileEmailClick as the email row, but without the
            // pending-change check.
            if (profileButtonListener != null) {
                profileButtonListener.onProfileEmailClick(view);
            }
        }

    }

    /** Binds the text of the view. */
    private void bindViewHolder(ProfileAlertViewHolder viewHolder, int position) {
        // Reset EditText drawables.
        viewHolder.editTextAlertItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // The error color is read once and used for both the icon filter and the text color.
        final int errorColor = ContextCompat.getColor(context, R.color.errorColor);
        final ProfileItem profileItem = getItem(position);

        // Set alert drawable on the left.
        final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_error_outline_white_24dp);
        // MULTIPLY multiplies the icon's pixel colors by the error color. No tint wrapping is used
        // for the icon here.
        drawable.setColorFilter(new PorterDuffColorFilter(errorColor, PorterDuff.Mode.MULTIPLY));

        viewHolder.imageViewAlertItem.setImageDrawable(drawable);
        viewHolder.editTextAlertItem.setText(profileItem.getValue());
        // The text color, button label and button color are set again on every bind, so a recycled
        // alert row always shows the same styling.
        viewHolder.editTextAlertItem.setTextColor(errorColor);
        viewHolder.alertFixItButton.setText(R.string.button_fix);
        viewHolder.alertFixItButton.setTextColor(ContextCompat.getColor(context, R.color.primaryColor));
    }

    /**
     * Gets a profile header view.
     */
    public static class ProfileHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView textViewProfileHeader;

        ProfileHeaderViewHolder(@NonNull View view) {
            super(view);
            textViewProfileHeader = view.findViewById(R.id.text_view_profile_header);
        }

    }

    /** Binds the text of the view. */
    private void bindViewHolder(ProfileHeaderViewHolder viewHolder, int position) {
        // Header rows show only the item value. Any icon or description on the item is ignored.
        final ProfileItem profileItem = getItem(position);
        viewHolder.textViewProfileHeader.setText(profileItem.getValue());
    }

    /**
     * Gets a profile footer view.
     */
    private class ProfileFooterViewHolder extends RecyclerView.ViewHolder {

        TextView textViewProfileFooter;

        ProfileFooterViewHolder(@NonNull View view) {
            super(view);
            textViewProfileFooter = view.findViewById(R.id.text_view_profile_footer);
        }

    }

    /** Binds the text of the view. */
    private void bindViewHolder(ProfileFooterViewHolder viewHolder, int position) {
        // Footer rows likewise show only the item value.
        final ProfileItem profileItem = getItem(position);
        viewHolder.textViewProfileFooter.setText(profileItem.getValue());
    }

    /**
     * Gets a profile score view.
     */
    private class ProfileScoreViewHolder extends RecyclerView.ViewHolder {

        TextView textViewProfileState;

        TextView textViewProfileStateDescription;

        ProgressBar progressBarBasic;

        ProgressBar progressBarExtended;

        ImageView imageViewStopZero;

        ImageView imageViewStopBasic;

        ImageView imageViewStopExtended;

        TextView textViewMultiplierZero;

        TextView textViewMultiplierBasic;

        TextView textViewMultiplierExtended;

        FrameLayout scoreImages;

        FrameLayout scoreText;

        Button button;

        /**
         * All score views are found once here. The separator color is fixed from the dark-mode
         * state at creation, and the score button forwards taps to onProfileScoreButtonClick.
         */
        ProfileScoreViewHolder(@NonNull View view) {
            super(view);
            textViewProfileState = view.findViewById(R.id.text_view_profile_score_profile_state);
            textViewProfileStateDescription = view.findViewById(R.id.text_view_profile_score_profile_state_description);
            progressBarBasic = view.findViewById(R.id.progress_bar_profile_score_basic);
            progressBarExtended = view.findViewById(R.id.progress_bar_profile_score_extended);
            imageViewStopZero = view.findViewById(R.id.image_view_profile_score_stop_zero);
            imageViewStopBasic = view.findViewById(R.id.image_view_profile_score_stop_basic);
            imageViewStopExtended = view.findViewById(R.id.image_view_profile_score_stop_extended);
            textViewMultiplierZero = view.findViewById(R.id.text_view_profile_score_multiplier_zero);
            textViewMultiplierBasic = view.findViewById(R.id.text_view_profile_score_multiplier_basic);
            textViewMultiplierExtended = view.findViewById(R.id.text_view_profile_score_multiplier_extended);
            scoreImages = view.findViewById(R.id.score_images);
            scoreText = view.findViewById(R.id.score_text);
            button = view.findViewById(R.id.button_profile_score);
            View separatorView = view.findViewById(R.id.separator);
            int separatorColor;
            if (ViewUtils.isDarkMode(context)) {
                separatorColor = R.color.separatorColorSecondary;
            } else {
                separatorColor = R.color.separatorColor;
            }
            separatorView.setBackgroundColor(context.getResources().getColor(separatorColor));

            button.setOnClickListener(view1 -> {
                if (profileButtonListener != null) {
                    profileButtonListener.onProfileScoreButtonClick(view1);
                }
            });
        }

    }

    /**
     * Sets the information for profile score.
     */
    private void bindViewHolder(ProfileScoreViewHolder holder) {
        // Set colors
        int lightTextColor;
        // In dark mode, the multiplier labels of stops not yet reached use lightTextColor.
        // Otherwise they use the progress bar background color.
        if (ViewUtils.isDarkMode(context)) {
            lightTextColor = R.color.lightTextColor;
        } else {
            lightTextColor = R.color.progressBarBackground;
        }

        // Set default values.
        holder.textViewProfileState.setText(R.string.screen_profile_profile_score_state_incomplete_title);
        // Every property that any branch below changes is first reset to the incomplete look. A
        // rebind after the flags change then starts from a known state.
        holder.textViewProfileStateDescription.setText(R.string.screen_profile_profile_score_state_incomplete_description);
        holder.button.setText(R.string.screen_profile_profile_score_button_complete_profile);

        holder.progressBarBasic.setProgress(0);
        holder.progressBarExtended.setProgress(0);
        holder.imageViewStopZero.setImageResource(R.drawable.profile_score_stop_gray);
        holder.imageViewStopBasic.setImageResource(R.drawable.profile_score_stop_gray);
        holder.imageViewStopExtended.setImageResource(R.drawable.profile_score_stop_gray);

        holder.textViewMultiplierZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.textViewMultiplierBasic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.textViewMultiplierExtended.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        holder.textViewMultiplierZero.setTextColor(ContextCompat.getColor(context, lightTextColor));
        holder.textViewMultiplierBasic.setTextColor(ContextCompat.getColor(context, lightTextColor));
        holder.textViewMultiplierExtended.setTextColor(ContextCompat.getColor(context, lightTextColor));

        holder.button.setVisibility(View.VISIBLE);

        // The zero stop always shows 0, the basic stop shows profileCompleteMultiplier, and the
        // extended stop shows the sum of both multipliers, for example 1.0 + 3.0 = 4.0 with the
        // defaults.
        holder.textViewMultiplierZero.setText(String.format(context.getString(R.string.format_multiplier), 0f));
        holder.textViewMultiplierBasic.setText(String.format(context.getString(R.string.format_multiplier), profileCompleteMultiplier));
        holder.textViewMultiplierExtended.setText(String.format(context.getString(R.string.format_multiplier), extendedProfileCompleteMultiplier + profileCompleteMultiplier));

        // The state is chosen as follows. If the profile is incomplete, the defaults stay. If it
        // is complete and completeness is exactly 1.0, the row shows the full state. If
        // completeness is above 0, it shows the intermediate state. Otherwise, for 0 or negative
        // values, it shows the basic state.
        if (profileComplete) {
            if (extendedProfileCompleteness == 1.0) {
                // Extended profile completed
                holder.textViewProfileState.setText(R.string.screen_profile_profile_score_state_complete_title);
                holder.textViewProfileStateDescription.setText(R.string.screen_profile_profile_score_state_complete_description);
                holder.button.setVisibility(View.GONE);
                // Both bars are filled and the basic stop is marked as passed. The extended stop
                // is then set to the current marker and its multiplier is enlarged to 16sp in the
                // primary color.
                updateScoreProgress(holder, R.drawable.profile_score_stop_blue, 100);
                holder.imageViewStopExtended.setImageResource(R.drawable.profile_score_stop_blue_current);
                holder.textViewMultiplierExtended.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                holder.textViewMultiplierExtended.setTextColor(ContextCompat.getColor(context, R.color.primaryColor));
            } else if (extendedProfileCompleteness > 0) {
                // Between 0 and 1
                updateScoreViewText(holder, R.string.screen_profile_profile_score_state_intermediate_title, R.string.screen_profile_profile_score_state_intermediate_description);
                // Completeness is clamped to the range 0.2 to 0.8 and then scaled. For example,
                // 0.3 gives 30, 0.05 gives 20, and 0.95 or 1.5 gives 80, because any value other
                // than exactly 1.0 lands here.
                updateScoreProgress(holder, R.drawable.profile_score_stop_blue_current, (int) (Math.min(Math.max(extendedProfileCompleteness, 0.2), 0.8) * 100));
            } else {
                // Only basic profile completed.
                int descriptionResource;
                // With the extended profile disabled, the basic state uses the complete
                // description. updateScoreViewText still sets the extended-profile button label,
                // but updateScoreViewVisibility hides the button in that case.
                if (isExtendedProfileEnabled()) {
                    descriptionResource = R.string.screen_profile_profile_score_state_basic_description;
                } else {
                    descriptionResource = R.string.screen_profile_profile_score_state_complete_description;
                }
                updateScoreViewText(holder, R.string.screen_profile_profile_score_state_basic_title, descriptionResource);
                // In the basic state, the zero stop and the basic bar count as reached and the
                // basic stop becomes the current marker. The extended bar stays at the 0 set in
                // the defaults.
                holder.imageViewStopZero.setImageResource(R.drawable.profile_score_stop_blue);

                int textColor;
                if (ViewUtils.isDarkMode(context)) {
                    textColor = R.color.separatorColor;
                } else {
                    textColor = R.color.primaryTextColor;
                }
                holder.textViewMultiplierZero.setTextColor(ContextCompat.getColor(context, textColor));

                holder.progressBarBasic.setProgress(100);
                holder.imageViewStopBasic.setImageResource(R.drawable.profile_score_stop_blue_current);
                holder.textViewMultiplierBasic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                holder.textViewMultiplierBasic.setTextColor(ContextCompat.getColor(context, R.color.primaryColor));
            }
        }

        // This must run last, because it hides views and the button after the branches above have
        // set them.
        updateScoreViewVisibility(holder);
    }

    /**
     * The zero stop and the basic bar are marked as fully reached, and their labels use the
     * primary text color. The drawable decides whether the basic stop looks current or merely
     * passed, and progress fills the extended bar.
     */
    private void updateScoreProgress(ProfileScoreViewHolder holder, int drawable, int progress) {
        // Text to primary text color.
        int textViewColor;
        if (ViewUtils.isDarkMode(context)) {
            textViewColor = R.color.lightTextColor;
        } else {
            textViewColor = R.color.primaryTextColor;
        }

        // Basic and zero should be set to full.
        holder.imageViewStopZero.setImageResource(R.drawable.profile_score_stop_blue);
        holder.textViewMultiplierZero.setTextColor(ContextCompat.getColor(context, textViewColor));
        holder.progressBarBasic.setProgress(100);

        // Update basic icon and set to given progress.
        holder.imageViewStopBasic.setImageResource(drawable);
        holder.textViewMultiplierBasic.setTextColor(ContextCompat.getColor(context, textViewColor));
        holder.progressBarExtended.setProgress(progress);
    }

    /**
     * Used by the intermediate and basic states. Both also switch the button label to the
     * extended-profile text.
     */
    private void updateScoreViewText(ProfileScoreViewHolder viewHolder, int titleResource, int descriptionResource) {
        viewHolder.textViewProfileState.setText(titleResource);
        viewHolder.textViewProfileStateDescription.setText(descriptionResource);
        viewHolder.button.setText(R.string.screen_profile_profile_score_button_complete_extended_profile);
    }

    /**
     * When the extended profile is disabled, the whole progress section is hidden and the
     * description gets 8 pixels of top padding. When it is enabled, that padding is 0.
     */
    private void updateScoreViewVisibility(ProfileScoreViewHolder holder) {
        final int visibility = isExtendedProfileEnabled() ? View.VISIBLE : View.GONE;
        final int textPadding = isExtendedProfileEnabled() ? 0 : 8;

        holder.scoreText.setVisibility(visibility);
        holder.scoreImages.setVisibility(visibility);
        holder.progressBarBasic.setVisibility(visibility);
        holder.progressBarExtended.setVisibility(visibility);
        holder.textViewMultiplierZero.setVisibility(visibility);
        holder.textViewMultiplierBasic.setVisibility(visibility);
        holder.textViewMultiplierExtended.setVisibility(visibility);
        holder.textViewProfileStateDescription.setPadding(0, textPadding, 0, 0);

        // Hide button when the profile is completed.
        if (isProfileComplete()) {
            // The button is hidden for a complete profile when either the extended profile is off
            // or completeness is exactly 1.0. Otherwise the button keeps the visibility set during
            // binding.
            if (!isExtendedProfileEnabled() || extendedProfileCompleteness == 1.0) {
                holder.button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets the profile item that belongs to the given position.
     */
    private ProfileItem getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from ArrayList.get.
        return profileItems.get(position);
    }

    public boolean isUserEmailSet() {
        return userEmailSet;
    }

    public void setUserEmailSet(boolean userEmailSet) {
        this.userEmailSet = userEmailSet;
    }

    public void setUserEmailAddressChangePending(boolean userEmailAddressChangePending) {
        this.userEmailAddressChangePending = userEmailAddressChangePending;
    }

    public void clearProfileItems() {
        // This swaps in a new empty list instead of clearing the old one, so a list obtained
        // earlier from getProfileItems still holds the old items.
        profileItems = new ArrayList<>();
    }

    public ArrayList<ProfileItem> getProfileItems() {
        // Returns the live backing list. Changes made through it alter the rows without any notify
        // call.
        return profileItems;
    }

    /**
     * The item goes at the end. The owner must refresh the RecyclerView for it to appear.
     */
    public void addProfileItem(ProfileItem profileItem) {
        profileItems.add(profileItem);
    }

    public void setProfileButtonListener(ProfileButtonListener profileButtonListener) {
        this.profileButtonListener = profileButtonListener;
    }

    public boolean isProfileComplete() {
        return profileComplete;
    }

    public void setProfileComplete(boolean profileComplete) {
        this.profileComplete = profileComplete;
    }

    public void setExtendedProfileEnabled(boolean extendedProfileEnabled) {
        this.extendedProfileEnabled = extendedProfileEnabled;
    }

    public Boolean isExtendedProfileEnabled() {
        return extendedProfileEnabled;
    }

    /**
     * Only exactly 1.0 counts as fully complete. A value such as 1.5 shows the intermediate state
     * with the bar at 80.
     */
    public void setExtendedProfileCompleteness(double extendedProfileCompleteness) {
        this.extendedProfileCompleteness = extendedProfileCompleteness;
    }

    public void setProfileCompleteMultiplier(double multiplier) {
        this.profileCompleteMultiplier = multiplier;
    }

    public void setExtendedProfileCompleteMultiplier(double multiplier) {
        this.extendedProfileCompleteMultiplier = multiplier;
    }

    /**
     * Listener for button click events.
     */
    public interface ProfileButtonListener {

        /**
         * Called by BUTTON rows with the tapped title view.
         */
        void onButtonClick(View view);

        /**
         * Called by email rows only while a change is pending, and by the alert fix button with
         * the whole alert row.
         */
        void onProfileEmailClick(View view);

        /**
         * Called by the score row button. That button is hidden in the states handled by
         * updateScoreViewVisibility.
         */
        void onProfileScoreButtonClick(View view);

    }

}

/*
 * Drives a RecyclerView that edits a profile from a list of ProfileItem entries, where each
 * entry's type selects one of five layouts and view holders. getItemViewType maps the item's type
 * to a view-type constant, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * casts the holder and passes it to the bindViewHolder overload for that type. Editable rows write
 * typed text straight back into their ProfileItem through a TextWatcher, so getProfileItems later
 * returns the edited values, and errors keyed by item key are shown when a row is bound. Click,
 * focus and init events go to optional listeners set from outside, and extended rows are looked up
 * in a separate UserAttribute list shifted by numberOfViewsBeforeExtendedViews.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.model.ProfileItem;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type constants returned by getItemViewType; both onCreateViewHolder and
     * onBindViewHolder switch on them, so each must stay distinct, and a value matching no case
     * leaves onCreateViewHolder returning null.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_EMAIL = 1;
    private final int VIEW_TYPE_HEADER = 2;
    private final int VIEW_TYPE_MESSAGE = 3;
    private final int VIEW_TYPE_EXTENDED_ITEM = 4;

    /**
     * Attributes behind the extended rows; this is null until setUserAttributes is called, and
     * while it is null getExtendedItem returns null and update does nothing.
     */
    private List<UserAttribute> userAttributes;
    private List<ProfileItem> profileItems;
    /**
     * When true, the email row shows a tinted error icon at its end the next time it is bound.
     */
    private boolean userEmailAddressChangePending;
    /**
     * Error messages keyed by ProfileItem key; a row whose key has an entry shows that message on
     * its EditText during bind.
     */
    private Map<String, String> fieldErrors = new HashMap<>();
    private Context context;
    /**
     * Adapter position of the first extended row; getExtendedItem subtracts it to index
     * userAttributes, so a value of 4 maps position 6 to attribute 2.
     */
    private int numberOfViewsBeforeExtendedViews = 0;
    private EditProfileItemListener editProfileItemListener;
    private EditProfileButtonListener editProfileButtonListener;
    private UserAttributeAdapter.UserAttributeItemListener userAttributeItemListener;

    public interface EditProfileItemListener {
        void onEditTextFocusChanged(View view, int position, ProfileItem profileItem, boolean hasFocus);

        void onEditTextClicked(View view, int position, ProfileItem profileItem);

        void onEditTextInitialized(EditText editText, int position, ProfileItem profileItem);
    }

    public interface EditProfileButtonListener {
        void onProfileEmailClick(View view);
    }

    /**
     * The list is kept by reference, not copied, so edits made through the text watchers change
     * the caller's ProfileItem objects.
     */
    public EditProfileAdapter(Context context, ArrayList<ProfileItem> profileItems) {
        super();
        this.context = context;
        this.profileItems = profileItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view;

        // The email row reuses the plain profile item layout, the header reuses ProfileAdapter's
        // header holder, and extended items use a clickable preference row.
        switch (viewType) {
            case VIEW_TYPE_EMAIL:
                view = layoutInflater.inflate(R.layout.item_profile_item, parent, false);
                viewHolder = new ProfileEmailItemViewHolder(view);
                break;
            case VIEW_TYPE_HEADER:
                view = layoutInflater.inflate(R.layout.item_profile_header, parent, false);
                viewHolder = new ProfileAdapter.ProfileHeaderViewHolder(view);
                break;
            case VIEW_TYPE_MESSAGE:
                view = layoutInflater.inflate(R.layout.item_profile_message, parent, false);
                viewHolder = new ProfileMessageViewHolder(view);
                break;
            case VIEW_TYPE_ITEM:
                view = layoutInflater.inflate(R.layout.item_edit_profile_item, parent, false);
                viewHolder = new EditProfileItemViewHolder(view);
                break;
            case VIEW_TYPE_EXTENDED_ITEM:
                view = layoutInflater.inflate(R.layout.item_preference_clickable, parent, false);
                viewHolder = new EditExtendedProfileItemViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the item at this position; the cast below relies on it
        // matching the type this holder was created for.
        int itemViewType = getItemViewType(position);

        switch (itemViewType) {
            case VIEW_TYPE_EMAIL:
                bindViewHolder((ProfileEmailItemViewHolder) holder, position);
                break;
            case VIEW_TYPE_HEADER:
                bindViewHolder((ProfileAdapter.ProfileHeaderViewHolder) holder, position);
                break;
            case VIEW_TYPE_MESSAGE:
                bindViewHolder((ProfileMessageViewHolder) holder, position);
                break;
            case VIEW_TYPE_ITEM:
                bindViewHolder((EditProfileItemViewHolder) holder, position);
                break;
            case VIEW_TYPE_EXTENDED_ITEM:
                bindViewHolder((EditExtendedProfileItemViewHolder) holder, position);
                break;
        }
    }

    private void bindViewHolder(ProfileMessageViewHolder holder, int position) {
        ProfileItem profileItem = getItem(position);

        // Message rows take their title from the item's value, with the description shown beneath
        // it.
        holder.textViewTitle.setText(profileItem.getValue());
        holder.textViewDescription.setText(profileItem.getDescription());
    }

    private void bindViewHolder(EditExtendedProfileItemViewHolder holder, int position) {
        ProfileItem profileItem = getItem(position);

        holder.title.setText(profileItem.getValue());
        holder.description.setText(profileItem.getDescription());
    }

    private void bindViewHolder(ProfileEmailItemViewHolder holder, int position) {
        // Removes any alert icon left from an earlier bind of this recycled holder before deciding
        // whether to show it again.
        holder.editTextProfileItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        ProfileItem profileItem = getItem(position);

        holder.imageViewProfileItem.setImageDrawable(context.getResources().getDrawable(profileItem.getIconResourceId()));
        holder.editTextProfileItem.setText(profileItem.getValue());


        // While an address change is pending, the error-outline icon tinted with errorColor is
        // placed at the end of the address field.
        if (userEmailAddressChangePending) {
            Drawable alertDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_error_outline_white_24dp));
            DrawableCompat.setTint(alertDrawable, ContextCompat.getColor(context, R.color.errorColor));
            holder.editTextProfileItem.setCompoundDrawablesWithIntrinsicBounds(null, null, alertDrawable, null);
        }
    }

    private void bindViewHolder(ProfileAdapter.ProfileHeaderViewHolder holder, int position) {
        ProfileItem profileItem = getItem(position);

        holder.textViewProfileHeader.setText(profileItem.getValue());
    }

    private void bindViewHolder(EditProfileItemViewHolder viewHolder, int position) {
        ProfileItem profileItem = getItem(position);

        // Clears the previous row's error first, because only keys present in fieldErrors set one
        // again further down.
        viewHolder.editTextEditProfileItem.setError(null);

        if (profileItem != null) {
            viewHolder.imageViewEditProfileItem.setImageDrawable(context.getResources().getDrawable(profileItem.getIconResourceId()));
            // The hint comes from a string resource looked up by name, screen_profile_<key>_label;
            // for example, key "city" resolves screen_profile_city_label, and a name with no
            // resource makes getString throw.
            viewHolder.editTextEditProfileItem.setHint(context.getResources().getString(context.getResources().getIdentifier("screen_profile_" + profileItem.getKey() + "_label", "string", context.getPackageName())));
            viewHolder.editTextEditProfileItem.setText(profileItem.getValue());
            viewHolder.editTextEditProfileItem.setInputType(profileItem.getInputType());

            // A recycled view still carries the watcher from its previous binding in its tag
            if (viewHolder.editTextEditProfileItem.getTag() != null && viewHolder.editTextEditProfileItem.getTag() instanceof TextWatcher)
                viewHolder.editTextEditProfileItem.removeTextChangedListener(((TextWatcher) viewHolder.editTextEditProfileItem.getTag()));

            // A new watcher is built for each bind and attached only after setText, so setting the
            // bound value does not pass through it.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The position is read when the text changes rather than captured at bind, so
                    // the value goes to whichever item this holder currently shows.
                    ProfileItem profileItem = getItem(viewHolder.getAdapterPosition());
                    if (profileItem != null)
                        profileItem.setValue(editable.toString());
                }
            };

            viewHolder.editTextEditProfileItem.addTextChangedListener(textWatcher);
            // Stored in the tag so the next bind of this recycled view can remove it; without that
            // step, watchers would pile up and each one would write on every keystroke.
            viewHolder.editTextEditProfileItem.setTag(textWatcher);

            // The lookup uses the same key that picks the hint resource, so error maps must be
            // keyed by ProfileItem key.
            String errorString = fieldErrors.get(profileItem.getKey());

            if (errorString != null)
                viewHolder.editTextEditProfileItem.setError(errorString);
        }

        // This runs even when the item is null, so the listener has to accept a null ProfileItem.
        if (editProfileItemListener != null)
            editProfileItemListener.onEditTextInitialized(viewHolder.editTextEditProfileItem, position, profileItem);
    }

    /**
     * Maps an adapter position onto userAttributes by subtracting
     * numberOfViewsBeforeExtendedViews; a position before the offset, one past the list end, or no
     * list at all gives null. With an offset of 3 and five attributes, position 3 gives index 0
     * and position 8 gives null.
     */
    private UserAttribute getExtendedItem(int position) {
        int extendedPosition = position - numberOfViewsBeforeExtendedViews;

        if (userAttributes != null && extendedPosition >= 0 && (extendedPosition < userAttributes.size())) {
            return userAttributes.get(extendedPosition);
        }

        return null;
    }

    /**
     * Reads the list directly, so a negative position such as RecyclerView.NO_POSITION throws; the
     * click and focus handlers check for this before calling.
     */
    private ProfileItem getItem(int position) {
        return profileItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // An item type outside the five handled ones throws a RuntimeException instead of falling
        // back to a layout.
        ProfileItem profileItem = getItem(position);
        switch (profileItem.getType()) {
            case ITEM:
                return VIEW_TYPE_ITEM;
            case EMAIL:
                return VIEW_TYPE_EMAIL;
            case HEADER:
                return VIEW_TYPE_HEADER;
            case MESSAGE:
                return VIEW_TYPE_MESSAGE;
            case EXTENDED_ITEM:
                return VIEW_TYPE_EXTENDED_ITEM;
            default:
                throw new RuntimeException("No proper type specified.");
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.profileItems != null ? profileItems.size() : 0;
    }

    /**
     * Replaces the attribute whose key id matches the given one, working on a fresh copy so that a
     * list handed out earlier by getUserAttributes is left unchanged. Only the first match is
     * replaced, and with no match the copy stays as it was.
     */
    public void update(UserAttribute userAttribute) {
        if (userAttributes == null || userAttribute == null)
            return;

        userAttributes = new ArrayList<>(userAttributes);

        for (int i = 0; i < userAttributes.size(); i++) {
            if (userAttribute.getKey().getId() == userAttributes.get(i).getKey().getId()) {
                userAttributes.set(i, userAttribute);
                break;
            }
        }
    }

    public List<UserAttribute> getUserAttributes() {
        return userAttributes;
    }

    /**
     * Copies the given list, so later changes made by the caller do not reach the adapter; a null
     * argument makes the ArrayList constructor throw.
     */
    public void setUserAttributes(List<UserAttribute> userAttributes) {
        this.userAttributes = new ArrayList<>(userAttributes);
    }

    public EditProfileItemListener getEditProfileItemListener() {
        return editProfileItemListener;
    }

    public void setEditProfileItemListener(EditProfileItemListener editProfileItemListener) {
        this.editProfileItemListener = editProfileItemListener;
    }

    /**
     * Only read when the email row is bound, so the row changes only after it is rebound.
     */
    public void setUserEmailAddressChangePending(boolean userEmailAddressChangePending) {
        this.userEmailAddressChangePending = userEmailAddressChangePending;
    }

    public void setProfileButtonListener(EditProfileButtonListener profileButtonListener) {
        this.editProfileButtonListener = profileButtonListener;
    }

    public List<ProfileItem> getProfileItems() {
        return profileItems;
    }

    /**
     * Kept by reference; getItemCount and every bind read whatever list is set here.
     */
    public void setProfileItems(List<ProfileItem> profileItems) {
        this.profileItems = profileItems;
    }

    public Map<String, String> getFieldErrors() {
        return fieldErrors;
    }

    /**
     * Replaces the map by reference; rows show the new errors only when they are next bound.
     */
    public void setFieldErrors(HashMap<String, String> fieldErrors) {
        this.fieldErrors = fieldErrors;
    }

    public void setNumberOfViewsBeforeExtendedViews(int numberOfViewsBeforeExtendedViews) {
        this.numberOfViewsBeforeExtendedViews = numberOfViewsBeforeExtendedViews;
    }

    public void setUserAttributeItemListener(UserAttributeAdapter.UserAttributeItemListener userAttributeItemListener) {
        this.userAttributeItemListener = userAttributeItemListener;
    }

    /**
     * Holder for editable rows; its listeners read the adapter position at event time and drop
     * events while the holder has no position (negative).
     */
    private class EditProfileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewEditProfileItem;
        EditText editTextEditProfileItem;

        EditProfileItemViewHolder(View view) {
            super(view);

            imageViewEditProfileItem = view.findViewById(R.id.image_view_edit_profile_item);
            editTextEditProfileItem = view.findViewById(R.id.edit_text_edit_profile_item);
            editTextEditProfileItem.setOnClickListener(v -> {
                if (editProfileItemListener != null && getAdapterPosition() >= 0)
                    editProfileItemListener.onEditTextClicked(view, getAdapterPosition(), getItem(getAdapterPosition()));
            });

            editTextEditProfileItem.setOnFocusChangeListener((v, hasFocus) -> {
                if (editProfileItemListener == null || getAdapterPosition() < 0)
                    return;

                editProfileItemListener.onEditTextFocusChanged(view, getAdapterPosition(), getItem(getAdapterPosition()), hasFocus);
            });
        }
    }

    private class ProfileMessageViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle;
        TextView textViewDescription;

        public ProfileMessageViewHolder(View view) {
            super(view);

            this.textViewTitle = view.findViewById(R.id.message_titel);
            this.textViewDescription = view.findViewById(R.id.message_description);
        }
    }

    /**
     * Holder for extended rows; it applies the dark-mode separator and background colours once at
     * creation. A tap on the row container reports the UserAttribute at this position through
     * getExtendedItem, which may be null.
     */
    private class EditExtendedProfileItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        LinearLayout linearLayoutContainer;

        public EditExtendedProfileItemViewHolder(View view) {
            super(view);

            View separatorView = view.findViewById(R.id.separator);
            int seperatorColor = ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor;
            separatorView.setBackgroundColor(context.getResources().getColor(seperatorColor));

            ViewUtils.setCustomDarkModeBackgroundColor(view.findViewById(R.id.dark_background), context);

            this.linearLayoutContainer = view.findViewById(R.id.linear_layout_container);
            this.linearLayoutContainer.setOnClickListener(v -> {
                if (userAttributeItemListener != null)
                    userAttributeItemListener.onItemClicked(v, getAdapterPosition(), getExtendedItem(getAdapterPosition()));
            });

            this.title = view.findViewById(R.id.text_view_preference_title);
            this.description = view.findViewById(R.id.text_view_preference_description);
        }
    }

    /**
     * Holder for the email row; a tap on the address field is forwarded to
     * editProfileButtonListener instead of the item listeners.
     */
    private class ProfileEmailItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewProfileItem;
        EditText editTextProfileItem;

        ProfileEmailItemViewHolder(View view) {
            super(view);

            imageViewProfileItem = view.findViewById(R.id.image_view_profile_item);
            editTextProfileItem = view.findViewById(R.id.edit_text_profile_item);
            editTextProfileItem.setOnClickListener(v -> {
                if (editProfileButtonListener != null)
                    editProfileButtonListener.onProfileEmailClick(v);
            });
        }
    }
}

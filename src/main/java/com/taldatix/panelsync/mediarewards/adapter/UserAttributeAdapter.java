/*
 * Shows a list of user attributes as clickable rows, each with the attribute's title and a
 * comma-joined list of its selected values. The adapter keeps its own copy of the list, and update
 * replaces one entry by key id in a fresh copy; neither setter nor update notifies the
 * RecyclerView, so the caller must refresh it. Row clicks go to the registered listener along with
 * the adapter position and the attribute found there.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.UserAttributeValue;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserAttributeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<UserAttribute> userAttributes;
    private UserAttributeItemListener userAttributeItemListener;
    private final int VIEW_TYPE_ITEM = 0;

    public UserAttributeAdapter(List<UserAttribute> userAttributes) {
        super();
        // Copies the given list so that later changes by the caller do not alter the rows behind
        // the RecyclerView's back.
        this.userAttributes = new ArrayList<>(userAttributes);
    }

    public UserAttributeAdapter() {
        this(Collections.emptyList());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_clickable, parent, false);
            Context context = parent.getContext();
            vh = new ExtendedProfileItemViewHolder(view, context);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            bindViewHolder((ExtendedProfileItemViewHolder) holder, position);
        }
    }

    private UserAttribute getItem(int position) {
        // Returns null for an out-of-range position, such as -1 when a holder is no longer bound.
        // The click listener then receives a null item instead of crashing.
        if (userAttributes != null && position >= 0 && position < userAttributes.size()) {
            return userAttributes.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return userAttributes == null ? 0 : userAttributes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    /**
     * Gets the current user attributes.
     */
    public List<UserAttribute> getUserAttributes() {
        // Returns a copy, so callers cannot change the adapter's list directly and must go through
        // setUserAttributes or update.
        return new ArrayList<>(userAttributes);
    }

    public void setUserAttributes(List<UserAttribute> userAttributes) {
        this.userAttributes = new ArrayList<>(userAttributes);
    }

    /**
     * Updates an existing user attribute.
     */
    public void update(UserAttribute userAttribute) {
        if (userAttributes == null || userAttribute == null) {
            return;
        }

        // Works on a copy and swaps it in at the end, so the list a caller got earlier from
        // getUserAttributes stays unchanged.
        final List<UserAttribute> updatedUserAttributes = new ArrayList<>(userAttributes);

        for (int i = 0; i < updatedUserAttributes.size(); i++) {
            // Only the first attribute whose key id matches is replaced. If none matches, the
            // contents stay the same.
            if(userAttribute.getKey().getId() == updatedUserAttributes.get(i).getKey().getId()) {
                updatedUserAttributes.set(i, userAttribute);
                break;
            }
        }

        this.userAttributes = updatedUserAttributes;
    }

    public UserAttributeItemListener getUserAttributeItemListener() {
        return userAttributeItemListener;
    }

    public void setUserAttributeItemListener(UserAttributeItemListener userAttributeItemListener) {
        this.userAttributeItemListener = userAttributeItemListener;
    }

    private void bindViewHolder(ExtendedProfileItemViewHolder viewHolder, final int position) {

        final UserAttribute userAttribute = getItem(position);
        if (userAttribute == null) {
            return;
        }

        viewHolder.textViewPreferenceTitle.setText(userAttribute.getKey().getTitle());

        final List<String> userAttributeValues = new ArrayList<>();

        // Only selected values are shown. For example, selected "Red" and "Blue" with unselected
        // "Green" gives the description "Red, Blue".
        for (UserAttributeValue v : userAttribute.getValues()) {
            if (v.isSelected()) {
                userAttributeValues.add(v.getTitle());
            }
        }

        // With no selected value, the description line is hidden rather than left empty.
        if (!userAttributeValues.isEmpty()) {
            viewHolder.textViewPreferenceDescription.setVisibility(View.VISIBLE);
            viewHolder.textViewPreferenceDescription.setText(implode(", ", userAttributeValues.toArray(new String[0])));
        } else{
            viewHolder.textViewPreferenceDescription.setVisibility(View.GONE);
        }

        viewHolder.linearLayoutContainer.setClickable(true);
    }

    private class ExtendedProfileItemViewHolder extends RecyclerView.ViewHolder {
        TextView textViewPreferenceTitle;
        TextView textViewPreferenceDescription;
        LinearLayout linearLayoutContainer;
        ExtendedProfileItemViewHolder(View v, Context context) {
            super(v);
            View separatorView = v.findViewById(R.id.separator);
            // The separator colour is chosen once per holder when it is created, so the dark-mode
            // check happens then and not on each bind.
            int borderColor = ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor;
            separatorView.setBackgroundColor(context.getResources().getColor(borderColor));
            ViewUtils.setCustomDarkModeBackgroundColor(v, context);

            linearLayoutContainer = (LinearLayout) v.findViewById(R.id.linear_layout_container);
            textViewPreferenceTitle = (TextView) v.findViewById(R.id.text_view_preference_title);
            textViewPreferenceDescription = (TextView) v.findViewById(R.id.text_view_preference_description);

            linearLayoutContainer.setOnClickListener(view -> {
                if (userAttributeItemListener != null) {
                    userAttributeItemListener.onItemClicked(view, getAdapterPosition(), getItem(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * Joins the entries with the separator. Entries other than the last are skipped when they are
     * empty or contain only spaces, and the last entry is trimmed and added without a trailing
     * separator. For example, implode(", ", "A", "", "B ") returns "A, B".
     */
    public static String implode(String separator, String... data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length - 1; i++) {
            // Skips blank entries.
            if (!data[i].matches(" *")) {
                sb.append(data[i]);
                sb.append(separator);
            }
        }

        sb.append(data[data.length - 1].trim());

        return sb.toString();
    }

    public interface UserAttributeItemListener {
        void onItemClicked(View view, int adapterPosition, UserAttribute item);
    }
}

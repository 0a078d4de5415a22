package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.model.Contact;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * {@link ContactAdapter} is an adapter class for contacts breakdown view
 */
public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * {@link ContactSelectionChangeListener} interface associates contact selection change event
     */
    public interface ContactSelectionChangeListener {
        void onContactSelectionChanged(int contactId);
    }

    /**
     * {@link #context} context instance reference
     */
    private Context context;

    /**
     * {@link #selectedContactId} id belonging to the selected contact
     */
    private int selectedContactId;

    /**
     * {@link #contacts} all contacts given to the adapter
     */
    private List<Contact> contacts;

    /**
     * {@link #filteredContacts} subset of contacts matching the current filter
     */
    private List<Contact> filteredContacts;

    /**
     * {@link #random} random value generator
     */
    private Random random = new Random();

    /**
     * {@link #contactSelectionChangeListener} contact selection change reference
     */
    private ContactSelectionChangeListener contactSelectionChangeListener;

    /**
     * {@link ContactViewHolder} class holds the views of a single contact list item
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder {

        /**
         * {@link #imageViewCheckOverlay} displays check overlay indicating contact selection
         */
        ImageView imageViewCheckOverlay;

        /**
         * {@link #linearLayoutContainer} layout container that holds main/wrapper view
         */
        LinearLayout linearLayoutContainer;

        /**
         * {@link #imageViewContactImage} displays contact profile image when available
         */
        ImageView imageViewContactImage;

        /**
         * {@link #textViewInitials} displays contact initials
         */
        TextView textViewInitials;

        /**
         * {@link #textViewContactName} displays contact name
         */
        TextView textViewContactName;

        /**
         * {@link #textViewContactEmail} displays contact email
         */
        TextView textViewContactEmail;

        /**
         * {@link #ContactViewHolder(View)} class constructor
         *
         * @param itemView View root element on list item
         */
        ContactViewHolder(View itemView) {
            super(itemView);

            View separator = itemView.findViewById(R.id.separator);
            // The separator colour is chosen for dark mode once, when the holder is created, not
            // on each bind.
            int separatorColor = ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor;
            separator.setBackgroundColor(context.getResources().getColor(separatorColor));

            linearLayoutContainer = itemView.findViewById(R.id.linear_layout_container);
            imageViewContactImage = itemView.findViewById(R.id.image_view_contact_image);
            imageViewCheckOverlay = itemView.findViewById(R.id.image_view_check_overlay);
            textViewInitials = itemView.findViewById(R.id.text_view_initials);
            textViewContactName = itemView.findViewById(R.id.text_view_contact_name);
            textViewContactEmail = itemView.findViewById(R.id.text_view_contact_email);

            // Each holder gets its own grey oval behind the initials.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);

            drawable.setColor(Color.GRAY);
            textViewInitials.setBackground(drawable);
        }
    }

    /**
     * {@link #ContactAdapter(Context, List)} class constructor
     *
     * @param context  context instance
     * @param contacts unfiltered contact list
     */
    public ContactAdapter(Context context, List<Contact> contacts) {
        // -1 stands for no selection. The check overlay shows only for a contact whose id equals
        // this value.
        this.selectedContactId = -1;
        this.context = context;
        this.contacts = contacts;
        // Both fields start as the same list reference, so every contact is shown until a filter
        // is published.
        this.filteredContacts = contacts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Contact contact = filteredContacts.get(position);
        ContactViewHolder viewHolder = (ContactViewHolder) holder;
        if (contact != null) {
            if (contact.getDisplayName() != null) {
                if (viewHolder.textViewInitials != null) {
                    // Initials are the first character of each space-separated part, with no limit
                    // on their number. For example, "mary ann smith" gives "MAS".
                    String[] splitDisplayName = contact.getDisplayName().split(" ");
                    String initials = "";
                    for (String dnPart : splitDisplayName) {
                        // consecutive or leading spaces yield empty parts
                        if (!dnPart.isEmpty()) {
                            initials += dnPart.charAt(0);
                        }
                    }
                    viewHolder.textViewInitials.setText(initials.toUpperCase());
                }
                if (viewHolder.textViewContactName != null) {
                    viewHolder.textViewContactName.setText(contact.getDisplayName());
                }
            } else {
                if (viewHolder.textViewInitials != null) {
                    viewHolder.textViewInitials.setText("");
                }
                if (viewHolder.textViewContactName != null) {
                    viewHolder.textViewContactName.setText("");
                }
            }
            if (viewHolder.textViewContactEmail != null) {
                viewHolder.textViewContactEmail.setText(contact.getEmail() != null ? contact.getEmail() : "");
            }
            // Without a photo the image is cleared, so a recycled holder does not keep the
            // previous contact's photo.
            if (contact.getPhotoUri() != null && viewHolder.imageViewContactImage != null) {
                Glide.with(context).load(contact.getPhotoUri())
                        .apply(new RequestOptions().circleCrop()).into(viewHolder.imageViewContactImage);
            } else if (viewHolder.imageViewContactImage != null) {
                Glide.with(context).clear(viewHolder.imageViewContactImage);
                viewHolder.imageViewContactImage.setImageDrawable(null);
            }

            // Visibility is reset on every bind because holders are reused across positions.
            viewHolder.imageViewCheckOverlay.setVisibility(selectedContactId == contact.getId() ? View.VISIBLE : View.GONE);

            Glide.with(context)
                    .load(R.drawable.ic_check_white_24dp)
                    .apply(new RequestOptions().circleCrop())
                    .into(viewHolder.imageViewCheckOverlay);

            // A click records the selection and shows its overlay at once, then informs the
            // listener. The listener must have been set before any row can be clicked.
            // notifyDataSetChanged then rebinds every row, so the previous selection loses its
            // overlay.
            viewHolder.linearLayoutContainer.setOnClickListener(v -> {
                selectedContactId = contact.getId();
                viewHolder.imageViewCheckOverlay.setVisibility(View.VISIBLE);
                contactSelectionChangeListener.onContactSelectionChanged(selectedContactId);
                notifyDataSetChanged();
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return filteredContacts != null ? filteredContacts.size() : 0;
    }

    /**
     * {@link #setContactSelectionChangeListener(ContactSelectionChangeListener)} sets contact
     * selection change reference object
     *
     * @param contactSelectionChangeListener Contact selection change reference
     */
    public void setContactSelectionChangeListener(ContactSelectionChangeListener contactSelectionChangeListener) {
        this.contactSelectionChangeListener = contactSelectionChangeListener;
    }

    private ItemFilter filter = new ItemFilter();

    /**
     * {@link #getFilter()} method is called to search, filter for items in the view. This implementation
     * keeps contacts whose display name or email contain the query.
     *
     * @return ItemFilter object
     */
    @Override
    public Filter getFilter() {
        // One filter instance is reused for every query.
        return filter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = contacts;
            results.count = contacts.size();

            // Matches go into a new list, so filtering never changes contacts.
            final List<Contact> values = new ArrayList<>(contacts.size());
            // Matching is case-insensitive on the trimmed query. An empty query keeps every
            // contact that has a name or an email. A contact with neither is dropped even then.
            String filterText = constraint.toString().toLowerCase().trim();
            for (Contact value : contacts) {
                if ((value.getDisplayName() != null && value.getDisplayName().toLowerCase().contains(filterText)) ||
                        (value.getEmail() != null && value.getEmail().toLowerCase().contains(filterText))) {
                    values.add(value);
                }
            }
            results.values = values;
            results.count = values.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the main thread after performFiltering ran on a worker thread.
            // That makes this the only point where filteredContacts is swapped.
            filteredContacts = (ArrayList<Contact>) results.values;
            notifyDataSetChanged();
        }
    }
}

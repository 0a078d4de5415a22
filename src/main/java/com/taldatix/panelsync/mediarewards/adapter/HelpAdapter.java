/*
 * Renders help entries in a RecyclerView, giving each entry either a static or an expandable row
 * layout according to the item's type. getItemViewType maps STATIC and EXPANDABLE to view-type
 * constants, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands off to
 * the bind method for that type. Both bind paths hide the title, description or button row when
 * the item leaves that field null. They rebuild the buttons through createButton, which sends each
 * tap to the item's ButtonClickHandler with its tag, row position and button index. Expandable
 * rows keep their open state on the ExpansionHelpItem, so that state outlives view recycling.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.model.ExpansionHelpItem;
import com.taldatix.panelsync.mediarewards.model.HelpItem;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.TransparentButton;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View-type keys returned by getItemViewType and switched on in onCreateViewHolder and
	 * onBindViewHolder, so the two constants must stay distinct.
	 */
	private static final int VIEW_TYPE_STATIC = 0;
	private static final int VIEW_TYPE_EXPANSION = 1;

	private final Context context;

	/**
	 * Read by position in every bind, count and type call; it is kept as given, so later changes
	 * to it show only after a notify call.
	 */
	private List<HelpItem> items;

	public HelpAdapter(Context context, List<HelpItem> helpItems) {
		this.context = context;
		this.items = helpItems;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		switch (viewType) {
			case VIEW_TYPE_STATIC:
				return new StaticHelpItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help_static, parent, false));
			case VIEW_TYPE_EXPANSION:
				return new ExpandableHelpItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help_expandable, parent, false));
		}

		return null;

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// The type is worked out again from the item here, so each cast relies on getItemViewType
		// giving the same answer that chose this holder's layout.
		switch (getItemViewType(position)) {
			case VIEW_TYPE_STATIC:
				bindViewHolder((StaticHelpItemViewHolder) holder, position);
				break;
			case VIEW_TYPE_EXPANSION:
				bindViewHolder((ExpandableHelpItemViewHolder)holder, position);
				break;
		}

	}

	/**
	 * Each text view is shown only for a non-null string, so an empty string still shows an empty
	 * view. The button row is cleared before refilling so a recycled holder drops buttons left
	 * from an earlier item.
	 */
	private void bindViewHolder(StaticHelpItemViewHolder holder, int position) {

		HelpItem item = items.get(position);
		String title = item.getTitle();
		if (title != null) {
			holder.textViewTitle.setVisibility(View.VISIBLE);
			holder.textViewTitle.setText(item.getTitle());
		} else {
			holder.textViewTitle.setVisibility(View.GONE);
		}

		String desc = item.getDescription();
		if (desc != null) {
			holder.textViewDescription.setVisibility(View.VISIBLE);
			holder.textViewDescription.setText(item.getDescription());
		} else {
			holder.textViewDescription.setVisibility(View.GONE);
		}

		String[] titles = item.getButtonTitles();
		if (titles != null) {
			holder.linearLayoutButtonWrapper.setVisibility(View.VISIBLE);
			holder.linearLayoutButtonWrapper.removeAllViews();
			// One button per title, and i becomes the index passed back on click: three titles
			// give indices 0, 1 and 2.
			for (int i = 0; i < titles.length; i++) {
				createButton(holder.linearLayoutButtonWrapper, titles[i], item.getButtonClickHandler(), item.getTag(), position, i);
			}
		} else {
			holder.linearLayoutButtonWrapper.setVisibility(View.GONE);
		}

	}

	private void bindViewHolder(final ExpandableHelpItemViewHolder holder, int position) {

		// The cast requires every EXPANDABLE item to be an ExpansionHelpItem; any other class
		// throws ClassCastException here.
		final ExpansionHelpItem item = (ExpansionHelpItem) items.get(position);
		String title = item.getTitle();
		if (title != null) {
			holder.textViewTitle.setVisibility(View.VISIBLE);
			holder.textViewTitle.setText(item.getTitle());
		} else {
			holder.textViewTitle.setVisibility(View.GONE);
		}

		// Buttons are handled before the description because the description's bottom padding
		// depends on whether titles is null.
		String[] titles = item.getButtonTitles();
		if (titles != null) {
			holder.linearLayoutButtonWrapper.setVisibility(View.VISIBLE);
			holder.linearLayoutButtonWrapper.removeAllViews();
			for (int i = 0; i < titles.length; i++) {
				createButton(holder.linearLayoutButtonWrapper, titles[i], item.getButtonClickHandler(), item.getTag(), position, i);
			}
		} else {
			holder.linearLayoutButtonWrapper.setVisibility(View.GONE);
		}

		String desc = item.getDescription();
		if (desc != null) {
			holder.textViewDescription.setVisibility(View.VISIBLE);
			holder.textViewDescription.setText(item.getDescription());

			int padding = AppUtils.getPixelsForDp(16f);

			// Side padding is always 16dp. Bottom padding is 16dp only when there are no button
			// titles and 0 when buttons follow.
			holder.textViewDescription.setPadding(padding, 0, padding, (titles == null ? padding : 0));
		} else {
			holder.textViewDescription.setVisibility(View.GONE);
		}

		// A tap anywhere on the row flips the stored flag and then updates the chevron and content
		// wrapper on this holder directly, so the change shows at once.
		holder.itemView.setOnClickListener(v -> {

			if (item.isExpanded()) {
				item.setExpanded(!item.isExpanded());
			} else {
				item.setExpanded(!item.isExpanded());
			}

			holder.imageViewChevron.setRotation((item.isExpanded() ? 180f : 0));

			holder.linearLayoutContentWrapper.setVisibility((item.isExpanded() ? View.VISIBLE : View.GONE));

			// Marks every row as changed, so all rows are bound again from their own stored flags,
			// this row included.
			notifyItemRangeChanged(0, items.size());

		});

		// Stored state is applied on every bind so that a recycled holder shows this item's state
		// and not the previous item's: the chevron is at 180 degrees when open and 0 when closed.
		holder.imageViewChevron.setRotation((item.isExpanded() ? 180f : 0));

		holder.linearLayoutContentWrapper.setVisibility((item.isExpanded() ? View.VISIBLE : View.GONE));

	}

	/**
	 * Builds one button in code with wrap-content width, 36dp height, a medium font applied
	 * through Calligraphy, 16dp side padding, one ellipsized upper-case line and the primary
	 * color. The lambda captures handler, tag, position and index, so the position reported is the
	 * one from bind time.
	 */
	private void createButton(ViewGroup parent, String title, HelpItem.ButtonClickHandler handler, String tag, int position, int index) {

		Button button = new TransparentButton(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.getPixelsForDp(36f));

		button.setLayoutParams(layoutParams);

		CalligraphyUtils.applyFontToTextView(context, button, context.getString(R.string.fontMedium));

		button.setText(title);

		int padding = AppUtils.getPixelsForDp(16f);

		button.setPadding(padding, 0, padding, 0);

		button.setSingleLine();
		button.setMaxLines(1);
		button.setEllipsize(TextUtils.TruncateAt.END);

		button.setAllCaps(true);

		button.setTextColor(ContextCompat.getColor(context, R.color.primaryColor));

		button.setOnClickListener(v -> {

			// Requires a non-null handler on any item that has button titles.
			handler.onButtonClick(tag, position, index);

		});

		parent.addView(button);

	}

	public HelpItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return (items != null ? items.size() : 0);
	}

	@Override
	public int getItemViewType(int position) {

		// Any type other than STATIC or EXPANDABLE falls back to the RecyclerView default of 0,
		// which equals VIEW_TYPE_STATIC.
		switch (getItem(position).getType()) {
			case STATIC:
				return VIEW_TYPE_STATIC;
			case EXPANDABLE:
				return VIEW_TYPE_EXPANSION;
		}

		return super.getItemViewType(position);
	}

	/**
	 * Binding never touches the separator, so its color is set once here from the dark-mode
	 * setting in effect when the holder is created.
	 */
	private class StaticHelpItemViewHolder extends RecyclerView.ViewHolder {

		TextView textViewTitle;
		TextView textViewDescription;
		LinearLayout linearLayoutButtonWrapper;

		StaticHelpItemViewHolder(View itemView) {

			super(itemView);

			View separator = itemView.findViewById(R.id.separator);
			int separatorColor = (ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor);
			separator.setBackgroundColor(context.getResources().getColor(separatorColor));

			textViewTitle = itemView.findViewById(R.id.text_view_title);
			textViewDescription = itemView.findViewById(R.id.text_view_description);
			linearLayoutButtonWrapper = itemView.findViewById(R.id.linear_layout_button_wrapper);

		}

	}

	/**
	 * linearLayoutContentWrapper is the part that is shown or hidden, and imageViewChevron's
	 * rotation reflects the expanded flag.
	 */
	private class ExpandableHelpItemViewHolder extends RecyclerView.ViewHolder {

		TextView textViewTitle;
		TextView textViewDescription;
		LinearLayout linearLayoutContentWrapper;
		LinearLayout linearLayoutButtonWrapper;
		ImageView imageViewChevron;
		ExpandableHelpItemViewHolder (View itemView) {

			super(itemView);

			View separator = itemView.findViewById(R.id.separator);
			int separatorColor = (ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor);
			separator.setBackgroundColor(context.getResources().getColor(separatorColor));

			textViewTitle = itemView.findViewById(R.id.text_view_title);
			textViewDescription = itemView.findViewById(R.id.text_view_description);
			linearLayoutContentWrapper = itemView.findViewById(R.id.linear_layout_content_wrapper);
			linearLayoutButtonWrapper = itemView.findViewById(R.id.linear_layout_button_wrapper);
			imageViewChevron = itemView.findViewById(R.id.image_view_chevron);

		}

	}

}

/*
 * Shows info rows, optional section headers and an optional version footer in a RecyclerView.
 * getItemViewType returns the footer for the last position when showFooter is set, a header for
 * items whose isHeader is true, and a plain row otherwise. onCreateViewHolder and onBindViewHolder
 * both switch on that answer. Plain rows report taps to the listener given to
 * setInfoItemClickListener, together with the adapter position. The footer text is rebuilt from
 * the runtime configuration on every bind.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.model.InfoItem;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.quanodor.appkit.AppKitRuntime;

public class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_FOOTER = 1;
	private static final int VIEW_TYPE_HEADER = 2;

	private final Context context;
	/**
	 * Obtained once in the constructor so the footer bind can read the current configuration.
	 */
	private final AppKitRuntime runtime;
	private List<InfoItem> infoItems;
	private InfoItemClickListener infoItemClickListener;
	/**
	 * When true, the count is one more than the list size and that extra last position is the
	 * footer.
	 */
	private boolean showFooter;

	public void setInfoItemClickListener(InfoItemClickListener listener) {
		infoItemClickListener = listener;
	}

	public interface InfoItemClickListener {
		void onInfoItemClick(View view, int position);
	}

	public InfoAdapter(Context context, List<InfoItem> items, boolean showFooter) {

		this.context = context;
		runtime = AppKitRuntime.getRuntime(context);
		infoItems = items;
		this.showFooter = showFooter;

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case VIEW_TYPE_ITEM: return new InfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_info_action, parent, false));
			case VIEW_TYPE_HEADER: return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_header, parent, false));
			case VIEW_TYPE_FOOTER: return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_info_footer, parent, false));
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case VIEW_TYPE_ITEM: bindViewHolder((InfoViewHolder) holder, position); break;
			case VIEW_TYPE_HEADER: bindViewHolder((HeaderViewHolder) holder, position); break;
			case VIEW_TYPE_FOOTER: bindViewHolder((FooterViewHolder) holder, position); break;
		}
	}

	private void bindViewHolder(InfoViewHolder holder, int position) {
		InfoItem item = infoItems.get(position);
		// An id of 0 skips setText, leaving whatever text the view already holds.
		int id = item.getTitleResId();
		if (id != 0) {
			holder.textViewInfoTitle.setText(id);
		}

		String badge = item.getBadge();
		// The badge shows only for a non-null, non-empty string and is hidden otherwise.
		if (badge != null && !badge.equals("")) {
			holder.textViewBadgeCount.setText(badge);
			holder.textViewBadgeCount.setVisibility(View.VISIBLE);
		} else {
			holder.textViewBadgeCount.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("StringConcatenationInLoop")
	private void bindViewHolder(FooterViewHolder holder, int position) {
		// Collects suffix tags, adding "demo" only when demo mode is both enabled and set to show.
		// One tag gives " [demo]", no tags give an empty suffix, and several would be joined with
		// a bar, as in " [a|b]".
		List<String> tags = new ArrayList<>();
		Configuration configuration = MRConfiguration.of(runtime.getConfiguration());
		if (configuration.isDemoEnabled() && configuration.isShowDemo()) {
			tags.add("demo");
		}
		String t = (!tags.isEmpty() ? " [" : "");
		for (int i = 0; i < tags.size(); i++) {
			if (i > 0) {
				t += "|";
			}
			t += tags.get(i);
		}
		if (!tags.isEmpty()) {
			t += "]";
		}

		// The format takes four arguments, and the last is the tag suffix built above.
		String format = context.getString(R.string.screen_more_version_format,
				"2.15.2",
				String.valueOf(188),
				"", t);
		holder.textViewFooterText.setText(format);
	}

	private void bindViewHolder(HeaderViewHolder holder, int position) {
		InfoItem item = infoItems.get(position);
		// The title is set only for a non-null item with a non-zero resource id.
		if (item != null && item.getTitleResId() != 0) {
			holder.textViewHeaderTitle.setText(item.getTitleResId());
		}
	}

	@Override
	public int getItemCount() {
		// For example, three items with showFooter give 4, with position 3 as the footer. A null
		// list gives 0 even when the footer flag is set.
		return (infoItems != null) ? (infoItems.size() + (showFooter ? 1 : 0)) : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// This check comes first because the footer position is one past the list's end, and
		// infoItems.get there would be out of range.
		if (showFooter && position == getItemCount() - 1) {
			return VIEW_TYPE_FOOTER;
		}

		InfoItem item = infoItems.get(position);
		// A null entry falls through to a plain row.
		if (item != null && item.isHeader()) {
			return VIEW_TYPE_HEADER;
		}
		return VIEW_TYPE_ITEM;
	}

	private class InfoViewHolder extends RecyclerView.ViewHolder {
		TextView textViewInfoTitle;
		TextView textViewBadgeCount;

		InfoViewHolder(View itemView) {
			super(itemView);
			View separator = itemView.findViewById(R.id.separator);
			int separatorColor = (ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor);
			separator.setBackgroundColor(context.getResources().getColor(separatorColor));

			textViewInfoTitle = itemView.findViewById(R.id.text_view_info_title);
			textViewBadgeCount = itemView.findViewById(R.id.text_view_badge_count);
			// The position is read at tap time, not bind time, so it follows rows that have moved.
			// A listener must be set before any row is tapped.
			itemView.setOnClickListener(v -> infoItemClickListener.onInfoItemClick(v, getAdapterPosition()));
		}
	}

	private class FooterViewHolder extends RecyclerView.ViewHolder {
		TextView textViewFooterText;

		FooterViewHolder(View itemView) {
			super(itemView);
			textViewFooterText = itemView.findViewById(R.id.text_view_version);
		}
	}

	private class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView textViewHeaderTitle;

		HeaderViewHolder(View itemView) {
			super(itemView);
			textViewHeaderTitle = itemView.findViewById(R.id.text_view_profile_header);
		}
	}

}

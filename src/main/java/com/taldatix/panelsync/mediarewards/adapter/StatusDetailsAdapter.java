/*
 * Turns a list of status detail items into a scrolling column of cards, with one of seven card
 * layouts per item. getItemViewType maps each item's type enum to an int id, onCreateViewHolder
 * inflates the layout and holder for that id, and onBindViewHolder casts both holder and item to
 * the matching pair before filling the views. The prize, multiplier and slider cards hold a nested
 * list or pager whose adapter is taken from the item itself; this class only attaches it. The list
 * passed to the constructor is stored as given, so callers that change it must notify this
 * adapter.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.model.GraphItem;
import com.taldatix.panelsync.mediarewards.model.MultiplierSummaryItem;
import com.taldatix.panelsync.mediarewards.model.NextDrawItem;
import com.taldatix.panelsync.mediarewards.model.NotificationItem;
import com.taldatix.panelsync.mediarewards.model.PrizeCategoryItem;
import com.taldatix.panelsync.mediarewards.model.SliderItem;
import com.taldatix.panelsync.mediarewards.model.StatusDetailItem;
import com.taldatix.panelsync.mediarewards.model.TextItem;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.StateRecyclerView;
import com.rd.PageIndicatorView;

import java.util.List;

public class StatusDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids; getItemViewType, onCreateViewHolder and onBindViewHolder must agree on them,
     * and each id pairs one layout with one holder class. Id 0 is also what the base
     * getItemViewType returns, so fallback cases land on the prize category layout.
     */
    private final static int VIEW_TYPE_PRIZE_CATEGORY = 0;
    private final static int VIEW_TYPE_DAYS_TILL_NEXT_DRAW = 1;
    private final static int VIEW_TYPE_NOTIFICATION = 2;
    private final static int VIEW_TYPE_TEXT = 3;
    private final static int VIEW_TYPE_MULTIPLIER_SUMMARY = 4;
    private final static int VIEW_TYPE_GRAPH = 5;
    private final static int VIEW_TYPE_SLIDER = 6;

    /**
     * Used for string resources while binding, and read by the inner holder classes for dark-mode
     * backgrounds and nested layout managers.
     */
    private Context context;
    private List<StatusDetailItem> items;

    /**
     * Items may be null; getItemCount then reports 0, so no position is ever bound or looked up.
     */
    public StatusDetailsAdapter(Context context, List<StatusDetailItem> items) {

        this.context = context;
        this.items = items;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Each case inflates against the parent with attachToRoot false, so the XML root's layout
        // params are applied while RecyclerView stays in charge of attaching the view.
        switch (viewType) {
            case VIEW_TYPE_PRIZE_CATEGORY:
                return new PrizeCategoriesViewHolder(
                        LayoutInflater.from(
                                parent.getContext()
                        ).inflate(
                                R.layout.item_prize_categories,
                                parent,
                                false
                        )
                );
            case VIEW_TYPE_DAYS_TILL_NEXT_DRAW:
                return new DaysTillNextDrawViewHolder(
                        LayoutInflater.from(
                                parent.getContext()
                        ).inflate(
                                R.layout.item_days_till_next_draw,
                                parent,
                                false
                        )
                );
            case VIEW_TYPE_NOTIFICATION:
                return new NotificationViewHolder(
                        LayoutInflater.from(
                                parent.getContext()
                        ).inflate(
                                R.layout.item_notification,
                                parent,
                                false
                        )
                );
            case VIEW_TYPE_TEXT:
                return new TextViewHolder(
                        LayoutInflater.from(
                                parent.getContext()
                        ).inflate(
                                R.layout.item_text,
                                parent,
                                false
                        )
                );
            case VIEW_TYPE_MULTIPLIER_SUMMARY:
                return new MultiplierSummaryViewHolder(
                        LayoutInflater.from(
                                parent.getContext()
                        ).inflate(
                                R.layout.item_multiplier_summary,
                                parent,
                                false
                        )
                );
            case VIEW_TYPE_GRAPH:
                return new GraphViewHolder(
                        LayoutInflater.from(
                                parent.getContext()
                        ).inflate(
                                R.layout.item_graph,
                                parent,
                                false
                        )
                );
            case VIEW_TYPE_SLIDER:
                return new SliderViewHolder(
                        LayoutInflater.from(
                                parent.getContext()
                        ).inflate(
                                R.layout.item_slider,
                                parent,
                                false
                        )
                );
            // getItemViewType only yields ids 0 to 6, so this branch is not reached through this
            // adapter's own type mapping.
            default:
                return null;
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Null entries are not bound at all. getItemViewType gives them id 0, so they get a prize
        // category holder that keeps whatever a recycled holder showed before.
        if (getItem(position) != null) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_PRIZE_CATEGORY:
                    bindViewHolder((PrizeCategoriesViewHolder) holder, position);
                    break;
                case VIEW_TYPE_DAYS_TILL_NEXT_DRAW:
                    bindViewHolder((DaysTillNextDrawViewHolder) holder, position);
                    break;
                case VIEW_TYPE_NOTIFICATION:
                    bindViewHolder((NotificationViewHolder) holder, position);
                    break;
                case VIEW_TYPE_TEXT:
                    bindViewHolder((TextViewHolder) holder, position);
                    break;
                case VIEW_TYPE_MULTIPLIER_SUMMARY:
                    bindViewHolder((MultiplierSummaryViewHolder) holder, position);
                    break;
                case VIEW_TYPE_GRAPH:
                    bindViewHolder((GraphViewHolder) holder, position);
                    break;
                case VIEW_TYPE_SLIDER:
                    bindViewHolder((SliderViewHolder) holder, position);
                    break;
            }
        }

    }

    /**
     * The item's progress is a fraction scaled to the bar's 0 to 100 range and truncated; for
     * example 0.456 becomes 45.6 and then 45. The animation starts from the bar's current value,
     * so a recycled holder animates from the previous item's progress rather than from zero.
     */
    private void bindViewHolder(PrizeCategoriesViewHolder holder, int position) {

        PrizeCategoryItem item = (PrizeCategoryItem) getItem(position);

        ViewUtils.animateViewIntValue(
                holder.progressBar.getProgress(),
                (int) (item.getProgress() * 100),
                holder.progressBar);

        // The nested adapter belongs to the item, so the range rows stay with that item when the
        // holder is recycled onto a different position.
        PrizeRangeAdapter adapter = item.getAdapter();

        holder.prizeRangeRecyclerView.setAdapter(adapter);
    }

    /**
     * The sign of daysLeft picks what is shown. Negative hides the day count and uses the past
     * text, zero shows the count and the today text, and positive shows the count and the future
     * text. For example, daysLeft 3 shows format_days filled with 3 and the future text with the
     * draw's month and year.
     */
    private void bindViewHolder(DaysTillNextDrawViewHolder holder, int position) {

        NextDrawItem item = (NextDrawItem) getItem(position);

        if (item.getDaysLeft() < 0) {
            holder.textViewDaysTillNextDraw.setVisibility(View.GONE);
        } else {
            holder.textViewDaysTillNextDraw.setVisibility(View.VISIBLE);
            holder.textViewDaysTillNextDraw.setText(
                    context.getString(R.string.format_days, item.getDaysLeft())
            );
        }

        // Without a draw date the date line is not touched, so a recycled holder keeps its earlier
        // text.
        if (item.getDrawDate() != null) {

            if (item.getDaysLeft() == 0) {
                holder.textViewNextDrawDate.setText(
                        R.string.screen_overview_details_item_next_draw_text_today
                );
            } else if (item.getDaysLeft() < 0) {
                holder.textViewNextDrawDate.setText(
                        String.format(
                                context.getString(R.string.screen_overview_details_item_next_draw_text_past),
                                AppUtils.getLocalizedMonthAndYearString(
                                        item.getDrawDate(),
                                        context
                                )
                        )
                );
            } else {
                holder.textViewNextDrawDate.setText(
                        String.format(
                                context.getString(R.string.screen_overview_details_item_next_draw_text_future),
                                AppUtils.getLocalizedMonthAndYearString(
                                        item.getDrawDate(),
                                        context
                                )
                        )
                );
            }
        }
    }

    /**
     * The badge wrapper is shown only when badge text exists. The button labels are always set,
     * and the has-button flags alone decide each button's visibility.
     */
    private void bindViewHolder(NotificationViewHolder holder, int position) {

        NotificationItem item = (NotificationItem) getItem(position);

        holder.textViewTitle.setText(item.getTitle());
        holder.textViewMessage.setText(item.getMessage());

        if (item.getBadgeText() != null) {
            holder.linearLayoutMultiplierBadgeScoreWrapper.setVisibility(View.VISIBLE);
            holder.textBadgeScore.setText(item.getBadgeText());
        } else {
            holder.linearLayoutMultiplierBadgeScoreWrapper.setVisibility(View.GONE);
        }

        holder.buttonNegative.setText(item.getNegativeButtonText());
        holder.buttonNegative.setVisibility(item.hasNegativeButton() ? View.VISIBLE : View.GONE);
        holder.buttonPositive.setText(item.getPositiveButtonText());
        holder.buttonPositive.setVisibility(item.hasPositiveButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * The label is only overwritten when present. The int value wins over the string value, and if
     * both are null the value view keeps what a recycled holder last showed.
     */
    private void bindViewHolder(TextViewHolder holder, int position) {

        TextItem item = (TextItem) getItem(position);

        if (item.getLabel() != null) {
            holder.textViewLabel.setText(item.getLabel());
        }

        if (item.getIntValue() != null) {
            holder.textViewValue.setText(
                    String.valueOf(item.getIntValue())
            );
        } else if (item.getStringValue() != null) {
            holder.textViewValue.setText(
                    item.getStringValue()
            );
        }
    }

    /**
     * Calling notifyDataSetChanged after setAdapter makes the nested list redraw from the item's
     * current data, even when the holder already had this same adapter instance.
     */
    private void bindViewHolder(MultiplierSummaryViewHolder holder, int position) {

        MultiplierSummaryItem item = (MultiplierSummaryItem) getItem(position);
        MultiplierAdapter adapter = item.getAdapter();
        holder.multiplierSummaryRecyclerView.setAdapter(adapter);
        holder.multiplierSummaryRecyclerView.getAdapter().notifyDataSetChanged();

    }

    /**
     * Same label and value rules as the text card. Here progress is an Integer used directly
     * against the bar's max of 100, with no scaling or animation, unlike the prize card's
     * fraction.
     */
    private void bindViewHolder(GraphViewHolder holder, int position) {

        GraphItem item = (GraphItem) getItem(position);

        if (item.getLabel() != null) {
            holder.textViewLabel.setText(item.getLabel());
        }

        if (item.getIntValue() != null) {
            holder.textViewValue.setText(
                    String.valueOf(item.getIntValue())
            );
        } else if (item.getStringValue() != null) {
            holder.textViewValue.setText(
                    item.getStringValue()
            );
        }

        if (item.getProgress() != null) {
            holder.progressBar.setProgress(
                    item.getProgress()
            );
        }
    }

    /**
     * activeIndex is recorded by the pager listener in the holder. It is cleared when the holder
     * is given a different adapter, so a recycled holder does not carry a page index over from
     * another item. When the same adapter comes back, the remembered page is restored; for
     * example, after a swipe to page 2, a rebind calls setCurrentItem(2). The indicator is linked
     * after the adapter is set so that it reads the current page count.
     */
    private void bindViewHolder(SliderViewHolder holder, int position) {

        SliderItem item = (SliderItem) getItem(position);

        SliderPagerAdapter adapter = item.getAdapter();

        if (holder.viewPager.getAdapter() != adapter) {
            holder.activeIndex = null;
        }
        holder.viewPager.setAdapter(adapter);
        holder.viewPager.setCurrentItem(
                holder.activeIndex != null ? holder.activeIndex : 0
        );
        holder.pageIndicatorView.setViewPager(holder.viewPager);

    }

    /**
     * Positions come from RecyclerView or from a holder's adapter position, so they stay below
     * getItemCount.
     */
    private StatusDetailItem getItem(int position) {

        return items.get(position);

    }

    /**
     * Null entries and any enum value without a case fall back to the base implementation, which
     * returns 0, the prize category id.
     */
    @Override
    public int getItemViewType(int position) {

        if (getItem(position) == null) {
            return super.getItemViewType(position);
        }
        switch (getItem(position).getType()) {
            case PRIZE_CATEGORY:
                return VIEW_TYPE_PRIZE_CATEGORY;
            case DAYS_TILL_NEXT_DRAW:
                return VIEW_TYPE_DAYS_TILL_NEXT_DRAW;
            case NOTIFICATION:
                return VIEW_TYPE_NOTIFICATION;
            case TEXT:
                return VIEW_TYPE_TEXT;
            case MULTIPLIER_SUMMARY:
                return VIEW_TYPE_MULTIPLIER_SUMMARY;
            case GRAPH:
                return VIEW_TYPE_GRAPH;
            case SLIDER:
                return VIEW_TYPE_SLIDER;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Holders are inner classes so their constructors can read the adapter's context. All setup
     * happens once per inflated view, and binding only swaps in data.
     */
    private class PrizeCategoriesViewHolder extends RecyclerView.ViewHolder {

        StateRecyclerView prizeRangeRecyclerView;

        ProgressBar progressBar;

        PrizeCategoriesViewHolder(View itemView) {

            super(itemView);

            View detailsCellContainer = itemView.findViewById(R.id.details_cell);
            ViewUtils.setCustomDarkModeBackgroundColor(detailsCellContainer, context);

            progressBar = itemView.findViewById(R.id.progress_bar_prize_category);
            // Matches the times-100 scaling used when binding prize progress.
            progressBar.setMax(100);

            if (prizeRangeRecyclerView == null) {
                prizeRangeRecyclerView = itemView.findViewById(R.id.recycler_view_prize_category);

                // Vertical layout with reverseLayout true, so the nested adapter's first row is
                // drawn at the bottom and later rows stack above it.
                LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                        LinearLayoutManager.VERTICAL, true);
                prizeRangeRecyclerView.setLayoutManager(layoutManager);
                // Nested scrolling is turned off so that drags scroll the outer list instead of
                // this inner one.
                prizeRangeRecyclerView.setNestedScrollingEnabled(false);
                prizeRangeRecyclerView.setEmptyView(itemView.findViewById(R.id.text_view_no_prizes));
                prizeRangeRecyclerView.setProgressView(itemView.findViewById(R.id.progress_bar_prize_categories));
                prizeRangeRecyclerView.addToggleableView(progressBar);
                // Declares that the inner list's size does not depend on its adapter contents,
                // which lets content changes skip a full re-measure.
                prizeRangeRecyclerView.setHasFixedSize(true);
            }
        }
    }

    private class DaysTillNextDrawViewHolder extends RecyclerView.ViewHolder {

        TextView textViewDaysTillNextDraw;
        TextView textViewNextDrawDate;


        DaysTillNextDrawViewHolder(@NonNull View itemView) {

            super(itemView);

            View detailsCellContainer = itemView.findViewById(R.id.details_cell);
            ViewUtils.setCustomDarkModeBackgroundColor(detailsCellContainer, context);

            textViewDaysTillNextDraw = itemView.findViewById(R.id.text_view_days_till_next_draw);
            textViewNextDrawDate = itemView.findViewById(R.id.text_view_next_draw_date);
        }
    }

    private class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView textViewTitle;
        TextView textViewMessage;
        LinearLayout linearLayoutMultiplierBadgeScoreWrapper;
        TextView textBadgeScore;
        Button buttonNegative;
        Button buttonPositive;

        NotificationViewHolder(@NonNull View itemView) {

            super(itemView);

            View detailsCellContainer = itemView.findViewById(R.id.details_cell);
            ViewUtils.setCustomDarkModeBackgroundColor(detailsCellContainer, context);

            textViewTitle = itemView.findViewById(R.id.text_view_title);
            textViewMessage = itemView.findViewById(R.id.text_view_message);
            linearLayoutMultiplierBadgeScoreWrapper = itemView.findViewById(R.id.linear_layout_multiplier_badge_score_wrapper);
            textBadgeScore = itemView.findViewById(R.id.text_view_badge_score);
            buttonNegative = itemView.findViewById(R.id.button_negative);
            buttonPositive = itemView.findViewById(R.id.button_positive);

            // The position is read when the click happens, not when the holder is created, so it
            // follows later inserts and moves. A negative value means the holder is not currently
            // tied to an adapter position, and the click is then ignored. The item at that
            // position is cast to a notification item.
            buttonNegative.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (position >= 0) {
                    NotificationItem notificationItem = (NotificationItem) StatusDetailsAdapter.this.items.get(position);
                    notificationItem.getButtonClickHandler().onNegativeButtonClick(position);
                }
            });

            // Same position lookup as the negative button, but it calls the positive callback with
            // the clicked position.
            buttonPositive.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (position >= 0) {
                    NotificationItem notificationItem = (NotificationItem) StatusDetailsAdapter.this.items.get(position);
                    notificationItem.getButtonClickHandler().onPositiveButtonClick(position);
                }
            });
        }
    }

    private class TextViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewLabel, textViewValue;

        TextViewHolder(@NonNull View itemView) {

            super(itemView);

            View detailsCellContainer = itemView.findViewById(R.id.details_cell);
            ViewUtils.setCustomDarkModeBackgroundColor(detailsCellContainer, context);

            textViewLabel = itemView.findViewById(R.id.text_view_label);
            textViewValue = itemView.findViewById(R.id.text_view_value);

        }

    }

    private class MultiplierSummaryViewHolder extends RecyclerView.ViewHolder {

        StateRecyclerView multiplierSummaryRecyclerView;

        MultiplierSummaryViewHolder(@NonNull View itemView) {

            super(itemView);

            View detailsCellContainer = itemView.findViewById(R.id.details_cell);
            ViewUtils.setCustomDarkModeBackgroundColor(detailsCellContainer, context);

            multiplierSummaryRecyclerView = itemView.findViewById(R.id.recycler_view_multiplier_summary);

            // Laid out in reverse like the prize range list, so the first multiplier row sits at
            // the bottom.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.VERTICAL, true
            );

            multiplierSummaryRecyclerView.setLayoutManager(layoutManager);
            multiplierSummaryRecyclerView.setNestedScrollingEnabled(false);
            multiplierSummaryRecyclerView.setEmptyView(itemView.findViewById(R.id.text_view_no_multipliers));
            multiplierSummaryRecyclerView.setProgressView(itemView.findViewById(R.id.progress_bar_multipliers));
            multiplierSummaryRecyclerView.setHasFixedSize(true);

        }
    }

    private class GraphViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;
        private TextView textViewLabel, textViewValue;

        GraphViewHolder(@NonNull View itemView) {

            super(itemView);

            View detailsCellContainer = itemView.findViewById(R.id.details_cell);
            ViewUtils.setCustomDarkModeBackgroundColor(detailsCellContainer, context);

            progressBar = itemView.findViewById(R.id.progress_bar_graph);
            // The graph item's integer progress is applied directly against this maximum, so
            // values are expected in the 0 to 100 range.
            progressBar.setMax(100);
            textViewLabel = itemView.findViewById(R.id.text_view_label);
            textViewValue = itemView.findViewById(R.id.text_view_value);

        }
    }

    private class SliderViewHolder extends RecyclerView.ViewHolder {

        private PageIndicatorView pageIndicatorView;
        /**
         * Null means no page has been selected in this holder since it last got a new adapter, and
         * binding then falls back to page 0.
         */
        private Integer activeIndex;
        private ViewPager viewPager;

        SliderViewHolder(@NonNull View itemView) {

            super(itemView);

            View detailsCellContainer = itemView.findViewById(R.id.details_cell);
            ViewUtils.setCustomDarkModeBackgroundColor(detailsCellContainer, context);

            viewPager = itemView.findViewById(R.id.view_pager_slider);
            // Keeps up to ten pages on each side of the current one alive, so swiping between them
            // does not rebuild their views.
            viewPager.setOffscreenPageLimit(10);
            // Only page selection is tracked. It stores the index that the next bind with the same
            // adapter restores.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    activeIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            pageIndicatorView = itemView.findViewById(R.id.page_indicator_view_slider);

        }
    }
}

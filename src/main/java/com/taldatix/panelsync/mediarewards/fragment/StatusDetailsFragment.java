/*
 * Shows a two-column grid of reward status tiles and keeps it in step with each Rewards update.
 * The tiles are score, multiplier, sleep notice, multiplier summary, per-multiplier notifications,
 * prize progress, days active, rank, next draw and an instruction slider. onViewCreated prepares
 * the shared items list and the RecyclerView, then asks for the status so activationTime can be
 * stored. Each rewards call runs the update methods in a fixed order. Each method creates its tile
 * once, inserts it next to a sibling tile if one exists, refreshes its value and notifies the
 * adapter. Notification tiles feed notificationCount, which is pushed to the OverviewActivity
 * bottom navigation badge.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Rewards;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.RewardsPrize;
import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.mediarewards.adapter.MultiplierAdapter;
import com.taldatix.panelsync.mediarewards.adapter.PrizeRangeAdapter;
import com.taldatix.panelsync.mediarewards.adapter.SliderPagerAdapter;
import com.taldatix.panelsync.mediarewards.adapter.StatusDetailsAdapter;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.application.WhiteLabel;
import com.taldatix.panelsync.mediarewards.model.GraphItem;
import com.taldatix.panelsync.mediarewards.model.MultiplierSummaryItem;
import com.taldatix.panelsync.mediarewards.model.NextDrawItem;
import com.taldatix.panelsync.mediarewards.model.NotificationItem;
import com.taldatix.panelsync.mediarewards.model.PrizeCategoryItem;
import com.taldatix.panelsync.mediarewards.model.Slide;
import com.taldatix.panelsync.mediarewards.model.SliderItem;
import com.taldatix.panelsync.mediarewards.model.StatusDetailItem;
import com.taldatix.panelsync.mediarewards.model.TextItem;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.CustomItemAnimator;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.StatusMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class StatusDetailsFragment extends OverviewBaseFragment {

    /**
     * Multipliers whose notification the user dismissed with the negative button in this fragment
     * instance. They are matched by feature in updateNotificationItems so those notifications are
     * not offered again.
     */
    private ArrayList<RewardsMultiplier> dismissedNotifications = new ArrayList<>();
    /**
     * Full-width tiles use a span size of 2. Half-width tiles use 1, so two of them share a row.
     */
    private static final int GRID_SPAN_COUNT = 2;

    private TextItem textItemScore;
    private TextItem textItemMultiplier;
    private NotificationItem notificationItemSleep;
    private NextDrawItem nextDrawItem;
    private MultiplierSummaryItem multiplierSummaryItem;
    private PrizeCategoryItem prizeCategoryItem;
    private GraphItem graphItemRank;
    private TextItem textItemDaysActive;
    private SliderItem sliderItem;
    /**
     * Filled in by the StatusMessage reply. Until then, updateDaysActiveItem leaves the
     * days-active tile at its initial value.
     */
    private Date activationTime;
    private MultiplierAdapter multiplierAdapter;
    private GridLayoutManager gridLayoutManager;
    private StatusDetailsAdapter adapter;
    /**
     * Tiles in display order; the span lookup and the adapter are built from this list. The update
     * methods insert into it and then notify by index, so every index is read after the list has
     * changed.
     */
    private ArrayList<StatusDetailItem> items;
    private RecyclerView recyclerView;
    private SliderPagerAdapter sliderPagerAdapter;
    private PrizeRangeAdapter prizeRangeAdapter;
    /**
     * Rank seen by the previous updatePrizes call, so the prize tile is redrawn only when the rank
     * changes.
     */
    private Float oldRank;
    private FrameLayout frameLayoutWrapper;
    private Drawable drawableForeground;

    /**
     * Number of available, inactive multipliers whose dismissal is not stored in preferences. It
     * is rebuilt from zero on every updateNotificationItems pass and lowered by one on a dismiss.
     */
    private int notificationCount = 0;

    @Override
    protected boolean isRewardsEnabled() {
        return true;
    }

    /**
     * The flag is stored in the arguments Bundle under the key "compensateBottomNavigationSpace".
     */
    public static StatusDetailsFragment newInstance(boolean compensateBottomNavigationSpace) {
        Bundle args = new Bundle();
        args.putBoolean("compensateBottomNavigationSpace", compensateBottomNavigationSpace);
        StatusDetailsFragment fragment = new StatusDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_status_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireNonNull throws if the fragment is not attached to an activity at this point.
        ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

        // items must exist before setUpRecyclerView hands it to the span lookup and the adapter.
        initializeStatusDetailItems();
        setUpRecyclerView(view);

        // The request is asynchronous and its reply only stores activationTime, so the days-active
        // value shows from the next rewards call. A failure leaves activationTime null.
        runtime.send(new StatusMessage(), new StatusMessage.Delegate() {

            @Override
            public void status(final Status status) {
                activationTime = status.getActivationTime();
            }

            @Override
            public void failure(String error) {}

        });
    }

    /**
     * Keeps an existing list when the view is recreated. The tile fields stay referenced from it,
     * and each update method creates its tile only when the field is null.
     */
    private void initializeStatusDetailItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
    }

    private void setUpRecyclerView(final View view) {
        frameLayoutWrapper = view.findViewById(R.id.frame_layout_foreground);
        drawableForeground = ContextCompat.getDrawable(getContext(), R.drawable.bottom_shadow);
        recyclerView = view.findViewById(R.id.recycler_view_status_details);

        // This background shows through the 1dp gaps left by GridLayoutItemDecoration, so it forms
        // the separator lines between tiles.
        int color = R.color.separatorColor;
        if (ViewUtils.isDarkMode(getContext())) {
            color = R.color.separatorColorSecondary;
        }
        recyclerView.setBackgroundColor(getContext().getResources().getColor(color));

        recyclerView.setNestedScrollingEnabled(false);
        ViewUtils.setUpRecyclerViewForForegroundShadow(getContext(), recyclerView, frameLayoutWrapper);

        gridLayoutManager = new GridLayoutManager(getActivity(), GRID_SPAN_COUNT);
        // The span of each position comes from the tile at the same index, so items and the
        // adapter contents must match position for position.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return items.get(position).getSpanSize();
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridLayoutItemDecoration());
        recyclerView.setItemAnimator(new CustomItemAnimator());
        // The adapter is built over items, and later code changes items and then notifies this
        // adapter by position.
        adapter = new StatusDetailsAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void rewards(Rewards rewards) {
        if (rewards != null) {
            updateScoreItem(rewards.getScore());
            updateMultiplierItem(rewards.getMultipliers());
            updateSleepItem(!rewards.isActive());
            updateMultiplierSummaryItem(rewards.getMultipliers());
            updateNotificationItems(rewards.getMultipliers());
            updatePrizes(rewards);
            updateDaysActiveItem();
            updateRankItem(rewards.getRank());
            updateDaysLeftItem(rewards.getDrawDate());
            updateSliderItem();
        }
    }

    /**
     * Pairs titles and texts by index and stops at the shorter list, so 4 titles and 3 texts give
     * 3 slides. The pager adapter is built only once.
     */
    private void updateSliderItem() {
        if (sliderPagerAdapter == null) {
            WhiteLabel whiteLabel = getWhiteLabel();
            List<String> titles = whiteLabel.getInstructionTitles();
            List<String> texts = whiteLabel.getInstructionTexts();
            List<Slide> slides = new ArrayList<Slide>();
            for (int i = 0; i < Math.min(titles.size(), texts.size()); i++) {
                Slide slide = new Slide(titles.get(i), texts.get(i));
                slides.add(slide);
            }
            sliderPagerAdapter = new SliderPagerAdapter(getContext(), slides);
        }

        if (sliderItem == null) {
            sliderItem = new SliderItem.Builder()
                    .spanSize(GRID_SPAN_COUNT)
                    .adapter(sliderPagerAdapter)
                    .build();
            // Appended once. Because rewards calls this method last, the slider ends up as the
            // final row on the first update.
            items.add(sliderItem);

            adapter.notifyItemChanged(items.indexOf(sliderItem));
        }
    }

    /**
     * Builds the summary list. Merge multipliers that have dependencies are left out, because
     * getRate already adds their rate to the multipliers they depend on. Every other multiplier is
     * copied with its rate replaced by getRate's total.
     */
    private void updateMultiplierSummaryItem(List<RewardsMultiplier> multipliers) {
        if (multipliers != null) {
            List<RewardsMultiplier> cleanedUpRewardsMultipliers = new ArrayList<>();
            for (RewardsMultiplier multiplier : multipliers) {
                // Example: merge multiplier M, active, rate 0.5, depends on feature A; A has rate
                // 1.0. The summary shows A at 1.5 and no entry for M.
                if (multiplier.isMerge() && !multiplier.getDependencies().isEmpty()) {
                    continue;
                }

                float rate = getRate(multiplier, multipliers);

                cleanedUpRewardsMultipliers.add(new RewardsMultiplier(
                        multiplier.getFeature(),
                        rate,
                        multiplier.isActive(),
                        multiplier.isAvailable(),
                        multiplier.getEndDate(),
                        multiplier.getDependencies(),
                        multiplier.isMerge(),
                        multiplier.getSupersedes()
                ));
            }

            // One MultiplierAdapter is kept for the fragment's lifetime; later updates only swap
            // its data.
            if (this.multiplierAdapter == null) {
                this.multiplierAdapter = new MultiplierAdapter(cleanedUpRewardsMultipliers, getContext());
            } else {
                this.multiplierAdapter.setData(cleanedUpRewardsMultipliers);
            }

            if (multiplierSummaryItem == null) {
                multiplierSummaryItem = new MultiplierSummaryItem.Builder()
                        .spanSize(GRID_SPAN_COUNT)
                        .adapter(this.multiplierAdapter)
                        .build();

                items.add(multiplierSummaryItem);
                adapter.notifyItemChanged(items.indexOf(multiplierSummaryItem));
            }

            Activity activity = this.getActivity();
            if (activity != null) {
                // The refresh is posted to the UI thread and skipped when the fragment has no
                // activity.
                activity.runOnUiThread(() -> this.multiplierAdapter.notifyDataSetChanged());
            }
        }
    }

    /**
     * The prize tile shows where the rank sits across the prize bands. The PrizeRangeAdapter is
     * built from the first non-null prize list and the prize index it came with.
     */
    private void updatePrizes(Rewards rewards) {
        List<RewardsPrize> prizes = rewards.getPrizes();

        if (prizes != null) {
            if (prizeRangeAdapter == null) {
                prizeRangeAdapter = new PrizeRangeAdapter(getContext(), prizes, 1, rewards.getPrizeIndex());
            }

            if (prizeCategoryItem == null) {
                prizeCategoryItem = new PrizeCategoryItem.Builder()
                        .spanSize(GRID_SPAN_COUNT)
                        .progress(0)
                        .adapter(prizeRangeAdapter).build();
                items.add(prizeCategoryItem);
            }

            Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> prizeRangeAdapter.notifyDataSetChanged());
            }

            Integer prizeIndex = rewards.getPrizeIndex();
            Float newRank = rewards.getRank();

            // Each of the n prizes gets an equal 1/n slice of the bar, and the rank is
            // interpolated inside its slice between that prize's level and the next level, or 1
            // for the last prize. Example: 4 prizes, prizeIndex 1, levels 0.5 and 0.75, rank 0.6
            // gives 0.25 + 0.25 * (0.1 / 0.25) = 0.35.
            float progress = 0;
            if (prizeIndex != null && newRank != null) {
                float base = ((float) prizeIndex / prizes.size());
                // prizeIndex must lie between 0 and prizes.size() - 1, otherwise get throws.
                float offset = prizes.get(prizeIndex).getLevel();
                float nextOffset = 0;
                if (prizeIndex + 1 < prizes.size()) {
                    nextOffset = prizes.get(prizeIndex + 1).getLevel();
                } else {
                    nextOffset = 1;
                }
                float adaptation = (1f / prizes.size()) * ((rewards.getRank() - offset) / (nextOffset - offset));
                progress = base + adaptation;
            }

            prizeCategoryItem.setProgress(progress);

            // Float.equals compares values. The progress is always stored, but the tile is redrawn
            // only on the first call or when the rank changes.
            if (oldRank == null || !oldRank.equals(newRank)) {
                adapter.notifyItemChanged(items.indexOf(prizeCategoryItem));
            }
            oldRank = newRank;
        }
    }

    /**
     * The score tile is half width. It goes right after the multiplier tile if that tile already
     * exists, so the two share a row whichever is created first; otherwise it is appended.
     */
    private void updateScoreItem(Integer score) {
        if (textItemScore == null) {
            textItemScore = new TextItem.Builder()
                    .spanSize(1)
                    .label(getString(R.string.screen_overview_details_item_points_title))
                    .value("0")
                    .build();

            if (textItemMultiplier != null) {
                int position = items.indexOf(textItemMultiplier);
                if (position != -1) {
                    items.add(position + 1, textItemScore);
                }
            } else {
                items.add(textItemScore);
            }
        }
        // A null score shows as 0. The number is formatted through AppUtils for the current
        // locale.
        textItemScore.setValue(AppUtils.getLocalizedStringForIntValue((score != null ? score.intValue() : 0)));
        adapter.notifyItemChanged(items.indexOf(textItemScore));
    }

    /**
     * Total rate of a multiplier. It starts from the multiplier's own rate and adds the rate of
     * every other active merge multiplier that lists this feature as a dependency. If this
     * multiplier is available but not active, it also adds the rate of each inactive multiplier it
     * supersedes. Example: own rate 1, active merge at 0.5 on it, and an inactive superseded
     * multiplier at 2 give 3.5.
     */
    private float getRate(RewardsMultiplier first, List<RewardsMultiplier> rewardsMultipliers) {
        // Determine the multiplier itself
        float rate = first.getRate();

        // Up the multiplier with other multipliers
        for (RewardsMultiplier ml : rewardsMultipliers) {
            // Identity comparison, so only this exact object is skipped; a different instance with
            // the same feature is still checked.
            if (first == ml || !ml.isMerge()) {
                continue;
            }

            if (!ml.getDependencies().contains(first.getFeature())) {
                continue;
            }

            if (ml.isActive()) {
                rate += ml.getRate();
            }
        }


        // Only applies when this multiplier can still be switched on. Superseded multipliers that
        // are already active add nothing.
        if (first.isAvailable() && !first.isActive()) {
            for (RewardsMultiplier second : rewardsMultipliers) {
                if (first == second || !first.getSupersedes().contains(second.getFeature())) {
                    continue;
                }

                // Superseded multipliers that are not active add their rate to the first
                if (!second.isActive()) {
                    rate += second.getRate();
                }
            }
        }

        return rate;
    }

    /**
     * The multiplier tile shows the plain sum of rates of multipliers that are both active and
     * available, without getRate's merging. For example, active rates 1.0 and 0.5 show as 1.5
     * through format_multiplier.
     */
    private void updateMultiplierItem(List<RewardsMultiplier> multipliers) {
        if (multipliers != null) {
            if (textItemMultiplier == null) {
                textItemMultiplier = new TextItem.Builder()
                        .spanSize(1)
                        .label(getString(R.string.screen_overview_details_item_multiplier_title))
                        .value("0")
                        .build();

                // Mirrors the score placement so the score and multiplier tiles stay next to each
                // other.
                if (textItemScore != null) {
                    int position = items.indexOf(textItemScore);
                    if (position != -1) {
                        items.add(position + 1, textItemMultiplier);
                    }
                } else {
                    items.add(textItemMultiplier);
                }
            }

            float sum = 0;
            for (RewardsMultiplier multiplier : multipliers) {
                if (!multiplier.isActive() || !multiplier.isAvailable()) {
                    continue;
                }
                sum += multiplier.getRate();
            }
            textItemMultiplier.setValue(String.format(getString(R.string.format_multiplier), sum));
            adapter.notifyItemChanged(items.indexOf(textItemMultiplier));
        }
    }

    /**
     * notificationMode is true while the rewards are inactive. The sleep tile is placed right
     * after the multiplier tile, or appended if there is none.
     */
    private void updateSleepItem(boolean notificationMode) {
        if (notificationMode) {
            if (notificationItemSleep == null) {
                WhiteLabel whiteLabel = getWhiteLabel();
                notificationItemSleep = new NotificationItem.Builder()
                        .spanSize(GRID_SPAN_COUNT)
                        .title(whiteLabel.getSleepTitle())
                        .message(whiteLabel.getSleepText())
                        .build();

                if (textItemMultiplier != null) {
                    int position = items.indexOf(textItemMultiplier);
                    if (position != -1) {
                        items.add(position + 1, notificationItemSleep);
                    }
                } else {
                    items.add(notificationItemSleep);
                }
            }
            adapter.notifyItemChanged(items.indexOf(notificationItemSleep));
        } else {
            // When the rewards are active again, the tile is removed and the field is cleared, so
            // a later inactive period creates a fresh tile.
            if (notificationItemSleep != null) {
                int position = items.indexOf(notificationItemSleep);
                if (position != -1) {
                    items.remove(position);
                    adapter.notifyItemRemoved(position);
                }
                notificationItemSleep = null;
            }
        }
    }

    /**
     * rank is a fraction where lower means better: percentage = 100 * (1 - rank). Example: rank
     * 0.25 shows 75 with progress 25. A rank of 1 would give 0, which Math.max shows as 1. The
     * cast to int drops the fraction of the progress.
     */
    private void updateRankItem(Float rank) {
        if (rank != null) {
            if (graphItemRank == null) {
                graphItemRank = new GraphItem.Builder()
                        .spanSize(1)
                        .label(getString(R.string.screen_overview_details_item_rank_title))
                        .progress(0)
                        .value("0")
                        .build();

                // The rank tile goes right after the days-active tile, so on the first rewards
                // call, where days active runs first, the two share a row.
                if (textItemDaysActive != null) {
                    int position = items.indexOf(textItemDaysActive);
                    if (position != -1) {
                        items.add(position + 1, graphItemRank);
                        adapter.notifyItemChanged(position + 1);
                    }
                } else {
                    items.add(graphItemRank);
                    adapter.notifyItemChanged(items.size() - 1);
                }
            }
            float percentage = 100.0f * (1f - rank);
            graphItemRank.setValue(String.format(getString(R.string.format_rank), (Math.max(1, percentage))));
            graphItemRank.setProgress((int) (100.0f - percentage));
        }
    }

    /**
     * Whole days since activation, rounded down: 36 hours gives 1. Before activationTime arrives,
     * the tile is created with 0 and no notify is sent.
     */
    private void updateDaysActiveItem() {
        Integer daysActive = null;
        if (activationTime != null) {
            long timeSinceActivation = System.currentTimeMillis() - activationTime.getTime();
            daysActive = (int) Math.floor(timeSinceActivation / (1000.0 * 60 * 60 * 24));
        }

        if (textItemDaysActive == null) {
            textItemDaysActive = new TextItem.Builder()
                    .spanSize(1)
                    .label(getString(R.string.screen_overview_details_item_days_active_title))
                    .value(0)
                    .build();

            // Placed after the rank tile if that tile already exists, keeping the two as a pair.
            if (graphItemRank != null) {
                int position = items.indexOf(graphItemRank);
                if (position != -1) {
                    items.add(position + 1, textItemDaysActive);
                }
            } else {
                items.add(textItemDaysActive);
            }
        }
        if (daysActive != null) {
            textItemDaysActive.setValue(daysActive);
            adapter.notifyItemChanged(items.indexOf(textItemDaysActive));
        }
    }

    /**
     * Days until the draw, rounded up: one hour left gives 1. A draw less than a day in the past
     * gives a ceil of -0.0, which the int cast turns into 0.
     */
    private void updateDaysLeftItem(Date drawDate) {
        if (drawDate != null) {
            if (nextDrawItem == null) {
                nextDrawItem = new NextDrawItem.Builder()
                        .spanSize(GRID_SPAN_COUNT)
                        .build();
                items.add(nextDrawItem);
            }

            int daysLeft = (int) Math.ceil((drawDate.getTime() - System.currentTimeMillis()) / (1000.0 * 60 * 60 * 24));
            nextDrawItem.setDaysLeft(daysLeft);
            nextDrawItem.setDrawDate(drawDate);
            adapter.notifyItemChanged(items.indexOf(nextDrawItem));
        }
    }

    /**
     * Removes every notification tile whose stored multiplier has this feature. It uses the
     * iterator's remove so the list can change during the loop. It does not notify the adapter;
     * updateNotificationItems does a full refresh at the end. With the flag set, it also clears
     * the stored dismissal for the feature.
     */
    private void removeNotificationTile(RewardsMultiplier multiplier, boolean alsoRemoveDismissFromPreviousSession) {
        Iterator<StatusDetailItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            StatusDetailItem item = iterator.next();
            if (item instanceof NotificationItem) {
                RewardsMultiplier itemMultiplier = ((NotificationItem) item).getMultiplier();
                if (itemMultiplier != null && itemMultiplier.getFeature().equals(multiplier.getFeature())) {
                    iterator.remove();

                    if (alsoRemoveDismissFromPreviousSession) {
                        MediaRewardsApplication.getPreferences().edit()
                                .putBoolean("dismissed_notifications." + multiplier.getFeature().key(), false)
                                .apply();
                    }

                    // The badge is pushed with the current notificationCount for each tile
                    // removed.
                    notifyBottomNavigationBadge();
                }
            }
        }
    }

    /**
     * Per multiplier: an active one loses its tile and its stored dismissal; an unavailable one
     * loses its tile. One dismissed in this session is skipped and not counted. Otherwise an
     * existing tile for the feature is reused, unless its stored rate differs from getRate, in
     * which case it is rebuilt.
     */
    private void updateNotificationItems(List<RewardsMultiplier> rewardsMultipliers) {
        notificationCount = 0;
        // Also returns before the final adapter refresh and badge update, leaving
        // notificationCount at 0.
        if (items == null || rewardsMultipliers == null) {
            return;
        }
        WhiteLabel whiteLabel = getWhiteLabel();
        for (RewardsMultiplier multiplier : rewardsMultipliers) {
            if (multiplier.isActive()) {
                removeNotificationTile(multiplier, true);
                continue;
            }

            if (!multiplier.isAvailable()) {
                removeNotificationTile(multiplier, false);
                continue;
            }

            float rate = getRate(multiplier, rewardsMultipliers);

            // Determine whether the notification is dismissed
            boolean dismissed = false;
            for (RewardsMultiplier dismissedMultiplier : dismissedNotifications) {
                if (dismissedMultiplier.getFeature().equals(multiplier.getFeature())) {
                    dismissed = true;
                    break;
                }
            }
            if (dismissed) {
                continue;
            }

            // Determine whether the notification exists and update it
            RewardsMultiplier notification = null;
            for (StatusDetailItem item : items) {
                if (!(item instanceof NotificationItem)) {
                    continue;
                }

                notification = ((NotificationItem) item).getMultiplier();
                if (notification == null || !notification.getFeature().equals(multiplier.getFeature())) {
                    notification = null;
                    continue;
                }

                break;
            }

            // Exact float comparison against the rate saved in the tile, so any change in the
            // computed total rebuilds the tile.
            boolean updateSetRate = notification != null && notification.getRate() != rate;
            if (updateSetRate) {
                removeNotificationTile(notification, false);
                notification = null;
            }

            // Determine whether the notification must be added
            if (notification == null) {
                if (multiplier.isAvailable()) {
                    String title = whiteLabel.getMultiplierTitle(multiplier.getFeature());
                    // The generic text is filled with the white-label title and the rate. The four
                    // features checked below replace the title, text and button with their own
                    // strings.
                    String text = String.format(getString(R.string.notification_multiplier_text), title, rate);
                    String positiveButtonText = getString(R.string.notification_multiplier_button);

                    // Some informative features require a different text
                    if (multiplier.getFeature() == Feature.APP_VERSION) {
                        title = getString(R.string.notification_multiplier_app_version_title);
                        text = String.format(getString(R.string.notification_multiplier_app_version_text), rate);
                        positiveButtonText = getString(R.string.notification_multiplier_app_version_button);
                    }

                    if (multiplier.getFeature() == Feature.USER_INFO) {
                        title = getString(R.string.notification_multiplier_user_info_title);
                        text = String.format(getString(R.string.notification_multiplier_user_info_text), rate);
                        positiveButtonText = getString(R.string.notification_multiplier_user_info_button);
                    }

                    if (multiplier.getFeature() == Feature.USER_ATTRIBUTE) {
                        title = getString(R.string.notification_multiplier_user_attribute_title);
                        text = String.format(getString(R.string.notification_multiplier_user_attribute_text), rate);
                        positiveButtonText = getString(R.string.notification_multiplier_user_attribute_button);
                    }

                    if (multiplier.getFeature() == Feature.INVITE) {
                        title = getString(R.string.notification_multiplier_invite_title);
                        text = String.format(getString(R.string.notification_multiplier_invite_text), rate);
                        positiveButtonText = getString(R.string.notification_multiplier_invite_button);
                    }

                    // The tile keeps a copy of the multiplier carrying the computed rate, which is
                    // what the rate check above compares against on later passes.
                    NotificationItem notificationItem = new NotificationItem.Builder()
                            .spanSize(GRID_SPAN_COUNT)
                            .multiplier(new RewardsMultiplier(
                                    multiplier.getFeature(),
                                    rate,
                                    multiplier.isActive(),
                                    multiplier.isAvailable(),
                                    multiplier.getEndDate(),
                                    multiplier.getDependencies(),
                                    multiplier.isMerge(),
                                    multiplier.getSupersedes()
                            ))
                            .title(title.toLowerCase())
                            .message(text)
                            .badgeText(String.format(getString(R.string.format_multiplier), rate))
                            .negativeButtonText(getString(R.string.screen_overview_details_item_notification_button_negative))
                            .positiveButtonText(positiveButtonText)
                            .buttonClickHandler(new NotificationItem.ButtonClickHandler() {
                                // Dismissing records the multiplier for this session, removes the
                                // tile at the position it was handed, and stores the dismissal in
                                // preferences. The count drops only if the dismissal was not
                                // already stored, because a stored one was never counted.
                                @Override
                                public void onNegativeButtonClick(int position) {
                                    dismissedNotifications.add(multiplier);
                                    items.remove(position);
                                    adapter.notifyItemRemoved(position);

                                    if (!MediaRewardsApplication.getPreferences().getBoolean("dismissed_notifications." + multiplier.getFeature().key(), false)) {
                                        notificationCount--;
                                    }

                                    MediaRewardsApplication.getPreferences().edit()
                                            .putBoolean("dismissed_notifications." + multiplier.getFeature().key(), true)
                                            .apply();
                                    notifyBottomNavigationBadge();
                                }

                                @Override
                                public void onPositiveButtonClick(int position) {
                                    // Sends a feature request for this feature and leaves the tile
                                    // in place. The tile goes away on a later pass that reports
                                    // the multiplier as active.
                                    runtime.send(new FeatureRequestMessage(multiplier.getFeature(), true));
                                }
                            })
                            .build();

                    // Each new tile goes directly after the summary tile, so when several are
                    // added in one pass, the last one added appears first. If the summary tile is
                    // missing from the list, the tile is not added.
                    if (multiplierSummaryItem != null) {
                        int position = items.indexOf(multiplierSummaryItem);
                        if (position != -1) {
                            items.add(position + 1, notificationItem);
                        }
                    } else {
                        items.add(notificationItem);
                    }
                }
            }

            // Counted whether the tile was just created or already existed, unless a dismissal for
            // this feature is stored.
            if (!MediaRewardsApplication.getPreferences().getBoolean("dismissed_notifications." + multiplier.getFeature().key(), false)) {
                notificationCount++;
            }
        }
        // A full refresh covers all insertions and removals made above, none of which were
        // notified one by one.
        adapter.notifyDataSetChanged();

        notifyBottomNavigationBadge();
    }

    /**
     * Casts the host to OverviewActivity and passes the count with the tab title. A different host
     * activity would throw ClassCastException.
     */
    private void notifyBottomNavigationBadge() {
        if (getActivity() != null) {
            ((OverviewActivity) getActivity()).updateBottomNavigationBadgeNotification(notificationCount, getString(R.string.tab_overview_details));
        }
    }

    /**
     * Leaves 1dp gaps that reveal the RecyclerView background as grid lines: a gap on the right of
     * tiles in the first column and a gap below every tile except a final full-width one.
     */
    private class GridLayoutItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int pos = parent.getChildLayoutPosition(view);
            // Span index 0 is the left column. Full-width tiles also start at index 0, so they get
            // the right-hand gap as well.
            int index = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            int spanSize = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize();
            int offset = AppUtils.getPixelsForDp(1f);

            if (index == 0) {
                outRect.left = 0;
                outRect.right = offset;
            } else {
                outRect.left = 0;
                outRect.right = 0;
            }

            // Only a last item that spans both columns loses its bottom gap. A half-width last
            // item keeps it.
            if (pos == state.getItemCount() - 1 && spanSize == GRID_SPAN_COUNT) {
                outRect.bottom = 0;
            } else {
                outRect.bottom = offset;
            }
        }

    }


}

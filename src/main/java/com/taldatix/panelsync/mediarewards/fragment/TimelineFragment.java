/*
 * Shows timeline events in a grid where each item spans both columns, with pull-to-refresh, a
 * badge count of new events and on-demand history per event. onViewCreated must run its steps in
 * order: create the items list, then build the adapter and views, then fetch, because the request
 * callbacks use the adapter and the refresh layout. The fragment's items list and the adapter hold
 * the same event objects. Scrolling marks events as not new in items, and the badge is recomputed
 * from those flags after each successful load and whenever the fragment stops being visible.
 * isInteractive is true on the first load and on each pull-to-refresh, and false after a load
 * succeeds.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taldatix.panelsync.TimelineEvent;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.mediarewards.adapter.TimelineAdapter;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.TimelineEventUtil;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.CustomItemAnimator;
import com.taldatix.panelsync.message.TimelineHistoryMessage;
import com.taldatix.panelsync.message.TimelineMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TimelineFragment extends OverviewBaseFragment {

    /**
     * Vertical padding in dp, converted to pixels with the screen density in setUpRecyclerView.
     */
    private static final int TOP_BOTTOM_PADDING = 8;
    /**
     * Column count of the grid; the span lookup also returns it, so one item fills a whole row.
     */
    private static final int GRID_SPAN_COUNT = 2;

    /**
     * Copy of the last loaded response; getBadgeValue counts from it and setSeenTimeline changes
     * it.
     */
    private ArrayList<TimelineEvent> items;
    private TimelineAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isInteractive;

    /**
     * The flag is stored in the arguments bundle under the same name as the parameter.
     */
    public static TimelineFragment newInstance(boolean compensateBottomNavigationSpace) {
        Bundle args = new Bundle();
        args.putBoolean("compensateBottomNavigationSpace", compensateBottomNavigationSpace);
        TimelineFragment fragment = new TimelineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_swipe_to_refresh, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

        initializeStatusDetailItems();
        setUpRecyclerView(view);
        getTimelineContent();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a transition to hidden triggers this, so the badge reflects events marked seen
        // while the user scrolled; adapter is null before the view exists.
        if (adapter != null && !isVisibleToUser) {
            adapter.notifyDataSetChanged();
            notifyBottomNavigationBadge();
        }
    }

    private void initializeStatusDetailItems() {
        isInteractive = true;

        // Keeps a list that already exists when the view is recreated, so the badge count still
        // has data before the new load returns.
        if (items == null) {
            items = new ArrayList<>();
        }
    }


    private void getTimelineContent() {
        // The message carries isInteractive, so the first load and a manual refresh are flagged
        // true and later sends false.
        runtime.send(new TimelineMessage(isInteractive), new TimelineMessage.Delegate() {
            @Override
            public void read(List<TimelineEvent> response) {
                // The list is copied but the event objects are shared with the adapter, so seen
                // flags set through items also change what the adapter holds.
                TimelineFragment.this.items = new ArrayList<>(response);

                adapter.setFailedToLoad(false);
                // Clearing before re-adding stops a refresh from appending duplicates of events
                // already shown.
                adapter.clearActivityItems();

                for (TimelineEvent item : response) {
                    adapter.addTimelineItem(item);
                }

                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();

                notifyBottomNavigationBadge();

                // Set only on success, so a failed refresh leaves the next request marked
                // interactive.
                isInteractive = false;
            }

            @Override
            public void failure(String s) {
                // The adapter is told about the error; the items already in it stay in place.
                adapter.setFailedToLoad(true);

                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Loads the history of one event and hands it to the adapter keyed by that event's id.
     */
    private void getTimelineHistory(long eventId) {
        runtime.send(new TimelineHistoryMessage(eventId), new TimelineHistoryMessage.Delegate() {

            @Override
            public void read(List<TimelineEvent> response) {
                adapter.addTimelineItemHistory(eventId, new ArrayList<>(response));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(String s) {
                // A failed history load only shows a toast; the list itself is left unchanged.
                Toast.makeText(getContext(), R.string.timeline_failed_body, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setUpRecyclerView(View view) {
        int paddingInPixels = ViewUtils.dpToPixel(TOP_BOTTOM_PADDING, getResources().getDisplayMetrics().density);
        adapter = new TimelineAdapter(getActivity());

        swipeRefreshLayout = view.findViewById(R.id.activity_swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accentColor);
        // Pull-to-refresh resets isInteractive so the request counts as user-initiated.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            isInteractive = true;
            getTimelineContent();
        });

        FrameLayout frameLayout = view.findViewById(R.id.frame_layout_foreground);
        RecyclerView recyclerView = view.findViewById(R.id.activity_recyclerView);
        // Item changes don't resize the RecyclerView itself, so it skips a full relayout when the
        // adapter is notified.
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, paddingInPixels, 0, paddingInPixels);
        // Without this, the 8dp padding would clip items instead of letting them scroll under it.
        recyclerView.setClipToPadding(false);
        recyclerView.setNestedScrollingEnabled(false);
        ViewUtils.setUpRecyclerViewForForegroundShadow(getContext(), recyclerView, frameLayout);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), GRID_SPAN_COUNT);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every position takes both spans, so each item has span index 0 and its own row.
                return GRID_SPAN_COUNT;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addItemDecoration(new GridLayoutItemDecoration());
        recyclerView.setItemAnimator(new CustomItemAnimator());
        adapter.setTimelineItemListener(new TimelineAdapter.TimelineItemListener() {
            @Override
            public void onItemClicked(View view, TimelineEvent item) {
                performActivityAction(item);
            }

            @Override
            public void onItemHistoryClicked(View view, long eventId) {
                // History is fetched only while the adapter reports it visible for that event, so
                // the same click that hides it does no request.
                if (adapter.isHistoryVisible(eventId)) {
                    getTimelineHistory(eventId);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every scroll state change, such as start, settle or idle, marking the
                // first visible event as seen.
                setSeenTimeline(recyclerView);
            }
        });
    }

    private void setSeenTimeline(RecyclerView recyclerView) {
        GridLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // An empty or not-yet-loaded list is skipped; the index is the adapter position of the
        // first visible child.
        if (items != null && linearLayoutManager != null && items.size() > 0) {
            items.get(linearLayoutManager.findFirstVisibleItemPosition()).setNew(false);
        }
    }

    private void performActivityAction(TimelineEvent timelineEvent) {
        TimelineEventUtil timelineEventUtil = new TimelineEventUtil(timelineEvent);

        // Only URL and DEEP_LINK actions are handled; any other action type does nothing when
        // clicked.
        switch (timelineEventUtil.getTimelineEventActionType()) {
            case URL:
                launchBrowser(timelineEvent.getActionUrl());
                break;
            case DEEP_LINK:
                handleDeepLink(timelineEvent.getActionUrl());
                break;
        }
    }

    private void notifyBottomNavigationBadge() {
        // Skipped when the fragment is detached; the host must be an OverviewActivity or the cast
        // throws.
        if (getActivity() != null) {
            OverviewActivity overviewActivity = (OverviewActivity) getActivity();
            overviewActivity.updateBottomNavigationBadgeNotification(getBadgeValue(), getString(R.string.tab_overview_activity_label));
        }
    }

    private int getBadgeValue() {
        // Counts events still flagged new, e.g. five events with two new give a badge of 2.
        int badgeValue = 0;
        for (TimelineEvent item : items) {
            badgeValue += item.isNew() ? 1 : 0;
        }
        return badgeValue;
    }

    private void launchBrowser(String url) {
        // An empty URL opens nothing, so items without a link can be tapped safely.
        if (!url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    private void handleDeepLink(String deepLink) {
    }

    private class GridLayoutItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Spacing is 1dp: the item in column 0 gets a right gap; with the current lookup that
            // is every item, and the other branch covers items starting in column 1.
            int itemPosition = parent.getChildLayoutPosition(view);
            int columnIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            int spanSize = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize();

            int gridSpacingInPixels = AppUtils.getPixelsForDp(1.0F);

            // Set offsets for Columns in grid
            if (columnIndex == 0) {
                outRect.left = 0;
                outRect.right = gridSpacingInPixels;
            } else {
                outRect.left = 0;
                outRect.right = 0;
            }

            // Set offset for last row
            if(itemPosition == state.getItemCount() - 1 && spanSize == 2) {
                outRect.bottom = 0;
            } else {
                outRect.bottom = gridSpacingInPixels;
            }
        }
    }
}

package com.taldatix.panelsync.mediarewards;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.TimeResolution;
import com.taldatix.panelsync.TimelineEvent;
import com.taldatix.panelsync.mediarewards.application.Damm10ChecksumDigit;
import com.taldatix.panelsync.mediarewards.util.TimelineEventUtil;
import com.taldatix.panelsync.mediarewards.widget.LockableScrollView;
import com.taldatix.panelsync.mediarewards.widget.StateRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the sign-in and list screens rest on: the Damm check of eight-digit sign-in codes, the
 * locked scroll view of the sign-in screen, the states of a StateRecyclerView, and the dates of the
 * timeline's events.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void dammCheckDigitCatchesATypoAndASwap() {
        // By hand from the table: 1234567 ends at interim 1, and row 1 gives 0 at column 1.
        assertTrue(Damm10ChecksumDigit.validate("12345671"));
        assertTrue(Damm10ChecksumDigit.validate("5724"));
        assertFalse(Damm10ChecksumDigit.validate("12345678"));
        // 7 and 1 swapped: 1234561 ends at interim 2, and row 2 column 7 is 3, not 0.
        assertFalse(Damm10ChecksumDigit.validate("12345617"));
        assertFalse(Damm10ChecksumDigit.validate("1234567a"));
    }

    @Test
    public void lockedScrollViewRefusesTouches() {
        LockableScrollView scrollView = new LockableScrollView(RuntimeEnvironment.getApplication());
        scrollView.addView(new TextView(scrollView.getContext()));
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0);

        assertTrue(scrollView.onTouchEvent(down));
        scrollView.setScrollingEnabled(false);
        assertFalse(scrollView.onTouchEvent(down));
        assertFalse(scrollView.onInterceptTouchEvent(down));
    }

    @Test
    public void stateListShowsProgressThenEmptyThenItems() {
        StateRecyclerView list = new StateRecyclerView(RuntimeEnvironment.getApplication());
        View empty = new View(list.getContext());
        View progress = new View(list.getContext());
        View toggleable = new View(list.getContext());
        list.setEmptyView(empty);
        list.setProgressView(progress);
        list.addToggleableView(toggleable);
        assertVisible(progress, empty, list, toggleable);

        List<String> items = new ArrayList<>();
        Adapter adapter = new Adapter(items);
        list.setAdapter(adapter);
        assertVisible(empty, progress, list, toggleable);

        items.add("one");
        adapter.notifyItemInserted(0);
        assertVisible(list, progress, empty);
        assertEquals(View.VISIBLE, toggleable.getVisibility());

        items.clear();
        adapter.notifyDataSetChanged();
        assertVisible(empty, progress, list, toggleable);
    }

    @Test
    public void timelineDatesAreLocalAndWeeksCarryTheirWeekYear() {
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kolkata"));
        try {
            // 20:00 UTC on Monday 30 December 2024 is already Tuesday 31 December in India.
            Instant instant = Instant.parse("2024-12-30T20:00:00Z");
            assertEquals("Tue 31 December", date(instant, TimeResolution.DAYS));
            // That Monday starts the first week of 2025.
            assertEquals("Week 01 of 2025", date(instant, TimeResolution.WEEKS));
        } finally {
            DateTimeZone.setDefault(zone);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String date(Instant instant, TimeResolution resolution) {
        return new TimelineEventUtil(new TimelineEvent.Builder(1, "Draw").eventTimestamp(instant).timeResolution(resolution).build()).getDate();
    }

    /** The first view is shown, the others are gone. */
    private static void assertVisible(View shown, View... gone) {
        assertEquals(View.VISIBLE, shown.getVisibility());
        for (View view : gone) {
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> items;

        Adapter(List<String> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

/*
 * Shows two clock readings side by side, refreshed once a second: the value from
 * Time.instance().now() and the device clock from System.currentTimeMillis(). onCreate builds the
 * toolbar and a Handler on the main looper. onAttachedToWindow finds the two TextViews and starts
 * a one-thread scheduler that calls run() every second. run() posts runnableUpdateTime to the main
 * thread, and onDestroy cancels the schedule and shuts the scheduler down.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.SafeRunnable;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quanodor.appkit.AppKitRuntime;

/**
 * {@link TimeTestActivity} is an activity to display the {@link Time} time and local time every second
 */
public class TimeTestActivity extends AppCompatActivity implements Runnable {

    /**
     * {@link #runtime} app kit runtime instance
     */
    private AppKitRuntime runtime;

    /**
     * {@link #handler} is a handler instance tied to the UI thread
     */
    private Handler handler;

    /**
     * {@link #future} is a future instance which has schedule a runnable for execution
     */
    private ScheduledFuture future;

    /**
     * {@link #executor} is the scheduler that runs {@link #future}
     */
    private ScheduledExecutorService executor;

    /**
     * {@link #textViewServerTime} displays the time reported by {@link Time}
     */
    private TextView textViewServerTime;

    /**
     * {@link #textViewLocalTime} displays local time
     */
    private TextView textViewLocalTime;

    /**
     * {@link #runnableUpdateTime} updates time on textViews
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            // Both readings are taken back to back, so the two displayed values describe nearly
            // the same instant and can be compared directly.
            long serverTime = Time.instance().now();
            long localTime = System.currentTimeMillis();

            // Each view shows two lines: the raw millisecond count, then Date.toString() of it,
            // which uses the device's default time zone.
            textViewServerTime.setText(String.valueOf(serverTime) + "\n" + new Date(serverTime));
            textViewLocalTime.setText(String.valueOf(localTime) + "\n" + new Date(localTime));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_time_test);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = "Time Test";
            SpannableString sString = new SpannableString(title);
            // The span runs from 0 to the full length, so the whole title gets the font.
            sString.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, sString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(sString);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeButtonEnabled(true);
        }

        // run() fires on the scheduler thread and needs this Handler to reach the UI thread. It
        // exists before the first tick because onCreate always precedes window attachment.
        handler = new Handler(getMainLooper());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump take part in inflating this activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The views are looked up here, just before scheduling, because the first tick runs with
        // zero delay and reads these fields at once.
        textViewServerTime = findViewById(R.id.text_view_temp_time_test_1);
        textViewLocalTime = findViewById(R.id.text_view_temp_time_test_2);

        // With delay 0 and period 1 second, run() fires right away and then about every second. A
        // fixed-rate task never overlaps itself, so one thread is enough.
        executor = Executors.newScheduledThreadPool(1);
        future = executor.scheduleAtFixedRate(this, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        // TextViews may only be changed on the main thread, so the update is posted there rather
        // than run on the scheduler thread.
        handler.post(SafeRunnable.safe(runnableUpdateTime));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) stops further ticks and interrupts one in progress. shutdownNow frees the
        // thread; without these the scheduler would keep posting updates after the activity is
        // gone.
        future.cancel(true);
        executor.shutdownNow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
        // screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

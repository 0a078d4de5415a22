/*
 * Shows a fixed list of eight question-and-answer pairs in a RecyclerView, under a toolbar with a
 * styled title and an Up button that closes the screen. onCreate sets the layout, status bar and
 * toolbar and fetches the runtime. The list is built later in onAttachedToWindow, which reads the
 * runtime's configuration, so onCreate must run first. The adapter's button opens FeedbackActivity
 * in support mode by passing IS_SUPPORT_TYPE as true.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.util.Pair;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.FAQAdapter;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.quanodor.appkit.AppKitRuntime;

public class FAQActivity extends AppCompatActivity
{
    /**
     * Obtained from the application context in onCreate and read when the window attaches, to
     * build the adapter's configuration.
     */
    private AppKitRuntime runtime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        setContentView(R.layout.activity_faq);
        ViewUtils.setDarkModeBackgroundColor((CoordinatorLayout) findViewById(R.id.dark_background), this);

        // Update status bar color
        Window window = this.getWindow();
        // Setting this flag lets the window paint the status bar background itself, which
        // setStatusBarColor needs in order to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        // Initialize toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            SpannableString titleSpannableString = new SpannableString(getString(R.string.screen_more_faq));
            // The span covers the whole title, from 0 to its length; exclusive ends mean text
            // inserted later at either edge would not get the font.
            titleSpannableString.setSpan(
                    new TypefaceSpan(this, "GothamNarrow-Medium.otf"),
                    0,
                    titleSpannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            actionBar.setTitle(titleSpannableString);
            // Shows the Up arrow, whose taps arrive in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes layout inflation through ViewPump, so its interceptors
        // can adjust the views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        MRConfiguration configuration = new MRConfiguration(runtime.getConfiguration());

        // A new adapter is built each time the window attaches, from the items of getItems and the
        // runtime configuration wrapped in MRConfiguration.
        FAQAdapter faqAdapter = new FAQAdapter(this, configuration, getItems());
        faqAdapter.notifyDataSetChanged();

        final FrameLayout foregroundFrameLayout = findViewById(R.id.frame_layout_foreground);
        RecyclerView faqRecyclerView = findViewById(R.id.faq_recycler_view);

        // Background follows the dark mode setting.
        int color = ViewUtils.isDarkMode(this) ? R.color.darkModeColor : R.color.whiteColor;
        faqRecyclerView.setBackgroundColor(getResources().getColor(color));

        faqRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter's button opens FeedbackActivity with IS_SUPPORT_TYPE set to true, which that
        // screen reads to switch its text, title and message type to support; request code 0 marks
        // the launch.
        faqAdapter.setButtonListener(v ->  {
            Intent intent = new Intent(FAQActivity.this, FeedbackActivity.class);
            intent.putExtra("IS_SUPPORT_TYPE", true);
            startActivityForResult(intent, 0);
        });
        faqRecyclerView.setAdapter(faqAdapter);
        // Runs after the adapter and layout manager are set, handing the list and the foreground
        // frame to the shared shadow helper, as the other screens here do.
        ViewUtils.setUpRecyclerViewForForegroundShadow(this, faqRecyclerView, foregroundFrameLayout);
    }

    /**
     * Builds the rows in display order. Each pair holds a question string as first and its answer
     * as second, read from resources numbered 1 to 8, so a new question needs a new pair of
     * resources and a new line here.
     */
    private List<Pair<String, String>> getItems() {
        List<Pair<String, String>> items = new ArrayList<>();

        items.add(Pair.create(getResources().getString(R.string.faq_question_1), getResources().getString(R.string.faq_answer_1)));
        items.add(Pair.create(getResources().getString(R.string.faq_question_2), getResources().getString(R.string.faq_answer_2)));
        items.add(Pair.create(getResources().getString(R.string.faq_question_3), getResources().getString(R.string.faq_answer_3)));
        items.add(Pair.create(getResources().getString(R.string.faq_question_4), getResources().getString(R.string.faq_answer_4)));
        items.add(Pair.create(getResources().getString(R.string.faq_question_5), getResources().getString(R.string.faq_answer_5)));
        items.add(Pair.create(getResources().getString(R.string.faq_question_6), getResources().getString(R.string.faq_answer_6)));
        items.add(Pair.create(getResources().getString(R.string.faq_question_7), getResources().getString(R.string.faq_answer_7)));
        items.add(Pair.create(getResources().getString(R.string.faq_question_8), getResources().getString(R.string.faq_answer_8)));

        return items;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes this screen and returns true to consume the event; any other item falls
        // through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.InfoAdapter;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.model.InfoItem;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.StatusMessage;
import com.taldatix.panelsync.message.TextReadMessage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.quanodor.appkit.AppKitRuntime;

/**
 * The "more" screen. Rows are built once the window attaches. Each click is routed by the row's
 * title resource. The message and profile rows carry badges that are refreshed on every resume.
 */
public class InfoActivity extends AppCompatActivity implements InfoAdapter.InfoItemClickListener {
    private AppKitRuntime runtime;
    private LinearLayoutManager linearLayoutManager;
    private FrameLayout frameLayoutWrapper;
    private ArrayList<InfoItem> infoItems;
    /**
     * Stays null unless messages are enabled in the configuration, and every use checks for null.
     */
    private InfoItem messageInfoItem;
    private InfoItem profileInfoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        infoItems = new ArrayList<>();

        setContentView(R.layout.activity_info);

        View overlayView = findViewById(R.id.overlay_view);
        overlayView.setAlpha(0.8f);
        ViewUtils.setDarkModeBackgroundColor(overlayView, this);
        // This height is used twice below, as a negative top margin and as the toolbar offset.
        // Both must use the same value, or the toolbar will overlap the status bar or leave a gap
        // under it.
        int setStatusBarHeight = ViewUtils.getStatusBarHeight(getResources());

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.activity_info);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // extend the layout behind the status bar
        lp.setMargins(0, -setStatusBarHeight, 0, 0);
        linearLayout.setLayoutParams(lp);
        ViewUtils.setDarkModeBackgroundColor(linearLayout, this);

        // draw behind the status bar and recolor it
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        // place the tool bar below the status bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTranslationY(setStatusBarHeight);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        frameLayoutWrapper = (FrameLayout) findViewById(R.id.frame_layout_foreground);
        AppCompatImageView imageView = findViewById(R.id.bg_info);

        // If the layout has no bg_info view, no background image is loaded.
        if(imageView != null) {
            // background image
            Glide.with(this)
                    .load(R.drawable.bg_hipster)
                    .apply(new RequestOptions().skipMemoryCache(false).fitCenter())
                    .into(imageView);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view_info_items);

        if(recyclerView != null) {

            MRConfiguration configuration = MRConfiguration.of(runtime.getConfiguration());
            // The order of these adds is the row order, and onInfoItemClick reads this same list
            // by adapter position.
            infoItems.add(new InfoItem(R.string.screen_more_help));

            profileInfoItem = new InfoItem(R.string.screen_more_profile);
            infoItems.add(profileInfoItem);

            infoItems.add(new InfoItem(R.string.screen_more_settings));

            // The rows from here on depend on the configuration, so their positions vary. Click
            // handling does not rely on positions.
            if(configuration.isMessagesEnabled()) {
                messageInfoItem = new InfoItem(R.string.screen_more_messages);
                infoItems.add(messageInfoItem);
            }

            if(configuration.isFeedbackEnabled()) {
                infoItems.add(new InfoItem(R.string.screen_more_feedback));
            }

            if(configuration.isSurveyEnabled()) {
                infoItems.add(new InfoItem(R.string.screen_more_survey));
            }

            if(configuration.isDebugEnabled()) {
                infoItems.add(new InfoItem(R.string.screen_more_debug_title));
            }

            InfoAdapter infoAdapter = new InfoAdapter(this, infoItems, true);
            infoAdapter.setInfoItemClickListener(this);
            recyclerView.setAdapter(infoAdapter);
            linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);

            ViewUtils.setUpRecyclerViewForForegroundShadow(this, recyclerView, frameLayoutWrapper);

            // Each observer call redraws the whole list, so a badge change reported by either item
            // becomes visible.
            if(profileInfoItem != null) {
                profileInfoItem.addObserver((o, arg) -> infoAdapter.notifyDataSetChanged());
            }

            if(messageInfoItem != null) {
                messageInfoItem.addObserver((o, arg) -> infoAdapter.notifyDataSetChanged());
            }

            // On first start onResume runs before the window is attached, while both badge items
            // are still null. So this call supplies the first badges.
            updateBadges();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadges();
    }

    private void updateBadges() {
        if(messageInfoItem != null) {
            runtime.send(new TextReadMessage(), new TextReadMessage.Delegate() {
                @Override
                public void read(List<Text> texts) {
                    // Only inbound texts still marked new are counted. For example, two new
                    // inbound texts and one outbound text give the badge "2", and zero gives an
                    // empty badge.
                    int unread = 0;
                    for(Text text : texts) {
                        if(text.isInbound() && text.isNew())
                            unread++;
                    }
                    messageInfoItem.setBadge( unread > 0 ? unread + "" : "" );
                }

                // On failure the badge keeps its previous value.
                @Override
                public void failure(String reason) {

                }
            });
        }

        if(profileInfoItem != null) {
            runtime.send(new StatusMessage(), new StatusMessage.Delegate() {
                @Override
                public void status(Status status) {
                    if (status != null) {
                        // "!" while the profile is incomplete, cleared once it is complete.
                        profileInfoItem.setBadge(status.isUserInfoComplete() ? "" : "!");
                    }
                }

                @Override
                public void failure(String reason) {

                }
            });
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // background image
        AppCompatImageView imageView = findViewById(R.id.bg_info);
        if(imageView != null) {

            // cancel the Glide request and release the image
            Glide.with(MediaRewardsApplication.getInstance()).clear(imageView);
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onInfoItemClick(View v, final int adapterPosition) {
        final MRConfiguration mrConfiguration = MRConfiguration.of(runtime.getConfiguration());
        // Dispatch uses the title resource rather than the position, so missing optional rows do
        // not shift any case.
        switch(infoItems.get(adapterPosition).getTitleResId()) {

            // Information
            case R.string.screen_more_help:
                startActivity(new Intent(InfoActivity.this, InfoHelpActivity.class));
                break;
            // Account
            case R.string.screen_more_profile:
                startActivity(new Intent(InfoActivity.this, ProfileActivity.class));
                break;
            case R.string.screen_more_settings:
                startActivity(new Intent(InfoActivity.this, PreferenceActivity.class).putExtra("mode", PreferenceActivity.MODE_OVERVIEW));
                break;
            case R.string.screen_more_messages:
                startActivity(new Intent(InfoActivity.this, MessageActivity.class));
                break;
            case R.string.screen_more_feedback:
                startActivity(new Intent(InfoActivity.this, FeedbackActivity.class));
                break;
            case R.string.screen_more_survey:
                // The survey URL needs the public token from the current status, so the page opens
                // only once the status arrives. On failure nothing opens.
                runtime.send(new StatusMessage(), new StatusMessage.Delegate() {
                    @Override
                    public void status(Status status) {
                        startActivity(new Intent(InfoActivity.this, WebViewActivity.class).
                                putExtra("url", mrConfiguration.getSurveyUrl(status.getPublicToken())).
                                putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                    }

                    @Override
                    public void failure(String reason) {

                    }
                });

                break;
            case R.string.screen_more_debug_title:
                startActivity(new Intent(InfoActivity.this, DebugActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Up closes this screen instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

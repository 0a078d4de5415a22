package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.InfoAdapter;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.model.InfoItem;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.StatusMessage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import org.quanodor.appkit.AppKitRuntime;

/**
 * Help and information list opened from the "more" screen. Header rows are inert. The other rows
 * open a remote page in WebViewActivity or a local page in InfoDetailsActivity.
 */
public class InfoHelpActivity extends AppCompatActivity implements InfoAdapter.InfoItemClickListener {
    private AppKitRuntime runtime;
    private LinearLayoutManager linearLayoutManager;
    private FrameLayout frameLayoutWrapper;
    private ArrayList<InfoItem> infoItems;
    private InfoItem messageInfoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        infoItems = new ArrayList<>();

        setContentView(R.layout.activity_info_help);

        CoordinatorLayout darkBackgroundLayout = (CoordinatorLayout) findViewById(R.id.dark_background);
        ViewUtils.setDarkModeBackgroundColor(darkBackgroundLayout, this);

        // draw behind the status bar and recolor it
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The title is fixed and uses the same font as the InfoDetailsActivity titles.
            SpannableString spaceString = new SpannableString(getString(R.string.screen_more_help_title));
            spaceString.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, spaceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(spaceString);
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

        RecyclerView recyclerView = findViewById(R.id.recycler_view_info_help);
        if(recyclerView != null) {

            MRConfiguration configuration = MRConfiguration.of(runtime.getConfiguration());

            // Header rows have no case in onInfoItemClick, so clicking one falls through to
            // default and does nothing.
            infoItems.add(new InfoItem(R.string.screen_more_help_header_help, "", true));

            infoItems.add(new InfoItem(R.string.screen_more_faq));

            infoItems.add(new InfoItem(R.string.screen_more_how_it_works));
            infoItems.add(new InfoItem(R.string.screen_more_how_to_win_rewards));

            infoItems.add(new InfoItem(R.string.screen_more_help_header_information, "", true));

            infoItems.add(new InfoItem(R.string.screen_more_terms));
            infoItems.add(new InfoItem(R.string.screen_more_privacy_statement));

            // The GDPR and prize terms rows are optional. The prize terms row follows the
            // visibility of the invite tab, not a flag of its own.
            if(configuration.isGDPREnabled()) {
                infoItems.add(new InfoItem(R.string.screen_more_gdpr));
            }

            if(configuration.isInviteTabVisible()) {
                infoItems.add(new InfoItem(R.string.screen_more_prize_terms));
            }
            infoItems.add(new InfoItem(R.string.screen_more_licenses));

            // The adapter gets the same list the click handler indexes, so rows and positions stay
            // aligned.
            InfoAdapter infoAdapter = new InfoAdapter(this, infoItems, false);
            infoAdapter.setInfoItemClickListener(this);
            recyclerView.setAdapter(infoAdapter);
            linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);

            ViewUtils.setUpRecyclerViewForForegroundShadow(this, recyclerView, frameLayoutWrapper);

            if(messageInfoItem != null) {
                messageInfoItem.addObserver((o, arg) -> infoAdapter.notifyDataSetChanged());
            }
        }
    }

    @Override
    public void onInfoItemClick(View v, final int adapterPosition) {
        final MRConfiguration mrConfiguration = MRConfiguration.of(runtime.getConfiguration());
        // Dispatch uses the title resource, so the optional rows can be missing without shifting
        // any other case.
        switch(infoItems.get(adapterPosition).getTitleResId()) {
            // Help
            case R.string.screen_more_faq:
                // The FAQ, terms and privacy pages come from URLs in the configuration. The title
                // resource is passed on so the next screen can label itself.
                startActivity(
                        new Intent(InfoHelpActivity.this, WebViewActivity.class).
                                putExtra("url", mrConfiguration.getFAQUrl()).
                                putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                break;
            case R.string.screen_more_how_it_works:
                // Each htmlSource name must match a file info/<name>.html in internal storage or a
                // raw resource of the same name. Otherwise InfoDetailsActivity shows a blank page.
                startActivity(
                        new Intent(InfoHelpActivity.this, InfoDetailsActivity.class).
                                putExtra("htmlSource", "how_it_works").
                                putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                break;
            case R.string.screen_more_how_to_win_rewards:
                startActivity(new Intent(InfoHelpActivity.this, InfoDetailsActivity.class).
                        putExtra("htmlSource", "how_to_win_rewards").
                        putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                break;
            // Information
            case R.string.screen_more_terms:
                startActivity(new Intent(InfoHelpActivity.this, WebViewActivity.class).
                        putExtra("url", mrConfiguration.getTermsUrl()).
                        putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                break;
            case R.string.screen_more_privacy_statement:
                startActivity(new Intent(InfoHelpActivity.this, WebViewActivity.class).
                        putExtra("url", mrConfiguration.getPrivacyPolicyUrl()).
                        putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                break;
            case R.string.screen_more_gdpr:
                // The GDPR URL needs the public token from the current status, so the page opens
                // only once the status arrives. On failure the click has no effect.
                runtime.send(new StatusMessage(), new StatusMessage.Delegate() {
                    @Override
                    public void status(Status status) {
                        startActivity(new Intent(InfoHelpActivity.this, WebViewActivity.class).
                                putExtra("url", mrConfiguration.getGDPRUrl(status.getPublicToken())).
                                putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                    }

                    @Override
                    public void failure(String reason) {

                    }
                });
                break;
            case R.string.screen_more_prize_terms:
                startActivity(new Intent(InfoHelpActivity.this, InfoDetailsActivity.class).putExtra("htmlSource", "prize_terms").putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                break;
            case R.string.screen_more_licenses:
                startActivity(new Intent(InfoHelpActivity.this, InfoDetailsActivity.class).putExtra("htmlSource", "licenses").putExtra("titleResId", infoItems.get(adapterPosition).getTitleResId()));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating to a declared parent.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Shows help as a list: a static header item followed by three expandable items for sign-in,
 * forgotten password and sign-up, drawn by HelpAdapter. onCreate prepares the layout, status bar
 * and toolbar, and the list is built in onAttachedToWindow. onButtonClick dispatches on an action
 * string to start a QR scan, open an email app or, when the action is null, show the tapped
 * button's title. A successful QR scan result closes this screen, and the sign-up item carries its
 * own handler that opens a web page in a browser.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.HelpAdapter;
import com.taldatix.panelsync.mediarewards.model.ExpansionHelpItem;
import com.taldatix.panelsync.mediarewards.model.HelpItem;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.quanodor.appkit.AppKitRuntime;

/**
 * Inherits startQrScanActivityForResult and QR_SCAN_REQUEST_CODE from the base activity, which tie
 * onButtonClick to onActivityResult.
 */
public class HelpActivity extends QrScanInitiatingActivity implements HelpItem.ButtonClickHandler
{
    private AppKitRuntime runtime;

    /**
     * Kept as a field so onButtonClick can reach the adapter to look up button titles.
     */
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private FrameLayout frameLayoutWrapper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        setContentView(R.layout.activity_help);
        ViewUtils.setDarkModeBackgroundColor((CoordinatorLayout) findViewById(R.id.dark_background), this);

        // Update status bar color
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            SpannableString titleSpannableString = new SpannableString(getString(R.string.screen_help_title));
            titleSpannableString.setSpan(
                    new TypefaceSpan(this, "GothamNarrow-Medium.otf"),
                    0,
                    titleSpannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            actionBar.setTitle(titleSpannableString);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump handles view inflation for this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        frameLayoutWrapper = findViewById(R.id.frame_layout_foreground);
        recyclerView = findViewById(R.id.recycler_view_help);
        // With the item animator removed, items change without the default animations.
        recyclerView.setItemAnimator(null);

        if (null != recyclerView) {
            // A raw list, because it mixes HelpItem and ExpansionHelpItem entries; the order added
            // is the display order, so positions run 0 to 3 with the header at 0.
            List items = new ArrayList<>();

            items.add(new HelpItem.Builder(HelpItem.Type.STATIC)
                    .title(R.string.screen_help_title)
                    .description(R.string.screen_help_instructions)
                    .build());

            items.add(new ExpansionHelpItem.Builder()
                    .title(R.string.screen_help_sign_in_title)
                    .description(R.string.screen_help_sign_in_message)
                    .build());

            items.add(new ExpansionHelpItem.Builder()
                    .title(R.string.screen_help_forgot_password_title)
                    .description(R.string.screen_help_forgot_password_message)
                    .build());
                
            // The only item here with a button: one title at index 0, plus a handler set right
            // here that opens the sign-up page in a browser.
            items.add(new ExpansionHelpItem.Builder()
                    .title(R.string.screen_help_sign_up_title)
                    .description(R.string.screen_help_sign_up_message)
                    .buttonTitles(new int[] {R.string.screen_help_sign_up_button})
                    .buttonClickHandler(new HelpItem.ButtonClickHandler() {
                        @Override
                        public void onButtonClick(String action, int itemPosition, int buttonIndex) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.signup-portal.example"));
                            startActivity(browserIntent);
                        }
                    })
                    .build());

            // The adapter receives the activity as context and the mixed item list.
            HelpAdapter helpAdapter = new HelpAdapter(this, items);
            recyclerView.setAdapter(helpAdapter);

            linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            // Runs after the adapter and layout manager are set, linking the list with the
            // foreground frame as the other screens do.
            ViewUtils.setUpRecyclerViewForForegroundShadow(this, recyclerView, frameLayoutWrapper);
        }
    }

    @Override
    public void onButtonClick(String action, int itemPosition, int buttonIndex) {
        // Two actions are known: one starts a QR scan and the other opens an email app; any other
        // non-null action does nothing.
        if (null != action) {
            if (action.equals("help.qr_code")) {
                startQrScanActivityForResult();
            } else if (action.equals("help.email_link")) {
                // ACTION_MAIN with CATEGORY_APP_EMAIL opens the email app's main screen rather
                // than a new message.
                Intent emailIntent = new Intent(Intent.ACTION_MAIN);
                emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL);
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // No email app is installed, so there is nothing to open.
                }
            }
        }
        else {
            // With no action, the tapped button's title is shown, taken from the adapter item at
            // itemPosition at entry buttonIndex; for example, position 3 and index 0 give the
            // sign-up button title.
            Toast.makeText(
                    this,
                    ((HelpAdapter) recyclerView.getAdapter()).getItem(itemPosition).getButtonTitles()[buttonIndex],
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for the scan started by startQrScanActivityForResult closes
        // help; a cancelled scan or any other request leaves it open.
        if( requestCode == QR_SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes the screen and consumes the event; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

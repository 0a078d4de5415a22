/*
 * Lets the user request a change of their account email address, or cancel a pending change, by
 * sending messages through the AppKitRuntime. Once the window is attached, views are bound and a
 * StatusMessage fetches the current Status. showStatus then fills both fields and rebuilds the
 * options menu, whose save and cancel-change items depend on whether that Status carries a pending
 * email. Save sends an EmailChangeRequestMessage and then fetches Status again to show the pending
 * address. Cancel-change sends an EmailChangeCancelMessage and closes the screen on success, and a
 * local broadcast with the action "emailChanged" also closes it.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.EmailChangeCancelMessage;
import com.taldatix.panelsync.message.EmailChangeRequestMessage;
import com.taldatix.panelsync.message.StatusMessage;
import com.bumptech.glide.Glide;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.quanodor.appkit.AppKitRuntime;

/**
 * Extends QrScanInitiatingActivity so the scan button can call the inherited startQrScanActivity.
 */
public class ChangeEmailActivity extends QrScanInitiatingActivity
{

    /**
     * Last Status answered by the runtime; it stays null until the first StatusMessage succeeds,
     * and both showStatus and onCreateOptionsMenu skip all status-based work while it is null.
     */
    private Status status = null;
    private AppKitRuntime runtime;

    private LinearLayout linearLayoutConfirmationWrapper;
    private EditText editTextCurrentEmailAddress;
    private EditText editTextNewEmailAddress;

    /**
     * Closes the screen when a local broadcast with the action "emailChanged" arrives; the
     * intent's contents are not read.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Fetched before any view setup because loadStatus and both menu actions send through it.
        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_change_email);
        // Must follow setContentView, because it looks up the separator views by id and they do
        // not exist before the layout is inflated.
        setupDarkMode();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            SpannableString s = new SpannableString(getString(R.string.screen_change_email_title));
            // The span covers the whole title, from 0 to its length, so every character gets the
            // custom typeface.
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Registered here and unregistered in onDestroy, so the broadcast can close the screen at
        // any point in the activity's lifetime, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("emailChanged"));
    }

    private void setupDarkMode()
    {
        ViewUtils.setDarkModeBackgroundColor((CoordinatorLayout)findViewById(R.id.dark_background), this);
        View emailSeparatorView = findViewById(R.id.old_email_separator);
        View newEmailSeparatorView = findViewById(R.id.new_email_separator);
        View genderSeparatorView = findViewById(R.id.view_separator_gender);
        // In dark mode all three separators take the primary text color, otherwise the separator
        // color; for example, with dark mode on, R.color.primaryTextColor is resolved to an int
        // and applied to each one.
        int colorId = ViewUtils.isDarkMode(this) ? R.color.primaryTextColor : R.color.separatorColor;
        @ColorInt int separatorColor = getResources().getColor(colorId);
        emailSeparatorView.setBackgroundColor(separatorColor);
        newEmailSeparatorView.setBackgroundColor(separatorColor);
        genderSeparatorView.setBackgroundColor(separatorColor);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context routes this activity's layout inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow()
    {

        super.onAttachedToWindow();

        ViewUtils.setUpScrollViewForForegroundShadow(this, findViewById(R.id.scroll_view_profile), findViewById(R.id.frame_layout_foreground));

        // Views are bound before loadStatus, so when status arrives and showStatus runs, both
        // EditText fields and the confirmation wrapper are already assigned.
        setUpViews();
        loadStatus();
    }

    private void setUpViews()
    {

        linearLayoutConfirmationWrapper = findViewById(R.id.linear_layout_confirmation_wrapper);
        editTextCurrentEmailAddress = findViewById(R.id.edit_text_current_email_address);
        editTextNewEmailAddress = findViewById(R.id.edit_text_new_email_address);
        editTextNewEmailAddress.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

                // Rebuilding the menu on each edit lets onCreateOptionsMenu re-evaluate the save
                // item; for example, deleting the last character leaves "" and disables save.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {}

        });

        Button buttonOpenEmailClient = findViewById(R.id.button_open_email_client);
        buttonOpenEmailClient.setOnClickListener((view) ->
        {

            // ACTION_MAIN with CATEGORY_APP_EMAIL launches an email app's main screen rather than
            // composing a message, presumably so the user can open the confirmation mail.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // No email app is installed, so there is nothing to open.
            }
        });

        Button buttonScanQr = findViewById(R.id.button_scan_qr);
        buttonScanQr.setOnClickListener((view) ->
        {

            // Hands off to the scan flow inherited from QrScanInitiatingActivity.
            startQrScanActivity();
        });
    }

    private void loadStatus()
    {

        StatusMessage statusMessage = new StatusMessage();
        // Failure is ignored. On a first load that fails, status stays null, so the fields stay
        // blank and the menu keeps its inflated defaults.
        runtime.send(statusMessage, new StatusMessage.Delegate()
        {

            @Override
            public void failure(String errorMessage) {}

            @Override
            public void status(Status status)
            {

                ChangeEmailActivity.this.status = status;
                showStatus();
            }

        });
    }

    private void showStatus()
    {

        // Does nothing until a Status has been received.
        if (status != null)
        {

            if (status.getEmail() != null)
            {
                editTextCurrentEmailAddress.setText(status.getEmail());
            }
            else
            {
                // A missing current address is shown as the "unset" placeholder string instead of
                // an empty field.
                editTextCurrentEmailAddress.setText(getString(R.string.screen_profile_unset));
            }

            // With a pending change the new address is shown read-only with the keyboard hidden.
            // Otherwise the field is emptied, made editable and focused so the user can type right
            // away.
            if (status.getPendingEmail() != null)
            {
                editTextNewEmailAddress.setText(status.getPendingEmail());
                editTextNewEmailAddress.setEnabled(false);
                AppUtils.hideSoftKeyboard(this, editTextNewEmailAddress);
            }
            else
            {
                // Setting "" also fires the TextWatcher, which invalidates the menu, so save
                // starts disabled.
                editTextNewEmailAddress.setText("");
                editTextNewEmailAddress.setEnabled(true);
                editTextNewEmailAddress.requestFocus();
            }

            // The confirmation block with the email-client and QR buttons only makes sense while a
            // change is pending, so its visibility follows pendingEmail.
            linearLayoutConfirmationWrapper.setVisibility(status.getPendingEmail() != null ? View.VISIBLE : View.GONE);

            // Item visibility in the menu depends on pendingEmail, so the menu is rebuilt after
            // each Status update.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // The menu is inflated again on every invalidation. Items are only adjusted once status is
        // known, and until then they keep their inflated defaults.
        getMenuInflater().inflate(R.menu.menu_change_email, menu);

        if (status != null)
        {

            MenuItem saveItem = menu.findItem(R.id.action_save);

            if (saveItem != null)
            {
                // Save and cancel-change are mutually exclusive: save is visible only without a
                // pending email, and cancel-change only with one.
                saveItem.setVisible(status.getPendingEmail() == null);
                // Enabled whenever the field is not exactly "", so whitespace counts as input; for
                // example, " " enables save.
                saveItem.setEnabled(!editTextNewEmailAddress.getText().toString().equals(""));
            }

            MenuItem cancelChangeItem = menu.findItem(R.id.action_cancel_change);

            if (cancelChangeItem != null)
            {
                cancelChangeItem.setVisible(status.getPendingEmail() != null);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {

            case R.id.action_save:

                // The confirmation text is formatted with the current and new addresses as they
                // read when save is tapped.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_change_email_title)
                        .setMessage(getString(R.string.dialog_change_email_message, editTextCurrentEmailAddress.getText().toString(), editTextNewEmailAddress.getText().toString()))
                        .setPositiveButton(R.string.dialog_change_email_button_positive, (DialogInterface dialog, int which) ->
                        {

                            // The dialog cannot be dismissed by the user, so it blocks the screen
                            // until one of the callbacks below dismisses it.
                            final ProgressDialog progressDialog = new ProgressDialog(this);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.dialog_loading_message));
                            progressDialog.show();

                            // The new address is sent exactly as typed, without trimming.
                            EmailChangeRequestMessage emailChangeRequestMessage = new EmailChangeRequestMessage(editTextNewEmailAddress.getText().toString());
                            runtime.send(emailChangeRequestMessage, new EmailChangeRequestMessage.Delegate()
                            {

                                @Override
                                public void emailChangeRequested()
                                {

                                    // After a successful request, Status is fetched again rather
                                    // than built locally. The displayed pending email therefore
                                    // comes from the runtime, and showStatus locks the field and
                                    // swaps save for cancel-change.
                                    StatusMessage statusMessage = new StatusMessage();
                                    runtime.send(statusMessage, new StatusMessage.Delegate()
                                    {

                                        @Override
                                        public void failure(String errorMessage)
                                        {

                                            // Dismissed only if still showing, so a dialog already
                                            // gone is not dismissed again.
                                            if (progressDialog.isShowing())
                                            {
                                                progressDialog.dismiss();
                                            }

                                            // A failed refresh after a successful request shows
                                            // the same message as a failed request, and the screen
                                            // keeps its previous status.
                                            Toast.makeText(ChangeEmailActivity.this, getString(R.string.error_send_email_change_request_message), Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void status(Status status)
                                        {

                                            if (progressDialog.isShowing())
                                            {
                                                progressDialog.dismiss();
                                            }

                                            ChangeEmailActivity.this.status = status;
                                            showStatus();
                                        }

                                    });
                                }

                                @Override
                                public void failure(String errorMessage)
                                {

                                    if (progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }

                                    // The request failed, so status is unchanged and the field
                                    // stays editable for another attempt.
                                    Toast.makeText(ChangeEmailActivity.this, getString(R.string.error_send_email_change_request_message), Toast.LENGTH_LONG).show();
                                }

                            });
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();

                return true;

            case R.id.action_cancel_change:

                // Cancelling follows the same pattern: confirm, block with a progress dialog,
                // send, then react in the delegate.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_cancel_email_change_title)
                        .setMessage(R.string.dialog_cancel_email_change_message)
                        .setPositiveButton(R.string.dialog_cancel_email_change_button_positive, (DialogInterface dialog, int which) ->
                        {

                            final ProgressDialog progressDialog = new ProgressDialog(this);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.dialog_loading_message));
                            progressDialog.show();

                            EmailChangeCancelMessage emailChangeCancelMessage = new EmailChangeCancelMessage();
                            runtime.send(emailChangeCancelMessage, new EmailChangeCancelMessage.Delegate()
                            {

                                @Override
                                public void failure(String errorMessage)
                                {

                                    if (progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }

                                    // Unlike the save path, the runtime's own error string is
                                    // shown here.
                                    Toast.makeText(ChangeEmailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void emailChangeCanceled()
                                {

                                    if (progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }

                                    Toast.makeText(ChangeEmailActivity.this, getString(R.string.success_email_change_canceled_message), Toast.LENGTH_LONG).show();

                                    // A successful cancel closes the screen instead of reloading
                                    // status.
                                    finish();
                                }

                            });
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();

                return true;

            case android.R.id.home:

                // The up button just finishes this activity.
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // The background image view may be absent from the layout, hence the null check.
        AppCompatImageView bgImageView = findViewById(R.id.bg_info);
        if (bgImageView != null)
        {
            // The Glide request is cleared through the application-scoped instance, and the
            // drawable is then dropped from the view.
            Glide.with(MediaRewardsApplication.getInstance()).clear(bgImageView);
            bgImageView.setImageDrawable(null);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}

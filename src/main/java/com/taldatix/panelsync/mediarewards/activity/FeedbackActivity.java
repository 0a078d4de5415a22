/*
 * Collects a free-text message and sends it through the runtime as either a support request or
 * feedback. The choice is made once in onCreate from the IS_SUPPORT_TYPE intent extra, where the
 * default false means feedback. That flag then selects the body text, toolbar title, message type
 * and every result toast. onAttachedToWindow wires a text watcher that gates the submit button and
 * a click handler that sends; both rely on the runtime and flag set in onCreate. A successful
 * write closes the screen, while a failure or missing connection only shows a toast.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.TextType;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.TextWriteMessage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.quanodor.appkit.AppKitRuntime;

public class FeedbackActivity extends AppCompatActivity
{
    /**
     * Taken from the application context in onCreate and used by the submit handler to send the
     * message.
     */
    private AppKitRuntime runtime;
    private EditText editTextMessage;
    /**
     * True when opened for support, as FAQActivity does; false for feedback.
     */
    private boolean isSupportType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        Intent intent = getIntent();
        isSupportType = intent.getBooleanExtra("IS_SUPPORT_TYPE", false);

        setContentView(R.layout.activity_feedback);
        ViewUtils.setDarkModeBackgroundColor((CoordinatorLayout) findViewById(R.id.main_activity_coordinator_layout), this);

        // Update status bar color
        Window window = this.getWindow();
        // The flag lets the window draw the status bar background, which the color set on the next
        // line needs.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        ((TextView) findViewById(R.id.feedback_text)).setText(isSupportType ? R.string.screen_support_text : R.string.screen_feedback_text );

        // Initialize toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // The title depends on isSupportType, then gets the same full-length font span as the
            // other screens.
            SpannableString titleSpannableString = new SpannableString(getString(isSupportType ?
                    R.string.screen_support_title :
                    R.string.screen_feedback_title));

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
        // Routes this activity's layout inflation through ViewPump, so its interceptors can adjust
        // inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        editTextMessage = findViewById(R.id.edit_text_message);
        final Button buttonSubmit = findViewById(R.id.button_submit);

        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If the layout has no submit button, the watcher lets the text change and does
                // nothing else.
                if(buttonSubmit != null) {
                    // Whitespace-only text counts as empty: "   " leaves the button disabled at
                    // half opacity, while " hi " enables it at full opacity.
                    boolean isEditTextEmpty = editTextMessage.getText().toString().trim().equals("");
                    buttonSubmit.setEnabled(!isEditTextEmpty);
                    buttonSubmit.setAlpha(isEditTextEmpty ? 0.5f : 1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        if(buttonSubmit != null) {
            buttonSubmit.setOnClickListener(v -> {

                Diagnostics diagnostics = Diagnostics.getInstance(getApplicationContext());
                // Connection is checked first; when offline, a toast explains and nothing is sent.
                if(diagnostics.isConnected()) {
                    // Sends the trimmed text, matching the emptiness test in the watcher, tagged
                    // as support or feedback by isSupportType; the delegate reports the outcome.
                    runtime.send(
                            new TextWriteMessage(
                                    editTextMessage.getText().toString().trim(),
                                    (isSupportType ? TextType.TEXT_TYPE_SUPPORT : TextType.TEXT_TYPE_FEEDBACK)
                            ),
                            new TextWriteMessage.Delegate() {
                                @Override
                                public void wrote(Text text) {
                                    // On success the screen closes and a long toast confirms which
                                    // kind of message was sent.
                                    FeedbackActivity.this.finish();
                                    Toast.makeText(FeedbackActivity.this, (isSupportType ? R.string.success_support_sent_message : R.string.success_feedback_sent_message), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void failure(Text text, String s) {
                                    // On failure the screen stays open with the typed text intact,
                                    // so the user can try again.
                                    Toast.makeText(FeedbackActivity.this, (isSupportType ? R.string.error_send_message_message : R.string.error_send_feedback_message), Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                } else {
                    // No connection: the toast wording follows isSupportType and the text stays in
                    // the field.
                    Toast.makeText(this, (isSupportType ? R.string.error_send_message_no_connection_message : R.string.error_send_feedback_no_connection_message), Toast.LENGTH_LONG).show();
                }
            });
        }

        // Focus moves to the message field once the listeners are wired, so typing can start at
        // once.
        editTextMessage.requestFocus();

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

/*
 * Screen for writing a free-text message and sending it through the AppKitRuntime as a
 * TextWriteMessage of type TEXT_TYPE_MESSAGE. Views and listeners are set up once the window is
 * attached. A text watcher toggles the submit button, and the submit handler checks Diagnostics
 * connectivity before sending, returning RESULT_OK and closing on success. Leaving through the up
 * button or back with any text in the field first asks whether to discard it.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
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

public class CreateMessageActivity extends AppCompatActivity
{

    /**
     * Built once in onAttachedToWindow and shown from both the up button and back when text is
     * present; its positive button finishes the activity.
     */
    private AlertDialog.Builder    alertDialogBuilder;
    private EditText               editTextMessage;
    private AppKitRuntime  runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize the AppKitRuntime.
        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_create_message);
        ViewUtils.setDarkModeBackgroundColor((CoordinatorLayout)findViewById(R.id.dark_background), this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            SpannableString s = new SpannableString(getString(R.string.screen_create_message_title));
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Replaces the default up arrow with a clear icon, since leaving means discarding the
            // draft.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        editTextMessage = findViewById(R.id.edit_text_message);
        final Button submitButton = findViewById(R.id.button_submit);
        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (null != submitButton)
                {
                    // Checked after trimming, so "   " counts as empty: the button is disabled and
                    // dimmed to alpha 0.5, while "hi" enables it at alpha 1.0.
                    boolean isEmpty = editTextMessage.getText().toString().trim().isEmpty();
                    submitButton.setEnabled(!isEmpty);
                    submitButton.setAlpha(isEmpty ? 0.5f : 1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        if (null != submitButton) {
            submitButton.setOnClickListener( (v) -> {
                // Disabled before sending so repeated taps cannot start a second send. Each
                // failure path re-enables it; on success it stays disabled because the screen
                // closes.
                submitButton.setEnabled(false);
                // Without a connection nothing is sent and only a toast is shown.
                if (Diagnostics.getInstance(getApplicationContext()).isConnected())
                {
                    // Leading and trailing spaces are dropped, so "  hello " is sent as "hello".
                    final String text = editTextMessage.getText().toString().trim();
                    TextWriteMessage message = new TextWriteMessage(text, TextType.TEXT_TYPE_MESSAGE);
                    runtime.send(message, new TextWriteMessage.Delegate()
                    {
                        @Override
                        public void failure(Text text, String errorMessage)
                        {
                            Toast.makeText(CreateMessageActivity.this, R.string.error_send_feedback_message, Toast.LENGTH_LONG).show();
                            submitButton.setEnabled(true);
                        }

                        @Override
                        public void wrote(Text text)
                        {
                            // RESULT_OK tells the caller that the message was written before the
                            // screen closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    Toast.makeText(this, R.string.error_send_message_no_connection_message, Toast.LENGTH_LONG).show();
                    submitButton.setEnabled(true);
                }
            });
        }

        // discard changes alert dialog
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.dialog_discard_changes_title);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.button_cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> finish());
        // Focus goes to the message field so typing can start at once.
        editTextMessage.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Uses the raw length, not the trimmed one, so whitespace-only text still triggers
                // the discard prompt even though submit is disabled.
                if (editTextMessage.getText().length() != 0) {
                    alertDialogBuilder.show();
                } else {
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (editTextMessage.getText().length() != 0) {
            alertDialogBuilder.show();
        } else {
            // An empty field leaves the screen without asking.
            super.onBackPressed();
        }
    }
}

/*
 * Lets the user send an email invitation. onCreate builds the layout, a transparent status bar and
 * a blank toolbar with up navigation. onAttachedToWindow wires the controls and asks the runtime
 * for the invite status. That status reply sets the shared invitesDepleted flag, which the send
 * button checks before it validates or sends anything. The email field can be typed in or filled
 * from a contact picker whose result arrives in onActivityResult. A send shows a blocking progress
 * dialog until the runtime's delegate reports success, which shows a toast and closes the screen,
 * or failure, which shows a toast and keeps the screen open.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.InviteStatus;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.FragmentPagerAdapter;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.util.SafeRunnable;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.InviteRequestMessage;
import com.taldatix.panelsync.message.InviteStatusMessage;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import org.quanodor.appkit.AppKitRuntime;

/**
 * Activity of the share feature in the application.
 */
public class ShareActivity extends AppCompatActivity
{

    /**
     * Obtained in onCreate and used by onAttachedToWindow to send messages, so it must be set
     * before the window attaches.
     */
    private AppKitRuntime runtime;

    private ActionBar actionBar;

    private ViewPager viewPager;
    private FragmentPagerAdapter fragmentPagerAdapter;
    private ArrayList<FragmentPagerAdapter.FragmentPagerItem> fragmentPagerItems;

    /**
     * Written only by the invite status reply. Until that reply arrives it stays false, so a send
     * tapped earlier is not blocked by the depleted check.
     */
    private boolean invitesDepleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_share);

        ViewUtils.setDarkModeBackgroundColor((CoordinatorLayout) findViewById(R.id.activity_share), this);

        View child = findViewById(R.id.overlay_view);
        // The overlay sits at 80% opacity over the dark-mode background colour, so part of the
        // content shows through.
        child.setAlpha(0.8f);
        ViewUtils.setDarkModeBackgroundColor(child, this);

        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag must be added before the colour is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_invite));
        actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // The title is blank so the toolbar shows only the up arrow, which
            // onOptionsItemSelected turns into finish().
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context with ViewPump lets its inflation interceptors, such as the
        // Calligraphy font handling, apply to every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Listeners and the status request are set up here rather than in onCreate. Each attach
     * registers them again and sends a fresh status request.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        final MRConfiguration configuration = new MRConfiguration(runtime.getConfiguration());

        final float multiplierRate = configuration.getMultiplierRate(Feature.INVITE);

        final TextView textViewBadgeScore = findViewById(R.id.text_view_badge_score);
        // After a 250 ms delay the badge counts up from 0 to the invite multiplier. The animation
        // runs wrapped by SafeRunnable.safe.
        new Handler().postDelayed(SafeRunnable.safe(() -> ViewUtils.animateViewFloatValue(0, multiplierRate, textViewBadgeScore)), 250);

        Button buttonSelectFromContacts = findViewById(R.id.button_select_from_contacts);
        // Request code 0. Whatever comes back is read in onActivityResult from the
        // "selected_contact_email" extra.
        buttonSelectFromContacts.setOnClickListener(view -> startActivityForResult(new Intent(this, SelectContactActivity.class), 0));

        Button buttonSendInvite = findViewById(R.id.button_send_invite);
        buttonSendInvite.setOnClickListener(view ->
        {
            // The depleted check comes first, so when no invites are left the user sees the dialog
            // and no validation or network call happens.
            if(invitesDepleted)
            {
                AlertDialog.Builder dialogInvitesDepleted = new AlertDialog.Builder(ShareActivity.this);
                dialogInvitesDepleted.setTitle(R.string.error_invites_depleted_title);
                dialogInvitesDepleted.setMessage(R.string.error_invites_depleted_message);
                dialogInvitesDepleted.setCancelable(true);
                dialogInvitesDepleted.setPositiveButton(R.string.button_ok, null);
                dialogInvitesDepleted.show();
                return;
            }

            EditText edittext = findViewById(R.id.edit_text_email_address);

            // The address is pattern-checked only when the field's input type carries the email
            // variation bit. Without that bit any text, even empty text, goes straight to the send
            // branch.
            if((edittext.getInputType() & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0 && !Patterns.EMAIL_ADDRESS.matcher(edittext.getText().toString()).matches())
            {
                edittext.setError(getString(R.string.error_email_invalid_message));
            }
            else
            {
                // present loading dialog while data is being fetched
                final ProgressDialog progressDialog = new ProgressDialog(ShareActivity.this);
                progressDialog.setIndeterminate(true);
                // The dialog cannot be cancelled, so it stays up until one of the two delegate
                // callbacks dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.dialog_loading_message));
                progressDialog.show();

                runtime.send(new InviteRequestMessage(edittext.getText().toString()), new InviteRequestMessage.Delegate()
                {
                    @Override
                    public void inviteRequested()
                    {
                        // The isShowing guard keeps dismiss from running on a dialog that is
                        // already gone.
                        if(progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(ShareActivity.this, R.string.toast_invite_sent, Toast.LENGTH_SHORT).show();

                        finish();
                    }

                    @Override
                    public void failure(String failure)
                    {
                        if(progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }

                        // The server's failure text is shown as is, and the activity stays open so
                        // the user can try again.
                        Toast.makeText(ShareActivity.this, failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // The terms string is formatted with the link text inserted into it. The clickable span
        // below is placed over that inserted text.
        final SpannableString contentText = new SpannableString(getString(R.string.screen_invite_terms, getString(R.string.screen_invite_terms_link)));
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                // Opens the info screen with the "prize_terms" HTML source and the link text as
                // its title.
                startActivity(new Intent(ShareActivity.this, InfoDetailsActivity.class).putExtra("htmlSource", "prize_terms").putExtra("titleResId", R.string.screen_invite_terms_link));
            }
        };

        // The span covers the first occurrence of the link text. For example, if the text were
        // "Read the rules." and the link "rules", indexOf gives 9 and the span covers 9 to 14.
        contentText.setSpan(clickableSpan, contentText.toString().indexOf(getString(R.string.screen_invite_terms_link)), contentText.toString().indexOf(getString(R.string.screen_invite_terms_link)) + getString(R.string.screen_invite_terms_link).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final TextView textView = findViewById(R.id.text_view_share_terms);
        textView.setText(contentText);
        // LinkMovementMethod is what routes taps to the ClickableSpan. Without it the link text
        // would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        runtime.send(new InviteStatusMessage(), new InviteStatusMessage.Delegate()
        {
            @Override
            public void inviteStatus(InviteStatus inviteStatus)
            {
                // The flag is reset and then recomputed. Unlimited invites are never depleted, and
                // limited invites count as depleted only when exactly 0 are left.
                invitesDepleted = false;

                if(!inviteStatus.isUnlimitedInvites())
                {
                    invitesDepleted = inviteStatus.getInvitesLeft() == 0;
                }

                final TextView textView = findViewById(R.id.text_view_share_invites_remaining);

                if(inviteStatus.isUnlimitedInvites())
                {
                    textView.setVisibility(View.GONE);
                }
                else
                {
                    textView.setVisibility(View.VISIBLE);

                    // The bold typeface is loaded from the asset path held in the fontBold string
                    // resource.
                    CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), getString(R.string.fontBold)));
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

                    // The plural form is chosen by the remaining count, and the same count is
                    // formatted into the text.
                    spanBuilder.append(getResources().getQuantityString(R.plurals.screen_overview_invite_invites_remaining, inviteStatus.getInvitesLeft(), inviteStatus.getInvitesLeft()));
                    // Bold covers as many characters as the count has digits, e.g. 12 gives 0 to
                    // 2. This matches the number only when the plural text starts with it.
                    spanBuilder.setSpan(typefaceSpan, 0, String.valueOf(inviteStatus.getInvitesLeft()).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spanBuilder, TextView.BufferType.SPANNABLE);
                }
            }

            // A failed status request changes nothing: invitesDepleted keeps its current value and
            // the remaining-count view stays as it is.
            @Override
            public void failure(String error)
            {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        //normal back navigation
        if(id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever its request code, fills the email field with the picked
        // contact's address.
        if(resultCode == Activity.RESULT_OK)
        {
            EditText edittext = findViewById(R.id.edit_text_email_address);
            edittext.setText(data.getStringExtra("selected_contact_email"));
        }
    }
}

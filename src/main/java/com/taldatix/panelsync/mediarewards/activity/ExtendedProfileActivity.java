/*
 * Lets the user edit their extended profile, a list of user attributes read from the runtime and
 * shown in a RecyclerView. Tapping a row opens a single- or multi-choice dialog.
 * onAttachedToWindow builds the views and then starts the read: a successful read stores a copy as
 * the baseline and fills the adapter, and a failed one shows an offline panel with a retry button.
 * Dialog edits build new attribute values through select and unselect and reach the adapter only
 * when OK is tapped. Save writes the adapter's list only if it differs from the baseline, and the
 * up button asks before discarding such differences.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.UserAttributeValue;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.UserAttributeAdapter;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.UserAttributeReadMessage;
import com.taldatix.panelsync.message.UserAttributeWriteMessage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitRuntime;

public class ExtendedProfileActivity extends AppCompatActivity {

    private AppKitRuntime runtime;

    /**
     * Created in setUpViews; the read delegate and the save and discard checks all use it, so they
     * depend on setUpViews having run first.
     */
    private UserAttributeAdapter userAttributeAdapter;
    /**
     * A separate copy of the last successfully read list, compared with the adapter's list to
     * detect changes; it is null until a read succeeds.
     */
    private List<UserAttribute> currentUserAttributes;

    /**
     * Offline panel, hidden after a successful read and shown after a failed one.
     */
    LinearLayout linearLayoutExtendedProfileOffline;
    TextView textViewExtendedProfileOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        setContentView(R.layout.activity_extended_profile);

        CoordinatorLayout coordinatorLayout = findViewById(R.id.dark_background);
        ViewUtils.setDarkModeBackgroundColor(coordinatorLayout, this);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            SpannableString title = new SpannableString(getString(R.string.screen_extended_profile_title));
            title.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(title);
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

        // The views and the adapter must exist before the read starts, since its delegate writes
        // into them.
        setUpViews();

        // getting data
        getUserAttributes();
    }


    private void setUpViews() {

        FrameLayout frameLayoutForeground = findViewById(R.id.frame_layout_foreground);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_extended_profile);
        // With nested scrolling disabled, the list does not take part in nested scrolling with its
        // parent container.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(userAttributeAdapter = new UserAttributeAdapter());

        // Passes the foreground frame so the helper can link the list's scrolling to that frame.
        ViewUtils.setUpRecyclerViewForForegroundShadow(this, recyclerView, frameLayoutForeground);


        userAttributeAdapter.setUserAttributeItemListener((view, position, userAttribute) -> {

            if (userAttribute == null) {
                return;
            }

            // The dialog's choice listeners replace the attribute held here with the result of
            // each select or unselect. The adapter sees the edits only when OK reads the final
            // value; Cancel drops them.
            AtomicReference<UserAttribute> userAttributeReference = new AtomicReference<>(userAttribute);

            final List<UserAttributeValue> values = userAttribute.getValues();

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(userAttribute.getKey().getTitle())
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        final UserAttribute ua = userAttributeReference.get();

                        if (ua != null) {
                            // update is followed by notifyDataSetChanged, which redraws every row
                            // rather than just the edited one.
                            userAttributeAdapter.update(ua);
                            userAttributeAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null);

            if (userAttribute.getKey().isMultiple()) {

                // The titles and initial checks are built in the order of getValues(), so the
                // index a click reports maps back to the same value.
                String[] strings = new String[userAttribute.getValues().size()];
                for (int i = 0; i < values.size(); ++i) {
                    strings[i] = values.get(i).getTitle();
                }
                boolean[] checkedValues = new boolean[values.size()];
                for (int i = 0; i < values.size(); ++i) {
                    checkedValues[i] = values.get(i).isSelected();
                }

                builder = builder.setMultiChoiceItems(strings, checkedValues, (dialogInterface, index, value) -> {

                    // Each toggle looks up the value by index in the latest stored attribute
                    // rather than the original, then stores the result; checking index 2 calls
                    // select on that attribute's third value.
                    if (value) {
                        userAttributeReference.set(userAttributeReference.get()
                                .select(userAttributeReference.get().getValues().get(index)));

                    } else {

                        userAttributeReference.set(userAttributeReference.get()
                                .unselect(userAttributeReference.get().getValues().get(index)));
                    }
                });
            } else {

                String[] strings = new String[values.size()];

                for (int i = 0; i < values.size(); ++i) {
                    strings[i] = values.get(i).getTitle();
                }

                // -1 tells setSingleChoiceItems that no item starts checked; otherwise the index
                // of the first selected value is used.
                int checkedSelection = -1;
                for (int i = 0; i < values.size(); ++i) {
                    if (values.get(i).isSelected()) {
                        checkedSelection = i;
                        break;
                    }
                }
                builder = builder.setSingleChoiceItems(strings, checkedSelection, (dialogInterface, value) -> {

                    // Tapping the item that is already selected clears it, both the list's check
                    // mark and the value's selection, so a single-choice attribute can also end up
                    // with nothing chosen.
                    if (userAttributeReference.get().getValues().get(value).isSelected()) {

                        ((AlertDialog) dialogInterface).getListView().setItemChecked(value, false);

                        userAttributeReference.set(userAttributeReference.get()
                                .unselect(userAttributeReference.get().getValues().get(value)));
                    } else {

                        // For any other item, every value is unselected first and then the tapped
                        // one is selected. For example, with B selected, tapping C unselects A, B
                        // and C in turn and then selects C.
                        for (final UserAttributeValue val : userAttributeReference.get().getValues()) {

                            userAttributeReference.set(userAttributeReference.get().unselect(val));
                        }

                        userAttributeReference.set(userAttributeReference.get()
                                .select(userAttributeReference.get().getValues().get(value)));
                    }
                });
            }

            builder.create().show();
        });

        linearLayoutExtendedProfileOffline = findViewById(R.id.linear_layout_extended_profile_offline);
        textViewExtendedProfileOnline = findViewById(R.id.text_view_extended_profile_offline);

        Button buttonExtendedProfileOfflineRetry = findViewById(R.id.button_extended_profile_offline_retry);
        // Retry repeats the same read, which hides the offline panel if it now succeeds.
        buttonExtendedProfileOfflineRetry.setOnClickListener(view -> {
            getUserAttributes();
        });
    }

    private void getUserAttributes() {

        runtime.send(new UserAttributeReadMessage(), new UserAttributeReadMessage.Delegate() {
            @Override
            public void read(List<UserAttribute> attributes) {
                // The baseline is a new list, while the adapter is given the original list from
                // the read.
                currentUserAttributes = new ArrayList<>(attributes);
                linearLayoutExtendedProfileOffline.setVisibility(View.GONE);
                userAttributeAdapter.setUserAttributes(attributes);
                userAttributeAdapter.notifyDataSetChanged();
            }

            // A failed read leaves the list as it was and shows the offline views with the retry button.
            @Override
            public void failure(String message) {
                linearLayoutExtendedProfileOffline.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * discardAction runs only from the positive button; Cancel just closes the dialog and leaves
     * the screen and its edits in place.
     */
    private void discard(Runnable discardAction) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_discard_changes_title)
                .setMessage(R.string.dialog_discard_changes_message)
                .setPositiveButton(R.string.button_discard, (dialog, which) -> discardAction.run())
                .setNegativeButton(R.string.button_cancel, null);

        builder.show();
    }

    private boolean isUserAttributesModified(List<UserAttribute> userAttributes) {

        // A null list from the adapter counts as unmodified.
        if (userAttributes == null) {
            return false;
        }

        // Uses List.equals, which requires the same size and pairwise-equal attributes in the same
        // order. If no read has succeeded, the baseline is null, so any non-null list counts as
        // modified.
        return !userAttributes.equals(currentUserAttributes);
    }

    private boolean saveProfileData() {

        // On success the screen shows a toast, returns RESULT_OK to its caller and closes.
        final Runnable success = () -> {
            Toast.makeText(ExtendedProfileActivity.this, R.string.success_profile_updated_message, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        };
        final Runnable failure = () -> {
            // On failure the toast depends on connectivity: offline shows the edit-profile error
            // and online shows the update error. The screen stays open either way.
            if (!Diagnostics.getInstance(getApplicationContext()).isConnected()) {
                Toast.makeText(ExtendedProfileActivity.this, R.string.error_edit_profile_message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ExtendedProfileActivity.this, R.string.error_update_profile_message, Toast.LENGTH_SHORT).show();
            }
        };

        List<UserAttribute> userAttributes = userAttributeAdapter.getUserAttributes();

        // Only a changed list is written; an unchanged one goes straight to success without any
        // runtime call.
        if (isUserAttributesModified(userAttributes)) {

            UserAttributeWriteMessage.Delegate delegate = new UserAttributeWriteMessage.Delegate() {

                @Override
                public void wrote(List<UserAttribute> userAttributes) {

                    success.run();
                }

                @Override
                public void failure(List<UserAttribute> userAttributes, String message) {

                    failure.run();
                }
            };

            runtime.send(new UserAttributeWriteMessage(userAttributes), delegate);
        } else {
            success.run();
        }

        // Returns true in every case, so the menu click counts as handled even while the write is
        // still pending.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Going up asks for confirmation only when the adapter's list differs from the last
        // successful read.
        if (itemId == android.R.id.home) {

            if (isUserAttributesModified(userAttributeAdapter.getUserAttributes())) {
                discard(this::finish);
            } else {
                finish();
            }
            return true;
        } else if (itemId == R.id.action_save) {

            return saveProfileData();
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.UserInfo;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.ProfileAdapter;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.model.ProfileButtonItem;
import com.taldatix.panelsync.mediarewards.model.ProfileDataItem;
import com.taldatix.panelsync.mediarewards.model.ProfileEmailDataItem;
import com.taldatix.panelsync.mediarewards.model.ProfileHeaderItem;
import com.taldatix.panelsync.mediarewards.model.ProfileScoreItem;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.PropertyReadMessage;
import com.taldatix.panelsync.message.StatusMessage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import org.quanodor.appkit.AppKitRuntime;

/**
 * The profile as it stands (read only): how complete it is and the multipliers that completing it
 * earns, the user's data, the PIN and the email address. Editing happens in EditProfileActivity,
 * ExtendedProfileActivity and ChangeEmailActivity, which this screen opens.
 */
public class ProfileActivity extends AppCompatActivity implements ProfileAdapter.ProfileButtonListener {

    private AppKitRuntime runtime;
    private ProfileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        setContentView(R.layout.activity_edit_profile);
        ViewUtils.setDarkModeBackgroundColor(findViewById(R.id.dark_background), this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            SpannableString s = new SpannableString(getString(R.string.screen_more_profile));
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adapter = new ProfileAdapter(this);
        adapter.setProfileButtonListener(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_edit_profile);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again each time, since the edit screens change what is shown here.
        runtime.send(new StatusMessage(), new StatusMessage.Delegate() {
            @Override
            public void status(Status status) {
                if (status == null) return;
                MRConfiguration configuration = MRConfiguration.of(runtime.getConfiguration());
                if (configuration.isUserInfoEnabled()) {
                    runtime.send(new PropertyReadMessage(EnumSet.of(PropertyReadMessage.PropertyReadSource.USER)), new PropertyReadMessage.Delegate() {
                        @Override
                        public void read(Map<String, String> map) {
                            show(status, UserInfo.of(map), configuration);
                        }

                        @Override
                        public void failure(String message) {
                            show(status, UserInfo.of(Collections.emptyMap()), configuration);
                        }
                    });
                } else {
                    show(status, null, configuration);
                }
            }

            @Override
            public void failure(String message) {
            }
        });
    }

    private void show(Status status, UserInfo userInfo, MRConfiguration configuration) {
        adapter.clearProfileItems();
        if (userInfo != null) {
            if (configuration.isUserInfoFeatureEnabled()) {
                adapter.setProfileComplete(status.isUserInfoComplete());
                adapter.setExtendedProfileEnabled(configuration.isUserAttributeEnabled());
                adapter.setExtendedProfileCompleteness(status.getUserAttributeCompletionRate());
                adapter.setProfileCompleteMultiplier(configuration.getMultiplierRate(Feature.USER_INFO));
                adapter.setExtendedProfileCompleteMultiplier(configuration.getMultiplierRate(Feature.USER_ATTRIBUTE));
                adapter.addProfileItem(new ProfileScoreItem.Builder().key("score").build());
            }
            adapter.addProfileItem(new ProfileHeaderItem.Builder().key("header").value(getString(R.string.screen_profile_header)).build());
            if (configuration.isFirstNameEnabled()) {
                addData("first_name", userInfo.firstName(), R.drawable.ic_portrait_black_24dp);
            }
            addData("birth_year", userInfo.birthYear() == null ? null : userInfo.birthYear().toString(), R.drawable.ic_today_black_24dp);
            String gender = userInfo.gender() == null ? null
                    : getString("male".equals(userInfo.gender()) ? R.string.common_gender_male : R.string.common_gender_female);
            addData("gender", gender, R.drawable.ic_wc_black_24dp);
            if (configuration.isZIPCodeEnabled()) {
                addData("zip_code", userInfo.zipCode(), R.drawable.ic_location_on_black_24dp);
            }
            adapter.addProfileItem(new ProfileButtonItem.Builder().key("edit").value(getString(R.string.screen_edit_profile_title)).build());
        }

        adapter.addProfileItem(new ProfileHeaderItem.Builder().key("header").value(getString(R.string.screen_invite_email_placeholder)).build());
        if (status.getPin() != null) {
            addData("pin", status.getPin(), R.drawable.ic_fiber_pin_black_24dp);
        }
        // A pending address is shown in place of the confirmed one, marked, and opens its confirmation.
        adapter.setUserEmailSet(status.getEmail() != null);
        adapter.setUserEmailAddressChangePending(status.getPendingEmail() != null);
        String email = status.getPendingEmail() != null ? status.getPendingEmail() : status.getEmail();
        adapter.addProfileItem(new ProfileEmailDataItem.Builder().key("email")
                .value(email != null ? email : getString(R.string.screen_profile_unknown))
                .iconResourceId(R.drawable.ic_email_black_24dp).build());
        adapter.notifyDataSetChanged();
    }

    private void addData(String key, String value, int icon) {
        adapter.addProfileItem(new ProfileDataItem.Builder().key(key)
                .value(value == null || value.isEmpty() ? getString(R.string.screen_profile_unset) : value)
                .iconResourceId(icon).build());
    }

    @Override
    public void onButtonClick(View view) {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    @Override
    public void onProfileEmailClick(View view) {
        startActivity(new Intent(this, ChangeEmailActivity.class));
    }

    @Override
    public void onProfileScoreButtonClick(View view) {
        // Once the basic profile is complete, what is left to complete is the extended one.
        startActivity(new Intent(this, adapter.isProfileComplete() ? ExtendedProfileActivity.class : EditProfileActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

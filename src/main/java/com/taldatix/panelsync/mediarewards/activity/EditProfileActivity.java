/*
 * Loads the user's profile details, extended attributes and email/PIN section, shows them as one
 * RecyclerView list backed by EditProfileAdapter, and saves the edits. Loading is a chain of
 * runtime messages that starts when the window is attached. The user attributes are read first,
 * which creates the adapter and wires the views. The status reply then sets the email, PIN and
 * extended-profile flag, and the user property read builds the full row list. Edits go straight
 * into the adapter's rows and attributes, and saving compares them with the snapshots taken at
 * load time to decide which write messages to send before finishing with RESULT_OK.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.UserAttributeValue;
import com.taldatix.panelsync.UserInfo;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.EditProfileAdapter;
import com.taldatix.panelsync.mediarewards.adapter.UserAttributeAdapter;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.model.ProfileDataItem;
import com.taldatix.panelsync.mediarewards.model.ProfileEmailDataItem;
import com.taldatix.panelsync.mediarewards.model.ProfileExtendedDataItem;
import com.taldatix.panelsync.mediarewards.model.ProfileHeaderItem;
import com.taldatix.panelsync.mediarewards.model.ProfileItem;
import com.taldatix.panelsync.mediarewards.model.ProfileMessageItem;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.PropertyReadMessage;
import com.taldatix.panelsync.message.PropertyWriteMessage;
import com.taldatix.panelsync.message.StatusMessage;
import com.taldatix.panelsync.message.UserAttributeReadMessage;
import com.taldatix.panelsync.message.UserAttributeWriteMessage;
import com.bumptech.glide.Glide;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quanodor.appkit.AppKitRuntime;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * Runtime handle taken from the application context. Every read and write below goes through
     * its send method with a delegate, and the zip-code and feature settings come from its
     * configuration.
     */
    private AppKitRuntime runtime;

    private RecyclerView recyclerViewEditProfile;
    /**
     * Created only when the attribute read in getData succeeds. Every listener and row lookup
     * below assumes that read has already come back.
     */
    private EditProfileAdapter editProfileAdapter;
    /**
     * Built once in setUpViews and reused. The click and focus callbacks check isShowing, so a
     * second tap does not show the dialog again on top of itself.
     */
    private AlertDialog birthYearPickerDialog;
    /**
     * Last status reply. setEmailAndPin reads its PIN, so the status must be stored before any
     * list build that reaches that method.
     */
    private Status status;
    /**
     * Text for the email row: the pending address first, then the confirmed address, otherwise the
     * localized unknown label.
     */
    private String emailValue;
    /**
     * True only when the status reports complete user info, user attributes are enabled in
     * configuration and an email is on file. It decides whether setExtendedProfileData adds
     * anything.
     */
    private Boolean isExtendedProfileEnabled;
    /**
     * Built once in setUpViews. Index 0 of its choices maps to the male label and index 1 to the
     * female label.
     */
    private AlertDialog genderPickerDialog;

    /**
     * Row list handed to the adapter. Each status or property read rebuilds it from scratch, and
     * confirming an attribute dialog cuts it back from the extended header.
     */
    private List<ProfileItem> newProfileData;

    /**
     * Profile as last read from the server. isUserInfoModified compares the current edits against
     * it.
     */
    private UserInfo currentUserInfo;
    /**
     * Copy of the attribute list taken when attributes are read, so later changes held by the
     * adapter can be detected against it.
     */
    private List<UserAttribute> currentUserAttributes;

    /**
     * Offline or error panel that replaces the list when a read fails. Its text view is the field
     * below.
     */
    LinearLayout linearLayoutEditProfileOffline;
    TextView textViewEditProfileOnline;

    /**
     * Recomputed by getUserInfo whenever the zip feature is enabled. True blocks the property
     * write, and on Up it keeps the screen open when no change is detected.
     */
    private Boolean isZipcodeInvalid = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(this.getApplicationContext());
        setContentView(R.layout.activity_edit_profile);

        // Applies the dark-mode background to the root view before the toolbar and list are set
        // up.
        ViewUtils.setDarkModeBackgroundColor(findViewById(R.id.dark_background), this);

        final Window window = getWindow();
        // The draw-system-bar-backgrounds flag is needed for setStatusBarColor to take effect on
        // the window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        // Set the action bar as the app bar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The span covers the whole title, so every character is drawn in the named font file.
            final SpannableString s = new SpannableString(getString(R.string.screen_edit_profile_title));
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
            // The up arrow is delivered to onOptionsItemSelected as android.R.id.home, where
            // unsaved changes are checked.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Data loading starts here rather than in onCreate, and each attach runs the whole read
        // chain again from the attribute read.
        getData();
    }

    /**
     * Runs only after getData has created the adapter, because every listener here is set on the
     * adapter.
     */
    private void setUpViews() {
        final FrameLayout frameLayoutForeground = findViewById(R.id.frame_layout_foreground);
        recyclerViewEditProfile = findViewById(R.id.recycler_view_edit_profile);
        // With nested scrolling off, the list does not take part in nested scrolling with its
        // parent views.
        recyclerViewEditProfile.setNestedScrollingEnabled(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewEditProfile.setLayoutManager(linearLayoutManager);
        // The change-email row first runs the full save flow and then opens the email screen with
        // request code 0.
        editProfileAdapter.setProfileButtonListener(v -> {
            saveProfileData();
            final Intent intent = new Intent(EditProfileActivity.this, ChangeEmailActivity.class);
            startActivityForResult(intent, 0);
        });
        recyclerViewEditProfile.setAdapter(editProfileAdapter);
        ViewUtils.setUpRecyclerViewForForegroundShadow(this, recyclerViewEditProfile, frameLayoutForeground);

        // On OK the year range is set again before the value is read. The chosen year, say 1985,
        // is stored as the text "1985" in the birth_year row, and the list is redrawn.
        birthYearPickerDialog = ViewUtils.createBirthYearPicker(this, (dialog, which) -> {
            if (birthYearPickerDialog != null) {
                final NumberPicker numberPickerYear = birthYearPickerDialog.findViewById(R.id.number_picker_year);
                if (numberPickerYear != null) {
                    numberPickerYear.setMaxValue(2017);
                    numberPickerYear.setMinValue(1900);
                    final String year = String.valueOf(numberPickerYear.getValue());
                    setProfileDataForKey("birth_year", year);
                    editProfileAdapter.notifyDataSetChanged();
                }
            }
        });

        // Stores the localized label, not "male" or "female". getUserInfo maps the label back when
        // saving. Any index other than 0 or 1 leaves the row unchanged, but the list is still
        // redrawn.
        genderPickerDialog = ViewUtils.createGenderPickerDialog(this, (dialog, which) -> {
            final String selected;
            switch (which) {
                case 0:
                    selected = getString(R.string.common_gender_male);
                    setProfileDataForKey("gender", selected);
                    break;
                case 1:
                    selected = getString(R.string.common_gender_female);
                    setProfileDataForKey("gender", selected);
                    break;
                default:
                    break;
            }
            editProfileAdapter.notifyDataSetChanged();
        });
        // Both listener sets go on the adapter before the offline views are looked up. The retry
        // button below needs those views to exist in the layout.
        setupExtendedProfileViewsCallbacks();
        setupBasicProfileViewsCallbacks();
        linearLayoutEditProfileOffline = findViewById(R.id.linear_layout_edit_profile_offline);
        textViewEditProfileOnline = findViewById(R.id.text_view_edit_profile_offline);
        final Button buttonEditProfileOfflineRetry = findViewById(R.id.button_edit_profile_offline_retry);
        // This retry restarts from the status read, not the attribute read, because the attributes
        // and adapter already exist at this point.
        buttonEditProfileOfflineRetry.setOnClickListener(v -> getUserData());

    }

    private void setupBasicProfileViewsCallbacks(){
        editProfileAdapter.setEditProfileItemListener(new EditProfileAdapter.EditProfileItemListener() {
            @Override
            public void onEditTextInitialized(@NonNull final EditText editTextProfileItem, final int position, final ProfileItem dataItem) {
                // Only the zip row gets its input type and hint changed from configuration. Every
                // other row keeps the settings from its builder.
                if (dataItem!=null && dataItem.getKey().equals("zip_code")) {
                    updateEditTextZipCodeFormat(editTextProfileItem, dataItem);
                }
            }

            @Override
            public void onEditTextClicked(@NonNull  final View view, final int position, @NonNull final ProfileItem dataItem) {
                // The birth year and gender rows are not typed into. A tap opens the matching
                // picker instead, and the year picker is preset to the stored year when one
                // exists.
                if (dataItem.getKey().equals("birth_year")) {
                    if (!birthYearPickerDialog.isShowing()) {
                        birthYearPickerDialog.show();
                        final NumberPicker numberPickerYear = birthYearPickerDialog.findViewById(R.id.number_picker_year);
                        if (numberPickerYear != null) {
                            if (getProfileDataByKey("birth_year") != null) {
                                numberPickerYear.setMaxValue(2017);
                                numberPickerYear.setMinValue(1900);
                                numberPickerYear.setValue(Integer.parseInt(Objects.requireNonNull(getProfileDataByKey("birth_year"))));
                            }
                        }
                    }
                } else if (dataItem.getKey().equals("gender")) {
                    if (!genderPickerDialog.isShowing()) {
                        genderPickerDialog.show();
                    }
                }
            }

            @Override
            public void onEditTextFocusChanged(@NonNull final View view, final int position, @NonNull final ProfileItem dataItem, final boolean hasFocus) {
                // Same picker logic, triggered by gaining focus. Here a stored year that is not a
                // number is ignored, and the picker keeps its current position.
                if (dataItem.getKey().equals("birth_year")) {
                    if (hasFocus && !birthYearPickerDialog.isShowing()) {
                        birthYearPickerDialog.show();
                        final NumberPicker numberPickerYear = birthYearPickerDialog.findViewById(R.id.number_picker_year);
                        if (numberPickerYear != null) {
                            numberPickerYear.setMaxValue(2017);
                            numberPickerYear.setMinValue(1900);
                        }

                        if (numberPickerYear != null && getProfileDataByKey("birth_year") != null) {
                            try {
                                numberPickerYear.setValue(Integer.parseInt(Objects.requireNonNull(getProfileDataByKey("birth_year"))));
                            } catch (final NumberFormatException e) {
                                // Ignore
                            }
                        }

                    }
                } else if (dataItem.getKey().equals("gender")) {
                    if (hasFocus && !genderPickerDialog.isShowing()) {
                        genderPickerDialog.show();
                    }
                }
                // Runs on every call of this callback, whatever the row key, so the soft keyboard
                // closes after each focus change reported here.
                AppUtils.hideSoftKeyboard(EditProfileActivity.this, EditProfileActivity.this.getCurrentFocus());
            }
        });
    }

    private void setupExtendedProfileViewsCallbacks() {
        editProfileAdapter.setUserAttributeItemListener((view, position, attribute) -> {
            if (attribute != null) {
                // The dialog edits a working copy in this holder. select and unselect return a new
                // UserAttribute, and lambdas can only capture effectively final locals. Nothing
                // reaches the adapter until OK, so Cancel drops the changes.
                final AtomicReference<UserAttribute> userAttributeReference = new AtomicReference<>(attribute);

                final List<UserAttributeValue> userAttributeValues = attribute.getValues();
                final AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this)
                        .setTitle(attribute.getKey().getTitle())
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                            final UserAttribute update = userAttributeReference.get();
                            if (update != null) {
                                // The adapter takes the edited attribute first. The rebuilt
                                // summary rows below read the attributes back from the adapter.
                                editProfileAdapter.update(update);
                                editProfileAdapter.notifyDataSetChanged();
                                // The extended and email rows are rebuilt so the attribute's summary
                                // row shows the new selection.
                                final String extendedHeader = getString(R.string.screen_extended_profile_header);
                                // Finds the extended header by its text, removes it and every row
                                // after it, then appends a fresh extended section and email
                                // section. When no extended header is present, nothing is rebuilt.
                                for (int i = 0; i < newProfileData.size(); i++) {
                                    if ("header".equals(newProfileData.get(i).getKey()) && extendedHeader.equals(newProfileData.get(i).getValue())) {
                                        newProfileData.subList(i, newProfileData.size()).clear();
                                        setExtendedProfileData();
                                        setEmailAndPin();
                                        break;
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null);

                AlertDialog.Builder builderTemp;
                // Single-value attributes get radio-style rows. Multi-value attributes get
                // checkboxes seeded from each value's selected flag.
                if (!attribute.getKey().isMultiple()) {
                    final String[] entries = new String[userAttributeValues.size()];
                    for (int i = 0; i < userAttributeValues.size(); i++) {
                        entries[i] = userAttributeValues.get(i).getTitle();
                    }
                    // -1 leaves no row checked when nothing is selected. Otherwise the first
                    // selected value is the one that is checked.
                    int selected = -1;
                    for (int i = 0; i < userAttributeValues.size(); i++) {
                        if (userAttributeValues.get(i).isSelected()) {
                            selected = i;
                            break;
                        }
                    }
                    builderTemp = builder.setSingleChoiceItems(entries, selected, (dialog, which) -> {
                        // Tapping the checked row clears it, so a single-choice attribute can end
                        // with no value. Tapping another row unselects every value and then
                        // selects that one. Example: with B selected, tapping B leaves nothing
                        // selected, and tapping C leaves only C.
                        if (userAttributeReference.get().getValues().get(which).isSelected()) {
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                            userAttributeReference.set(userAttributeReference.get().unselect(userAttributeReference.get().getValues().get(which)));
                        } else {
                            for (final UserAttributeValue value : userAttributeReference.get().getValues()) {
                                userAttributeReference.set(userAttributeReference.get().unselect(value));
                            }
                            userAttributeReference.set(userAttributeReference.get().select(userAttributeReference.get().getValues().get(which)));
                        }
                    });
                } else {
                    final String[] entries = new String[attribute.getValues().size()];
                    for (int i = 0; i < userAttributeValues.size(); i++) {
                        entries[i] = userAttributeValues.get(i).getTitle();
                    }

                    final boolean[] checked = new boolean[userAttributeValues.size()];
                    for (int i = 0; i < userAttributeValues.size(); i++) {
                        checked[i] = userAttributeValues.get(i).isSelected();
                    }

                    // Each checkbox toggle selects or unselects only that value in the working
                    // copy. The other values keep their state.
                    builderTemp = builder.setMultiChoiceItems(entries, checked, (dialog, which, isChecked) -> {
                        if (isChecked) {
                            userAttributeReference.set(userAttributeReference.get().select(userAttributeReference.get().getValues().get(which)));
                        } else {
                            userAttributeReference.set(userAttributeReference.get().unselect(userAttributeReference.get().getValues().get(which)));
                        }
                    });
                }
                // The dialog is rebuilt on every tap, so it always starts from the attribute's
                // current selections.
                builderTemp.create().show();
            }
        });
    }

    private void updateEditTextZipCodeFormat(@NonNull final EditText editTextProfileItem, @NonNull final ProfileItem dataItem) {
        final Configuration mediaRewardsConfiguration = new MRConfiguration(runtime.getConfiguration());
        // When the configured ZIP features value equals "N", the field accepts numbers only.
        // Otherwise it keeps the row's own input type. The hint inserts the configured example
        // into the localized label.
        editTextProfileItem.setInputType( mediaRewardsConfiguration.getZIPCodeFeatures().equals ("N")? InputType.TYPE_CLASS_NUMBER : dataItem.getInputType());
        editTextProfileItem.setHint(String.format(getString(R.string.screen_profile_zip_code_label), mediaRewardsConfiguration.getZIPCodeExample()));
    }

    private void getUserData() {
        // The property read below is sent from the status reply. setExtendedProfileData and
        // setEmailAndPin read status, emailValue and isExtendedProfileEnabled, which only the
        // status reply sets, so that reply must be handled before the property read reply.
        setEmailState();
    }

    private void readUserInfo() {
        final MRConfiguration configuration = MRConfiguration.of(runtime.getConfiguration());

        // Both user-info switches must be on. Otherwise no property read is sent, and the
        // email-only list built by the status handler stays.
        if (configuration.isUserInfoEnabled() && configuration.isUserInfoFeatureEnabled()) {
            runtime.send(new PropertyReadMessage(EnumSet.of(PropertyReadMessage.PropertyReadSource.USER)),
                new PropertyReadMessage.Delegate() {

                    @Override
                    public void read(final Map<String, String> map) {
                        // The parsed info becomes the baseline that save and Up compare against,
                        // so it is replaced on every successful read.
                        final UserInfo userInfo = UserInfo.of(map);

                        currentUserInfo = userInfo;

                        final String firstName = userInfo.firstName();
                        final Integer birthYear = userInfo.birthYear();
                        final String gender = userInfo.gender();
                        final String zipcode = userInfo.zipCode();

                        // The list is replaced on every read, so a retry rebuilds it from scratch.
                        newProfileData = new ArrayList<>();
                        newProfileData.add(new ProfileMessageItem.Builder()
                                .key("message")
                                .value(getString(R.string.edit_profile_info_message_title))
                                .description(getString(R.string.edit_profile_info_message_description))
                                .build()
                        );
                        newProfileData.add(new ProfileHeaderItem.Builder()
                                .key("header")
                                .value(getString(R.string.screen_profile_header))
                                .build());

                        if (configuration.isFirstNameEnabled()) {
                            // An empty first name is stored as null, the same as a missing one.
                            final String firstNameText = (firstName == null || firstName.isEmpty()) ? null : firstName;
                            newProfileData.add(new ProfileDataItem.Builder()
                                    .key("first_name")
                                    .value(firstNameText)
                                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                                    .iconResourceId(R.drawable.ic_portrait_black_24dp)
                                    .build());
                        }

                        final String birthYearText = birthYear != null ? birthYear.toString() : null;
                        newProfileData.add(new ProfileDataItem.Builder()
                                .key("birth_year")
                                .value(birthYearText)
                                .inputType(InputType.TYPE_CLASS_DATETIME)
                                .iconResourceId(R.drawable.ic_today_black_24dp)
                                .build());

                        if (gender != null) {
                            // Any stored gender other than "male" is shown with the female label.
                            final String genderText = (gender.equals("male")) ? getString(R.string.common_gender_male) : getString(R.string.common_gender_female);

                            newProfileData.add(new ProfileDataItem.Builder()
                                    .key("gender")
                                    .value(genderText)
                                    .inputType(InputType.TYPE_NULL)
                                    .iconResourceId(R.drawable.ic_wc_black_24dp)
                                    .build());
                        } else {
                            // With no stored gender, the row is added without a value, so the
                            // gender picker can still be opened from it.
                            newProfileData.add(new ProfileDataItem.Builder()
                                    .key("gender")
                                    .inputType(InputType.TYPE_NULL)
                                    .iconResourceId(R.drawable.ic_wc_black_24dp)
                                    .build());
                        }

                        if (configuration.isZIPCodeEnabled()) {
                            final String zipcodeText = ((zipcode == null) || zipcode.isEmpty()) ? null : zipcode;
                            // The zip row is included only when enabled in configuration, so later
                            // zip validation in getUserInfo is skipped when this row is absent.
                            newProfileData.add(new ProfileDataItem.Builder()
                                    .key("zip_code")
                                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                                    .value(zipcodeText)
                                    .iconResourceId(R.drawable.ic_location_on_black_24dp)
                                    .build());
                        }

                        // The extended section must come before the email section. Both append to
                        // newProfileData, and each pushes the list to the adapter.
                        setExtendedProfileData();
                        setEmailAndPin();

                        // A successful read after an earlier failure hides the offline panel
                        // again.
                        linearLayoutEditProfileOffline.setVisibility(View.GONE);
                        recyclerViewEditProfile.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void failure(final String message) {
                        Diagnostics diagnostics = Diagnostics.getInstance(getApplicationContext());

                        // Without a connection the offline text is shown. With a connection the
                        // general profile error is shown instead.
                        if (!diagnostics.isConnected()) {
                            textViewEditProfileOnline.setText(R.string.screen_profile_offline_text);
                        } else {
                            textViewEditProfileOnline.setText(R.string.error_profile_message);
                        }

                        linearLayoutEditProfileOffline.setVisibility(View.VISIBLE);
                        recyclerViewEditProfile.setVisibility(View.GONE);

                    }
                });
        }

    }

    private void getData() {
        runtime.send(new UserAttributeReadMessage(), new UserAttributeReadMessage.Delegate() {
            @Override
            public void read(List<UserAttribute> attributes) {

                // A separate list copy, so later replacements in the adapter's list do not change
                // this baseline.
                currentUserAttributes =  new ArrayList<>( attributes );

                // The adapter starts with no rows. The rows arrive only after the status and
                // property reads.
                editProfileAdapter = new EditProfileAdapter(EditProfileActivity.this, new ArrayList<>());
                editProfileAdapter.setUserAttributes(attributes);
                editProfileAdapter.notifyDataSetChanged();

                // The views must be wired before getUserData, because both reply handlers touch
                // the list and offline views.
                setUpViews();
                getUserData();
            }

            @Override
            public void failure(String message) {
                // The views are looked up here because setUpViews has not run when this read
                // fails. The retry button then repeats this attribute read.
                linearLayoutEditProfileOffline = findViewById(R.id.linear_layout_edit_profile_offline);
                textViewEditProfileOnline = findViewById(R.id.text_view_edit_profile_offline);
                textViewEditProfileOnline.setText(Diagnostics.getInstance(getApplicationContext()).isConnected() ? R.string.error_profile_message : R.string.screen_profile_offline_text);
                linearLayoutEditProfileOffline.setVisibility(View.VISIBLE);
                findViewById(R.id.button_edit_profile_offline_retry).setOnClickListener(v -> getData());
            }
        });
    }

    private void setEmailAndPin() {
        // Appends the email section at the end of the list, then pushes the whole list to the
        // adapter.
        newProfileData.add(new ProfileHeaderItem.Builder()
                .key("header")
                .value(getString(R.string.screen_invite_email_placeholder))
                .build()
        );
        // The PIN row appears only when the status carries a PIN.
        if (status.getPin() != null) {
            newProfileData.add(new ProfileDataItem.Builder()
                    .key("pin")
                    .inputType(InputType.TYPE_NULL)
                    .value(status.getPin())
                    .iconResourceId(R.drawable.ic_fiber_pin_black_24dp)
                    .build());
        }
        newProfileData.add(new ProfileEmailDataItem.Builder()
                .key("email")
                .value(emailValue)
                .iconResourceId(R.drawable.ic_email_black_24dp)
                .build()
        );

        setAndReloadData();
    }

    /**
     * Set extended profile data
     */
    private void setExtendedProfileData() {
        // With the extended flag off, no header or attribute rows are added.
        if (isExtendedProfileEnabled) {
            // The count includes the extended header added just below. For example, with message,
            // header, first name, birth year, gender and zip rows present, it passes 7.
            editProfileAdapter.setNumberOfViewsBeforeExtendedViews(newProfileData.size() + 1);
            final List<UserAttribute> userAttributes = editProfileAdapter.getUserAttributes();
            if (userAttributes != null) {
                newProfileData.add(new ProfileHeaderItem.Builder()
                        .key("header")
                        .value(getString(R.string.screen_extended_profile_header))
                        .build()
                );

                for (final UserAttribute userAttribute : userAttributes) {
                    final List<String> selectedValues = new ArrayList<>();

                    boolean unknown = true;
                    // unknown stays true only while every value's raw selected flag is null.
                    // selectedValues collects the titles of values reported as selected.
                    for (final UserAttributeValue value : userAttribute.getValues()) {
                        if (value.getSelected() != null) {
                            unknown = false;
                        }
                        if (value.isSelected()) {
                            selectedValues.add(value.getTitle());
                        }
                    }
                    final String title = userAttribute.getKey().getTitle();
                    final String description = getDescription(unknown, selectedValues);

                    newProfileData.add(new ProfileExtendedDataItem.Builder()
                            .key("extended_data")
                            .value(title)
                            .description(description)
                            .build());
                }
                // The list is also pushed here, so the extended rows appear even before the email
                // rows are appended.
                setAndReloadData();
            }
        }
    }

    private String getDescription(final boolean unknown, final List<String> selectedValues) {
        // Example: no flags at all gives the unknown label. Flags present but none selected gives
        // the none label. Values A and C selected gives their titles, passed with ", " to
        // UserAttributeAdapter.implode.
        return unknown ? getString(R.string.screen_profile_unknown) : selectedValues.isEmpty() ? getString(R.string.screen_profile_none) : UserAttributeAdapter.implode(", ", selectedValues.toArray(new String[0]));
    }

    private void setAndReloadData() {
        // Each push hands the adapter the current newProfileData and triggers a full redraw.
        editProfileAdapter.setProfileItems(newProfileData);
        editProfileAdapter.notifyDataSetChanged();
    }

    private void setEmailState() {
        runtime.send(new StatusMessage(), new StatusMessage.Delegate() {
            @Override
            public void status(Status resultStatus) {

                final Configuration configuration = MRConfiguration.of(runtime.getConfiguration());

                // The expression reduces to: user info complete, user attributes enabled and an
                // email present. With attributes disabled, the final condition makes it false.
                isExtendedProfileEnabled = resultStatus.isUserInfoComplete() &&
                        ((!configuration.isUserAttributeEnabled() || resultStatus.getEmail() != null)
                                && configuration.isUserAttributeEnabled());

                // The pending state is reset first, so a repeated status read does not keep a
                // pending flag from earlier.
                editProfileAdapter.setUserEmailAddressChangePending(false);

                // Example: with a pending address and a confirmed address, the pending one is
                // shown and flagged. With only a confirmed one, that one is shown. With neither,
                // the unknown label is shown.
                emailValue = getString(R.string.screen_profile_unknown);
                if (resultStatus.getPendingEmail() != null) {
                    editProfileAdapter.setUserEmailAddressChangePending(true);
                    emailValue = resultStatus.getPendingEmail();
                } else if (resultStatus.getEmail() != null) {
                    emailValue = resultStatus.getEmail();
                }

                // Store result status
                status = resultStatus;

                // With user info or its feature flag disabled, readUserInfo sends no property
                // read, so only the email section is built, from here.
                if (!configuration.isUserInfoEnabled() || !configuration.isUserInfoFeatureEnabled()){
                    newProfileData = new ArrayList<>();
                    setEmailAndPin();
                    linearLayoutEditProfileOffline.setVisibility(View.GONE);
                    recyclerViewEditProfile.setVisibility(View.VISIBLE);
                }
                // Called every time. readUserInfo itself skips the property read when user info is
                // disabled.
                readUserInfo();

            }

            @Override
            public void failure(String message) {
                // The list is hidden behind the offline panel, whose retry button restarts this
                // status read.
                textViewEditProfileOnline.setText(Diagnostics.getInstance(getApplicationContext()).isConnected() ? R.string.error_profile_message : R.string.screen_profile_offline_text);
                linearLayoutEditProfileOffline.setVisibility(View.VISIBLE);
                recyclerViewEditProfile.setVisibility(View.GONE);
            }
        });
    }

    // Menu

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the save action, which onOptionsItemSelected handles as action_save.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs yes only from the discard button. Cancel closes the dialog and leaves the screen as it
     * is.
     */
    private void discard(final Runnable yes) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_discard_changes_title)
                .setMessage(R.string.dialog_discard_changes_message)
                .setPositiveButton(R.string.button_discard, (dialog, which) -> yes.run())
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // saveProfileData always returns true, so the item counts as handled whatever the
                // outcome of the writes.
                return saveProfileData();
            case android.R.id.home:
                // getUserInfo also revalidates the zip code, updating isZipcodeInvalid and the zip
                // field error before any check below.
                final UserInfo userInfo = getUserInfo();
                if (isUserInfoModified(userInfo)) {
                    // A changed profile or a changed attribute list asks before closing. With no
                    // change, the screen closes only when the zip code passed validation, so an
                    // invalid zip keeps the screen open with its error shown.
                    discard(this::finish);
                } else if (isUserAttributesModified(editProfileAdapter.getUserAttributes())) {
                    discard(this::finish);
                } else if (!isZipcodeInvalid) {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds a UserInfo from the adapter's current row values, turning labels and text back into
     * stored forms.
     */
    private UserInfo getUserInfo() {
        // Get configuration.
        final Configuration configuration = MRConfiguration.of(runtime.getConfiguration());

        // Get first name.
        String firstName = null;
        if (configuration.isFirstNameEnabled()) {
            firstName = getProfileDataByKey("first_name");
            // An empty first name becomes null, matching how readUserInfo stored it, so an
            // untouched empty field does not count as a change.
            if (firstName != null && firstName.equals("")) {
                firstName = null;
            }
        }

        // Get gender.
        final String genderText = getProfileDataByKey("gender");
        String gender = null;
        // Labels are matched against the localized strings, so text matching neither label gives
        // no gender.
        if (genderText != null && !genderText.isEmpty()) {
            if (genderText.equals(getString(R.string.common_gender_male))) {
                gender = "male";
            } else if (genderText.equals(getString(R.string.common_gender_female))) {
                gender = "female";
            }
        }

        // Get birth year.
        final String birthYearInfoData = getProfileDataByKey("birth_year");
        Integer birthYear = null;
        // A year that is empty or not a number is left as null rather than failing the save.
        if (birthYearInfoData != null && !birthYearInfoData.isEmpty()) {
            try {
                birthYear = Integer.parseInt(birthYearInfoData);
            } catch (NumberFormatException ignored) {
            }
        }

        // Get zipcode.
        String zipCode = null;
        // With zip codes disabled, the zip stays null and isZipcodeInvalid keeps its previous
        // value.
        if (configuration.isZIPCodeEnabled()) {
            Boolean isInvalid = false;
            final String userInfoZipCode = getProfileDataByKey("zip_code");

            // We check if current edited zipcode matches regular expression pattern.
            // If zipcode doesn't match pattern, we set it to null, and set error message.

            if ( (userInfoZipCode != null) && (!userInfoZipCode.equals ("")) ) {

                final String userInfoZipCodeRegExp = configuration.getZIPCodeRegex();
                // matches() requires the whole input to fit the configured pattern, not just part
                // of it. For example, with a five-digit pattern "12345" passes and "1234" is
                // flagged. The matched value is trimmed before it is kept.
                final Pattern p = Pattern.compile ( userInfoZipCodeRegExp );
                final Matcher m = p.matcher( userInfoZipCode );
                if (m.matches()) {
                    zipCode = userInfoZipCode.trim();
                    editProfileAdapter.getFieldErrors().remove("zip_code");
                    editProfileAdapter.notifyDataSetChanged();
                } else {
                    // The error is stored under the zip_code key so the adapter can show it on
                    // that row. The invalid value is not copied into the result.
                    editProfileAdapter.getFieldErrors().put("zip_code", getString(R.string.error_zip_code_invalid_message));
                    isInvalid = true;
                    editProfileAdapter.notifyDataSetChanged();
                }
            }

            // An empty zip field leaves isInvalid false, so it clears any earlier invalid state.
            isZipcodeInvalid = isInvalid;
        }
        return UserInfo.empty()
                .firstName(firstName)
                .birthYear(birthYear)
                .gender(gender)
                .zipCode(zipCode);
    }

    /**
     * Check if user info has been modified
     * @param userInfo
     *          Current user info data
     * @return
     *          True if user info has been modified
     */
    private boolean isUserInfoModified(final UserInfo userInfo) {
        // Compares with UserInfo.equals against the last read. A null argument counts as
        // unchanged.
        return userInfo != null && !userInfo.equals(currentUserInfo);
    }

    /**
     * Check if user attributes has been modified
     * @param userAttributes
     *          Current user attributes data
     * @return
     *          True if user attributes have been modified
     */
    private boolean isUserAttributesModified(final List<UserAttribute> userAttributes) {
        // Uses the list's equals against the copy taken at read time. A null argument counts as
        // unchanged.
        return userAttributes != null && !userAttributes.equals(currentUserAttributes);
    }

    private boolean saveProfileData() {

        // The success step shows a toast, reports RESULT_OK to the caller and closes the screen.
        final Runnable success = () -> {
            Toast.makeText(EditProfileActivity.this, R.string.success_profile_updated_message, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        };

        // The failure step only shows a toast and leaves the screen open. The message depends on
        // whether a connection is reported.
        final Runnable failure = () -> {
            Diagnostics diagnostics = Diagnostics.getInstance(getApplicationContext());

            if (!diagnostics.isConnected()) {
                Toast.makeText(EditProfileActivity.this, R.string.error_edit_profile_message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EditProfileActivity.this, R.string.error_update_profile_message, Toast.LENGTH_SHORT).show();
            }
        };

        // Sends the attribute write only when the adapter's attributes differ from the copy taken
        // at read time. Otherwise it goes straight to success.
        final Runnable saveUserAttributes = () -> {
            final List<UserAttribute> userAttributes = editProfileAdapter.getUserAttributes();

            if (isUserAttributesModified(userAttributes)) {
                runtime.send(new UserAttributeWriteMessage(userAttributes), new UserAttributeWriteMessage.Delegate() {
                    @Override
                    public void wrote(List<UserAttribute> attributes) {
                        success.run();
                    }

                    @Override
                    public void failure(List<UserAttribute> attributes, String message) {
                        failure.run();
                    }
                });
            } else {
                success.run();
            }
        };

        // getUserInfo runs before the branch, so isZipcodeInvalid reflects the current zip field.
        final UserInfo userInfo = getUserInfo();

        // Properties are written first, and attributes only after that write succeeds. A property
        // failure stops the chain before any attribute write.
        if (isUserInfoModified(userInfo) && !isZipcodeInvalid) {

            runtime.send(new PropertyWriteMessage(
                        userInfo.properties(),
                        PropertyWriteMessage.PropertyWriteSource.USER
                    ),
                    new PropertyWriteMessage.Delegate() {
                        @Override
                        public void wrote(final Map<String, String> properties) {
                            saveUserAttributes.run();
                        }

                        @Override
                        public void failure(final Map<String, String> properties, final String message) {
                            failure.run();
                        }
                    }
            );
        } else if (isZipcodeInvalid){
            // An invalid zip shows the failure toast and writes nothing, even when attributes
            // changed.
            failure.run();
        } else {
            // With no profile change and a valid zip, only the attribute step runs. It may still
            // finish with success without sending anything.
            saveUserAttributes.run();
        }
        return true;
    }

    /**
     * Get profile data info for certain key
     * @param key
     *          Profile key for data
     * @return
     *          Profile data for certain profile key
     */
    private String getProfileDataByKey(final String key) {
        // Returns the value of the first row with the key. It returns null when the adapter is not
        // built yet or no row has that key.
        if (editProfileAdapter != null && editProfileAdapter.getProfileItems() != null) {
            for (final ProfileItem profileItem : editProfileAdapter.getProfileItems()) {
                if (profileItem.getKey().equals(key) ) {
                    return profileItem.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Set certain profile data by profile key
     * @param key
     *          Profile key for data
     * @param value
     *          Value for certain key
     */
    private void setProfileDataForKey(final String key, final String value) {
        // Changes the row object in place, first match only. Without a matching row, the value is
        // not stored anywhere.
        if (editProfileAdapter != null && editProfileAdapter.getProfileItems() != null) {
            for (final ProfileItem profileItem : editProfileAdapter.getProfileItems()) {
                if (profileItem.getKey().equals(key) ) {
                    profileItem.setValue(value);
                    break;
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The background image may not be in this layout, hence the null check. When present, its
        // Glide load is cleared and its drawable dropped as the window detaches.
        final AppCompatImageView imageView = findViewById(R.id.bg_info);
        if (imageView != null) {
            Glide.with(MediaRewardsApplication.getInstance()).clear(imageView);
            imageView.setImageDrawable(null);
        }
    }
}

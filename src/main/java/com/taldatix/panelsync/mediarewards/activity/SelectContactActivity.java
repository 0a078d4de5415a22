/*
 * Lets the user pick one email contact from the device address book and returns its address to the
 * caller. onCreate styles the toolbar, and onAttachedToWindow builds the list, which shows a
 * permission prompt until READ_CONTACTS is granted. Once it is granted, email rows are queried
 * from the contacts provider and filtered by the search field. The adapter's selection callback
 * stores the chosen contact and refreshes the menu, whose choose action is enabled only when a
 * contact is selected and returns its email as "selected_contact_email".
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.ContactAdapter;
import com.taldatix.panelsync.mediarewards.model.Contact;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.StateRecyclerView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.quanodor.appkit.AppKitRuntime;

public class SelectContactActivity extends AppCompatActivity {

    private static final int REQUEST_READ_CONTACTS_CODE = 192;

    private AppKitRuntime runtime;

    private ActionBar actionBar;

    private Menu menu;

    /**
     * Null until the permission is granted and the provider query succeeds; also used to map a
     * selected id back to its Contact.
     */
    private List<Contact> contacts;
    private StateRecyclerView recyclerView;
    private ContactAdapter adapter;
    /**
     * Null until a row is selected; it decides whether the choose action is enabled and supplies
     * the returned email.
     */
    private Contact selectedContact;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_select_contact);

        View separatorView = findViewById(R.id.separator);

        // In dark mode the separator takes the primary text color so it stays visible on the dark
        // background.
        int separatorColor = ViewUtils.isDarkMode(getApplicationContext()) ? R.color.primaryTextColor : R.color.separatorColor;
        separatorView.setBackgroundColor(getResources().getColor(separatorColor));

        ViewUtils.setDarkModeBackgroundColor((CoordinatorLayout) findViewById(R.id.dark_background), this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            SpannableString s = new SpannableString(getString(R.string.screen_select_contact_title));
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            actionBar.setHomeButtonEnabled(true);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The list is built once the window is attached, and built again from
        // onRequestPermissionsResult after access is granted.
        setUpContactsView();
    }

    private void setUpContactsView() {
        final EditText editTextSearchContacts = findViewById(R.id.edit_text_search_contacts);
        final ImageButton buttonClearSearch = findViewById(R.id.button_clear_search);

        // Clearing the text fires afterTextChanged, which resets the filter and hides this button.
        buttonClearSearch.setOnClickListener(v -> editTextSearchContacts.getText().clear());

        editTextSearchContacts.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The filter gets trimmed text while button visibility uses the raw length, so
                // typing "  " shows the clear button but filters with "".
                onQueryTextChange(s.toString().trim());

                if (s.length() > 0) {
                    if (!buttonClearSearch.isShown()) {
                        buttonClearSearch.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (buttonClearSearch.isShown()) {
                        buttonClearSearch.setVisibility(View.GONE);
                    }
                }
            }
        });

        LinearLayout linearLayoutNoContactReadPermissionWrapper = findViewById(R.id.linear_layout_no_contact_read_permission_wrapper);
        Button buttonGetContacts = findViewById(R.id.button_get_contacts);

        buttonGetContacts.setOnClickListener(v -> requestReadContactsPermission());

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            linearLayoutNoContactReadPermissionWrapper.setVisibility(View.VISIBLE);
        } else {
            linearLayoutNoContactReadPermissionWrapper.setVisibility(View.GONE);

            // A null result from the provider leaves adapter null, so the list stays unset and
            // search does nothing.
            contacts = getContacts();

            if (contacts != null) {
                adapter = new ContactAdapter(this, contacts);
                adapter.setContactSelectionChangeListener(id -> {
                    // Linear scan by id; if several contacts share an id, the last match wins.
                    for (Contact contact : contacts) {
                        if (id == contact.getId()) {
                            selectedContact = contact;
                        }
                    }

                    // Rebuilds the menu through onCreateOptionsMenu so the choose action's enabled
                    // state follows the new selection.
                    supportInvalidateOptionsMenu();
                });

                recyclerView = findViewById(R.id.recycler_view_contacts);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setEmptyView(findViewById(R.id.text_view_no_contacts));

                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onQueryTextChange(String newText) {

        // A no-op until the adapter exists, so typing before permission is granted is ignored.
        if (adapter != null && adapter.getFilter() != null) {
            adapter.getFilter().filter(newText);
        }
    }

    private List<Contact> getContacts() {

        ContentResolver contentResolver = getContentResolver();

        // The column order here fixes the indexes 0 to 3 read into each Contact below.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.PHOTO_URI
        };

        // Queries email data rows, so a person with two addresses appears twice and rows with an
        // empty address are skipped.
        String selection = ContactsContract.CommonDataKinds.Email.ADDRESS + " NOT LIKE ''";

        // Sorted by display name ignoring case.
        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection, selection, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");

        if (cursor != null) {
            List<Contact> contacts = new ArrayList<>();
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and
            // an empty list is returned instead of null.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                contacts.add(new Contact(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                cursor.moveToNext();
            }
            cursor.close();
            return contacts;
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CONTACTS_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Building the view again hides the permission prompt, loads the contacts and
                    // replaces the listeners on the same views.
                    setUpContactsView();
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void requestReadContactsPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_CONTACTS},
                REQUEST_READ_CONTACTS_CODE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;

        getMenuInflater().inflate(R.menu.menu_select_contact, menu);

        MenuItem item = menu.findItem(R.id.action_choose);

        if (item != null) {
            // Alpha 64 of 255 dims the icon to about a quarter of full opacity while no contact is
            // selected.
            item.setEnabled(selectedContact != null);
            item.getIcon().setAlpha(item.isEnabled() ? 255 : 64);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_choose:
                Intent returnIntent = new Intent();
                // selectedContact is non-null here because the item is enabled only once a contact
                // has been selected.
                returnIntent.putExtra("selected_contact_email", selectedContact.getEmail());
                setResult(RESULT_OK, returnIntent);
                finish();
                return true;

            case android.R.id.home:
                // The clear icon finishes without setting a result, so the caller receives
                // RESULT_CANCELED.
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

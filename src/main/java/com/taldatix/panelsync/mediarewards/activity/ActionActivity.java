package com.taldatix.panelsync.mediarewards.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.ActionHelper;
import com.taldatix.panelsync.mediarewards.fragment.ActionFragment;
import com.taldatix.panelsync.message.ReadyMessage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

import org.quanodor.appkit.AppKitRuntime;

/**
 * The intro, action and message-of-the-day screens (intents from ActionHelper): pages of an
 * ActionFragment each, in turn. A page's key names the permission or feature that its "OK" asks
 * for; "not now" skips it. The intro's last page makes the runtime ready and opens the overview.
 */
public class ActionActivity extends AppCompatActivity {

    public static final String EXTRA_KEYS = "keys";
    public static final String EXTRA_TITLES = "titles";
    public static final String EXTRA_TEXTS = "texts";
    public static final String EXTRA_INTRO = "intro";
    public static final String EXTRA_EXCLUSIVE = "exclusive";

    private List<String> keys;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_dialog_frament_window);
        keys = getIntent().getStringArrayListExtra(EXTRA_KEYS);
        if (savedInstanceState == null && !getIntent().getBooleanExtra(EXTRA_INTRO, false) && keys.get(0) != null) {
            ActionHelper.countAction(keys.get(0));
        }
        findViewById(R.id.button_positive).setOnClickListener(v -> perform(keys.get(page)));
        findViewById(R.id.button_negative).setOnClickListener(v -> next());
        // Recreated (e.g. turned), the screen shows the page it showed.
        page = savedInstanceState == null ? -1 : savedInstanceState.getInt("page") - 1;
        next();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void next() {
        if (++page == keys.size()) {
            if (getIntent().getBooleanExtra(EXTRA_INTRO, false)) {
                AppKitRuntime.getRuntime(getApplicationContext()).send(new ReadyMessage());
                startActivity(new Intent(this, OverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            setResult(RESULT_OK);
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.dialog_fragment_container, ActionFragment.newInstance(
                getIntent().getStringArrayListExtra(EXTRA_TITLES).get(page), getIntent().getStringArrayListExtra(EXTRA_TEXTS).get(page))).commitNow();
        boolean asks = Permission.of(keys.get(page)) != null || feature(keys.get(page)) != null;
        Button positive = findViewById(R.id.button_positive);
        positive.setText(page < keys.size() - 1 ? R.string.screen_survey_button_next : R.string.button_ok);
        Button negative = findViewById(R.id.button_negative);
        negative.setText(R.string.dialog_rate_app_button_negative);
        negative.setVisibility(asks && !getIntent().getBooleanExtra(EXTRA_EXCLUSIVE, false) ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for the page's permission, or opens the screen where the feature is taken up; then the
     * next page.
     */
    private void perform(String key) {
        Feature feature = feature(key);
        Permission permission = feature == null ? Permission.of(key) : permissionOf(feature);
        if (permission == Permission.RECORD) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return;
        } else if (permission == Permission.LOCATION) {
            // Geofencing needs background location from Android 10 on (LocationPermission); from
            // 11 on it is asked for alone, once fine location is granted (request 1).
            ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        } else if (permission == Permission.APP_ACTIVITY) {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } else if (permission == Permission.DOZE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
        } else if (feature == Feature.USER_INFO) {
            startActivity(new Intent(this, EditProfileActivity.class));
        } else if (feature == Feature.USER_ATTRIBUTE) {
            startActivity(new Intent(this, ExtendedProfileActivity.class));
        } else if (feature == Feature.INVITE) {
            startActivity(new Intent(this, ShareActivity.class));
        } else if (feature == Feature.APP_VERSION) {
            ActionHelper.openAppStore(this);
        } else if (feature == Feature.PROTECTED_APP) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
        }
        next();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 0);
            return;
        }
        next();
    }

    private static Feature feature(String key) {
        for (Feature feature : Feature.values()) {
            if (feature.key().equals(key)) return feature;
        }
        return null;
    }

    /**
     * The permission that a feature rests on, or null for a feature with a screen of its own.
     */
    private static Permission permissionOf(Feature feature) {
        switch (feature) {
            case MONITOR:
                return Permission.RECORD;
            case GEOFENCE:
            case LOCATION_INFO:
                return Permission.LOCATION;
            case APP_ACTIVITY_INFO:
            case INTERNAL_APP:
                return Permission.APP_ACTIVITY;
            default:
                return null;
        }
    }
}

package com.taldatix.panelsync.provider;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.provider.persistence.GeofenceEventStore;

import java.util.Map;

import org.quanodor.appkit.provider.ConfigurableProvider;
import org.quanodor.appkit.provider.ProviderContext;

/**
 * The bluedot API provider.
 *
 */
public final class BlueDotProvider implements ConfigurableProvider {

    private static final String DEFAULT_USER_NAME = "geofence@provider.example";

    private static final String PROD_API_KEY = "YOUR_BLUEDOT_API_KEY";

    private static final String LEGACY_API_KEY = "YOUR_BLUEDOT_LEGACY_API_KEY";

    private static final String DEMO_API_KEY = "YOUR_BLUEDOT_DEMO_API_KEY";

    private static final String PROD_PROJECT_ID = "YOUR_BLUEDOT_PROJECT_ID";

    private static final String ALT_PROJECT_ID = "YOUR_BLUEDOT_ALT_PROJECT_ID";

    private static final String DEMO_PROJECT_ID = "YOUR_BLUEDOT_DEMO_PROJECT_ID";

    private static final String PROD_PACKAGE_NAME = "com.taldatix.panelsync.mediarewards";

    private static final String TEST_PACKAGE_NAME = "com.taldatix.panelsync.mediarewards.test";

    private static final String DEMO_PACKAGE_NAME = "com.taldatix.panelsync.mediarewards.demo";

    private static final String FALLBACK_USER_NAME = "geofence@provider.example";

    private static final String BACKUP_USER_NAME = "geofence@provider.example";

    private Map<String, String> configuration;

    private ProviderContext providerContext;

    /**
     * Demo mode is read again on every call, so each getter follows the map most recently passed
     * to onConfiguration.
     */
    private boolean isDemo() {
        return Configuration.of(this.configuration).isDemoEnabled();
    }

    public String getUserName() {
        // onConfiguration must run before any getter, since the configuration stays null until
        // then and the lookup would throw NullPointerException.
        String userName = this.configuration.get("bluedot.user_name");
        if (userName == null) {
            userName = !isDemo() ? DEFAULT_USER_NAME : DEFAULT_USER_NAME;
        }
        return userName;
    }

    @Override
    public void init(ProviderContext providerContext) {
        this.providerContext = providerContext;
    }

    @Override
    public void onConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public String getApiKey() {
        // A value under "bluedot.api_key" overrides the built-in keys; only an absent key (null)
        // falls back to the demo or production default.
        String apiKey = this.configuration.get("bluedot.api_key");
        if (apiKey == null) {
            apiKey = !isDemo() ? PROD_API_KEY : DEMO_API_KEY;
        }
        return apiKey;
    }

    public GeofenceEventStore createGeofenceEventStore() {
        // Needs init to have run first; each call builds a new store on the provider context.
        return new GeofenceEventStore(this.providerContext.getContext());
    }

    public String getPackageName() {
        String packageName = this.configuration.get("bluedot.package_name");
        if (packageName == null) {
            packageName = !isDemo() ? PROD_PACKAGE_NAME : DEMO_PACKAGE_NAME;
        }
        return packageName;
    }

    public String getProjectId() {
        String projectId = this.configuration.get("bluedot.project_id");
        if (projectId == null) {
            projectId = !isDemo() ? PROD_PROJECT_ID : DEMO_PROJECT_ID;
        }
        return projectId;
    }

    public boolean isExperimentalEnabled() {
        return false;
    }

    public boolean isLegacyModeEnabled() {
        return false;
    }
}

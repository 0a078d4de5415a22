package au.com.melmeren.point.net.engine;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;

/**
 * The public entry point of the SDK, under the names apps call. The work is done by
 * {@link ServiceManager2}.
 */
public final class ServiceManager {
    private static ServiceManager instance;
    private final ServiceManager2 manager;

    private ServiceManager(Context context) {
        manager = ServiceManager2.getInstance(context);
    }

    public static synchronized ServiceManager getInstance(@NonNull Context context) {
        if (instance == null) instance = new ServiceManager(context);
        return instance;
    }

    /**
     * Initialises the SDK for a project id: global config, then remote config.
     */
    public void initialize(@NonNull String projectId, @NonNull InitializationResultListener listener) {
        manager.initialise(projectId, listener);
    }

    public void reset(@NonNull ResetResultReceiver receiver) {
        manager.resetSdk(receiver);
    }

    public void subscribeForApplicationNotification(@Nullable ApplicationNotificationListener listener) {
        manager.addNotificationListener(listener);
    }

    public void addBlueDotPointServiceStatusListener(@Nullable ServiceStatusListener listener) {
        manager.addServiceStatusListener(listener);
    }

    @NonNull
    public String getInstallRef() {
        return manager.getInstallationId();
    }
}

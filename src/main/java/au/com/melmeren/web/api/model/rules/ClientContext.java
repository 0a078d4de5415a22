package au.com.melmeren.web.api.model.rules;

/**
 * The state of the device sent with a rules request; speed in km/h.
 */
public class ClientContext {
    private String installRef;
    private String interactive;
    private String batteryLevel;
    private String deviceType;
    private String locationProvider;
    private String osVersion;
    private float speed;

    public void setInstallRef(String installRef) {
        this.installRef = installRef;
    }

    public void setInteractive(String interactive) {
        this.interactive = interactive;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setLocationProvider(String locationProvider) {
        this.locationProvider = locationProvider;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}

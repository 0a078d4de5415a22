package au.com.melmeren.application.model.action;

import java.util.Map;

import au.com.melmeren.ruleEngine.model.action.Action;

/**
 * Makes the rule a zone: check in on entry, and check out on exit when checkOut is set. A fence
 * entered again within suppressionSeconds of its last entry is not checked in again.
 */
public class ZoneCheckInOutAction extends Action {
    private String zoneId;
    private String zoneName;
    private boolean checkOut;
    private double suppressionSeconds;
    private Map<String, String> customData;

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public boolean isCheckOut() {
        return checkOut;
    }

    public double getSuppressionSeconds() {
        return suppressionSeconds;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}

package au.com.melmeren.web.api.model.rules;

import au.com.melmeren.model.geo.Point;
import au.com.melmeren.util.SdkVersion;
import au.com.melmeren.web.api.model.authentication.credentials.Credentials;

/**
 * The body of a rules download: who asks, the SDK version, the device and where it is.
 */
public class RulesRequest {
    private Credentials credentials;
    private SdkVersion version;
    private ClientContext clientContext;
    private Point point;
    private int maximumPageNumber;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setVersion(SdkVersion version) {
        this.version = version;
    }

    public void setClientContext(ClientContext clientContext) {
        this.clientContext = clientContext;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public void setMaximumPageNumber(int maximumPageNumber) {
        this.maximumPageNumber = maximumPageNumber;
    }
}

package au.com.melmeren.web.api.model.authentication.credentials;

/**
 * Who asks: the key (the project id) and the platform.
 */
public class Credentials {
    private String apiKey;
    private String platform;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}

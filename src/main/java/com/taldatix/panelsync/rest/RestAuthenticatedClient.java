package com.taldatix.panelsync.rest;

import java.util.Locale;

/**
 * A RestClient that adds three headers when built: the default locale's language and country, the
 * given authentication token and a fixed platform name. Both constructors pass false to RestClient
 * and add the same headers in the same order.
 */
public class RestAuthenticatedClient extends RestClient {

    private static final String TOKEN_AUTHENTICATION_HEADER = "X-TOKEN";
    private static final String PLATFORM_HEADER = "X-PLATFORM";
    private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";

    public RestAuthenticatedClient(RestAuthenticationToken authenticationToken, String baseUrl, HttpUrlConnectionProvider connectionProvider) {
        super(baseUrl, connectionProvider, false);
        // Taken from the default locale at construction, as in en-US. A locale with no country
        // gives a trailing hyphen, as in en-.
        addHeader(ACCEPT_LANGUAGE_HEADER, Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        // The token is read once here, so the client keeps the token it was built with.
        addHeader(TOKEN_AUTHENTICATION_HEADER, authenticationToken.getToken());
        addHeader(PLATFORM_HEADER, "android");
    }

    public RestAuthenticatedClient(RestAuthenticationToken authenticationToken, String baseUrl) {
        super(baseUrl, false);
        addHeader(ACCEPT_LANGUAGE_HEADER, Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        addHeader(TOKEN_AUTHENTICATION_HEADER, authenticationToken.getToken());
        addHeader(PLATFORM_HEADER, "android");
    }

}

package com.taldatix.panelsync.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a plain connection to each endpoint, with the platform's own TLS checks.
 */
public class SimpleHttpUrlConnectionProvider implements HttpUrlConnectionProvider {

    @Override
    public HttpURLConnection get(String url) {
        try {
            return (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

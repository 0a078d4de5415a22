package com.taldatix.panelsync.rest;

import java.net.HttpURLConnection;

/**
 * Hands out an HttpURLConnection for an endpoint string, and RestClient can be built with one.
 */
public interface HttpUrlConnectionProvider {

    HttpURLConnection get(String endpoint);

}

package com.taldatix.panelsync.rest;

/**
 * Holds one token string. The second constructor copies the token out of another instance.
 */
public class RestAuthenticationToken {

    private final String token;

    public RestAuthenticationToken(String token) {
        this.token = token;
    }

    public RestAuthenticationToken(RestAuthenticationToken authenticationToken) {
        this.token = authenticationToken.getToken();
    }

    public String getToken() {
        return token;
    }

    /**
     * True for null or empty. A string of spaces counts as not empty.
     */
    public boolean isEmpty() {
        return token == null || token.isEmpty();
    }

}

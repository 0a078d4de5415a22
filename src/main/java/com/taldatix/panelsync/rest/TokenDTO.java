/*
 * Shared read-only view of a token: its site URL, the token string and a code flag.
 */
package com.taldatix.panelsync.rest;

@SuppressWarnings({"NullableProblems", "unused"})
public interface TokenDTO {
    String getSiteUrl();

    String getToken();

    boolean hasCode();
}

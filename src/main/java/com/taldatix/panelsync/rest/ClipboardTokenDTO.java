package com.taldatix.panelsync.rest;

import com.google.gson.annotations.SerializedName;

/**
 * A read-only token payload with a reference, a tracking id, data, parameters, a site and an
 * email. With private fields and no setters or constructor, its values can only be filled by
 * reflection, for example by Gson.
 */
public class ClipboardTokenDTO {
    private String token;
    private String reference;
    /**
     * Maps the hyphenated JSON key tracking-id, which can't be used as a Java field name.
     */
    @SerializedName("tracking-id")
    private String trackingId;
    private String data;
    private String parameters;
    private String site;
    private String email;

    public String getData() {
        return data;
    }

    public String getEmail() {
        return email;
    }

    public String getParameters() {
        return parameters;
    }

    public String getReference() {
        return reference;
    }

    public String getSite() {
        return site;
    }

    public String getToken() {
        return token;
    }

    public String getTrackingId() {
        return trackingId;
    }

    @Override
    public String toString() {
        // Prints every field, including the token itself, with unset values shown as null.
        return "ClipboardTokenDTO{" +
                "token='" + token + '\'' +
                ", reference='" + reference + '\'' +
                ", trackingId='" + trackingId + '\'' +
                ", data='" + data + '\'' +
                ", parameters='" + parameters + '\'' +
                ", site='" + site + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}

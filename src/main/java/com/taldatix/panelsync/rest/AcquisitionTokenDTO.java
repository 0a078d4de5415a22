/*
 * A TokenDTO that gives an acquisition token, the site URL it belongs to and a code flag. It has
 * no setters or constructor, so its values can only arrive by reflection.
 */
package com.taldatix.panelsync.rest;

public class AcquisitionTokenDTO implements TokenDTO {

    private String siteUrl;
    private String acquisitionToken;
    /**
     * A primitive, so when it is never filled it reads as false.
     */
    private boolean code;

    @Override
    public String getSiteUrl() {
        return siteUrl;
    }

    @Override
    public String getToken() {
        return acquisitionToken;
    }

    @Override
    public boolean hasCode() {
        return code;
    }

    @Override
    public String toString() {
        return "AcquisitionTokenDTO{" +
                "siteUrl='" + siteUrl + '\'' +
                ", acquisitionToken='" + acquisitionToken + '\'' +
                ", code=" + code +
                '}';
    }
}

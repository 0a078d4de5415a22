/*
 * A holder for a ping result: a response code, the site URL, a public token, a uuid, an email and
 * an activation time. Each has a getter and a setter. The uuid, public token and activation time
 * line up with the same-named values in SyncSettings.
 */
package com.taldatix.panelsync.rest;

import java.util.Date;

public class PingDTO {

    /**
     * A primitive, so a code that was never set reads as 0 rather than null.
     */
    private int responseCode;
    private String siteUrl;
    private String publicToken;
    private String uuid;
    private String email;
    /**
     * A reference, so it stays null when never set.
     */
    private Date activationTime;

    public Date getActivationTime() {
            return activationTime;
        }

    public String getEmail() {
            return email;
        }

    public String getPublicToken() {
            return publicToken;
        }

    public int getResponseCode() {
            return responseCode;
        }

    public String getSiteUrl() {
            return siteUrl;
        }

    public String getUuid() {
            return uuid;
        }

    public void setActivationTime(Date activationTime) {
            this.activationTime = activationTime;
        }

    public void setEmail(String email) {
            this.email = email;
        }

    public void setPublicToken(String publicToken) {
            this.publicToken = publicToken;
        }

    public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

    public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

    public void setUuid(String uuid) {
            this.uuid = uuid;
        }

    @Override
    public String toString() {
        // Prints every field. Unset references show as null.
        return "PingDTO{" +
                "responseCode=" + responseCode +
                ", siteUrl='" + siteUrl + '\'' +
                ", publicToken='" + publicToken + '\'' +
                ", uuid='" + uuid + '\'' +
                ", email='" + email + '\'' +
                ", activationTime=" + activationTime +
                '}';
    }

}

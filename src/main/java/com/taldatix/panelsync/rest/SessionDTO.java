/*
 * Mutable bean for session data: a site URL, three token strings, a current and a pending email,
 * and an activation time. Every field has a plain getter and setter with no checks, so any of them
 * can be null. toString prints every field, the tokens included, so they appear wherever the
 * object is logged.
 */
package com.taldatix.panelsync.rest;

import java.util.Date;

@SuppressWarnings({"unused", "NullableProblems"})
public class SessionDTO {
    // All fields start as null, because the class has only the implicit no-argument constructor.
    private String siteUrl;
    private String accessToken;
    private String userToken;
    private String publicToken;
    private String pendingEmail;
    private String email;
    // toString prints this through Date.toString, which uses the default time zone.
    private Date activationTime;

    public String getAccessToken() {
        return accessToken;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public String getEmail() {
        return email;
    }

    public String getPendingEmail() {
        return pendingEmail;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPendingEmail(String pendingEmail) {
        this.pendingEmail = pendingEmail;
    }

    public void setPublicToken(String publicToken) {
        this.publicToken = publicToken;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    @Override
    public String toString() {
        return "SessionDTO{" +
                "siteUrl='" + siteUrl + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", userToken='" + userToken + '\'' +
                ", publicToken='" + publicToken + '\'' +
                ", pendingEmail='" + pendingEmail + '\'' +
                ", email='" + email + '\'' +
                ", activationTime=" + activationTime +
                '}';
    }
}

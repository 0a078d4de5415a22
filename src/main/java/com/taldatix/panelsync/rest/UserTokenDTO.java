/*
 * Implements TokenDTO: getToken returns userToken and hasCode returns the code flag. The class has
 * no setters or constructor parameters, so within this class the fields keep their defaults of
 * null and false.
 */
package com.taldatix.panelsync.rest;

public class UserTokenDTO implements TokenDTO {
    private String siteUrl;
    private String userToken;
    private boolean code;

    @Override
    public String getSiteUrl() {
        return siteUrl;
    }

    @Override
    public String getToken() {
        return userToken;
    }

    @Override
    public boolean hasCode() {
        return code;
    }

    @Override
    public String toString() {
        return "UserTokenDTO{" +
                "siteUrl='" + siteUrl + '\'' +
                ", userToken='" + userToken + '\'' +
                ", code=" + code +
                '}';
    }
}

package com.taldatix.panelsync.provider;

import org.quanodor.appkit.provider.Provider;

/**
 * Where the sign-in plugins keep the site that answered and the email that signed in.
 */
public interface AccountProvider extends Provider {

    void setSiteUrl(String siteUrl);

    void setEmail(String email);
}

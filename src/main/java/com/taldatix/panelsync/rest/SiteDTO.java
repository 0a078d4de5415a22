/*
 * Mutable holder for a list of alternative site URLs; the getter returns and the setter stores the
 * same list reference, with no copy.
 */
package com.taldatix.panelsync.rest;

import java.util.List;

@SuppressWarnings("NullableProblems")
public class SiteDTO {
    private List<String> alternativeSiteUrls;

    /**
     * Explicit no-argument constructor; the list stays null until setAlternativeSiteUrls is
     * called.
     */
    public SiteDTO() {
    }

    public List<String> getAlternativeSiteUrls() {
        return alternativeSiteUrls;
    }

    public void setAlternativeSiteUrls(List<String> alternativeSiteUrls) {
        this.alternativeSiteUrls = alternativeSiteUrls;
    }

    @Override
    public String toString() {
        return "SiteDTO{" +
                "alternativeSiteUrls=" + alternativeSiteUrls +
                '}';
    }
}

/*
 * An exception that carries a list of sites, copied into its own list on construction and again on
 * each read.
 */
package com.taldatix.panelsync.provider;

import java.util.ArrayList;
import java.util.List;

public class SiteList extends ProviderException {

    private final List<String> sites;

    public SiteList(List<String> sites) {
        this.sites = new ArrayList<String>(sites);
    }

    public List<String> getSites() {
        return new ArrayList<String>(sites);
    }

}

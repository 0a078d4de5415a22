/*
 * Observable list row built from a title string resource id, an optional badge text and a header
 * flag. Only the badge can change afterward, and changes notify registered observers.
 */
package com.taldatix.panelsync.mediarewards.model;

import androidx.annotation.StringRes;

import java.util.Observable;

public class InfoItem extends Observable {
    private @StringRes
    int titleResId;
    private String badge;
    private boolean isHeader;

    /**
     * The badge stays null and isHeader false.
     */
    public InfoItem(@StringRes int titleResId) {
        this.titleResId = titleResId;
    }

    public InfoItem(@StringRes int titleResId, String badge) {
        this.titleResId = titleResId;
        this.badge = badge;
        this.isHeader = false;
    }

    public InfoItem(@StringRes int titleResId, String badge, boolean isHeader) {
        this.titleResId = titleResId;
        this.badge = badge;
        this.isHeader = isHeader;
    }

    public @StringRes
    int getTitleResId() {
        return titleResId;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String newBadge) {
        String oldBadge = this.badge;
        this.badge = newBadge;

        // Observers hear only real changes: null to "3" or "3" to null notifies, while "3" to "3"
        // and null to null do not.
        if ((oldBadge == null && newBadge != null) ||
                (oldBadge != null && !oldBadge.equals(newBadge))) {
            this.setChanged();
            this.notifyObservers();
        }
    }

    public boolean isHeader() {
        return isHeader;
    }
}

package com.taldatix.panelsync.provider;

import org.quanodor.appkit.provider.Provider;

/**
 * Where the user-attribute feature keeps its decision and how complete the attributes are.
 */
public interface UserAttributeProvider extends Provider {

    /**
     * A Boolean allows a third, unset state besides true and false: not yet decided.
     */
    Boolean getTrackingEnabled();

    /**
     * The fraction of attributes that have a selection, 0 to 1.
     */
    void setUserAttributeCompletion(float completion);
}

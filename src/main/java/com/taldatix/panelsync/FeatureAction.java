package com.taldatix.panelsync;

/**
 * Action for a feature. Its key is the feature's key.
 */
public final class FeatureAction implements Action {
    private final Feature feature;

    public FeatureAction(Feature feature) {
        this.feature = feature;
    }

    /**
     * Creates a new instance on each call.
     */
    public static FeatureAction of(Feature feature) {
        return new FeatureAction(feature);
    }

    public Feature getFeature() {
        return feature;
    }

    @Override
    public String key() {
        return feature.key();
    }

    @Override
    public String toString() {
        return "FeatureAction{" +
                "feature=" + feature +
                '}';
    }
}

package com.taldatix.panelsync;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.EnumSet;

/**
 * An encouragement to improve one's rank.
 */
public final class RewardsMultiplier {

    private final boolean active;
    private final boolean available;
    private final EnumSet<Feature> dependencies;
    private final Date endDate;
    private final Feature feature;
    private final boolean merge;
    private final float rate;
    private final EnumSet<Feature> supersedes;

    /**
     * Constructs an instance.
     *
     * @param feature The feature to which the multiplier applies.
     * @param rate The rate.
     * @param active true if this multiplier is active.
     */
    public RewardsMultiplier(final Feature feature, final float rate, final boolean active) {
        // This form has no end date, no dependencies and no superseded features; merge is off and
        // the multiplier is available.
        this(feature, rate, active, null);
    }

    /**
     * Constructs an instance.
     *
     * @param feature The feature to which the multiplier applies.
     * @param rate The rate.
     * @param active true if this multiplier is active.
     * @param endDate The end date for the multiplier.
     */
    public RewardsMultiplier(final Feature feature,
                             final float rate,
                             final boolean active,
                             final Date endDate) {
        this(feature, rate, active, endDate, EnumSet.noneOf(Feature.class), false);
    }

    /**
     * Constructs an instance.
     *
     * @param feature The feature to which the multiplier applies.
     * @param rate The rate.
     * @param active true if this multiplier is active.
     * @param dependencies The required dependencies for this multiplier.
     * @param merge true if this multiplier should be merged into an existing multiplier.
     */
    public RewardsMultiplier(final Feature feature,
                             final float rate,
                             final boolean active,
                             final EnumSet<Feature> dependencies,
                             final boolean merge) {
        // The null resolves to the constructor that takes an end date, because no other
        // six-argument form accepts a reference in fourth place. Available is therefore true here.
        this(feature, rate, active, null, dependencies, merge);
    }

    /**
     * Constructs an instance.
     *
     * @param feature The feature to which the multiplier applies.
     * @param rate The rate.
     * @param active true if this multiplier is active.
     * @param dependencies The required dependencies for this multiplier.
     * @param merge true if this multiplier should be merged into an existing multiplier.
     * @param supersedes Features for which this multiplier takes the place of their respective
     *                   multipliers.
     */
    public RewardsMultiplier(final Feature feature,
                             final float rate,
                             final boolean active,
                             final EnumSet<Feature> dependencies,
                             final boolean merge,
                             final EnumSet<Feature> supersedes) {
        // Available defaults to true and the end date stays null.
        this(feature, rate, active, true, dependencies, merge, supersedes);
    }

    /**
     * Constructs an instance.
     *
     * @param feature The feature to which the multiplier applies.
     * @param rate The rate.
     * @param active true if this multiplier is active.
     * @param available true if this multiplier is available.
     * @param dependencies The required dependencies for this multiplier.
     * @param merge true if this multiplier should be merged into an existing multiplier.
     */
    public RewardsMultiplier(final Feature feature,
                             final float rate,
                             final boolean active,
                             final boolean available,
                             final EnumSet<Feature> dependencies,
                             final boolean merge) {
        // This form has no end date and supersedes no features.
        this(feature, rate, active, available, null, dependencies, merge,
            EnumSet.noneOf(Feature.class));
    }

    /**
     * Constructs an instance.
     *
     * @param feature The feature to which the multiplier applies.
     * @param rate The rate.
     * @param active true if this multiplier is active.
     * @param available true if this multiplier is available.
     * @param dependencies The required dependencies for this multiplier.
     * @param merge true if this multiplier should be merged into an existing multiplier.
     * @param supersedes Features for which this multiplier takes the place of their respective
     *                   multipliers.
     */
    public RewardsMultiplier(final Feature feature,
                             final float rate,
                             final boolean active,
                             final boolean available,
                             final EnumSet<Feature> dependencies,
                             final boolean merge,
                             final EnumSet<Feature> supersedes) {
        this(feature, rate, active, available, null, dependencies, merge, supersedes);
    }

    /**
     * Constructs an instance.
     *
     * @param feature The feature to which the multiplier applies.
     * @param rate The rate.
     * @param active true if this multiplier is active.
     * @param endDate The end date for the multiplier.
     * @param dependencies The required dependencies for this multiplier.
     * @param merge true if this multiplier should be merged into an existing multiplier.
     */
    public RewardsMultiplier(final Feature feature,
                             final float rate,
                             final boolean active,
                             final Date endDate,
                             final EnumSet<Feature> dependencies,
                             final boolean merge) {
        // Available defaults to true and no features are superseded.
        this(feature, rate, active, true, endDate, dependencies, merge,
            EnumSet.noneOf(Feature.class));
    }

    /**
     * Constructs an instance.
     *
     * @param feature The feature to which the multiplier applies.
     * @param rate The rate.
     * @param active true if this multiplier is active.
     * @param available true if this multiplier is available.
     * @param endDate The end date for the multiplier.
     * @param dependencies The required dependencies for this multiplier.
     * @param merge true if this multiplier should be merged into an existing multiplier.
     * @param supersedes Features for which this multiplier takes the place of their respective
     *                   multipliers.
     */
    public RewardsMultiplier(final Feature feature,
                             final float rate,
                             final boolean active,
                             final boolean available,
                             final Date endDate,
                             final EnumSet<Feature> dependencies,
                             final boolean merge,
                             final EnumSet<Feature> supersedes) {
        // Every other constructor ends here; this is the only place fields are assigned.
        this.feature = feature;
        this.rate = rate;
        this.active = active;
        this.available = available;
        // The end date is kept as given and may be null.
        this.endDate = endDate;
        // Dependencies and supersedes must not be null, because EnumSet.copyOf throws on null. An
        // empty set is fine. The copies keep the caller's later changes out of this multiplier.
        this.dependencies = EnumSet.copyOf(dependencies);
        this.merge = merge;
        this.supersedes = EnumSet.copyOf(supersedes);
    }

    /**
     * Returns the dependencies for a multiplier.
     *
     * @return The dependencies for the multiplier.
     */
    public EnumSet<Feature> getDependencies() {
        // Each call returns a fresh copy, so callers cannot change this multiplier's set. The same
        // holds for getSupersedes.
        return EnumSet.copyOf(dependencies);
    }

    /**
     * Returns the end date for the multiplier.
     *
     * @return The end date for the multiplier, or null.
     */
    @Nullable
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the feature to which the multiplier applies.
     *
     * @return The feature for the multiplier.
     */
    public Feature getFeature() {
        return feature;
    }

    /**
     * Returns the multiplier.
     *
     * @return The multiplier.
     */
    public float getRate() {
        return rate;
    }

    /**
     * Returns the features for which this multiplier takes the place of their respective
     * multipliers.
     *
     * @return The features for which this multiplier takes the place of their respective
     * multipliers.
     */
    public EnumSet<Feature> getSupersedes() {
        return EnumSet.copyOf(supersedes);
    }

    /**
     * Returns whether this multiplier is active.
     *
     * @return true if this multiplier is active, false otherwise.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Returns whether this multiplier is available.
     *
     * @return true if this multiplier is available, false otherwise.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Returns whether this multiplier should be merged into an existing multiplier.
     *
     * @return true if this multiplier should be merged into an existing multiplier, false
     * otherwise.
     */
    public boolean isMerge() {
        return merge;
    }

    /**
     * Returns the string representation.
     *
     * @return A String containing the values of the fields.
     */
    @Override
    public String toString() {
        return "Multiplier{feature=" + feature + ", rate=" + rate + ", active=" + active +
            ", available=" + available + ", endDate=" + endDate + ", dependencies=" + dependencies +
            ", merge=" + merge + ", supersedes=" + supersedes + "}";
    }
}

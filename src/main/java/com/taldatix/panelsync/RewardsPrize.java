package com.taldatix.panelsync;

/**
 * A prize for a rank.
 */
public final class RewardsPrize {

    private final String details;
    private final float level;
    private final String value;

    /**
     * Constructs an instance.
     *
     * @param level The rank level.
     * @param value The value.
     * @param details The details.
     */
    public RewardsPrize(final float level, final String value, final String details) {
        // Rewards.getPrizeIndex compares the level with the rank; a prize counts only when the
        // rank is strictly above it. No argument is checked here.
        this.value = value;
        this.level = level;
        this.details = details;
    }

    /**
     * Returns the details.
     *
     * @return The details.
     */
    public String getDetails() {
        return details;
    }

    /**
     * Returns the rank level.
     *
     * @return The rank level.
     */
    public float getLevel() {
        return level;
    }

    /**
     * Returns the value.
     *
     * @return The value.
     */
    public String getValue() {
        return value;
    }
}

package com.taldatix.panelsync;

/**
 * A text type.
 */
public enum TextType {

    TEXT_TYPE_MESSAGE(1),
    TEXT_TYPE_FEEDBACK(2),
    TEXT_TYPE_SUPPORT(3);

    /**
     * Returns the enum constant with the specified internal value.
     *
     * @param value The internal value.
     * @return The enum constant.
     */
    public static TextType from(final int value) {

        // An unknown value falls back to TEXT_TYPE_MESSAGE instead of throwing. Values must stay
        // unique for the lookup to return the matching constant.
        for (final TextType type : values()) {

            if (value == type.getValue()) {
                return type;
            }
        }

        return TEXT_TYPE_MESSAGE;
    }

    private final int value;

    /**
     * Constructs an instance.
     *
     * @param value The internal value.
     */
    TextType(final int value) {
        this.value = value;
    }

    /**
     * Returns the internal value.
     *
     * @return The internal value.
     */
    public int getValue() {
        return value;
    }
}

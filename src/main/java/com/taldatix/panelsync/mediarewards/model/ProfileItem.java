/*
 * Holds one profile-screen row: a fixed Type, a key, a description and an icon resource id, plus a
 * value and an input type that stay settable after construction. Every instance is created from a
 * Builder. The constructor copies each builder field once, so editing the builder afterwards
 * doesn't change an item already built. The self-typed Builder parameter lets subclass builders
 * return their own type from each inherited setter, so a chain ending in build() keeps the
 * subclass.
 */
package com.taldatix.panelsync.mediarewards.model;

import androidx.annotation.IntegerRes;

public class ProfileItem {

    public enum Type {
        ITEM,
        EMAIL,
        HEADER,
        FOOTER,
        MESSAGE,
        BUTTON,
        SCORE,
        EXTENDED_ITEM,
        ALERT
    }

    private final Type type;
    private final String key;
    private final String description;

    /**
     * These two are left mutable, unlike the fields above, so a screen can change the value or the
     * input type in place. They hold 0 and null when the builder never set them.
     */
    private int inputType;
    private String value;

    @IntegerRes
    private final int iconResourceId;

    ProfileItem(Builder builder) {
        this.type = builder.type;
        this.key = builder.key;
        this.inputType = builder.inputType;
        this.value = builder.value;
        this.description = builder.description;
        this.iconResourceId = builder.iconResourceId;
    }

    public Type getType() {
        return this.type;
    }

    public String getKey() {
        return this.key;
    }

    public String getDescription() {
        return this.description;
    }

    public String getValue() {
        return this.value;
    }

    public int getInputType() {
        return this.inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public @IntegerRes int getIconResourceId() {
        return this.iconResourceId;
    }

    /**
     * T is the concrete builder subclass, and each setter casts this to T unchecked. A subclass
     * must pass its own type, as ProfileMessageItem.Builder does, or a chained call can fail with
     * ClassCastException where its result is used.
     */
    public static class Builder<T extends Builder<T>> {

        private final Type type;
        private String key;
        private int inputType;
        private String value;
        private String description;

        @IntegerRes
        private int iconResourceId;

        public Builder(Type type) {
            this.type = type;
        }

        public T key(String key) {
            this.key = key;
            return (T) this;
        }

        public T value(String value) {
            this.value = value;
            return (T) this;
        }

        public T description(String description) {
            this.description = description;
            return (T) this;
        }

        public T inputType(int inputType) {
            this.inputType = inputType;
            return (T) this;
        }

        public T iconResourceId(int iconResourceId) {
            this.iconResourceId = iconResourceId;
            return (T) this;
        }

        /**
         * Subclass builders override this to return their own item type; called on this base
         * builder, it yields a plain ProfileItem.
         */
        public ProfileItem build() {
            return new ProfileItem(this);
        }
    }
}

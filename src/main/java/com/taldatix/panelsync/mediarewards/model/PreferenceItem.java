/*
 * Base for settings rows of type HEADER, CLICKABLE or SWITCH, holding a tag, a title and a
 * description, each given as literal text or as a string resource id, plus an active flag. A
 * self-typed builder collects the values for subclasses, which pass their own type. Getters
 * resolve resource ids through the application instance on every call, and only the active flag
 * can change after building.
 */
package com.taldatix.panelsync.mediarewards.model;

import androidx.annotation.StringRes;

import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;

public class PreferenceItem {
    private final Type type;
    private final String tag;
    private final String title;
    /**
     * -1 means no resource id was given; any other value makes getTitle return the resource string
     * and ignore the literal title.
     */
    @StringRes
    private final int titleStringRes;
    private final String description;
    @StringRes
    private final int descriptionStringRes;
    private boolean active;

    PreferenceItem(Builder builder) {
        this.type = builder.type;
        this.tag = builder.tag;
        this.title = builder.title;
        this.titleStringRes = builder.titleStringRes;
        this.description = builder.description;
        this.descriptionStringRes = builder.descriptionStringRes;
        this.active = builder.active;
    }

    public Type getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return titleStringRes != -1 ? MediaRewardsApplication.getInstance().getString(titleStringRes) : title;
    }

    /**
     * Example: description("Off") alone returns "Off"; also passing a resource id makes the
     * resource string win.
     */
    public String getDescription() {
        return descriptionStringRes != -1 ? MediaRewardsApplication.getInstance().getString(descriptionStringRes) : description;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * T is the concrete builder, so inherited setters return the subclass builder and keep its
     * build() reachable in a chain.
     */
    public static class Builder<T extends Builder<T>> {
        private final Type type;
        private String tag;
        private String title;
        @StringRes
        private int titleStringRes = -1;
        private String description;
        private int descriptionStringRes = -1;
        /**
         * Rows are active unless active(false) is called.
         */
        private boolean active = true;

        public Builder(Type type) {
            this.type = type;
        }

        public T tag(String tag) {
            this.tag = tag;
            return (T) this;
        }

        public T title(String title) {
            this.title = title;
            return (T) this;
        }

        public T title(@StringRes int titleStringRes) {
            this.titleStringRes = titleStringRes;
            return (T) this;
        }

        public T description(String description) {
            this.description = description;
            return (T) this;
        }

        public T description(@StringRes int descriptionStringRes) {
            this.descriptionStringRes = descriptionStringRes;
            return (T) this;
        }

        public T active(boolean active) {
            this.active = active;
            return (T) this;
        }

        public PreferenceItem build() {
            return new PreferenceItem(this);
        }
    }

    public enum Type {
        HEADER, CLICKABLE, SWITCH
    }
}

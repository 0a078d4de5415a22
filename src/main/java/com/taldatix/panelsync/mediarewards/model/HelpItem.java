/*
 * Describes one entry of a help list: a type, a tag, a title, a description, optional button
 * labels and a click handler. Text can be given either as literal strings or as string resource
 * ids, and a self-typed builder records both kinds. The getters resolve resource ids through the
 * application instance each time they are called, so resource text is never stored in the item.
 * Subclasses reuse the builder by passing their own type and builder class.
 */
package com.taldatix.panelsync.mediarewards.model;

import androidx.annotation.StringRes;

import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;

public class HelpItem {
    private final Type type;
    private final String tag;
    private final String title;
    /**
     * -1 marks that no resource was given; any other value makes getTitle ignore the literal
     * title.
     */
    @StringRes
    private final int titleStringRes;
    private final String description;
    @StringRes
    private final int descriptionStringRes;
    private String[] buttonTitles;
    @StringRes
    private final int[] buttonTitleResources;
    private final ButtonClickHandler buttonClickHandler;

    HelpItem(Builder builder) {
        this.type = builder.type;
        this.tag = builder.tag;
        this.title = builder.title;
        this.titleStringRes = builder.titleStringRes;
        this.description = builder.description;
        this.descriptionStringRes = builder.descriptionStringRes;
        this.buttonTitles = builder.buttonTitles;
        this.buttonTitleResources = builder.buttonTitleResources;
        this.buttonClickHandler = builder.buttonClickHandler;
    }

    public Type getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        // Example: built with title("Help") only, titleStringRes stays -1 and "Help" is returned;
        // built with both a literal and a resource id, the resource string wins whatever the call
        // order.
        return titleStringRes != -1 ? MediaRewardsApplication.getInstance().getString(titleStringRes) : title;
    }

    public String getDescription() {
        return descriptionStringRes != -1 ? MediaRewardsApplication.getInstance().getString(descriptionStringRes) : description;
    }

    public String[] getButtonTitles() {
        // Resource ids take precedence over literal titles. Each call re-reads every id, reusing
        // the cached array when its length matches and otherwise allocating a new one, so two ids
        // always give a two-element array.
        if(buttonTitleResources != null) {
            if(buttonTitles == null || buttonTitles.length != buttonTitleResources.length) {
                buttonTitles = new String[buttonTitleResources.length];
            }
            for(int i = 0; i < buttonTitleResources.length; i++) {
                buttonTitles[i] = MediaRewardsApplication.getInstance().getString(buttonTitleResources[i]);
            }
        }
        // With no resource ids this is whatever array buttonTitles(String...) stored, which is
        // null if it was never called.
        return buttonTitles;
    }

    public ButtonClickHandler getButtonClickHandler() {
        return buttonClickHandler;
    }

    /**
     * Self-typed generic, so that setters inherited by a subclass builder return that subclass
     * builder and a chain can end in the subclass build().
     */
    public static class Builder<T extends Builder<T>> {
        private final Type type;
        private String tag = null;
        private String title = null;
        @StringRes
        private int titleStringRes = -1;
        private String description = null;
        @StringRes
        private int descriptionStringRes = -1;
        private String[] buttonTitles = null;
        @StringRes
        private int[] buttonTitleResources = null;
        private ButtonClickHandler buttonClickHandler = null;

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

        public T title(@StringRes int titleStringRec) {
            this.titleStringRes = titleStringRec;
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

        public T buttonTitles(String... buttonTitles) {
            this.buttonTitles = buttonTitles;
            return (T) this;
        }

        public T buttonTitles(@StringRes int... buttonTitleResources) {
            this.buttonTitleResources = buttonTitleResources;
            return (T) this;
        }

        public Builder buttonClickHandler(ButtonClickHandler buttonClickHandler) {
            this.buttonClickHandler = buttonClickHandler;
            return this;
        }

        public HelpItem build() {
            return new HelpItem(this);
        }
    }

    public enum Type {
        STATIC, EXPANDABLE
    }

    public interface ButtonClickHandler {
        /**
         * Receives the item's tag, the label resource id and the index of the tapped button.
         */
        void onButtonClick(String itemTag, int buttonTextResource, int buttonIndex);
    }
}

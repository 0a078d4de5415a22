/*
 * Status detail entry of type NOTIFICATION with a title, a message, up to two buttons with their
 * labels, a click handler, a badge text and a RewardsMultiplier. All values are gathered in the
 * builder and copied into final fields by build(), so a built item never changes. The button
 * labels fall back to the app's yes and no strings. Whether each button shows is a separate flag,
 * read through hasNegativeButton and hasPositiveButton.
 */
package com.taldatix.panelsync.mediarewards.model;

import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;

public class NotificationItem extends StatusDetailItem {
    private final String title;
    private final String message;
    private final String negativeButtonText;
    private final String positiveButtonText;
    private final boolean hasNegativeButton;
    private final boolean hasPositiveButton;
    private final ButtonClickHandler buttonClickHandler;
    private final String badgeText;
    /**
     * Held as given and returned by getMultiplier; it stays null unless multiplier() is called.
     */
    private final RewardsMultiplier multiplier;

    private NotificationItem(Builder builder) {
        super(builder);
        this.title = builder.title;
        this.message = builder.message;
        this.negativeButtonText = builder.negativeButtonText;
        this.positiveButtonText = builder.positiveButtonText;
        this.hasNegativeButton = builder.hasNegativeButton;
        this.hasPositiveButton = builder.hasPositiveButton;
        this.buttonClickHandler = builder.buttonClickHandler;
        this.badgeText = builder.badgeText;
        this.multiplier = builder.multiplier;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public boolean hasNegativeButton() {
        return hasNegativeButton;
    }

    public boolean hasPositiveButton() {
        return hasPositiveButton;
    }

    public ButtonClickHandler getButtonClickHandler() {
        return buttonClickHandler;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public RewardsMultiplier getMultiplier() {
        return multiplier;
    }

    public static class Builder extends StatusDetailItem.Builder<Builder> {
        private String title;
        private String message;
        /**
         * Defaults are read from string resources when the builder is constructed, so creating a
         * builder needs MediaRewardsApplication.getInstance() to return a live instance.
         */
        private String negativeButtonText = MediaRewardsApplication.getInstance().getString(R.string.button_no);
        private String positiveButtonText = MediaRewardsApplication.getInstance().getString(R.string.button_yes);
        /**
         * Both buttons start hidden; the default labels only appear if the matching
         * hasNegativeButton(true) or hasPositiveButton(true) call turns them on.
         */
        private boolean hasNegativeButton = false;
        private boolean hasPositiveButton = false;
        private ButtonClickHandler buttonClickHandler = null;
        private String badgeText = null;
        private RewardsMultiplier multiplier;

        public Builder() {
            super(Type.NOTIFICATION);
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder negativeButtonText(String negativeButtonText) {
            // Setting a label also shows the button. Order matters: negativeButtonText("Cancel")
            // then hasNegativeButton(false) hides it, while the reverse order leaves it shown.
            this.negativeButtonText = negativeButtonText;
            this.hasNegativeButton = true;
            return this;
        }

        public Builder positiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            this.hasPositiveButton = true;
            return this;
        }

        public Builder hasNegativeButton(boolean hasNegativeButton) {
            this.hasNegativeButton = hasNegativeButton;
            return this;
        }

        public Builder hasPositiveButton(boolean hasPositiveButton) {
            this.hasPositiveButton = hasPositiveButton;
            return this;
        }

        public Builder buttonClickHandler(ButtonClickHandler buttonClickHandler) {
            this.buttonClickHandler = buttonClickHandler;
            return this;
        }

        public Builder badgeText(String badgeText) {
            this.badgeText = badgeText;
            return this;
        }

        public Builder multiplier(RewardsMultiplier multiplier) {
            this.multiplier = multiplier;
            return this;
        }

        public NotificationItem build() {
            return new NotificationItem(this);
        }
    }

    /**
     * One callback per button, each passed an int position.
     */
    public interface ButtonClickHandler {
        void onNegativeButtonClick(int position);
        void onPositiveButtonClick(int position);
    }
}

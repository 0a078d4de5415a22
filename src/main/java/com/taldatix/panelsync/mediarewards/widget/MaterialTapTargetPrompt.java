package com.taldatix.panelsync.mediarewards.widget;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * An onboarding prompt: a circle around a target view with a title and a text, hidden by a tap.
 * Drawing and touch handling are done by the material-tap-target-prompt library; this class keeps
 * the builder and hide listener that OnboardingHelper is written against.
 */
public class MaterialTapTargetPrompt {

    private final uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt;

    private MaterialTapTargetPrompt(uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt) {
        this.prompt = prompt;
    }

    public void show() {
        prompt.show();
    }

    /**
     * Hides the prompt without a tap: only onHidePromptComplete follows, so the prompt is not
     * counted as seen.
     */
    public void dismiss() {
        prompt.dismiss();
    }

    public interface OnHidePromptListener {
        /**
         * The user tapped the target or outside the prompt, and it starts to hide. The library
         * reports no touch event, so event is null.
         */
        void onHidePrompt(MotionEvent event, boolean tappedTarget);

        /**
         * The prompt is gone from the screen.
         */
        void onHidePromptComplete();
    }

    public static class Builder {
        private final Activity activity;
        private final uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder builder;

        public Builder(Activity activity) {
            this.activity = activity;
            this.builder = new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);
        }

        public Builder setTarget(View target) {
            builder.setTarget(target);
            return this;
        }

        public Builder setPrimaryText(String text) {
            builder.setPrimaryText(text);
            return this;
        }

        public Builder setSecondaryText(String text) {
            builder.setSecondaryText(text);
            return this;
        }

        public Builder setFocalColor(int color) {
            builder.setFocalColour(color);
            return this;
        }

        public Builder setPrimaryTextTypeface(Typeface typeface) {
            builder.setPrimaryTextTypeface(typeface);
            return this;
        }

        public Builder setSecondaryTextTypeface(Typeface typeface) {
            builder.setSecondaryTextTypeface(typeface);
            return this;
        }

        public Builder setBackgroundColorFromRes(int colorRes) {
            builder.setBackgroundColour(ContextCompat.getColor(activity, colorRes));
            return this;
        }

        public Builder setIconDrawableColorFilterFromRes(int colorRes) {
            builder.setIconDrawableColourFilter(ContextCompat.getColor(activity, colorRes));
            return this;
        }

        public Builder setIconDrawableTintMode(PorterDuff.Mode mode) {
            builder.setIconDrawableTintMode(mode);
            return this;
        }

        /**
         * A back press is reported by the library as a press outside the prompt as well, so it
         * needs no case of its own.
         */
        public Builder setOnHidePromptListener(OnHidePromptListener listener) {
            builder.setPromptStateChangeListener((prompt, state) -> {
                switch (state) {
                    case uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.STATE_FOCAL_PRESSED:
                        listener.onHidePrompt(null, true);
                        break;
                    case uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED:
                        listener.onHidePrompt(null, false);
                        break;
                    case uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.STATE_FINISHED:
                    case uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.STATE_DISMISSED:
                        listener.onHidePromptComplete();
                        break;
                    default:
                        break;
                }
            });
            return this;
        }

        /**
         * Null when the prompt lacks a target or a primary text.
         */
        public MaterialTapTargetPrompt create() {
            uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt created = builder.create();
            return created == null ? null : new MaterialTapTargetPrompt(created);
        }
    }
}

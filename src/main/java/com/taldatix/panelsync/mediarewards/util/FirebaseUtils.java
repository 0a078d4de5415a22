/*
 * Sends analytics events to Firebase by name. Each FirebaseEvent holds a fixed event string, and
 * logFirebaseEvent can append an underscore and extra text before logging the event with no
 * parameters. A null context only produces an error log.
 */
package com.taldatix.panelsync.mediarewards.util;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class FirebaseUtils {

    private FirebaseUtils() { }



    public static void logFirebaseEvent(Context context, FirebaseEvent event) {
        logFirebaseEvent(context, event, null);
    }

    public static void logFirebaseEvent(Context context, FirebaseEvent event, String additionalInfo) {
        if (context != null) {

            StringBuilder analyticsEventName = new StringBuilder();
            analyticsEventName.append(event.getEventName());

            // Example: EMAIL_SIGN_IN_FAIL with "timeout" logs "bm_sign_in_email_fail_timeout";
            // with null extra info the base name is logged alone.
            if (additionalInfo != null) {
                analyticsEventName.append("_");
                analyticsEventName.append(additionalInfo);
            }

            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            analytics.logEvent(analyticsEventName.toString(), null);
        } else {
            Log.e("Sign in", "Could not get context for analytics events");
        }
    }

    /**
     * The constant names are only for callers; the string passed to each constructor is what
     * reaches analytics.
     */
    public enum FirebaseEvent {

        GOOGLE_SIGN_IN("bm_sign_in_google"),
        GOOGLE_SIGN_IN_START("bm_sign_in_google_start"),
        GOOGLE_SIGN_IN_SUCCESS("bm_sign_in_google_success"),
        GOOGLE_SIGN_IN_FAIL("bm_sign_in_google_fail"),

        EMAIL_SIGN_IN("bm_sign_in_email"),
        EMAIL_SIGN_UP("bm_sign_up_email"),
        QR_SCAN("qr_scan"),
        EMAIL_SIGN_UP_FAIL("bm_sign_up_email_fail"),
        EMAIL_SIGN_IN_START("bm_sign_in_email_start"),
        EMAIL_SIGN_IN_SUCCESS("bm_sign_in_email_success"),
        EMAIL_SIGN_IN_FAIL("bm_sign_in_email_fail");

        private final String eventName;

        FirebaseEvent(String eventName) {
            this.eventName = eventName;
        }

        /**
         * Private, but logFirebaseEvent can still call it because the enum is nested in the same
         * class.
         */
        private String getEventName() {
            return eventName;
        }

    }

}

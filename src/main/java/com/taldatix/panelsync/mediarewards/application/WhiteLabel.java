/*
 * Resolves the display strings for onboarding, permission and feature actions, app states, the
 * foreground notification, multipliers, instructions and the sleep screen. Each getter builds a
 * "whitelabel." key and looks it up in the configuration map given to of(). When that lookup
 * returns null, the getter falls back to a default from the static tables, which are built once
 * from Android string resources. State-based getters first turn the AppKitState into a key suffix
 * through getStateKey, which also reads feature flags from the same map. An instance holds nothing
 * but that map, so every result reflects the map's contents at call time.
 */
package com.taldatix.panelsync.mediarewards.application;

import android.util.Log;

import com.taldatix.panelsync.Action;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.SuspendedState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quanodor.appkit.AppKitState;

/**
 * Instances can only be created through of(); the static default tables are shared by every
 * instance.
 */
public final class WhiteLabel {

    /**
     * Register defaults are keyed by step name ("welcome", "register", "done"): the titles are
     * fixed literals, and the texts all come from one placeholder resource.
     */
    private static final Map<String, String> defaultRegisterTitles = new HashMap<>();
    private static final Map<String, String> defaultRegisterTexts = new HashMap<>();

    /**
     * Intro defaults are keyed by the step name that callers pass to getIntroTitle and
     * getIntroText.
     */
    private static final Map<String, String> defaultIntroTitles = new HashMap<>();
    private static final Map<String, String> defaultIntroTexts = new HashMap<>();

    /**
     * Action defaults are keyed by Permission and Feature key() values in one shared map, because
     * getActionTitle and getActionText look up only action.key().
     */
    private static final Map<String, String> defaultActionTitles = new HashMap<>();
    private static final Map<String, String> defaultActionTexts = new HashMap<>();

    /**
     * State defaults are keyed by the strings getStateKey builds with reasons enabled, such as
     * "inactive_sleep" or "suspended_indefinitely".
     */
    private static final Map<String, String> defaultStateTitles = new HashMap<>();
    private static final Map<String, String> defaultStateTexts = new HashMap<>();
    private static final Map<String, String> defaultStateActions = new HashMap<>();
    /**
     * Keyed by the bare lower-case state name, optionally suffixed with "_location" or
     * "_permission", as built in getForegroundNotificationText.
     */
    private static final Map<String, String> defaultForegroundNotificationActions = new HashMap<>();

    /**
     * Multiplier defaults are keyed by Feature key(); a feature missing from a map makes the
     * matching getter return null unless the configuration supplies the string.
     */
    private static final Map<String, String> defaultMultiplierTitles = new HashMap<>();
    private static final Map<String, String> defaultMultiplierTexts = new HashMap<>();

    /**
     * These lists are ordered, and the titles and texts are paired by index, so entries must be
     * added to both lists in the same order.
     */
    private static final List<String> defaultInstructionTitles = new ArrayList<>();
    private static final List<String> defaultInstructionTexts = new ArrayList<>();

    /**
     * These are assigned exactly once in the static block, which the final modifier requires.
     */
    private static final String defaultSleepTitle;
    private static final String defaultSleepText;

    static {
        // This block runs at class initialization and calls MediaRewardsApplication.getInstance(),
        // so that instance must exist before WhiteLabel is first touched. Every resource string is
        // resolved once here, in the locale current at that moment.
        defaultRegisterTitles.put("welcome", "Welcome");
        defaultRegisterTitles.put("register", "Register");
        defaultRegisterTitles.put("done", "Done");

        // All three register steps share the same default text resource.
        defaultRegisterTexts.put("welcome", MediaRewardsApplication.getInstance().getString(R.string.lipsum_short));
        defaultRegisterTexts.put("register", MediaRewardsApplication.getInstance().getString(R.string.lipsum_short));
        defaultRegisterTexts.put("done", MediaRewardsApplication.getInstance().getString(R.string.lipsum_short));

        // The intro keys defined here must match the step names callers pass to getIntroTitle and
        // getIntroText.
        defaultIntroTitles.put("welcome", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_welcome_title));
        defaultIntroTitles.put("user_info", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_user_title));
        defaultIntroTitles.put("record", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_record_title));
        defaultIntroTitles.put("location", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_location_title));
        defaultIntroTitles.put("app_activity", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_app_activity_title));

        defaultIntroTitles.put("done", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_done_title));

        defaultIntroTexts.put("welcome", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_welcome_text));
        defaultIntroTexts.put("user_info", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_user_text));
        defaultIntroTexts.put("record", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_record_text));
        defaultIntroTexts.put("location", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_location_text));
        defaultIntroTexts.put("app_activity", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_app_activity_text));

        defaultIntroTexts.put("done", MediaRewardsApplication.getInstance().getString(R.string.white_label_intro_done_text));

        // The doze entries reuse general doze resources rather than white_label_ ones.
        defaultActionTitles.put(Permission.RECORD.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_record_title));
        defaultActionTitles.put(Permission.LOCATION.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_location_title));
        defaultActionTitles.put(Permission.APP_ACTIVITY.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_app_activity_title));
        defaultActionTitles.put(Permission.DOZE.key(), MediaRewardsApplication.getInstance().getString(R.string.doze_mode_title));

        defaultActionTitles.put(Feature.PROTECTED_APP.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_protected_app_title));
        defaultActionTitles.put(Feature.APP_VERSION.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_app_version_title));
        defaultActionTitles.put(Feature.USER_INFO.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_user_info_title));
        defaultActionTitles.put(Feature.USER_ATTRIBUTE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_user_extended_info_title));
        defaultActionTitles.put(Feature.INVITE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_invite_title));

        defaultActionTexts.put(Permission.RECORD.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_record_text));
        defaultActionTexts.put(Permission.LOCATION.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_location_text));
        defaultActionTexts.put(Permission.APP_ACTIVITY.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_app_activity_text));
        defaultActionTexts.put(Permission.DOZE.key(), MediaRewardsApplication.getInstance().getString(R.string.doze_mode_description));

        defaultActionTexts.put(Feature.PROTECTED_APP.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_protected_app_text));
        defaultActionTexts.put(Feature.APP_VERSION.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_app_version_text));
        defaultActionTexts.put(Feature.USER_INFO.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_user_info_text));
        defaultActionTexts.put(Feature.USER_ATTRIBUTE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_user_extended_info_text));
        defaultActionTexts.put(Feature.INVITE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_action_invite_text));

        // These key strings must match what getStateKey produces. A key that is not listed makes
        // getStateTitle return null when the configuration has no override.
        defaultStateTitles.put("ready", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_ready_title));
        defaultStateTitles.put("inactive", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_title));
        defaultStateTitles.put("inactive_hold", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_hold_title));
        defaultStateTitles.put("inactive_manual", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_manual_title));
        defaultStateTitles.put("inactive_sleep", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_sleep_title));
        defaultStateTitles.put("inactive_permission", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_no_permission_title));
        defaultStateTitles.put("inactive_offline", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_offline_title));
        defaultStateTitles.put("inactive_playback", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_playback_title));
        defaultStateTitles.put("inactive_bluetooth", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_bluetooth_title));
        defaultStateTitles.put("inactive_headset", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_headset_title));
        defaultStateTitles.put("active", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_title));
        defaultStateTitles.put("active_hold", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_hold_title));
        defaultStateTitles.put("active_manual", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_manual_title));
        defaultStateTitles.put("suspended", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_suspended_title));
        defaultStateTitles.put("suspended_indefinitely", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_suspended_indefinitely_title));

        // This list uses the same key set as defaultStateTitles, so a title and a text resolve for
        // each state key.
        defaultStateTexts.put("ready", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_ready_text));
        defaultStateTexts.put("inactive", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_text));
        defaultStateTexts.put("inactive_manual", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_manual_text));
        defaultStateTexts.put("inactive_hold", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_hold_text));
        defaultStateTexts.put("inactive_sleep", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_sleep_text));
        defaultStateTexts.put("inactive_permission", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_no_permission_text));
        defaultStateTexts.put("inactive_offline", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_offline_text));
        defaultStateTexts.put("inactive_playback", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_playback_text));
        defaultStateTexts.put("inactive_bluetooth", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_bluetooth_text));
        defaultStateTexts.put("inactive_headset", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_headset_text));
        defaultStateTexts.put("active", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_text));
        defaultStateTexts.put("active_hold", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_hold_text));
        defaultStateTexts.put("active_manual", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_manual_text));
        defaultStateTexts.put("suspended", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_suspended_text));
        defaultStateTexts.put("suspended_indefinitely", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_suspended_indefinitely_text));

        // There is no "inactive_sleep" entry here, so for that key getStateAction returns null
        // unless the configuration supplies "whitelabel.state_inactive_sleep.action".
        defaultStateActions.put("ready", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_ready_button));
        defaultStateActions.put("inactive", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_button));
        defaultStateActions.put("inactive_hold", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_hold_button));
        defaultStateActions.put("inactive_manual", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_manual_button));
        defaultStateActions.put("inactive_permission", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_no_permission_button));
        // The offline, playback, bluetooth and headset variants all reuse the generic inactive
        // button string.
        defaultStateActions.put("inactive_offline", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_button));
        defaultStateActions.put("inactive_playback", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_button));
        defaultStateActions.put("inactive_bluetooth", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_button));
        defaultStateActions.put("inactive_headset", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_inactive_button));
        defaultStateActions.put("active", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_button));
        defaultStateActions.put("active_hold", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_hold_button));
        defaultStateActions.put("active_manual", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_active_manual_button));
        defaultStateActions.put("suspended", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_suspended_button));
        defaultStateActions.put("suspended_indefinitely", MediaRewardsApplication.getInstance().getString(R.string.white_label_state_suspended_indefinitely_button));

        // The plain keys cover the bare state names; the "_location" and "_permission" variants
        // match the suffixes added in getForegroundNotificationText.
        defaultForegroundNotificationActions.put("locked", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_locked_text));
        defaultForegroundNotificationActions.put("authenticated", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_authenticated_text));
        defaultForegroundNotificationActions.put("suspended", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_suspended_text));
        defaultForegroundNotificationActions.put("inactive", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_inactive_text));
        defaultForegroundNotificationActions.put("active", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_active_text));
        defaultForegroundNotificationActions.put("locked_location", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_locked_location_text));
        defaultForegroundNotificationActions.put("authenticated_location", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_authenticated_location_text));
        defaultForegroundNotificationActions.put("suspended_location", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_suspended_location_text));
        defaultForegroundNotificationActions.put("inactive_location", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_inactive_location_text));
        defaultForegroundNotificationActions.put("active_location", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_active_location_text));
        defaultForegroundNotificationActions.put("suspended_permission", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_suspended_permission_text));
        defaultForegroundNotificationActions.put("inactive_permission", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_inactive_permission_text));
        defaultForegroundNotificationActions.put("active_permission", MediaRewardsApplication.getInstance().getString(R.string.white_label_foreground_notification_active_permission_text));

        // APP_VERSION has a default title here but no default text in the next map.
        defaultMultiplierTitles.put(Feature.APP_ACTIVITY_INFO.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_app_activity_info_title));
        defaultMultiplierTitles.put(Feature.INTERNAL_APP.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_internal_app_title));
        defaultMultiplierTitles.put(Feature.MONITOR.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_monitor_title));
        defaultMultiplierTitles.put(Feature.GEOFENCE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_geofences_title));
        defaultMultiplierTitles.put(Feature.LOCATION_INFO.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_location_info_title));
        defaultMultiplierTitles.put(Feature.APP_VERSION.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_app_version_title));
        defaultMultiplierTitles.put(Feature.USER_INFO.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_user_info_title));
        defaultMultiplierTitles.put(Feature.USER_ATTRIBUTE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_user_extended_info_title));
        defaultMultiplierTitles.put(Feature.INVITE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_invite_title));

        defaultMultiplierTexts.put(Feature.APP_ACTIVITY_INFO.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_app_activity_info_text));
        defaultMultiplierTexts.put(Feature.INTERNAL_APP.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_internal_app_text));
        defaultMultiplierTexts.put(Feature.MONITOR.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_monitor_text));
        defaultMultiplierTexts.put(Feature.GEOFENCE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_geofences_text));
        defaultMultiplierTexts.put(Feature.LOCATION_INFO.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_location_info_text));
        defaultMultiplierTexts.put(Feature.USER_INFO.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_user_info_text));
        defaultMultiplierTexts.put(Feature.USER_ATTRIBUTE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_user_extended_info_text));
        defaultMultiplierTexts.put(Feature.INVITE.key(), MediaRewardsApplication.getInstance().getString(R.string.white_label_multiplier_invite_text));

        // The order of these adds sets the order in which default instructions appear, ahead of
        // any configured ones.
        defaultInstructionTitles.add(MediaRewardsApplication.getInstance().getString(R.string.white_label_instruction_prize_title));
        defaultInstructionTitles.add(MediaRewardsApplication.getInstance().getString(R.string.white_label_instruction_rank_title));
        defaultInstructionTitles.add(MediaRewardsApplication.getInstance().getString(R.string.white_label_instruction_extra_prizes_title));

        defaultInstructionTexts.add(MediaRewardsApplication.getInstance().getString(R.string.white_label_instruction_prize_text));
        defaultInstructionTexts.add(MediaRewardsApplication.getInstance().getString(R.string.white_label_instruction_rank_text));
        defaultInstructionTexts.add(MediaRewardsApplication.getInstance().getString(R.string.white_label_instruction_extra_prizes_text));

        // These are single strings rather than maps because the sleep screen takes no key.
        defaultSleepTitle = MediaRewardsApplication.getInstance().getString(R.string.white_label_sleep_title);
        defaultSleepText = MediaRewardsApplication.getInstance().getString(R.string.white_label_sleep_text);
    }

    /**
     * This factory wraps the given map without validating it; a null map only fails later, on the
     * first getter call.
     */
    public static WhiteLabel of(Map<String, String> configurationMap) {
        return new WhiteLabel(configurationMap);
    }

    /**
     * This holds flat "whitelabel.*" overrides plus the flags that MRConfiguration reads from the
     * same map.
     */
    private final Map<String, String> configuration;

    private WhiteLabel(Map<String, String> configurationMap) {

        // The map is stored by reference, not copied, so later changes to it are visible to every
        // getter.
        configuration = configurationMap;
    }

    public String getRegisterTitle(String key) {

        // For example, key "welcome" looks up "whitelabel.register_welcome.title"; a key absent
        // from both the configuration and the defaults yields null.
        String title = configuration.get(String.format("whitelabel.register_%s.title", key));

        // Only a null lookup falls back to the default, so a configured empty string is returned
        // as-is.
        return title == null ? defaultRegisterTitles.get(key) : title;
    }

    public String getRegisterText(String key) {

        String text = configuration.get(String.format("whitelabel.register_%s.text", key));

        return text == null ? defaultRegisterTexts.get(key) : text;
    }

    public String getIntroTitle(String key) {

        // The configured intro title wins, and a missing value falls back to defaultIntroTitles
        // under the same bare key.
        String title = configuration.get(String.format("whitelabel.intro_%s.title", key));

        return title == null ? defaultIntroTitles.get(key) : title;
    }

    public String getIntroText(String key) {

        // This follows the same override-then-default pattern as getIntroTitle, using the ".text"
        // suffix.
        String text = configuration.get(String.format("whitelabel.intro_%s.text", key));

        return text == null ? defaultIntroTexts.get(key) : text;
    }

    public String getActionTitle(Action action) {

        // action.key() is evaluated twice, once for the configured key and once for the default
        // lookup; both must refer to the same key.
        String title = configuration.get(String.format("whitelabel.action_%s.title", action.key()));

        return title == null ? defaultActionTitles.get(action.key()) : title;
    }

    public String getActionText(Action action) {

        // This follows the same override-then-default pattern as getActionTitle, using the ".text"
        // suffix.
        String text = configuration.get(String.format("whitelabel.action_%s.text", action.key()));

        return text == null ? defaultActionTexts.get(action.key()) : text;
    }

    public String getStateTitle(AppKitState state) {

        // With reasons enabled, an inactive state with hold-to-match on gives "inactive_hold", so
        // the lookup is "whitelabel.state_inactive_hold.title".
        String key = getStateKey(state);
        String title = configuration.get(String.format("whitelabel.state_%s.title", key));

        return title == null ? defaultStateTitles.get(key) : title;
    }

    public String getStateText(AppKitState state) {

        // This uses the same reason-aware key as getStateTitle, so a title and its text always
        // describe the same variant.
        String key = getStateKey(state);
        String text = configuration.get(String.format("whitelabel.state_%s.text", key));

        return text == null ? defaultStateTexts.get(key) : text;
    }

    public String getForegroundNotificationText(AppKitState state, boolean isLocationCustomMessage) {

        // Reasons are disabled here, so the key is just the lower-case state name, for example
        // "inactive". The suffixes below are the only variants this method recognises.
        String key = getStateKey(state, false);
        
        // The location suffix takes precedence: if location messages are enabled and the caller
        // asks for one, "_permission" is never added, even when permission was rejected.
        if(MRConfiguration.of(configuration).isLocationForegroundMessageEnabled() && isLocationCustomMessage){
            key += "_location";
        } else if(isPermissionDenied(state)){
            // For example, an inactive state whose reject reasons include PERMISSION, with no
            // location message requested, becomes "inactive_permission".
            key += "_permission";
        }

        // The configured text is looked up with the suffixed key, for example
        // "whitelabel.foreground_notification_active_location.text".
        String text = configuration.get(String.format("whitelabel.foreground_notification_%s.text", key));
        String textReplacement = defaultForegroundNotificationActions.get(key);

        // This logs the resolved key at debug level under the "MediaRewards" tag.
        Log.d("MediaRewards", "State: " + key);

        if(text == null){

            // Unlike the other getters, this one never returns null: with no override and no
            // default for the key, it returns an empty string.
            text = textReplacement != null ? textReplacement : "";
        }
        return text;
    }

    public String getStateAction(AppKitState state) {

        String key = getStateKey(state);
        // The configuration suffix here is ".action", while the fallback map is
        // defaultStateActions.
        String action = configuration.get(String.format("whitelabel.state_%s.action", key));

        return action == null ? defaultStateActions.get(key) : action;
    }

    public String getMultiplierTitle(Feature feature) {

        // The configured multiplier title wins; otherwise the default is looked up by the same
        // feature key.
        String title = configuration.get(String.format("whitelabel.multiplier_%s.title", feature.key()));

        return title == null ? defaultMultiplierTitles.get(feature.key()) : title;
    }

    public String getMultiplierText(Feature feature) {

        // For APP_VERSION with no override, this returns null because defaultMultiplierTexts has
        // no entry for it.
        String text = configuration.get(String.format("whitelabel.multiplier_%s.text", feature.key()));

        return text == null ? defaultMultiplierTexts.get(feature.key()) : text;
    }

    /**
     * The list starts with the defaults, unless the replace flag drops them, and then appends any
     * configured instructions.
     */
    public List<String> getInstructionTitles() {

        List<String> result = new ArrayList<>();

        // Boolean.parseBoolean returns true only for "true" in any letter case; an absent or other
        // value keeps the defaults.
        if(!Boolean.parseBoolean(configuration.get("whitelabel.instruction.replace"))) {

            result.addAll(defaultInstructionTitles);
        }

        // Without a count, no configured instructions are appended, even if
        // "whitelabel.instruction_0.title" exists.
        String instructionCountString = configuration.get("whitelabel.instruction.count");

        if(instructionCountString != null) {

            // A non-numeric count makes Integer.parseInt throw NumberFormatException out of this
            // getter. A count of zero or less adds nothing.
            int instructionCount = Integer.parseInt(instructionCountString);

            // Configured entries are indexed from 0. For example, with no replace flag and a count
            // of "2", the result has 5 entries: 3 defaults followed by instruction_0 and
            // instruction_1.
            for(int i = 0; i < instructionCount; i++) {

                String title = configuration.get(String.format("whitelabel.instruction_%s.title", String.valueOf(i)));

                // A missing index adds an empty string rather than skipping it, so the list length
                // stays in step with getInstructionTexts.
                result.add(title == null ? "" : title);
            }
        }

        return result;
    }

    public List<String> getInstructionTexts() {

        // This mirrors getInstructionTitles, with the same replace flag and count, so the titles
        // and texts line up index for index.
        List<String> result = new ArrayList<>();

        if(!Boolean.parseBoolean(configuration.get("whitelabel.instruction.replace"))) {

            result.addAll(defaultInstructionTexts);
        }

        String instructionCountString = configuration.get("whitelabel.instruction.count");

        if(instructionCountString != null) {

            // This throws NumberFormatException on a non-numeric count, as in
            // getInstructionTitles.
            int instructionCount = Integer.parseInt(instructionCountString);

            for(int i = 0; i < instructionCount; i++) {

                // The variable is named title but holds the ".text" value for index i.
                String title = configuration.get(String.format("whitelabel.instruction_%s.text", String.valueOf(i)));

                result.add(title == null ? "" : title);
            }
        }

        return result;
    }

    public String getSleepTitle() {

        // The keys are fixed because there is only one sleep screen; a configured value overrides
        // the default.
        String title = configuration.get("whitelabel.sleep.title");

        return title == null ? defaultSleepTitle : title;
    }

    public String getSleepText() {

        // The configured sleep text wins; otherwise the default loaded in the static block is
        // returned.
        String text = configuration.get("whitelabel.sleep.text");

        return text == null ? defaultSleepText : text;
    }

    private String getStateKey(AppKitState state) {

        // This is the reason-aware form used by the state title, text and action getters.
        return getStateKey(state, true);
    }

    private boolean isPermissionDenied(AppKitState state) {
        // A null result is treated as "not an inactive state", so active and suspended states
        // report false.
        InactiveState inactiveState = InactiveState.TYPE.as(state);

        if(inactiveState != null) {
            // PERMISSION only needs to be one of the reject reasons present; the others are
            // ignored here.
            return inactiveState.getRejectReason().contains(RejectReason.PERMISSION);
        }
        return false;
    }

    // Builds the lookup key from the state name, optionally suffixed with the configured mode or reject reason.
    private String getStateKey(AppKitState state, boolean useReason) {

        // Locale.ROOT keeps the lower-casing independent of the device locale, so keys always
        // match the fixed map entries.
        String key = state.name().toLowerCase(Locale.ROOT);

        // The foreground notification path stops here and adds its own suffixes.
        if(!useReason) {

            return key;
        }

        // A null result means the state is not inactive, and the else branch handles suspended and
        // active states.
        InactiveState inactiveState = InactiveState.TYPE.as(state);

        if(inactiveState != null) {

            Configuration config = new MRConfiguration(configuration);

            // Hold-to-match is checked first, then manual start. Either one suppresses every
            // reject-reason suffix, so a hold-enabled inactive state is "inactive_hold" whatever
            // its reasons.
            if(config.isHoldToMatchEnabled()) {

                key += "_hold";

            } else if(config.isManualStartSupported()) {

                key += "_manual";

            } else {

                // Only the first matching reason is used, in the order PERMISSION, SLEEP, OFFLINE.
                // For example, reasons {SLEEP, PLAYBACK} give "inactive_sleep".
                EnumSet<RejectReason> reasons = inactiveState.getRejectReason();

                if(reasons.contains(RejectReason.PERMISSION)) {

                    key += "_permission";

                } else if(reasons.contains(RejectReason.SLEEP)) {

                    key += "_sleep";

                } else if(reasons.contains(RejectReason.OFFLINE)) {

                    key += "_offline";

                } else if(config.isRejectReasonDisplayed()) {

                    // Playback, bluetooth and headset suffixes are added only when the
                    // reject-reason display flag is on; otherwise the key stays "inactive".
                    if(reasons.contains(RejectReason.PLAYBACK)) {

                        key += "_playback";

                    } else if(reasons.contains(RejectReason.BLUETOOTH)) {

                        key += "_bluetooth";

                    } else if(reasons.contains(RejectReason.HEADSET)) {

                        key += "_headset";
                    }
                }
            }

        } else {

            // until() == 0 marks an indefinite suspension, giving "suspended_indefinitely"; any
            // other value leaves "suspended".
            SuspendedState suspendedState = SuspendedState.TYPE.as(state);

            if(suspendedState != null && suspendedState.until() == 0) {

                key += "_indefinitely";
            }

            // For active states, hold-to-match again takes precedence, but here the second check
            // is manual stop rather than manual start.
            if(ActiveState.TYPE.as(state) != null) {

                // A fresh MRConfiguration is built over the same map in each branch that needs
                // flags; nothing is cached between calls.
                Configuration config = new MRConfiguration(configuration);

                if(config.isHoldToMatchEnabled()) {

                    key += "_hold";

                } else if(config.isManualStopSupported()){

                    key += "_manual";
                }
            }
        }

        // The result is a bare key such as "active_manual"; callers add the "whitelabel.state_"
        // prefix and the field suffix.
        return key;
    }

    public String getProjectLogoUrl(){

        // With no configured logo template, this returns null rather than a default.
        String url = configuration.get("whitelabel.project_logo_url");

        if(url != null){

            // Site, project and panel are read only when a template exists, so these values are
            // not needed when no logo is configured.
            Configuration config = new MRConfiguration(configuration);

            String site = config.getSiteUrl();
            String project = config.getProject();
            String panel = config.getPanel();

            // String.replace substitutes every occurrence. For example,
            // "{site}/logo/{project}.png" with site "s" and project "p" becomes "s/logo/p.png".
            return url
                    .replace("{site}", site)
                    .replace("{project}", project)
                    .replace("{panel}", panel);
        }

        // A null return means no project logo is configured.
        return null;
    }
}

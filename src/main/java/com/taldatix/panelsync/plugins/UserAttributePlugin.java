/*
 * Tracks the user's attribute answers for the user attribute feature and derives from them how
 * complete those answers are. Attributes arrive either from write messages, which merge into the
 * map by key id, or from a read request made on activation and on service, which replaces the map.
 * Each change stores in the provider the fraction of attributes that have a selected value. When
 * the provider has no explicit tracking flag, that fraction also decides availability and the
 * rewards multiplier: with every attribute answered, tracking counts as enabled.
 */
package com.taldatix.panelsync.plugins;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.UserAttributeValue;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.message.UserAttributeReadMessage;
import com.taldatix.panelsync.message.UserAttributeWriteMessage;
import com.taldatix.panelsync.provider.UserAttributeProvider;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.RegistrationLifecycle;

@MessageRegistrations(
    value = {
        @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = UserAttributeWriteMessage.class),
        @MessageRegistration(lifecycle = RegistrationLifecycle.SERVICE, value = RewardsMessage.class)
    }
)
public class UserAttributePlugin extends FeaturePlugin {
    @Nullable
    private UserAttributeProvider userAttributeProvider;
    // Keyed by each attribute's key id and created empty in onCreate, so the methods that assert
    // it is non-null need onCreate to have run first.
    @Nullable
    private Map<Long, UserAttribute> userAttributes;

    // Counts an attribute once if any of its values has a selection. With four attributes of which
    // three have a selected value, the ratio is 3 / 4 = 0.75; an empty map gives 1.0.
    private float computeSelectedRatio() {
        assert(userAttributes != null);

        if (userAttributes.isEmpty()) {
            return 1.0f;
        }

        int selected = 0;

        for (final UserAttribute userAttribute : userAttributes.values()) {
            for (final UserAttributeValue userAttributeValue : userAttribute.getValues()) {
                if (userAttributeValue.getSelected() != null) {
                    // One of the values was selected.
                    selected++;

                    break;
                }
            }
        }

        return ((float) selected) / userAttributes.size();
    }

    private boolean isAllAttributesSelected() {
        // True when every attribute has a selection, and also when no attributes are known.
        return computeSelectedRatio() == 1.0f;
    }

    @Override
    protected boolean isFeatureAvailable() {
        assert(userAttributeProvider != null);
        // An explicit flag from the provider wins. Only an unset flag falls back to the selection
        // state, and anything else reads as unavailable.
        Boolean trackingEnabled = userAttributeProvider.getTrackingEnabled();

        if (trackingEnabled == null && isAllAttributesSelected()) {
            trackingEnabled = true;
        }

        return trackingEnabled != null && trackingEnabled;
    }

    @Override
    protected boolean isBackgroundBlocked() {
        // We only suppress the user attribute prompt in case we have explicitly configured the prompt to be disabled.
        return !Configuration.of(context.getConfiguration()).isUserAttributeFeaturePromptEnabled();
    }

    @Override
    public void onActivate() {
        super.onActivate();

        // Activation reads attributes only when the tracking flag is unset; onService forces a
        // read every time.
        refreshUserAttributes(false);
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate() {
        super.onCreate();

        userAttributeProvider = context.getProvider(UserAttributeProvider.class);
        userAttributes = new HashMap<>();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(@NonNull AppKitMessage<T> message, @Nullable T delegate) throws Exception {
        // The base class sees every message first; its result is ignored, and this method always
        // returns true.
        super.onMessage(message, delegate);

        final UserAttributeWriteMessage userAttributeWriteMessage = UserAttributeWriteMessage.TYPE.as(message);
        final RewardsMessage rewardsMessage = RewardsMessage.TYPE.as(message);

        if (userAttributeWriteMessage != null) {
            addUserAttributes(userAttributeWriteMessage.getUserAttributes());

        } else if (rewardsMessage != null) {
            // Apply the user attribute rewards multiplier.
            final Configuration configuration = Configuration.of(context.getConfiguration());
            final float multiplierRate = configuration.getMultiplierRate(Feature.USER_ATTRIBUTE);

            assert(userAttributeProvider != null);

            Boolean trackingEnabled = userAttributeProvider.getTrackingEnabled();

            if (trackingEnabled == null && isAllAttributesSelected()) {
                trackingEnabled = true;
            }

            // Passes tracking as the enabled value and whether tracking is known, after the same
            // all-selected fallback as isFeatureAvailable. An unset flag with every attribute
            // selected therefore counts as both enabled and known.
            rewardsMessage.apply(new RewardsMultiplier(
                Feature.USER_ATTRIBUTE,
                multiplierRate,
                trackingEnabled != null && trackingEnabled,
                trackingEnabled != null,
                EnumSet.of(Feature.USER_INFO),
                true
            ));
        }

        return true;
    }

    @Override
    public void onService() {
        super.onService();

        refreshUserAttributes(true);
    }

    private void addUserAttributes(List<UserAttribute> userAttributes) {
        assert(userAttributeProvider != null);
        assert(this.userAttributes != null);

        for (final UserAttribute userAttribute : userAttributes) {
            // Entries whose id is already present are replaced, others are kept, and the ratio is
            // recomputed over the merged map.
            this.userAttributes.put(userAttribute.getKey().getId(), userAttribute);
        }

        // Persist the selected ratio.
        userAttributeProvider.setUserAttributeCompletion(computeSelectedRatio());
    }

    @Override
    protected Feature getFeature() {
        return Feature.USER_ATTRIBUTE;
    }

    private void refreshUserAttributes(final boolean forceRefresh) {
        // Refresh user attributes.
        assert(userAttributeProvider != null);

        Boolean trackingEnabled = userAttributeProvider.getTrackingEnabled();

        if (forceRefresh || trackingEnabled == null) {
            context.send(new UserAttributeReadMessage(), new UserAttributeReadMessage.Delegate() {
                @Override
                public void read(@NonNull List<UserAttribute> userAttributes) {
                    // Check the tracking status again now that the attributes have been read.
                    Boolean trackingEnabled = userAttributeProvider.getTrackingEnabled();

                    // The flag is read again when the reply arrives; an unforced read whose flag
                    // has been set by then leaves the stored attributes and ratio untouched.
                    if (forceRefresh || trackingEnabled == null) {
                        assert(UserAttributePlugin.this.userAttributes != null);
                        assert(userAttributeProvider != null);

                        // Replace the stored attributes.
                        UserAttributePlugin.this.userAttributes.clear();

                        for (final UserAttribute userAttribute : userAttributes) {
                            UserAttributePlugin.this.userAttributes.put(userAttribute.getKey().getId(), userAttribute);
                        }

                        // Persist the selected ratio.
                        userAttributeProvider.setUserAttributeCompletion(computeSelectedRatio());
                    }
                }

                @Override
                public void failure(@NonNull String failure) {

                }
            });
        }
    }
}

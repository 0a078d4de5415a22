/*
 * Shows a chain of first-run tap-target prompts for an activity, one after another, and remembers
 * which ones were seen. Activities register an ordered list of factories under "onboarding." plus
 * their class name, and that same name keys both the SharedPreferences set of completed factory
 * keys and the activity's active prompt. showPrompt clears the failure set and starts
 * doShowPrompt, which picks the first factory neither completed nor failed, schedules its prompt
 * and, when it hides, records it and moves on after 250 ms; once no factory is left, the listener
 * runs.
 */
package com.taldatix.panelsync.mediarewards.application;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.SafeRunnable;
import com.taldatix.panelsync.mediarewards.widget.MaterialTapTargetPrompt;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class OnboardingHelper {
    public static final String ONBOARDING_PREFIX = "onboarding.";

    /**
     * A later registration for the same activity class replaces the earlier list.
     */
    private static final ConcurrentMap<String, List<? extends PromptFactory>> FACTORIES = new ConcurrentHashMap<>();
    /**
     * Weak references keep this map from holding prompts alive; get can return null once a prompt
     * is collected.
     */
    private static final ConcurrentMap<String, WeakReference<MaterialTapTargetPrompt>> ACTIVE_PROMPTS = new ConcurrentHashMap<>();
    /**
     * Keys whose prompt could not be shown during the current run; the set is static, shared by
     * every activity, and cleared only by showPrompt.
     */
    private static Set<String> failedPrompts = new HashSet<>();

    private OnboardingHelper() {
    }

    public static void registerPromptFactories(Activity activity, List<? extends PromptFactory> factories) {
        FACTORIES.put(getName(activity), factories);
    }

    private static String getName(Activity activity) {
        return ONBOARDING_PREFIX + activity.getClass().getName();
    }

    private static boolean doShowPrompt(Activity activity, Runnable listener) {
        return doShowPrompt(activity, 0, listener);
    }

    public static MaterialTapTargetPrompt getActivePrompt(Activity activity) {
        final WeakReference<MaterialTapTargetPrompt> prompt = ACTIVE_PROMPTS.get(getName(activity));

        // Null when no prompt is registered as active or the prompt has been collected.
        return prompt == null ? null : prompt.get();
    }

    public static boolean showPrompt(Activity activity, long initialDelay, Runnable listener) {
        failedPrompts.clear();

        return doShowPrompt(activity, initialDelay, listener);
    }

    private static boolean doShowPrompt(Activity activity, long initialDelay, Runnable listener) {
        final String name = getName(activity);
        final List<? extends PromptFactory> factories = FACTORIES.get(name);
        // Without registered factories the result is false and the listener is not run.
        if (factories == null) {
            return false;
        }

        final SharedPreferences prefs = MediaRewardsApplication.getPreferences();
        final SharedPreferences.Editor editor = prefs.edit();

        final AtomicReference<PromptFactory> factoryRef = new AtomicReference<>();
        // Copies the stored set because the set returned by getStringSet must not be modified; the
        // copy is extended and written back.
        final Set<String> completed = new HashSet<>(prefs.getStringSet(name, new HashSet<>()));

        for (final PromptFactory factory : factories) {
            // List order decides which prompt comes next.
            if (!completed.contains(factory.getKey()) && !failedPrompts.contains(factory.getKey())) {
                factoryRef.set(factory);
                break;
            }
        }

        if (factoryRef.get() != null) {
            final MaterialTapTargetPrompt prompt = factoryRef.get().create(activity, new MaterialTapTargetPrompt.OnHidePromptListener() {
                @Override
                public void onHidePrompt(MotionEvent event, boolean tappedTarget) {
                    // add returns false for a key already present, so the set is written only
                    // once; both tapping the target and dismissing the prompt count as completed.
                    if (completed.add(factoryRef.get().getKey())) {
                        editor.putStringSet(name, completed);
                        editor.apply();
                    }
                }

                @Override
                public void onHidePromptComplete() {
                    ACTIVE_PROMPTS.remove(name);

                    // Chains to the next prompt with a 250 ms delay; the return value is discarded
                    // here.
                    doShowPrompt(activity, 250, listener);
                }
            });

            // A null prompt, such as one whose target view could not be resolved, or a prompt
            // already active for this activity marks the factory as failed; the removal clears the
            // entry whether or not it belonged to this call.
            if (prompt == null || ACTIVE_PROMPTS.putIfAbsent(name, new WeakReference<>(prompt)) != null) {
                ACTIVE_PROMPTS.remove(name);
                failedPrompts.add(factoryRef.get().getKey());

                // The failed key is now excluded, so each retry moves to a later factory and the
                // recursion ends when the list runs out.
                return doShowPrompt(activity, 250, listener);
            }

            // new Handler() binds to the calling thread's Looper, so callers need a thread with
            // one, such as the main thread; the first prompt waits initialDelay and chained ones
            // wait 250 ms.
            new Handler().postDelayed(SafeRunnable.safe(prompt::show), initialDelay);

            return true;
        } else if (listener != null) {
            listener.run();
        }

        return false;
    }

    public interface PromptFactory {
        String getKey();

        MaterialTapTargetPrompt create(Activity activity, MaterialTapTargetPrompt.OnHidePromptListener listener);
    }

    public static final class DefaultPromptFactory implements PromptFactory {
        private final String key;
        private final String title;
        private final String contents;
        private final ViewResolver viewResolver;

        public DefaultPromptFactory(String key, String title, String contents, ViewResolver viewResolver) {
            this.key = key;
            this.title = title;
            this.contents = contents;
            this.viewResolver = viewResolver;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public MaterialTapTargetPrompt create(Activity activity, MaterialTapTargetPrompt.OnHidePromptListener listener) {
            // Returns null when the target view cannot be found, which doShowPrompt treats as a
            // failure.
            if (viewResolver.resolve(activity) != null) {
                final int color;
                // The prompt with key "monitoring_navigation" gets the primary focal color; every
                // other prompt gets white.
                if (getKey().equals("monitoring_navigation")) {
                    color = R.color.primaryColor;
                } else {
                    color = R.color.whiteColor;
                }

                return new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(viewResolver.resolve(activity))
                        .setPrimaryText(title)
                        .setSecondaryText(contents)
                        .setFocalColor(MediaRewardsApplication.getInstance().getResources().getColor(color))
                        .setPrimaryTextTypeface(TypefaceUtils.load(null, activity.getString(R.string.fontMedium)))
                        .setSecondaryTextTypeface(TypefaceUtils.load(null, activity.getString(R.string.fontRegular)))
                        .setBackgroundColorFromRes(R.color.primaryColor)
                        .setIconDrawableColorFilterFromRes(R.color.primaryColor)
                        .setIconDrawableTintMode(PorterDuff.Mode.SRC_ATOP)
                        .setOnHidePromptListener(listener)
                        .create();
            }

            return null;
        }

        public interface ViewResolver {
            View resolve(Activity activity);
        }
    }
}

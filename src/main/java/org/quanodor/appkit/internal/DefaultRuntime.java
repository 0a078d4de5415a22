/*
 * Hosts plugins, providers and delegates, and routes lifecycle pulses, messages, intents,
 * timeouts, memory levels, configuration and state changes to the plugins that registered for
 * them. The constructor fixes the startup order: providers, then the runtime provider's settings
 * and queue, provider configuration, plugins, the create pulse, servicing of plugins whose
 * required names are available, delegates, the initial intent and finally the ready callback. Most
 * work goes through runOnQueue, which runs a task inline on the delegate queue thread and posts it
 * otherwise, routing its exceptions to setError. Each plugin's PluginContextImpl forwards
 * registration calls onto the queue and schedules timeouts through JobScheduler or, for transient
 * ones, through a delayed post checked against a generation counter.
 */
package org.quanodor.appkit.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitBroadcastReceiver;
import org.quanodor.appkit.AppKitDelegate;
import org.quanodor.appkit.AppKitDelegateQueue;
import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitService;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.AppKitSynchronousMessage;
import org.quanodor.appkit.SuppressMessageException;
import org.quanodor.appkit.WakeupJobService;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.ConfigurationListener;
import org.quanodor.appkit.plugin.DeferredRegistration;
import org.quanodor.appkit.plugin.ErrorListener;
import org.quanodor.appkit.plugin.IntentListener;
import org.quanodor.appkit.plugin.IntentRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MemoryListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.RegistrationType;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.plugin.WakeListener;
import org.quanodor.appkit.plugin.WakeRegistration;
import org.quanodor.appkit.provider.ConfigurableProvider;
import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.provider.ProviderContext;
import org.quanodor.appkit.provider.RuntimeProvider;
import org.quanodor.appkit.spi.DelegateLoader;
import org.quanodor.appkit.spi.PluginLoader;
import org.quanodor.appkit.spi.ProviderLoader;

/**
 * Registration sets and maps are plain HashMap and HashSet fields. Apart from the CREATE-lifecycle
 * annotations processed directly in the constructor, they change only inside tasks passed through
 * runOnQueue. A change requested off the queue thread therefore takes effect only when its posted
 * task runs.
 */
public final class DefaultRuntime extends AppKitRuntime {
    private static final String TAG = "AppKit";
    /**
     * Written by the setError task and reset to null at the start of every dispatchToPlugins task,
     * so getError reports the newest error recorded since the latest message dispatch began.
     */
    private AppKitException lastError;
    /**
     * Holds the application context weakly. Once it has been collected, requireContext throws
     * IllegalStateException, so alarm scheduling, job scheduling and createIntent fail with that
     * exception from then on.
     */
    private final WeakReference<Context> contextRef;
    /**
     * In test mode handleError logs instead of throwing, and scheduleAlarm throws when
     * AlarmManager is missing instead of only logging.
     */
    private final boolean testMode;
    /**
     * Enables the Log.d tracing throughout, plus the condition-logging wrapper in
     * PluginContextImpl.changeState.
     */
    private final boolean debugMode;
    /**
     * Read-only view over the map passed to the constructor, shared by every plugin context and
     * provider context.
     */
    private final Map<String, String> environment;
    /**
     * Taken from the Context passed to the constructor. scheduleJob and cancelPending both use it,
     * keyed by each plugin's request code.
     */
    private JobScheduler jobScheduler;
    /**
     * Names currently satisfied, matched against Plugin.getRequirements(). It is a concurrent set
     * because setAvailable and setUnavailable change it on the caller's thread before any queue
     * task runs.
     */
    private final Set<String> availableNames;
    private Map<String, String> configuration;
    /**
     * Backed by an IdentityHashMap, so membership is by reference: two callbacks that are equal
     * but distinct objects are both kept and are removed separately.
     */
    private final Set<RuntimeCallback> runtimeCallbacks;
    private final RuntimeProvider runtimeProvider;
    private final AppKitDelegateQueue delegateQueue;
    /**
     * Kept in load order; getProvider and configureProviders both walk it in that order.
     */
    private final List<Provider> providers;
    /**
     * Caches the provider chosen for each requested type. It is concurrent because getProvider can
     * be reached from plugin code on any thread.
     */
    private final ConcurrentMap<Class<? extends Provider>, Provider> providerInstances;
    private final Set<Class<? extends Plugin>> timeoutRegistrations;
    /**
     * Load order. Every notification loop and every cached message recipient list follows this
     * order.
     */
    private final List<Plugin> plugins;
    /**
     * One instance per exact plugin class; loadPlugins rejects a second entry for the same class.
     * Timeout targets are resolved through this map by class.
     */
    private final Map<Class<? extends Plugin>, Plugin> pluginsByClass;
    private final Set<Class<? extends Plugin>> wakeRegistrations;
    private final Set<Class<? extends Plugin>> activationRegistrations;
    /**
     * A value of true means a wildcard registration for all intents, false means only intents the
     * plugin created itself, and no entry means not registered. dispatchIntentToPlugins reads it
     * that way.
     */
    private final Map<Class<? extends Plugin>, Boolean> intentRegistrations;
    /**
     * Holds the initial intent until the constructor takes it with getAndSet(null). While it is
     * still set, clearTimeoutTarget can strip a stale timeout target from it.
     */
    private final AtomicReference<Intent> pendingIntent;
    /**
     * Uses the same three-way encoding as intentRegistrations: true for all messages, false for
     * the types listed in messageRegistrations, and absent for none.
     */
    private final Map<Class<? extends Plugin>, Boolean> allMessageRegistrations;
    private final Map<Class<? extends Plugin>, Set<Class<? extends AppKitMessage<?>>>> messageRegistrations;
    /**
     * Recipient list per exact message class, built on first dispatch. registerMessages evicts the
     * entries for its types, addMessageWildcard clears the whole cache, and
     * removeMessageRegistration prunes the plugin from every list.
     */
    private final Map<Class<? extends AppKitMessage<?>>, List<Plugin>> messageRecipientCache;

    /**
     * Classes that passed startPlugins. Configuration, memory, state-change and error
     * notifications go only to these. setUnavailable removes a class once its requirements are no
     * longer met.
     */
    private final Set<Class<? extends Plugin>> servicedPlugins;
    /**
     * Registration types a plugin declared it will register later; checkRegistrations skips them.
     * Entries are only ever added.
     */
    private final Map<Class<? extends Plugin>, Set<RegistrationType>> deferredRegistrations;
    private final List<AppKitDelegate> delegates;
    /**
     * Current state. whenStateElse reads it inside queue tasks, and only changeState replaces it.
     */
    private AppKitState state;
    /**
     * Copied once from the runtime provider and returned unchanged by getStartContinuationFlag.
     */
    private final int startFlag;
    /**
     * Providers are loaded and the runtime provider is resolved before delegateQueue is assigned,
     * so those steps cannot use runOnQueue. From configureProviders on, work is queued. On the
     * queue thread it runs inline in constructor order; elsewhere it is posted in that order, so
     * delegate onStart is queued after plugin servicing and whenReady after everything else. The
     * initial intent is taken with getAndSet(null), so it is dispatched exactly once.
     */
    public DefaultRuntime(@NonNull Iterable<PluginLoader> pluginLoaderIterable,
            @NonNull Iterable<ProviderLoader> providerLoaderIterable,
            @NonNull Iterable<DelegateLoader> delegateLoaderIterable,
            @NonNull Context context, @NonNull Map<String, String> environment,
            @Nullable Intent intent, @Nullable Runnable whenReady, boolean testMode, boolean debugMode) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.testMode = testMode;
        this.debugMode = debugMode;
        // An unmodifiable view, not a copy: later changes to the caller's map show through.
        this.environment = Collections.unmodifiableMap(environment);
        this.availableNames = new ConcurrentSkipListSet<>();
        this.runtimeCallbacks = Collections
                .newSetFromMap(new IdentityHashMap<RuntimeCallback, Boolean>());
        providers = new ArrayList<>();
        providerInstances = new ConcurrentHashMap<>();
        plugins = new ArrayList<>();
        pluginsByClass = new HashMap<>();
        servicedPlugins = new HashSet<>();
        delegates = new ArrayList<>();
        deferredRegistrations = new HashMap<>();
        wakeRegistrations = new HashSet<>();
        activationRegistrations = new HashSet<>();
        allMessageRegistrations = new HashMap<>();
        messageRegistrations = new HashMap<>();
        messageRecipientCache = new HashMap<>();
        timeoutRegistrations = new HashSet<>();
        intentRegistrations = new HashMap<>();
        pendingIntent = new AtomicReference<>(intent);
        if (debugMode) {
            Log.d(TAG, "Init.");
        }
        // Load providers.
        loadProviders(providerLoaderIterable);
        // Get the runtime provider and copy its configuration.
        runtimeProvider = getProvider(RuntimeProvider.class);
        // getProvider above throws AppKitException when no loaded provider is a RuntimeProvider,
        // so construction stops there.
        startFlag = runtimeProvider.getStartContinuationFlag();
        // Copied into a new HashMap before wrapping, so later changes inside the runtime
        // provider's map do not alter this snapshot.
        configuration = Collections
                .unmodifiableMap(new HashMap<>(runtimeProvider.getConfiguration()));
        // The initial state comes from the runtime provider; afterwards only changeState replaces
        // it.
        state = runtimeProvider.getState();
        if (debugMode) {
            Log.d(TAG, String.format("State: %s.", state));
        }
        // Get the delegate queue from the runtime provider.
        delegateQueue = runtimeProvider.getDelegateQueue();
        // Get the job scheduler. Used for scheduling timeouts.
        jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Notify providers that they now have a configuration.
        configureProviders();
        // Load plugins.
        loadPlugins(pluginLoaderIterable);
        // Send the create pulse.
        notifyCreate();
        // Satisfy plugin requirements and notify for service as those requirements are met.
        startPlugins();
        // Load delegates.
        loadDelegates(delegateLoaderIterable);
        // Send the start pulse.
        notifyDelegatesStart();
        // Send the pending intent. Use it only this once - then set it null;
        dispatchIntent(pendingIntent.getAndSet(null));
        // Post the ready callback to the delegate queue.
        postToMainThread(whenReady);
    }
    /**
     * Removes only the set entry. A wake task already queued checks the set when it runs, so it is
     * skipped after this removal.
     */
    private void removeWakeRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.unregisterForWakes()", pluginClass.getSimpleName()));
        }
        wakeRegistrations.remove(pluginClass);
    }

    /**
     * The configuration field is replaced, never mutated, so a caller holding an earlier map keeps
     * that older snapshot.
     */
    @Override
    public Map<String, String> getConfiguration() {
        return configuration;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return environment;
    }

    /**
     * Null until setError runs, and reset to null at the start of each message dispatch.
     */
    @Override
    public AppKitException getError() {
        return lastError;
    }

    @Override
    protected int getStartContinuationFlag() {
        return startFlag;
    }

    @Override
    public AppKitState getState() {
        return state;
    }

    /**
     * Asks the delegate queue, which is the same check that runOnQueue and the synchronous send
     * paths rely on.
     */
    @Override
    public boolean isCurrentThread() {
        return requireQueue().isCurrentThread();
    }

    @Override
    public boolean isDebug() {
        return debugMode;
    }

    /**
     * Suspension is handled by the delegate queue; this class only forwards the flag.
     */
    @Override
    public boolean isSuspended() {
        return delegateQueue.isSuspended();
    }

    @Override
    public boolean isTest() {
        return testMode;
    }

    /**
     * A null callback goes to handleError, which throws outside test mode and only logs in test
     * mode. From another thread, the callback is added once the posted task runs, so events
     * handled before then are not reported to it.
     */
    @Override
    public void registerRuntimeCallback(RuntimeCallback callback) {
        if (callback == null) {
            handleError(new AppKitException("Callback must not be null."));
            return;
        }
        runOnQueue(() -> {
            runtimeCallbacks.add(callback);
        });
    }

    /**
     * Always posted, even on the queue thread, so the message reaches plugins only after the
     * current task finishes.
     */
    @Override
    public void send(AppKitMessage<?> message) {
        if (debugMode) {
            Log.d(TAG, String.format("runtime.send(%s)", message));
        }
        sendAsync(message);
    }

    /**
     * Delivered inline. The caller must already be on the queue thread; otherwise handleError is
     * raised and nothing is sent.
     */
    @Override
    public void sendSynchronous(AppKitSynchronousMessage<?> message) {
        if (debugMode) {
            Log.d(TAG, String.format("runtime.sendSynchronous(%s)", message));
        }
        sendSynchronousMessage(message);
    }

    @Override
    public void setSuspended(boolean suspend) {
        delegateQueue.setSuspended(suspend);
    }

    /**
     * Removal is by reference. Callbacks already posted for earlier events still run.
     */
    @Override
    public void unregisterRuntimeCallback(RuntimeCallback callback) {
        if (callback == null) {
            handleError(new AppKitException("Callback must not be null."));
            return;
        }
        runOnQueue(() -> {
            runtimeCallbacks.remove(callback);
        });
    }

    /**
     * Prunes the plugin from each cached list instead of clearing the cache, so lists for other
     * message types stay valid and keep plugin order. Matching is by exact class, the same key
     * used at registration.
     */
    private void removeMessageRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.unregisterForMessages()",
                    pluginClass.getSimpleName()));
        }
        allMessageRegistrations.remove(pluginClass);
        messageRegistrations.remove(pluginClass);
        // Loop through message recipients cache and remove the plugin from any message recipients
        // list.
        for (List<Plugin> plugins : messageRecipientCache.values()) {
            Iterator<Plugin> it = plugins.iterator();
            while (it.hasNext()) {
                Plugin otherPlugin = it.next();
                if (otherPlugin.getClass().equals(pluginClass)) {
                    it.remove();
                }
            }
        }
    }

    // Send the start signal to delegates.
    private void notifyDelegatesStart() {
        for (AppKitDelegate delegate : delegates) {
            runOnQueue(() -> delegate.onStart(this));
        }
    }
    /**
     * In test mode this logs and returns, so callers carry on past the check; that is why the add
     * methods still record a registration after reporting a missing interface. Outside test mode
     * it throws, and inside a queue task wrapSafely turns the throw into setError.
     */
    private void handleError(AppKitException exception) {
        if (testMode) {
            Log.w(TAG, exception);
        } else {
            throw exception;
        }
    }
    /**
     * Walks the plugin class and each superclass, because findAnnotation reads declared
     * annotations only, and unions their types. Example: a base class with
     * DeferredRegistration(WAKE) and a subclass with DeferredRegistration(TIMEOUT) defer both WAKE
     * and TIMEOUT for the subclass.
     */
    private void deferPluginRegistrations(Plugin plugin) {
        Set<RegistrationType> types = new HashSet<>();
        Class<? extends Plugin> pluginClass = plugin.getClass();
        Class<?> currentClass = pluginClass;
        do {
            DeferredRegistration annotation =
                    findAnnotation(currentClass, DeferredRegistration.class);
            if (annotation != null) {
                types.addAll(Arrays.asList(annotation.value()));
            }
            currentClass = currentClass.getSuperclass();
        } while (currentClass != null);
        // Skipped when nothing was found, so no empty entry and no debug line are produced.
        if (!types.isEmpty()) {
            deferRegistration(pluginClass, types.toArray(new RegistrationType[0]));
        }
    }
    /**
     * Outside test mode the missing-interface check throws before the add. In test mode the class
     * is added anyway, and notifyWake later skips it because it is not a WakeListener.
     */
    private void addWakeRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.registerForWakes()",
                    pluginClass.getSimpleName()));
        }
        if (!WakeListener.class.isAssignableFrom(pluginClass)) {
            handleError(new AppKitException(
                    String.format("Plugin %s does not implement WakeListener.",
                            pluginClass.getSimpleName())));
        }
        wakeRegistrations.add(pluginClass);
    }
    /**
     * Pending onActivate or onPassivate tasks check the set when they run, so they are skipped
     * after this removal.
     */
    private void removeActivationRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG , String.format("%s.context.unregisterForActivations()",
                    pluginClass.getSimpleName()));
        }
        activationRegistrations.remove(pluginClass);
    }
    /**
     * Dropping the entry makes dispatchIntentToPlugins skip the plugin, whether it held a wildcard
     * or a plain registration.
     */
    private void removeIntentRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.unregisterForIntents()",
                    pluginClass.getSimpleName()));
        }
        intentRegistrations.remove(pluginClass);
    }
    /**
     * Entry point from outside the runtime. onActivate reaches only the ActivationListeners that
     * are registered when each queued task runs.
     */
    public void activate() {
        notifyActivate();
    }
    /**
     * Mirror of activate, delivering onPassivate instead.
     */
    public void passivate() {
        notifyPassivate();
    }
    /**
     * removeAll returns true only if a name was actually present, so repeated calls do nothing.
     * Plugins whose requirements are no longer all available lose serviced status without any
     * callback, and their registrations stay. Example: with requirements {"net","db"},
     * setUnavailable("db") unservices the plugin; a later setAvailable("db") services it again,
     * rerunning SERVICE annotations and onService.
     */
    private void setUnavailable(String... names) {
        if (availableNames.removeAll(Arrays.asList(names))) {
            runOnQueue(() -> {
                for (Plugin plugin : plugins) {
                    // Requirements are re-read inside the task, so names made available again
                    // before it runs keep the plugin serviced.
                    if (!availableNames.containsAll(Arrays.asList(plugin.getRequirements()))) {
                        servicedPlugins.remove(plugin.getClass());
                    }
                }
            });
        }
    }
    /**
     * Overwrites a plain registration with true and drops its type list. The whole cache is
     * cleared because any message type may now gain this recipient.
     */
    private void addMessageWildcard(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.registerForAllMessages()",
                    pluginClass.getSimpleName()));
        }
        if (!MessageListener.class.isAssignableFrom(pluginClass)) {
            handleError(new AppKitException(
                    String.format("Plugin %s does not implement MessageListener.",
                            pluginClass.getSimpleName())));
        }
        allMessageRegistrations.put(pluginClass, true);
        messageRegistrations.remove(pluginClass);
        messageRecipientCache.clear();
    }
    /**
     * Adds false only when no entry exists, so an existing wildcard stays a wildcard.
     * addIntentWildcard, by contrast, overwrites.
     */
    private void addIntentRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.registerForIntents()",
                    pluginClass.getSimpleName()));
        }
        if (!IntentListener.class.isAssignableFrom(pluginClass)) {
            handleError(new AppKitException(
                    String.format("Plugin %s does not implement IntentListener.",
                            pluginClass.getSimpleName())));
        }
        if (!intentRegistrations.containsKey(pluginClass)) {
            intentRegistrations.put(pluginClass, false);
        }
    }
    /**
     * Does not cancel a scheduled job or a transient timeout. Both check this set when they fire,
     * so onTimeout is skipped.
     */
    private void removeTimeoutRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.unregisterForTimeouts()",
                    pluginClass.getSimpleName()));
        }
        timeoutRegistrations.remove(pluginClass);
    }
    /**
     * Throws instead of returning null, so each caller fails at its first use of a collected
     * context.
     */
    private Context requireContext() {
        Context context = contextRef.get();
        if (context == null) {
            throw new IllegalStateException("Context not available.");
        }
        return context;
    }
    /**
     * Always posted to the queue. The delegate is handed to each recipient's onMessage together
     * with the message.
     */
    @Override
    public <T extends AppKitMessageDelegate> void send(AppKitMessage<T> message, T messageDelegate) {
        if (debugMode) {
            if (messageDelegate == null) {
                Log.d(TAG, String.format("runtime.send(%s)", message));
            } else {
                Log.d(TAG,
                        String.format("runtime.send(%s, %s)", message, messageDelegate.getClass()));
            }
        }
        sendWithDelegate(message, messageDelegate);
    }
    /**
     * Inline delivery with a delegate; it has the same thread requirement as sendSynchronous
     * without one.
     */
    @Override
    public <T extends AppKitMessageDelegate> void sendSynchronous(AppKitSynchronousMessage<T> message,
            T messageDelegate) {
        if (debugMode) {
            Log.d(TAG, String.format("runtime.sendSynchronous(%s, delegate)", message));
        }
        sendSynchronousWithDelegate(message, messageDelegate);
    }
    /**
     * As with the other add methods, test mode records the class even when it lacks
     * ActivationListener; notifyActivate then filters it out with instanceof.
     */
    private void addActivationRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.registerForActivations()",
                    pluginClass.getSimpleName()));
        }
        if (!ActivationListener.class.isAssignableFrom(pluginClass)) {
            handleError(new AppKitException(
                    String.format("Plugin %s does not implement ActivationListener.",
                            pluginClass.getSimpleName())));
        }
        activationRegistrations.add(pluginClass);
    }
    /**
     * The instanceof filter is applied now, and the registration check when each task runs.
     * Serviced status is not consulted.
     */
    private void notifyPassivate() {
        for (Plugin plugin : plugins) {
            if (plugin instanceof ActivationListener) {
                runOnQueue(() -> {
                    if (activationRegistrations.contains(plugin.getClass())) {
                        if (debugMode) {
                            Log.d(TAG, String.format("%s.onPassivate()",
                                    plugin.getClass().getSimpleName()));
                        }
                        ((ActivationListener)plugin).onPassivate();
                    }
                });
            }
        }
    }
    /**
     * Queues one task per plugin, then a final task that checks registrations. Queued in that
     * order, the check sees every class the service tasks added to serviced, including
     * registrations made inside onService. Example: A needs nothing and B needs "x". With nothing
     * available only A is serviced; after setAvailable("x") a second run skips A, services B and
     * checks only B.
     */
    private void startPlugins() {
        List<Class<? extends Plugin>> serviced = new ArrayList<>();
        for (Plugin plugin : plugins) {
            runOnQueue(() -> {
                // Both conditions are re-evaluated when the task runs, so a plugin already
                // serviced is not serviced twice by a rerun.
                if (!isServiced(plugin) && availableNames
                        .containsAll(Arrays.asList(plugin.getRequirements()))) {
                    // SERVICE annotations are registered and deferrals recorded before onService,
                    // so onService already runs with those registrations in place.
                    registerAnnotations(plugin, RegistrationLifecycle.SERVICE);
                    deferPluginRegistrations(plugin);
                    // The class is marked serviced before onService runs, so serviced-gated
                    // notifications triggered from inside onService already reach this plugin.
                    servicedPlugins.add(plugin.getClass());
                    if (plugin instanceof ServiceListener) {
                        if (debugMode) {
                            Log.d(TAG, String.format("%s.onService()",
                                    plugin.getClass().getSimpleName()));
                        }
                        ((ServiceListener)plugin).onService();
                    }
                    serviced.add(plugin.getClass());
                }
            });
        }
        runOnQueue(() -> checkRegistrations(serviced));
    }
    /**
     * addAll returns true only if at least one name was new, and only then is a full startPlugins
     * pass queued. Re-adding names that are all present does nothing.
     */
    private void setAvailable2(String... names) {
        if (availableNames.addAll(Arrays.asList(names))) {
            runOnQueue(this::startPlugins);
        }
    }
    /**
     * Posted even on the queue thread and then run through runOnQueue. The callback therefore runs
     * after work already queued, and its failures go to setError.
     */
    private void postToMainThread(@Nullable Runnable callback) {
        if (callback != null) {
            requireQueue().post(() -> runOnQueue(callback));
        }
    }
    /**
     * A plugin's CREATE annotations are registered before its onCreate task is queued, so those
     * registrations exist by the time onCreate runs. onCreate goes to every LifecycleListener,
     * whether or not its requirements are met.
     */
    private void notifyCreate() {
        for (Plugin plugin : plugins) {
            registerAnnotations(plugin, RegistrationLifecycle.CREATE);
            if (plugin instanceof LifecycleListener) {
                runOnQueue(() -> {
                    if (debugMode) {
                        Log.d(TAG, String.format("%s.onCreate()",
                                plugin.getClass().getSimpleName()));
                    }
                    ((LifecycleListener)plugin).onCreate();
                });
            }
        }
    }
    /**
     * One task handles the whole intent. Boot and package broadcasts fan out onWake, the timeout
     * action targets a single plugin, and every intent is then offered to plugins through
     * dispatchIntentToPlugins. Example: a timeout intent whose TARGET names plugin P calls
     * notifyTimeout(P) and is then offered as an intent to P alone.
     */
    private void dispatchIntent(@Nullable Intent intent) {
        if (intent != null) {
            runOnQueue(() -> {
                String intentAction = intent.getAction();
                // An intent without an action skips the switch but is still offered to plugins.
                if (intentAction != null) {
                    switch (intentAction) {
                    case Intent.ACTION_BOOT_COMPLETED:
                    case Intent.ACTION_LOCKED_BOOT_COMPLETED:
                    case Intent.ACTION_MY_PACKAGE_REPLACED:
                    case Intent.ACTION_PACKAGE_ADDED:
                    case Intent.ACTION_PACKAGE_REPLACED:
                        notifyWake();
                        break;
                    case "appkit.intent.action.TIMEOUT":
                        String className = intent.getStringExtra("appkit.intent.extra.TARGET");
                        // A timeout intent whose TARGET was removed by clearTimeoutTarget skips
                        // notifyTimeout here.
                        if (className != null) {
                            try {
                                // Any failure to load the class is logged and dropped. The cast is
                                // unchecked, so a loadable class that is not a plugin simply finds
                                // no entry in notifyTimeout.
                                notifyTimeout((Class<? extends Plugin>)Class.forName(className));
                            } catch (Exception e) {
                                Log.w(TAG, "Cannot reconstruct timeout target: " + className);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                // Runs in the same task after the wake or timeout notifications, which execute
                // inline because this code is already on the queue thread.
                dispatchIntentToPlugins(intent);
            });
        }
    }
    /**
     * Sets true even over an existing plain registration, widening it to every intent.
     */
    private void addIntentWildcard(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.registerForAllIntents()",
                    pluginClass.getSimpleName()));
        }
        if (!IntentListener.class.isAssignableFrom(pluginClass)) {
            handleError(new AppKitException(
                    String.format("Plugin %s does not implement IntentListener.",
                            pluginClass.getSimpleName())));
        }
        intentRegistrations.put(pluginClass, true);
    }
    /**
     * Registration is checked inside each task, so an unregistration processed earlier on the
     * queue suppresses the wake.
     */
    private void notifyWake() {
        for (Plugin plugin : plugins) {
            if (plugin instanceof WakeListener) {
                runOnQueue(() -> {
                    if (wakeRegistrations.contains(plugin.getClass())) {
                        if (debugMode) {
                            Log.d(TAG, String.format("%s.onWake()",
                                    plugin.getClass().getSimpleName()));
                        }
                        ((WakeListener)plugin).onWake();
                    }
                });
            }
        }
    }
    /**
     * Like the other add methods, test mode records the class even without TimeoutListener;
     * notifyTimeout then filters it out with instanceof.
     */
    private void addTimeoutRegistration(Class<? extends Plugin> pluginClass) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.registerForTimeouts()",
                    pluginClass.getSimpleName()));
        }
        if (!TimeoutListener.class.isAssignableFrom(pluginClass)) {
            handleError(new AppKitException(
                    String.format("Plugin %s does not implement TimeoutListener.",
                            pluginClass.getSimpleName())));
        }
        timeoutRegistrations.add(pluginClass);
    }
    /**
     * Every name must be present; an empty argument list returns true.
     */
    private boolean isAvailable(String... names) {
        return availableNames.containsAll(Arrays.asList(names));
    }
    /**
     * Servicing is tracked per class, matching the one-instance-per-class rule that loadPlugins
     * enforces.
     */
    private boolean isServiced(Plugin plugin) {
        return servicedPlugins.contains(plugin.getClass());
    }
    /**
     * Looks up the exact class. An unknown class yields null, which fails the instanceof test, so
     * nothing happens. Timeout registration is checked only when the task runs.
     */
    private void notifyTimeout(Class<? extends Plugin> timeoutTarget) {
        Plugin plugin = pluginsByClass.get(timeoutTarget);
        if (plugin instanceof TimeoutListener) {
            runOnQueue(() -> {
                if (timeoutRegistrations.contains(plugin.getClass())) {
                    if (debugMode) {
                        Log.d(TAG, String.format(Locale.getDefault(), "%s.onTimeout() at %d",
                                plugin.getClass().getSimpleName(), System.currentTimeMillis()));
                    }
                    ((TimeoutListener)plugin).onTimeout();
                }
            });
        }
    }
    private void dispatchMessage(AppKitMessage<?> message) {
        dispatchToPlugins(message, null);
    }
    /**
     * AppKitException instances are recorded as they are, and other Exceptions are wrapped first.
     * Throwables that are not Exceptions pass through. On the queue thread, setError's own task
     * then runs inline.
     */
    private Runnable wrapSafely(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (AppKitException e) {
                setError(e);
            } catch (Exception e) {
                setError(new AppKitException(e));
            }
        };
    }
    /**
     * Receives the new map from updateConfiguration. The serviced check is made when each task
     * runs.
     */
    private void notifyConfiguration(Map<String, String> configuration) {
        for (Plugin plugin : plugins) {
            if (plugin instanceof ConfigurationListener) {
                runOnQueue(() -> {
                    if (isServiced(plugin)) {
                        if (debugMode) {
                            Log.d(TAG, String.format("%s.onConfiguration(%s)",
                                    plugin.getClass().getSimpleName(), configuration));
                        }
                        ((ConfigurationListener)plugin).onConfiguration(configuration);
                    }
                });
            }
        }
    }
    /**
     * Registration is checked at run time, as in notifyPassivate.
     */
    private void notifyActivate() {
        for (Plugin plugin : plugins) {
            if (plugin instanceof ActivationListener) {
                runOnQueue(() -> {
                    if (activationRegistrations.contains(plugin.getClass())) {
                        if (debugMode) {
                            Log.d(TAG, String.format("%s.onActivate()",
                                    plugin.getClass().getSimpleName()));
                        }
                        ((ActivationListener)plugin).onActivate();
                    }
                });
            }
        }
    }
    /**
     * The whole dispatch is one queue task. Recipients are cached per exact runtime class, so a
     * subclass of a registered message type gets its own list and does not match its parent's
     * registration. Returning false from onMessage ends propagation, while true passes the message
     * on. Example: with recipients A, B and C, where A returns true and B returns false, C never
     * sees the message.
     */
    private <T extends AppKitMessageDelegate> void dispatchToPlugins(AppKitMessage<T> message,
            T messageDelegate) {
        runOnQueue(() -> {
            // Clear the last error.
            lastError = null;
            // Get a list of plugins that have registered for the message.
            Class<? extends AppKitMessage<?>> messageClass =
                    (Class<? extends AppKitMessage<?>>)message.getClass();
            // Keyed by the message's runtime class, so the contains() check below compares exact
            // classes.
            List<Plugin> messagePlugins = messageRecipientCache.get(messageClass);
            if (messagePlugins == null) {
                messagePlugins = new ArrayList<>();
                // Stored before it is filled. The whole build happens within this task, so no
                // other dispatch sees a half-built list.
                messageRecipientCache.put(messageClass, messagePlugins);
                for (Plugin plugin : plugins) {
                    Class<? extends Plugin> pluginClass = plugin.getClass();
                    // Null means the plugin never registered for messages, so it is left out.
                    Boolean all = allMessageRegistrations.get(pluginClass);
                    if (all != null) {
                        if (all) {
                            // Plugin has registered for all messages. Include it.
                            messagePlugins.add(plugin);
                        } else {
                            // Plugin is not listening for all messages. Check the list of
                            // individual message registrations for the current message class.
                            Set<Class<? extends AppKitMessage<?>>> registrations =
                                    messageRegistrations.get(pluginClass);
                            if (registrations != null && registrations.contains(messageClass)) {
                                messagePlugins.add(plugin);
                            }
                        }
                    }
                }
                if (debugMode) {
                    Log.d(TAG, String.format("%s plugin list: %s",
                            messageClass.getSimpleName(), joinClassNames(messagePlugins)));
                }
            }
            // Dispatch the message to plugins until the message is handled or until we run out of
            // plugins.
            for (Plugin plugin : messagePlugins) {
                // Non-listeners can appear in the list in test mode, where a registration is kept
                // despite the missing interface.
                if (!(plugin instanceof MessageListener)) {
                    continue;
                }
                // Message listener.
                try {
                    if (debugMode) {
                        if (messageDelegate == null) {
                            Log.d(TAG, String.format("%s.onMessage(%s)",
                                    plugin.getClass().getSimpleName(), message));
                        } else {
                            Log.d(TAG, String.format("%s.onMessage(%s, %s)",
                                    plugin.getClass().getSimpleName(), message, messageDelegate.getClass()));
                        }
                    }
                    // A false result means the message was handled, so the remaining recipients
                    // are skipped.
                    if (!((MessageListener)plugin).onMessage(message, messageDelegate)) {
                        return;
                    }
                } catch (SuppressMessageException e) {
                    if (debugMode) {
                        Log.d(TAG, String.format("%s suppressed by %s.%s",
                                message, plugin.getClass().getSimpleName(),
                                e.getMessage() == null ? "" : " Reason: " + e.getMessage() + "."));
                    }
                    // Suppression ends the dispatch quietly, and no error is recorded.
                    return;
                } catch (MessageException e) {
                    throw e;
                } catch (Exception e) {
                    // Other failures are wrapped together with the message. The wrapSafely around
                    // this task then turns them into setError, so they never unwind into the
                    // queue.
                    throw new MessageException(message, e.getMessage(), e);
                }
            }
        });
    }
    /**
     * The level is passed through unchanged, only to serviced MemoryListeners, checked when each
     * task runs.
     */
    private void notifyMemory(int level) {
        for (Plugin plugin : plugins) {
            if (plugin instanceof MemoryListener) {
                runOnQueue(() -> {
                    if (isServiced(plugin)) {
                        if (debugMode) {
                            Log.d(TAG, String.format("%s.onMessage(%d)",
                                    plugin.getClass().getSimpleName(), level));
                        }
                        ((MemoryListener)plugin).onMemory(level);
                    }
                });
            }
        }
    }
    // Notify error listeners of the error.
    // Returns false if the error was handled by a plugin. Otherwise returns true.
    private boolean notifyError(AppKitException error) {
        // Runs inside setError's queue task. Example: with serviced listeners E1 returning true
        // and E2 returning false, E2 handles the error, the loop stops before any later listener,
        // and setError skips the runtime callbacks.
        boolean handled = false;
        // Loop through plugins until error is handled or we run out of plugins.
        for (Plugin plugin : plugins) {
            if (handled) {
                break;
            }
            if (plugin instanceof ErrorListener && isServiced(plugin)) {
                if (debugMode) {
                    Log.d(TAG, String.format("%s.onError(%s)",
                            plugin.getClass().getSimpleName(), error));
                }
                handled = !((ErrorListener)plugin).onError(error);
            }
        }
        return !handled;
    }
    /**
     * requestCode keeps counting across loaders, giving each plugin a distinct code that serves as
     * its PendingIntent request code and JobInfo id. Example: loader one yields P and Q (codes 0
     * and 1), and loader two yields R (code 2).
     */
    private void loadPlugins(Iterable<PluginLoader> pluginLoaderIterable) {
        if (debugMode) {
            Log.d(TAG, "Plugins:");
        }
        int requestCode = 0;
        for (PluginLoader pluginLoader : pluginLoaderIterable) {
            for (Class<? extends Plugin> pluginClass : pluginLoader.getPluginClasses()) {
                if (debugMode) {
                    Log.d(TAG, pluginClass.getName());
                }
                Plugin plugin = pluginLoader.loadPlugin(pluginClass,
                        new PluginContextImpl(pluginClass, requestCode++));
                // Register the plugin.
                if (pluginsByClass.put(pluginClass, plugin) != null) {
                    // Thrown directly rather than through handleError, so a duplicate class stops
                    // construction even in test mode.
                    throw new AppKitException(
                            pluginClass.getSimpleName() + " is registered multiple times");
                }
                plugins.add(plugin);
            }
        }
    }
    /**
     * The finally block posts whenDone even if dispatchIntent throws. Both go through the queue,
     * so whenDone runs after the intent task.
     */
    public void handleIntent(@Nullable Intent intent, @Nullable Runnable whenDone) {
        try {
            dispatchIntent(intent);
        } finally {
            postToMainThread(whenDone);
        }
    }
    /**
     * Entry point for memory pressure; the level reaches MemoryListener.onMemory as given.
     */
    public void onLowMemory(int level) {
        notifyMemory(level);
    }
    /**
     * Reads only annotations declared on this class, not inherited ones, so callers walk
     * superclasses themselves. Returns null when the annotation is absent.
     */
    private <T extends Annotation> T findAnnotation(Class<?> declaringClass, Class<T> annotationClass) {
        Objects.requireNonNull(annotationClass);
        for (Annotation annotation : declaringClass.getDeclaredAnnotations()) {
            if (annotationClass.equals(annotation.annotationType())) {
                return annotationClass.cast(annotation);
            }
        }
        return null;
    }
    /**
     * Example: [A.class, B.class] gives "A, B", and an empty collection gives an empty string.
     */
    private String joinSimpleNames(Collection<? extends Class<?>> classes) {
        StringBuilder builder = new StringBuilder();
        Iterator<? extends Class<?>> it = classes.iterator();
        while (it.hasNext()) {
            builder.append(it.next().getSimpleName());
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }
    /**
     * Registrations are keyed by the concrete plugin class even when the annotation sits on a
     * superclass. Example: Base carries WakeRegistration with lifecycle SERVICE and Sub extends
     * Base, so servicing Sub calls addWakeRegistration(Sub).
     */
    private void registerAnnotations(Plugin plugin, RegistrationLifecycle lifecycle) {
        // Plugin type.
        Class<? extends Plugin> plugintype = plugin.getClass();
        // Reverse class list. Superclasses first.
        List<Class<?>> classList = new ArrayList<>();
        Class<?> clazz = plugintype;
        do {
            // Inserting at the front reverses the walk: Sub, Base, Object becomes Object, Base,
            // Sub, so superclass registrations are applied first.
            classList.add(0, clazz);
            clazz = clazz.getSuperclass();
        } while (clazz != null);
        // Process class annotations in class hierarchy.
        for (Class<?> c : classList) {
            // Wake registration.
            WakeRegistration wakeRegistration = findAnnotation(c, WakeRegistration.class);
            if (wakeRegistration != null && wakeRegistration.lifecycle() == lifecycle) {
                addWakeRegistration(plugintype);
            }
            // Activation registration.
            ActivationRegistration activationRegistration =
                    findAnnotation(c, ActivationRegistration.class);
            if (activationRegistration != null && activationRegistration.lifecycle() == lifecycle) {
                addActivationRegistration(plugintype);
            }
            // Message registrations.
            List<MessageRegistration> messageRegistrations = new ArrayList<>();
            // Collects both the entries of a MessageRegistrations container and a lone
            // MessageRegistration on the same class.
            MessageRegistrations messageRegistrationList = findAnnotation(c,MessageRegistrations.class);
            if (messageRegistrationList != null) {
                messageRegistrations.addAll(Arrays.asList(messageRegistrationList.value()));
            }
            MessageRegistration messageRegistration = findAnnotation(c,MessageRegistration.class);
            if (messageRegistration != null) {
                messageRegistrations.add(messageRegistration);
            }
            for (MessageRegistration registration : messageRegistrations) {
                if (registration.lifecycle() == lifecycle) {
                    if (registration.wildcard()) {
                        // Outside test mode, handleError throws. From notifyCreate that leaves the
                        // constructor, because CREATE registrations run outside runOnQueue. From
                        // startPlugins, the surrounding wrapSafely turns it into setError. In
                        // test mode the wildcard is registered anyway.
                        if (registration.value().length > 0) {
                            handleError(new AppKitException(String.format("Plugin %s is marked with a wildcard MessageRegistration annotation but also specifies message types.",
                                    plugin.getClass().getSimpleName())));
                        }
                        addMessageWildcard(plugintype);
                    } else {
                        // In test mode this continues, and registerMessages with an empty list
                        // still records false, which satisfies checkRegistrations.
                        if (registration.value().length == 0) {
                            handleError(new AppKitException(String.format("Plugin %s is marked with a non-wildcard MessageRegistration annotation but doesn't specify any message types.",
                                    plugin.getClass().getSimpleName())));
                        }
                        registerMessages(plugintype, Arrays.asList(registration.value()));
                    }
                }
            }
            // Timeout registration.
            TimeoutRegistration timeoutRegistration = findAnnotation(c,TimeoutRegistration.class);
            if (timeoutRegistration != null && timeoutRegistration.lifecycle() == lifecycle) {
                addTimeoutRegistration(plugintype);
            }
            // Intent registration.
            IntentRegistration intentRegistration = findAnnotation(c,IntentRegistration.class);
            if (intentRegistration != null && intentRegistration.lifecycle() == lifecycle) {
                // A wildcard set here overwrites any plain registration, and a later plain
                // registration never downgrades it.
                if (intentRegistration.wildcard()) {
                    addIntentWildcard(plugintype);
                } else {
                    addIntentRegistration(plugintype);
                }
            }
        }
    }
    /**
     * A TARGET extra, when present, limits delivery to the plugin with that fully qualified class
     * name. A SOURCE extra equal to a plugin's name marks the intent as that plugin's own.
     * Example: an intent from P's createIntent reaches P with a plain registration and any
     * wildcard plugins, but skips other plain registrations.
     */
    private void dispatchIntentToPlugins(Intent intent) {
        for (Plugin plugin : plugins) {
            Class<? extends Plugin> pluginClass = plugin.getClass();
            String decoratedPluginName = pluginClass.getName();
            // Target indicator.
            String targetPluginName = intent.getStringExtra("appkit.intent.extra.TARGET");
            if (targetPluginName != null && !targetPluginName.equals(decoratedPluginName)) {
                // This intent is targeted at a different plugin. Continue.
                continue;
            }
            // Source indicator.
            boolean localIntent =
                    decoratedPluginName.equals(intent.getStringExtra("appkit.intent.extra.SOURCE"));
            // Non-IntentListeners are skipped before queuing, and the registration is read when
            // the task runs.
            if (plugin instanceof IntentListener) {
                runOnQueue(() -> {
                    // Deliver only to registered plugins: their own intents always, other intents
                    // only with a wildcard registration.
                    Boolean remote = intentRegistrations.get(pluginClass);
                    if (remote != null) {
                        if (localIntent || remote) {
                            if (debugMode) {
                                Log.d(TAG, String.format("%s.onIntent(%s)",
                                        plugin.getClass().getSimpleName(), intent));
                            }
                            ((IntentListener)plugin).onIntent(intent);
                        }
                    }
                });
            }
        }
    }
    /**
     * Each provider gets its own ProviderContextImpl holding the application context. The list
     * keeps load order for getProvider.
     */
    private void loadProviders(Iterable<ProviderLoader> providerLoaderIterable) {
        // Application context.
        Context context = requireContext();
        if (debugMode) {
            Log.d(TAG, "Providers:");
        }
        for (ProviderLoader loader : providerLoaderIterable) {
            for (Class<? extends Provider> providerClass : loader.getProviderClasses()) {
                if (debugMode) {
                    Log.d(TAG, providerClass.getName());
                }
                providers.add(loader.loadProvider(providerClass, new ProviderContextImpl(context)));
            }
        }
    }
    /**
     * Returns the field as it is; the field is final and was set in the constructor from the
     * runtime provider.
     */
    private AppKitDelegateQueue requireQueue() {
        return delegateQueue;
    }
    /**
     * The given map replaces the whole configuration rather than being merged. Example: with
     * current {a=1} and argument {b=2}, configuration becomes {b=2}. An equal map changes nothing
     * and notifies no one. The field is set before configureProviders because each provider task
     * reads getConfiguration() when it runs.
     */
    private void updateConfiguration(Map<String, String> delta) {
        runOnQueue(() -> {
            // Copy the new configuration.
            Map<String, String> newConfiguration = Collections
                    .unmodifiableMap(new HashMap<>(delta));
            // Check if there was a modification.
            if (!configuration.equals(newConfiguration)) {
                // Notify runtime callbacks.
                for (RuntimeCallback runtimeCallback : runtimeCallbacks) {
                    // Callbacks are posted, so they run after providers and plugins are notified
                    // inline in this task, yet they receive the captured newConfiguration.
                    delegateQueue.post(() -> runtimeCallback.onConfiguration(this, newConfiguration));
                }
                // Update the configuration.
                this.configuration = newConfiguration;
                // Notify providers.
                configureProviders();
                // Notify plugins.
                notifyConfiguration(newConfiguration);
            }
        });
    }
    /**
     * A null error is rejected through handleError. Inside the task the error is recorded and
     * offered to serviced ErrorListeners, and it is posted to runtime callbacks only when no
     * listener handled it.
     */
    private void setError(AppKitException error) {
        if (error == null) {
            handleError(new AppKitException("Error must not be null."));
            return;
        }
        runOnQueue(() -> {
            lastError = error;
            if (notifyError(error)) {
                for (RuntimeCallback runtimeCallback : runtimeCallbacks) {
                    delegateQueue.post(() -> runtimeCallback.onError(this, error));
                }
            }
        });
    }
    /**
     * Uses each object's runtime class. Example: two plugin instances of PluginA and PluginB give
     * "PluginA, PluginB".
     */
    private String joinClassNames(Collection<?> objects) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> it = objects.iterator();
        while (it.hasNext()) {
            builder.append(it.next().getClass().getSimpleName());
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }
    /**
     * True only if the plugin called deferRegistration, or carried DeferredRegistration, for this
     * type.
     */
    private boolean isDeferred(Class<? extends Plugin> pluginClass, RegistrationType registrationType) {
        Set<RegistrationType> deferred = deferredRegistrations.get(pluginClass);
        return deferred != null && deferred.contains(registrationType);
    }
    /**
     * Runs in startPlugins' final queue task for the classes just serviced. Each listener
     * interface a class implements needs a matching registration or a deferral. Outside test mode
     * the first gap throws, ending the loop, and wrapSafely reports it through setError; test mode
     * logs every gap.
     */
    private void checkRegistrations(Collection<Class<? extends Plugin>> types) {
        for (Class<? extends Plugin> pluginClass : types) {
            RegistrationType type;
            if ((type = RegistrationType.WAKE).getListenerInterface().isAssignableFrom(pluginClass)
                    && !wakeRegistrations.contains(pluginClass)
                    && !isDeferred(pluginClass, type)) {
                handleError(new AppKitException(String.format("Plugin %s implements %s but does not " +
                                "register for %s. Mark plugin with %s annotation, call %s from the onCreate or " +
                                "onService methods or mark plugin with the DeferredRegistration(%s) " + "annotation.",
                        pluginClass.getSimpleName(), WakeListener.class.getSimpleName(), "wakes",
                        WakeRegistration.class.getSimpleName(), "registerForWakes", type)));
            }
            if ((type = RegistrationType.ACTIVATION).getListenerInterface().isAssignableFrom(pluginClass)
                    && !activationRegistrations.contains(pluginClass)
                    && !isDeferred(pluginClass, type)) {
                handleError(new AppKitException(String.format("Plugin %s implements %s but does not " +
                                "register for %s. Mark plugin with %s annotation, call %s from the onCreate or " +
                                "onService methods or mark plugin with the DeferredRegistration(%s) " + "annotation.",
                        pluginClass.getSimpleName(), ActivationListener.class.getSimpleName(),
                        "activations", ActivationRegistration.class.getSimpleName(),
                        "registerForActivations", type)));
            }
            // containsKey accepts both a wildcard and a typed message registration.
            if ((type = RegistrationType.MESSAGE).getListenerInterface().isAssignableFrom(pluginClass)
                    && !allMessageRegistrations.containsKey(pluginClass)
                    && !isDeferred(pluginClass, type)) {
                handleError(new AppKitException(String.format("Plugin %s implements %s but does not " +
                                "register for %s. Mark plugin with %s annotation, call %s from the onCreate or " +
                                "onService methods or mark plugin with the DeferredRegistration(%s) " + "annotation.",
                        pluginClass.getSimpleName(), MessageListener.class.getSimpleName(), "messages",
                        MessageRegistration.class.getSimpleName(), "registerForMessages", type)));
            }
            if ((type = RegistrationType.TIMEOUT).getListenerInterface().isAssignableFrom(pluginClass)
                    && !timeoutRegistrations.contains(pluginClass) && !isDeferred(pluginClass, type)) {
                handleError(new AppKitException(String.format("Plugin %s implements %s but does not " +
                                "register for %s. Mark plugin with %s annotation, call %s from the onCreate or " +
                                "onService methods or mark plugin with the DeferredRegistration(%s) " + "annotation.",
                        pluginClass.getSimpleName(), TimeoutListener.class.getSimpleName(), "timeouts",
                        TimeoutRegistration.class.getSimpleName(), "registerForTimeouts", type)));
            }
            // containsKey counts both plain and wildcard intent registrations.
            if ((type = RegistrationType.INTENT).getListenerInterface().isAssignableFrom(pluginClass)
                    && !intentRegistrations.containsKey(pluginClass) && !isDeferred(pluginClass, type)) {
                handleError(new AppKitException(String.format("Plugin %s implements %s but does not " +
                                "register for %s. Mark plugin with %s annotation, call %s from the onCreate or " +
                                "onService methods or mark plugin with the DeferredRegistration(%s) " + "annotation.",
                        pluginClass.getSimpleName(), IntentListener.class.getSimpleName(), "intents",
                        IntentRegistration.class.getSimpleName(), "registerForIntents", type)));
            }
        }
    }
    /**
     * Types accumulate across calls, and nothing removes them.
     */
    private void deferRegistration(Class<? extends Plugin> type, RegistrationType... registrationTypes) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.deferRegistration(%s)",
                    type.getSimpleName(), Arrays.toString(registrationTypes)));
        }
        Set<RegistrationType> types = deferredRegistrations.get(type);
        if (types == null) {
            types = new HashSet<>();
            deferredRegistrations.put(type, types);
        }
        types.addAll(Arrays.asList(registrationTypes));
    }
    /**
     * Keeps an existing wildcard flag and adds the types to the set either way; dispatch ignores
     * the set while the flag is true. Example: if the cache holds M1:[Q] and M2:[Q] and P
     * registers M1, only M1 is evicted, and the next dispatch rebuilds it in load order with P
     * included.
     */
    private void registerMessages(Class<? extends Plugin> pluginClass,
            Collection<Class<? extends AppKitMessage<?>>> messageTypes) {
        if (debugMode) {
            Log.d(TAG, String.format("%s.context.registerForMessages(%s)",
                    pluginClass.getSimpleName(), joinSimpleNames(messageTypes)));
        }
        if (!MessageListener.class.isAssignableFrom(pluginClass)
                && !MessageListener.class.isAssignableFrom(pluginClass)) {
            handleError(new AppKitException(
                    String.format("Plugin %s does not implement MessageListener.",
                            pluginClass.getSimpleName())));
        }
        if (!allMessageRegistrations.containsKey(pluginClass)) {
            allMessageRegistrations.put(pluginClass, false);
        }
        Set<Class<? extends AppKitMessage<?>>> messageList = messageRegistrations.get(pluginClass);
        if (messageList == null) {
            messageList = new HashSet<>();
            messageRegistrations.put(pluginClass, messageList);
        }
        messageList.addAll(messageTypes);
        // Clear message recipient list cache.
        messageRecipientCache.keySet().removeAll(messageTypes);
    }
    /**
     * The serviced check happens when each task runs; on the queue thread these tasks run inline
     * inside changeState's task.
     */
    private void notifyStateChange(AppKitState oldState, AppKitState newState) {
        for (Plugin plugin : plugins) {
            if (plugin instanceof StateChangeListener) {
                runOnQueue(() -> {
                    if (isServiced(plugin)) {
                        if (debugMode) {
                            Log.d(TAG, String.format("%s.onStateChange(%s, %s)",
                                    plugin.getClass().getSimpleName(), oldState, newState));
                        }
                        ((StateChangeListener)plugin).onStateChange(oldState, newState);
                    }
                });
            }
        }
    }
    /**
     * Each task reads getConfiguration() when it runs, so a provider receives the configuration
     * current at that moment.
     */
    private void configureProviders() {
        if (debugMode) {
            Log.d(TAG, "Configure providers.");
        }
        for (Provider provider : providers) {
            if (provider instanceof ConfigurableProvider) {
                runOnQueue(() ->
                        ((ConfigurableProvider)provider).onConfiguration(getConfiguration()));
            }
        }
    }
    /**
     * Delegates keep load order, which notifyDelegatesStart follows.
     */
    private void loadDelegates(Iterable<DelegateLoader> delegateLoaderIterable) {
        if (debugMode) {
            Log.d(TAG, "Delegates:");
        }
        for (DelegateLoader delegateLoader : delegateLoaderIterable) {
            for (Class<? extends AppKitDelegate> delegateClass : delegateLoader.getDelegateClasses()) {
                if (debugMode) {
                    Log.d(TAG, delegateClass.getName());
                }
                delegates.add(delegateLoader.loadApplicationDelegate(delegateClass));
            }
        }
    }
    /**
     * The condition is tested against the state current when the queue task runs, not at the call.
     * Callbacks are posted with the old and new states, then the field changes, and then serviced
     * StateChangeListeners are told.
     */
    private void changeState(AppKitState.Condition condition, AppKitState state) {
        whenState(condition, () -> {
            // Captured before the assignment below, so callbacks and listeners receive the
            // previous value.
            AppKitState oldState = this.state;
            // Notify runtime callbacks.
            for (RuntimeCallback runtimeCallback : runtimeCallbacks) {
                delegateQueue.post(() -> runtimeCallback.onStateChange(this, oldState, state));
            }
            this.state = state;
            notifyStateChange(oldState, state);
        });
    }
    /**
     * Picks the first provider in load order whose class is assignable to the requested type, and
     * caches it per requested type. putIfAbsent makes racing callers read back a single winner.
     * When nothing matches, it throws AppKitException directly rather than through handleError.
     * Example: if providers X and Y both implement RuntimeProvider, X is cached for
     * RuntimeProvider.class.
     */
    private <T extends Provider> T getProvider(Class<T> providerClass) {
        Provider provider = providerInstances.get(providerClass);
        if (provider == null) {
            // This code may be running on any thread so we need to handle concurrency.
            for (Provider p : providers) {
                Class<? extends Provider> clazz = p.getClass();
                if (providerClass.isAssignableFrom(clazz)) {
                    providerInstances.putIfAbsent(providerClass, p);
                    break;
                }
            }
            // If there are multiple matching types we might get a different one but that's OK
            // because we take it from the map.
            provider = providerInstances.get(providerClass);
        }
        if (provider == null) {
            throw new AppKitException(String.format("Provider not found for %s", providerClass));
        }
        return (T)provider;
    }
    /**
     * Uses post rather than runOnQueue, so delivery is never inline. dispatchToPlugins then wraps
     * the delivery in its own runOnQueue task.
     */
    private void sendAsync(AppKitMessage<?> message) {
        delegateQueue.post(() -> dispatchMessage(message));
    }
    /**
     * A synchronous message flagged synchronousDelegate is still delivered later. The only
     * difference is a debug note that the delegate callback becomes asynchronous too.
     */
    private <T extends AppKitMessageDelegate> void sendWithDelegate(AppKitMessage<T> message, T messageDelegate) {
        if (message instanceof AppKitSynchronousMessage
                && ((AppKitSynchronousMessage<?>)message).synchronousDelegate()
                && debugMode) {
            Log.d(TAG, String.format("%s with synchronous delegate is processed asynchronously. " +
                    "Callback to delegate will now also be asynchronous.", message));
        }
        delegateQueue.post(() -> dispatchToPlugins(message, messageDelegate));
    }
    /**
     * Checks the thread and then dispatches inline, so by the time this returns the plugins have
     * processed the message or the failure has gone to setError.
     */
    private void sendSynchronousMessage(AppKitSynchronousMessage<?> message) {
        AppKitDelegateQueue queue = delegateQueue;
        if (queue == null) {
            handleError(new AppKitException("Not active."));
            return;
        }
        if (!queue.isCurrentThread()) {
            handleError(new AppKitException("Not on AppKit thread."));
            return;
        }
        // Dispatch message to plugins.
        dispatchMessage(message);
    }
    /**
     * Same checks as sendSynchronousMessage, with the delegate passed to each recipient.
     */
    private <T extends AppKitMessageDelegate> void sendSynchronousWithDelegate(AppKitSynchronousMessage<T> message, T messageDelegate) {
        AppKitDelegateQueue queue = delegateQueue;
        if (queue == null) {
            handleError(new AppKitException("Not active."));
            return;
        }
        if (!queue.isCurrentThread()) {
            handleError(new AppKitException("Not on AppKit thread."));
            return;
        }
        // Dispatch message to plugins.
        dispatchToPlugins(message, messageDelegate);
    }
    private void whenState(AppKitState.Condition condition, Runnable runnable) {
        whenStateElse(condition, runnable, null);
    }
    /**
     * The condition and the branch are evaluated in the task against the state at run time. With a
     * null elseRunnable, a false condition does nothing.
     */
    private void whenStateElse(AppKitState.Condition condition, Runnable runnable, @Nullable Runnable elseRunnable) {
        runOnQueue(() -> {
            if (condition.is(state)) {
                runnable.run();
            } else if (elseRunnable != null) {
                elseRunnable.run();
            }
        });
    }
    /**
     * Runs the task inline when already on the queue thread and posts it otherwise, so nested
     * calls from plugin code execute immediately and in call order. Every task is wrapped first,
     * so a throwing task reports through setError instead of reaching the caller or the queue.
     * With no queue, the task is dropped after handleError.
     */
    private void runOnQueue(Runnable runnable) {
        AppKitDelegateQueue queue = delegateQueue;
        if (queue == null) {
            handleError(new AppKitException("Not active."));
            return;
        }
        runnable = wrapSafely(runnable);
        if (queue.isCurrentThread()) {
            runnable.run();
        } else {
            queue.post(runnable);
        }
    }
    /**
     * One instance per plugin, created in loadPlugins with that plugin's class and request code.
     */
    private class PluginContextImpl extends PluginContext {
        /**
         * Resolved lazily on the first setTransientTimeout and reused afterwards.
         */
        private TimeoutListener timeoutListener;
        private final Class<? extends Plugin> pluginClass;
        /**
         * Shared by this plugin's PendingIntent and JobInfo, so a new schedule replaces the
         * plugin's previous one.
         */
        private final int requestCode;
        /**
         * Incremented by each schedule and cancel. A transient timeout fires only if the value it
         * captured is still current.
         */
        private final AtomicInteger generation;
        PluginContextImpl(Class<? extends Plugin> pluginClass, int requestCode) {
            this.pluginClass = pluginClass;
            this.requestCode = requestCode;
            generation = new AtomicInteger();
        }
        /**
         * FLAG_CANCEL_CURRENT replaces any earlier broadcast for this request code. From
         * Build.VERSION_CODES.S the platform requires an explicit mutability flag, so FLAG_MUTABLE
         * is added there. Below Build.VERSION_CODES.M only set or setExact are used; above it, the
         * idle flag selects the AllowWhileIdle variants.
         */
        private void scheduleAlarm(long triggerAtMillis, boolean exact, boolean idle) {
            Context context = requireContext();
            Intent intent = AppKitService.toTimeoutIntent(context, pluginClass.getName());
            int flags =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE :
                            PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Test mode turns a missing AlarmManager into an exception; otherwise the timeout is
            // dropped with a warning.
            if (alarmManager == null) {
                if (testMode) {
                    throw new UnsupportedOperationException("AlarmManager not available.");
                }
                Log.w(TAG, "AlarmManager not available.");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (exact) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent);
                }
            } else {
                if (exact) {
                    if (idle) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                triggerAtMillis, alarmIntent);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent);
                    }
                } else {
                    if (idle) {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis,
                                alarmIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent);
                    }
                }
            }
        }
        /**
         * The delay is measured from now with a floor of 1 ms, so a time already past runs as soon
         * as the scheduler allows. An inexact timeout stretches the deadline by the provider's
         * tolerance. Example: with a trigger 60,000 ms ahead and tolerance 0.5, the minimum
         * latency is 60,000 and the deadline 90,000; an exact timeout uses 60,000 for both. The
         * job id is the request code, so a new schedule replaces the plugin's previous job.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        private void scheduleJob(long triggerAtMillis, boolean exact, boolean idle) {
            Context context = requireContext();
            ComponentName serviceName =
                    new ComponentName(context.getApplicationContext(), WakeupJobService.class);
            long delay = Math.max(1L, triggerAtMillis - System.currentTimeMillis());
            // The cast truncates fractional milliseconds.
            long maxDelay = exact ? delay : (long)(delay*(runtimeProvider.getTimeoutTolerance() + 1.0));
            JobInfo jobInfo = new JobInfo.Builder(requestCode, serviceName)
                    .setMinimumLatency(delay)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresDeviceIdle(false)
                    .setPersisted(true)
                    .setOverrideDeadline(maxDelay)
                    .setExtras(AppKitService.toTimeoutBundle(pluginClass.getName()))
                    .build();
            jobScheduler.schedule(jobInfo);
        }
        /**
         * Strips a stale target from the startup intent, voids transient timeouts through the
         * generation counter, and cancels the job with this plugin's id.
         */
        private void cancelPending() {
            clearTimeoutTarget();
            generation.incrementAndGet();
            jobScheduler.cancel(requestCode);
        }
        @Override
        public void cancelTimeout() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.cancelTimeout()", pluginClass.getSimpleName()));
            }
            cancelPending();
        }
        /**
         * Delegates to the runtime, so plugins always see the configuration current at the time of
         * the call.
         */
        @Override
        public Map<String, String> getConfiguration() {
            return DefaultRuntime.this.getConfiguration();
        }
        @Override
        public Map<String, String> getEnvironment() {
            return environment;
        }
        @Override
        public AppKitException getError() {
            return DefaultRuntime.this.getError();
        }
        @Override
        public AppKitState getState() {
            return DefaultRuntime.this.getState();
        }
        @Override
        public boolean isAvailable(String... requirements) {
            return DefaultRuntime.this.isAvailable(requirements);
        }
        @Override
        public boolean isCurrentThread() {
            return DefaultRuntime.this.isCurrentThread();
        }
        @Override
        public boolean isDebug() {
            return debugMode;
        }
        @Override
        public boolean isTest() {
            return testMode;
        }
        /**
         * Goes through handle, so on the queue thread the registration exists when this returns;
         * elsewhere it appears once the posted task runs.
         */
        @Override
        public void registerForActivations() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.registerForActivations()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.addActivationRegistration(pluginClass));
        }
        @Override
        public void registerForAllIntents() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.registerForAllIntents()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.addIntentWildcard(pluginClass));
        }
        /**
         * Uses runOnQueue directly, which is the same call handle makes.
         */
        @Override
        public void registerForAllMessages() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.registerForAllMessages()",
                        pluginClass.getSimpleName()));
            }
            runOnQueue(() -> DefaultRuntime.this.addMessageWildcard(pluginClass));
        }
        @Override
        public void registerForIntents() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.registerForIntents()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.addIntentRegistration(pluginClass));
        }
        /**
         * Registers exactly these types; an empty collection still records a non-wildcard
         * registration.
         */
        @Override
        protected void registerForMessages(Collection<Class<? extends AppKitMessage<?>>> messageTypes) {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.registerForMessages(%s)",
                        pluginClass.getSimpleName(), DefaultRuntime.this.joinSimpleNames(messageTypes)));
            }
            handle(() -> DefaultRuntime.this.registerMessages(pluginClass, messageTypes));
        }
        @Override
        public void registerForTimeouts() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.registerForTimeouts()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.addTimeoutRegistration(pluginClass));
        }
        @Override
        public void registerForWakes() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.registerForWakes()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.addWakeRegistration(pluginClass));
        }
        /**
         * Always posted, like the runtime's own send.
         */
        @Override
        public void send(AppKitMessage<?> message) {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.send(%s)", pluginClass.getSimpleName(), message));
            }
            DefaultRuntime.this.sendAsync(message);
        }
        /**
         * Must be called on the queue thread.
         */
        @Override
        public void sendSynchronous(AppKitSynchronousMessage<?> message) {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.sendSynchronous(%s)",
                        pluginClass.getSimpleName(), message));
            }
            DefaultRuntime.this.sendSynchronousMessage(message);
        }
        /**
         * availableNames changes immediately on this thread, while servicing of newly satisfied
         * plugins is queued.
         */
        @Override
        public void setAvailable(String... names) {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.setAvailable(%s)",
                        pluginClass.getSimpleName(), Arrays.asList(names)));
            }
            DefaultRuntime.this.setAvailable2(names);
        }
        /**
         * Replaces the whole configuration, as described at updateConfiguration.
         */
        @Override
        public void setConfiguration(Map<String, String> configuration) {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.setConfiguration(%s)",
                        pluginClass.getSimpleName(), configuration));
            }
            DefaultRuntime.this.updateConfiguration(configuration);
        }
        @Override
        public void setError(AppKitException error) {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.setError(%s)", pluginClass.getSimpleName(), error));
            }
            DefaultRuntime.this.setError(error);
        }
        /**
         * Exact timeout, with no while-idle request.
         */
        @Override
        public void setExactTimeout(long epochMillis) {
            if (debugMode) {
                Log.d(TAG, String.format(Locale.getDefault(), "%s.context.setExactTimeout(%s : %d)",
                        pluginClass.getSimpleName(), new Date(epochMillis), epochMillis));
            }
            scheduleTimeout(epochMillis, true, false);
        }
        /**
         * Inexact timeout, so the job deadline may stretch by the timeout tolerance.
         */
        @Override
        public void setTimeout(long epochMillis) {
            if (debugMode) {
                Log.d(TAG, String.format(Locale.getDefault(), "%s.context.setTimeout(%s : %d)",
                        pluginClass.getSimpleName(), new Date(epochMillis), epochMillis));
            }
            scheduleTimeout(epochMillis, false, false);
        }
        /**
         * Runs from a delayed post on the delegate queue rather than from a job, so no intent or
         * job carries it. Any pending scheduled timeout is cancelled first. Example:
         * setTransientTimeout moves the generation to g and captures g; a following setTimeout
         * moves it to g+1, so the transient callback sees a mismatch and does nothing while the
         * job still fires.
         */
        @Override
        public void setTransientTimeout(long epochMillis) {
            if (debugMode) {
                Log.d(TAG, String.format(Locale.getDefault(), "%s.context.setTransientTimeout(%s : %d)",
                        pluginClass.getSimpleName(), new Date(epochMillis), epochMillis));
            }
            // Computed before cancelPending; a time already past gives a zero or negative delay,
            // which is passed to postDelayed as it is.
            long delay = epochMillis - System.currentTimeMillis();
            // Cancel any pending remote timeout and bump the generation.
            cancelPending();
            // Get the timeout target.
            if (timeoutListener == null) {
                Plugin plugin = pluginsByClass.get(pluginClass);
                // The instance must be a TimeoutListener whose runtime class is exactly this
                // context's class. Otherwise no transient timeout is scheduled and nothing is
                // reported.
                if (plugin instanceof TimeoutListener && plugin.getClass() == pluginClass) {
                    timeoutListener = (TimeoutListener)plugin;
                }
            }
            // Setup the transient timeout.
            if (timeoutListener != null) {
                // Read after cancelPending's increment, so only a later schedule or cancel
                // invalidates this timeout.
                int gen = generation.get();
                // Posted straight to the queue rather than through runOnQueue, so it never runs
                // inline. wrapSafely still routes its failures to setError.
                getDelegateQueue().postDelayed(wrapSafely(() -> {
                    // If the generation has changed the timeout is obsolete.
                    if (generation.get() == gen
                            && timeoutRegistrations.contains(timeoutListener.getClass())) {
                        if (debugMode) {
                            Log.d(TAG, String.format(Locale.getDefault(),
                                    "%s.onTimeout() at %d", timeoutListener.getClass().getSimpleName(),
                                    System.currentTimeMillis()));
                        }
                        // Reached only while the plugin is registered for timeouts at fire time,
                        // so unregisterForTimeouts also silences a timeout that was already
                        // posted.
                        timeoutListener.onTimeout();
                    }
                }), delay);
            }
        }
        /**
         * The name set shrinks immediately, while unservicing runs in a queue task.
         */
        @Override
        public void setUnavailable(String... names) {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.setUnavailable(%s)",
                        pluginClass.getSimpleName(), Arrays.asList(names)));
            }
            DefaultRuntime.this.setUnavailable(names);
        }
        @Override
        public void unregisterForActivations() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.unregisterForActivations()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.removeActivationRegistration(pluginClass));
        }
        @Override
        public void unregisterForIntents() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.unregisterForIntents()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.removeIntentRegistration(pluginClass));
        }
        @Override
        public void unregisterForMessages() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.unregisterForMessages()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.removeMessageRegistration(pluginClass));
        }
        @Override
        public void unregisterForTimeouts() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.unregisterForTimeouts()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.removeTimeoutRegistration(pluginClass));
        }
        @Override
        public void unregisterForWakes() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.unregisterForWakes()",
                        pluginClass.getSimpleName()));
            }
            handle(() -> DefaultRuntime.this.removeWakeRegistration(pluginClass));
        }
        /**
         * In debug mode the condition is wrapped so that every evaluation is logged with its
         * result. Evaluation happens when the queued task runs.
         */
        @Override
        public void changeState(AppKitState.Condition condition, AppKitState state) {
            // State change.
            if (debugMode) {
                DefaultRuntime.this.changeState(s -> {
                    boolean conditionValue = condition.is(s);
                    Log.d(TAG, String.format("%s.context.changeState(%s, condition(%s) -> %s)",
                            pluginClass.getSimpleName(), condition.getClass(), state,
                            conditionValue ? "true" : "false"));
                    return conditionValue;
                }, state);
            } else {
                DefaultRuntime.this.changeState(condition, state);
            }
        }
        /**
         * Builds an explicit intent for AppKitBroadcastReceiver. The SOURCE extra makes
         * dispatchIntentToPlugins treat the intent as this plugin's own, so a plain intent
         * registration is enough to receive it.
         */
        @Override
        public Intent createIntent() {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.createIntent()", pluginClass.getSimpleName()));
            }
            Context context = requireContext();
            Intent intent = new Intent(context, AppKitBroadcastReceiver.class);
            intent.putExtra("appkit.intent.extra.SOURCE", pluginClass.getName());
            return intent;
        }
        /**
         * Must reach the queue before startPlugins' check task to avoid a missing-registration
         * error, for example by being called from onCreate or onService.
         */
        @Override
        public void deferRegistration(RegistrationType... types) {
            if (debugMode) {
                Log.d(TAG, String.format("%s.context.deferRegistration(%s)",
                        pluginClass.getSimpleName(), Arrays.toString(types)));
            }
            handle(() -> DefaultRuntime.this.deferRegistration(pluginClass, types));
        }
        /**
         * Returns the runtime's queue; setTransientTimeout posts its delayed task there.
         */
        @Override
        public AppKitDelegateQueue getDelegateQueue() {
            return DefaultRuntime.this.requireQueue();
        }
        @Override
        public <T extends Provider> T getProvider(Class<T> providerClass) {
            return DefaultRuntime.this.getProvider(providerClass);
        }
        /**
         * Runs inline on the queue thread and posts otherwise, with exceptions going to setError.
         */
        @Override
        public void handle(Runnable runnable) {
            runOnQueue(runnable);
        }
        /**
         * Runs the runnable only if the condition holds for the state at the moment the queued
         * task runs.
         */
        @Override
        public void handleIf(AppKitState.Condition condition, Runnable runnable) {
            whenState(condition, runnable);
        }
        @Override
        public void handleIf(AppKitState.Condition condition, Runnable runnable, @Nullable Runnable elseRunnable) {
            whenStateElse(condition, runnable, elseRunnable);
        }
        /**
         * Acts only while the startup intent is still pending and is a timeout intent naming this
         * plugin. Once TARGET is removed, dispatchIntent skips notifyTimeout, and
         * dispatchIntentToPlugins applies no target filter.
         */
        private void clearTimeoutTarget() {
            Intent pendingIntent = DefaultRuntime.this.pendingIntent.get();
            if (pendingIntent != null
                    && "appkit.intent.action.TIMEOUT".equals(pendingIntent.getAction())) {
                // Holds the extra key to remove, or null when the intent targets a different
                // plugin.
                String targetPluginName =
                        pluginClass.getName().equals(pendingIntent.getStringExtra("appkit.intent.extra.TARGET"))
                                ? "appkit.intent.extra.TARGET" : null;
                if (targetPluginName != null) {
                    pendingIntent.removeExtra(targetPluginName);
                }
            }
        }
        /**
         * Posted to the queue; the delegate travels with the message to each recipient.
         */
        @Override
        public <T extends AppKitMessageDelegate> void send(AppKitMessage<T> message, T messageDelegate) {
            if (debugMode) {
                if (messageDelegate == null) {
                    Log.d(TAG, String.format("%s.context.send(%s)",
                            pluginClass.getSimpleName(), message));
                } else {
                    Log.d(TAG, String.format("%s.context.send(%s, %s)",
                            pluginClass.getSimpleName(), message, messageDelegate.getClass()));
                }
            }
            DefaultRuntime.this.sendWithDelegate(message, messageDelegate);
        }
        /**
         * Requires the queue thread and delivers inline with the delegate.
         */
        @Override
        public <T extends AppKitMessageDelegate> void sendSynchronous(AppKitSynchronousMessage<T> message,
                T messageDelegate) {
            if (debugMode) {
                if (messageDelegate == null) {
                    Log.d(TAG, String.format("%s.context.sendSynchronous(%s)",
                            pluginClass.getSimpleName(), message));
                } else {
                    Log.d(TAG, String.format("%s.context.sendSynchronous(%s, %s)",
                            pluginClass.getSimpleName(), message, messageDelegate.getClass()));
                }
            }
            DefaultRuntime.this.sendSynchronousWithDelegate(message, messageDelegate);
        }
        @Override
        public void setExactTimeout(long epochMillis, boolean idle) {
            if (debugMode) {
                Log.d(TAG, String.format(Locale.getDefault(),
                        "%s.context.setExactTimeout(%s : %d, %b)", pluginClass.getSimpleName(),
                        new Date(epochMillis), epochMillis, idle));
            }
            scheduleTimeout(epochMillis, true, idle);
        }
        @Override
        public void setTimeout(long epochMillis, boolean idle) {
            if (debugMode) {
                Log.d(TAG, String.format(Locale.getDefault(), "%s.context.setTimeout(%s: %d, %b)",
                        pluginClass.getSimpleName(), new Date(epochMillis), epochMillis, idle));
            }
            scheduleTimeout(epochMillis, false, idle);
        }
        /**
         * The order is: drop a stale startup target, bump the generation to void any transient
         * timeout, then replace the plugin's job.
         */
        private void scheduleTimeout(long epochMillis, boolean exact, boolean idle) {
            clearTimeoutTarget();
            generation.incrementAndGet();
            scheduleJob(epochMillis, exact, idle);
        }
    }
    /**
     * Gives each provider the application context, the environment and the mode flags. Unlike the
     * runtime, it holds the context strongly.
     */
    private class ProviderContextImpl extends ProviderContext {
        private final Context context;
        ProviderContextImpl(Context context) {
            this.context = context;
        }
        @Override
        public Context getContext() {
            return context;
        }
        @Override
        public Map<String, String> getEnvironment() {
            return environment;
        }
        @Override
        public boolean isDebug() {
            return debugMode;
        }
        @Override
        public boolean isTest() {
            return testMode;
        }
    }
}

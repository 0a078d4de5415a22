package org.quanodor.appkit.plugin;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.quanodor.appkit.AppKitDelegateQueue;
import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitHandle;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.provider.Provider;

/**
 * Base class for plugins to access runtime functions.
 */
public abstract class PluginContext implements AppKitHandle
{
	/**
     * Method for plugins to change the runtime state.
     *
     * @param condition The state condition.
     * @param state The state.
     */
	abstract public void changeState( AppKitState.Condition condition, AppKitState state );

    /**
     * Method to add tasks to the plugin queue.
     *
     * @param task The task to run.
     */
    abstract public void handle( Runnable task );


    /**
     * Method to run a task if the state condition holds.
     *
     * @param condition The state condition.
     * @param task The task to run.
     */
    abstract public void handleIf( AppKitState.Condition condition, Runnable task );


    /**
     * Method to run one of two tasks depending on the state condition.
     *
     * @param condition The state condition.
     * @param task The task to run if the condition is true.
     * @param fallback The task to run if the condition is not true.
     */
    abstract public void handleIf( AppKitState.Condition condition, Runnable task, Runnable fallback );


    /**
     * Method for plugin services to set a transient timeout.
     *
     * @param epochMillis The time of the timeout, in milliseconds since the epoch.
     */
    abstract public void setTransientTimeout( long epochMillis );


    /**
     * Method for plugin services to schedule a timeout callback.
     *
     * @param epochMillis The time of the timeout, in milliseconds since the epoch.
     */
    abstract public void setTimeout( long epochMillis );


    /**
     * Method for plugin services to schedule a timeout callback.
     *
     * @param epochMillis the time of the timeout, in milliseconds since the epoch
     * @param runImmediate the run-immediate flag
     */
    abstract public void setTimeout( long epochMillis, boolean runImmediate );


    /**
     * Method for plugin services to schedule an exact timeout callback.
     *
     * @param epochMillis the time of the timeout, in milliseconds since the epoch
     */
    abstract public void setExactTimeout( long epochMillis );


    /**
     * Method for plugin services to schedule an exact timeout callback.
     *
     * @param epochMillis the time of the timeout, in milliseconds since the epoch
     * @param runIfMissed the run-if-missed flag
     */
    abstract public void setExactTimeout( long epochMillis, boolean runIfMissed );

    
    /**
     * Method for plugin services to cancel the active timeout, if any.
     */
    abstract public void cancelTimeout();

    
    /**
     * Method for plugin service to subscribe for wake callbacks.
     */
    abstract public void registerForWakes();


    /**
     * Method for plugins to unsubscribe from wake callbacks.
     */
    abstract public void unregisterForWakes();


    /**
     * Method for plugin service to subscribe for activation callbacks.
     */
    abstract public void registerForActivations();


    /**
     * Method for plugins to unsubscribe from activation callbacks.
     */
    abstract public void unregisterForActivations();


    /**
     * Method for plugin service to subscribe for timeout callbacks.
     */
    abstract public void registerForTimeouts();


    /**
     * Method for plugins to unsubscribe from timeout callbacks.
     */
    abstract public void unregisterForTimeouts();


    /**
     * Method for plugin services to subscribe for intents.
     */
    abstract public void registerForIntents();


    /**
     * Method for plugins to unsubscribe from intents.
     */
    abstract public void unregisterForIntents();


    /**
     * Method for plugins to subscribe to all intents.
     */
    abstract public void registerForAllIntents();


    /**
     * Method for plugins to subscribe to all messages.
     */
    abstract public void registerForAllMessages();


    /**
     * Method for plugins to subscribe for message callback registration.
     *
     * @param messageClasses Collection of {@link AppKitMessage} classes.
     */
    abstract protected void registerForMessages( Collection<Class<? extends AppKitMessage<?>>> messageClasses );


    /**
     * Method for plugins to subscribe for message callback registration.
     *
     * @param messageClasses The {@link AppKitMessage} classes.
     */
    @SafeVarargs
    final public void registerForMessages( Class<? extends AppKitMessage<?>>... messageClasses )
    {
        // This method is final because @SafeVarargs is only allowed on methods that cannot be
        // overridden, and subclasses implement the Collection overload instead. Arrays.asList
        // wraps the caller's array without copying it. The resulting list is fixed-size, so
        // implementations must not add to or remove from it, and it reflects later writes to that
        // array. Calling with no arguments passes an empty list. Passing a null array throws
        // NullPointerException here, before the abstract overload runs.
        registerForMessages( Arrays.asList( messageClasses ) );
    }


    /**
     * Method for plugins to unsubscribe from messages.
     */
    abstract public void unregisterForMessages();


    /**
     * Method for plugins to get a provider instance.
     *
     * @param providerClass the provider class
     * @param <T> the provider type
     *
     * @return the {@link Provider} instance.
     */
    abstract public <T extends Provider> T getProvider( Class<T> providerClass );


    /**
     * Method for plugin services to determine if a plugin requirement is satisfied.
     *
     * @param requirements The plugin requirement(s) to test.
     *
     * @return true if all conditions are met, or false if any are not met.
     */
    abstract public boolean isAvailable( String...requirements );


    /**
     * Method for plugins to set requirements as available.
     *
     * @param availabilities The plugin requirement(s) to set as available.
     */
    abstract public void setAvailable( String...availabilities );


    /**
     * Method for plugins to set requirements as unavailable.
     *
     * @param unavailabilities The plugin requirement(s) to set as unavailable.
     */
    abstract public void setUnavailable( String...unavailabilities );


    /**
     * @return the delegate queue.
     */
    abstract public AppKitDelegateQueue getDelegateQueue();


    /**
     * This returns an android.content.Intent; the implementation decides how it is built, so
     * callers should not assume any action, component or extras.
     */
    abstract public Intent createIntent();


    /**
     * Method for plugins to report an error.
     *
     * @param error The error detail.
     */
    abstract public void setError( AppKitException error );


    /**
     * Method to apply runtime configuration.
     *
     * @param configuration Runtime configuration.
     */
    abstract public void setConfiguration( Map<String, String> configuration );


    /**
     * Method that plugins can use to make their deferred registrations.
     *
     * @param registrationTypes The registration types.
     */
    abstract public void deferRegistration( RegistrationType... registrationTypes );
}

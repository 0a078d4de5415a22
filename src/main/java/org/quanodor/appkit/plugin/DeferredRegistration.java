package org.quanodor.appkit.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Plugin annotation to specify deferred callback registrations. Deferred registrations are made
 * when the plugin's context {@link PluginContext#deferRegistration} method is executed.
 *
 * @see WakeRegistration
 * @see ActivationRegistration
 * @see MessageRegistration
 * @see TimeoutRegistration
 * @see MessageRegistrations
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeferredRegistration
{
    /**
     * Registration types to defer.
     */
    RegistrationType[] value();
}

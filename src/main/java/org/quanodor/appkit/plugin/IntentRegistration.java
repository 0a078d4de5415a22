package org.quanodor.appkit.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Plugin annotation to specify intent callback registration.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntentRegistration
{
	/**
	 * Plugin registration lifecycle.
	 *
	 * Defaults to {@link RegistrationLifecycle#SERVICE}.
	 */
	RegistrationLifecycle lifecycle() default RegistrationLifecycle.SERVICE;

	/**
	 * Flag to request delivery of all intents (wildcard intent registration).
	 *
	 * Defaults to false.
	 */
	boolean wildcard() default false;
}

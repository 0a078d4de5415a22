package org.quanodor.appkit.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.quanodor.appkit.AppKitMessage;

/**
 * Plugin annotation to specify message callback registration.
 *
 * @see MessageRegistrations
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageRegistration
{
	/**
	 * Plugin registration lifecycle.
	 *
	 * Defaults to {@link RegistrationLifecycle#SERVICE}.
	 */
	RegistrationLifecycle lifecycle() default RegistrationLifecycle.SERVICE;

	/**
	 * Message types to be registered for.
	 */
	Class<? extends AppKitMessage<?>>[] value() default {};

	/**
	 * Flag to request delivery of all messages (wildcard message registration).
	 *
	 * Defaults to false.
	 */
	boolean wildcard() default false;
}

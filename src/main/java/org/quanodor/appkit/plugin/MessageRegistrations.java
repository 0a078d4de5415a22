package org.quanodor.appkit.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Helper annotation to support multiple {@link MessageRegistration} annotations.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageRegistrations
{
	/**
	 * Collection of annotations.
	 */
	MessageRegistration[] value();
}

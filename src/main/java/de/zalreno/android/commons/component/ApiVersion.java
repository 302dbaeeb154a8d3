/*
 * Declares the SDK level a component class needs; ComponentBinder reads it reflectively,
 * defaulting to 0 when absent.
 */
package de.zalreno.android.commons.component;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiVersion {
	/**
	 * Bindings above Build.VERSION.SDK_INT are skipped; for the same key, the higher value
	 * replaces the lower.
	 */
	int value();
}

package de.zalreno.android.cordova.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin method that handles the listed exceptions of action handlers. Runtime retention
 * is needed because handlers are found by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExceptionHandler {

    Class<? extends Throwable>[] value();

}

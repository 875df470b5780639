/*
 * Runtime-retained field annotation, so TimeProperty can find a static field's system property
 * name and default by reflection; both elements are required.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A setting read from the system property {@link #name()}, or {@link #defaultValue()} when that is
 * not set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    String name();

    String defaultValue();

    boolean requiresRestart();
}

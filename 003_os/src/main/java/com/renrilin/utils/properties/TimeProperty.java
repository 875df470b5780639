/*
 * Resolves a duration setting each time it is asked. create records the calling class. Each
 * getMillis call then searches that class's static @Property fields by reflection for the one
 * holding this very instance, reads that field's system property or its default, and converts the
 * result from the unit to milliseconds. Nothing is cached, so a changed system property takes
 * effect on the next call.
 */
package com.renrilin.utils.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

/**
 * A duration setting. Its value is that of the {@link Property} on the static field that holds
 * this TimeProperty, read in the TimeProperty's unit.
 */
public class TimeProperty {
    private final TimeUnit unit;
    /**
     * The class that called create; it is searched for the field that holds this instance.
     */
    private final Class<?> container;

    private TimeProperty(TimeUnit unit, Class<?> container) {
        this.unit = unit;
        this.container = container;
    }

    /**
     * Called from the initializer of the static field that will hold the result, so the calling
     * class is the one whose fields describe it.
     */
    public static TimeProperty create(TimeUnit unit) {
        // getCallerClass gives the class of create's direct caller. If create were called through
        // a helper in another class, that helper's class would be recorded and the later field
        // search would fail.
        return new TimeProperty(unit, StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }

    public long getMillis() {
        Property property = getProperty();
        // Example: unit SECONDS with default "3600" gives 3_600_000. The value must be a whole
        // number, or parseLong throws NumberFormatException.
        return unit.toMillis(Long.parseLong(System.getProperty(property.name(), property.defaultValue())));
    }

    private Property getProperty() {
        for (Field field : container.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(Property.class)) {
                try {
                    field.setAccessible(true);
                    // An identity comparison, so only the field holding this exact instance
                    // matches. If that field is read before it is assigned, it is null, and the
                    // search ends in the IllegalStateException below.
                    if (field.get(null) == this) {
                        return field.getAnnotation(Property.class);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Unable to read " + field, e);
                }
            }
        }
        throw new IllegalStateException("No @Property field of " + container.getName() + " holds this TimeProperty");
    }
}

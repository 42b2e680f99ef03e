/*
 * Read at run time by JsonConverter's mapper, which uses value() as the key both when writing and
 * when reading the field.
 */
package com.galravex.lib.network.urlhttp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key of a field; a field without it binds by its own name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonKey {
    String value();
}

package com.melnodor.commons.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * used to specify the way a many to one relationship is fetched.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FetchOption {

    /**
     * Retained at runtime so it can be read reflectively from the field.
     */
    String value();

}

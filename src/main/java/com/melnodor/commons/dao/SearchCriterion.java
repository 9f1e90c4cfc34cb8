package com.melnodor.commons.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a search criteria bean as one criterion of the search. The property name
 * defaults to the field's name; a value, when given, replaces the field's value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface SearchCriterion {

    String propertyName() default "";

    String value() default "";

    Operator operator() default Operator.EqualTo;

    boolean useEmptyStringValue() default false;
}

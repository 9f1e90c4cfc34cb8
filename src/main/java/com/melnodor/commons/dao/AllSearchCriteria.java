package com.melnodor.commons.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If you have many criteria on the same field, as can happen with a list field,
 * you can use this annotation to add more than one criterion to a field in a
 * SearchCriteria.  The normal @SearchCriterion annotation can then be omitted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface AllSearchCriteria {

    // Each entry adds one criterion to the same field or getter, in place of a single
    // @SearchCriterion.
    public SearchCriterion[] value();

}

package com.melnodor.commons.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to specify the entity class a bean is mapped to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityMapping {
	/**
	 * Mapped entity class name.
	 *
	 * @return mapped entity class name
	 */
	String value() default "";
}

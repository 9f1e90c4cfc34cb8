/*
 * Runtime-retained annotation giving a login and password, which
 * AuthenticationTestExecutionListener reads from a test class or test method.
 */
package com.melnodor.commons.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Authentication {
    public String login() default "";
    public String password() default "";
}

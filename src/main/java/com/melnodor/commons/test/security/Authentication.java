package com.melnodor.commons.test.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Causes spring security to treat this test class as or test 
 * method as a particular user for unit testing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Authentication
{
  /**
   * The user's login
   */
  String login() default "";
  
  /**
   * The user's password
   */
  String password() default "";
}

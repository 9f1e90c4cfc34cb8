package com.melnodor.commons.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint: the field named by verifyField must equal the one named by field.
 */
@Documented
@Constraint( validatedBy = MatchesValidator.class )
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface Matches
{
  String message() default "fields do not match";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  String field();

  String verifyField();
}

/*
 * Validates that two named properties of one object hold equal values and reports a mismatch
 * against the second property.
 */
package com.melnodor.commons.validation;

import com.melnodor.commons.reflection.FieldUtils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * JSR 303 Constraint validator for @Matches, checking that two fields are equal
 * 
 */
public class MatchesValidator implements ConstraintValidator<Matches, Object>
{
  private String field;
  private String verifyField;

  @Override
  public void initialize( Matches constraintAnnotation )
  {
    this.field = constraintAnnotation.field();
    this.verifyField = constraintAnnotation.verifyField();
  }

  @Override
  public boolean isValid( Object value, ConstraintValidatorContext context )
  {
    Object fieldObj = FieldUtils.getFieldValue( value, field );
    Object verifyFieldObj = FieldUtils.getFieldValue( value, verifyField );

    // Both null counts as a match. If only one is null, or fieldObj.equals(verifyFieldObj) is
    // false, the check fails.
    boolean neitherSet = fieldObj == null && verifyFieldObj == null;
    if ( neitherSet )
    {
      return true;
    }

    boolean matches = fieldObj != null && fieldObj.equals( verifyFieldObj );
    if ( !matches )
    {
      // Replaces the default violation with one on the verifyField node, using the same message
      // template.
      context.disableDefaultConstraintViolation();

      context.buildConstraintViolationWithTemplate( context.getDefaultConstraintMessageTemplate() )
          .addNode( verifyField )
          .addConstraintViolation();
    }
    return matches;
  }

}//end class MatchesValidator

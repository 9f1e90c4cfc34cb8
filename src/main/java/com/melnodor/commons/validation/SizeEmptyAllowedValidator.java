/*
 * Accepts null values and blank strings, checks the length of any other string against an
 * inclusive min and max, and rejects every non-String value.
 */
package com.melnodor.commons.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;

/**
 * A constraint validator for the @SizeEmptyAllowed
 * Size check for blank strings or null objects.
 */
public class SizeEmptyAllowedValidator implements ConstraintValidator<SizeEmptyAllowed, Object>
{
  int min;
  int max;

  @Override
  public void initialize( SizeEmptyAllowed sizeEmptyAllowed )
  {
    min = sizeEmptyAllowed.min();
    max = sizeEmptyAllowed.max();
  }

  @Override
  public boolean isValid( Object target, ConstraintValidatorContext context )
  {
    if ( target == null )
    {
      return true;
    }
    if ( target instanceof String )
    {
      if ( StringUtils.isBlank( (String)target ) )
      {
        return true;
      }
      int strlen = ((String)target).length();
      // With min 2 and max 5, "abc" passes and "abcdef" fails at 6, while "   " already passed as
      // blank.
      return strlen >= min && strlen <= max;
    }
    return false;
  }

}//end class SizeEmptyAllowedValidator

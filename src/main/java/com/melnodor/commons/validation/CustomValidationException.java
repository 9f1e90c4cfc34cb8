package com.melnodor.commons.validation;

/**
 * Input that failed validation; the violations are the ConstraintViolations found.
 */
public class CustomValidationException extends RuntimeException
{
  private final Object[] violations;

  public CustomValidationException( String message, Object[] violations )
  {
    super( message );
    this.violations = violations;
  }

  public Object[] getViolations()
  {
    return violations;
  }
}

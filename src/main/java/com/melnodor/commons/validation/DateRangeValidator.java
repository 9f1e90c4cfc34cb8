package com.melnodor.commons.validation;

import java.util.Date;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * JSR 303 Constraint validator for @DateRange date range validation
 * 
 */
public class DateRangeValidator implements ConstraintValidator<DateRange, Object>
{
  /**
   * Property names, read through getters by PropertyUtils.
   */
  private String start;
  private String end;

  @Override
  public void initialize( DateRange dateRange )
  {
    start = dateRange.start();
    end = dateRange.end();
  }

  /**
   * Compares the start Date to end Date. The start Date must be less than or equal
   * to the end Date otherwise the validation fails.  If either date is null,
   * the validation passes.
   */
  @Override
  public boolean isValid( Object target, ConstraintValidatorContext constraintValidatorContext )
  {
    Date startDate = null, endDate;
    try
    {
      // A missing getter or a non-Date value is rethrown as RuntimeException, not reported as a
      // validation failure.
      startDate = (Date)PropertyUtils.getProperty( target, start );
    }
    catch ( Exception e )
    {
      throw new RuntimeException( "Unhandled exception invoking getter property " + target.getClass().getName() + "." + start, e );
    }
    try
    {
      endDate = (Date)PropertyUtils.getProperty( target, end );
    }
    catch ( Exception e )
    {
      throw new RuntimeException( "Unhandled exception invoking getter property " + target.getClass().getName() + "." + end, e );
    }

    // Equal dates pass. A null on either side passes too, so a range that is only partly filled is
    // not flagged here.
    return ( startDate == null || endDate == null ) || ( startDate.compareTo( endDate ) <= 0 );
  }

}//end class DateRangeValidator

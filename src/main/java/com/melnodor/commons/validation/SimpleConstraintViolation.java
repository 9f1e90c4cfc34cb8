/*
 * Holds a root bean, property path, invalid value and message set by the four-argument constructor
 * and returns them through the ConstraintViolation accessors. The message template, leaf bean and
 * constraint descriptor are not kept and come back null.
 */
package com.melnodor.commons.validation;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

import org.hibernate.validator.engine.PathImpl;

/**
 * An object-oriented model of a constraint violation (ie, an error 
 * from Bean Validation).
 */
public class SimpleConstraintViolation<T> implements ConstraintViolation<T>
{
  private T bean;
  private Path propertyPath;
  private Object invalidValue;
  private String message;
  
  public SimpleConstraintViolation()
  {
    
  }

  public SimpleConstraintViolation( T bean, String propertyPath, Object invalidValue, String message )
  {
    this.bean = bean;
    // The property path string is parsed into a Path by Hibernate Validator's PathImpl.
    this.propertyPath = PathImpl.createPathFromString( propertyPath );
    this.invalidValue = invalidValue;
    this.message = message;
  }

  @Override
  public String getMessage()
  {
    return message;
  }

  @Override
  public String getMessageTemplate()
  {
    return null;
  }

  @Override
  public T getRootBean()
  {
    return bean;
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public Class<T> getRootBeanClass()
  {
    // Reads the bean's runtime class, so it needs a non-null bean from the four-argument
    // constructor.
    return (Class<T>)bean.getClass();
  }

  @Override
  public Object getLeafBean()
  {
    return null;
  }

  @Override
  public Path getPropertyPath()
  {
    return propertyPath;
  }

  @Override
  public Object getInvalidValue()
  {
    return invalidValue;
  }

  @Override
  public ConstraintDescriptor<?> getConstraintDescriptor()
  {
    return null;
  }

}//end class SimpleConstraintViolation

package com.melnodor.commons.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to map bean fields to domain entities 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldMapping {
  
  /**
   * The entity field associated with the annotated bean field (defaults to same name as the bean field).
   * Use this attribute to rename the entity field.
   */
  String value() default "";
  
  /**
   * If the bean field value is null set it to the specified value
   */
  String ifNullValue() default "";
  
  /**
   * If "true" indicates this field must be unique within the entity class
   */
  boolean unique() default false;
  
  /**
   * If "true" indiciates that this is an identifying
   * field for the entity value represented in the bean.  If no value
   * is specified for the entity field values are inserted into the field
   * and if unique = true the final value is internally validated as unique 
   */
  boolean identifier() default false;
  
  /**
   * If present this names a transformer to use to transform the bean field value
   * before procesing into the entity.
   */
  String transformer() default "";
  
  /**
   * If "true" indiciates the field should never be updated during edit processing.
   * This will not affect whether the value is part of a new entity during creation processing.
   */
  boolean readOnly() default false;
  
  /**
   * Allows one or more named groups to be associated with this field for validation 
   * processing.  If a group is provided to validation then this field will be included. 
   */
  String[] groups() default {""};
  
  /**
   * If "true" whenever a bean field does not contain a value
   * (ie, is null, or a string field with an empty or white-space-filled,
   * value) then this field is ignored in processing.
   * Defaults to "false"
   */
  boolean ignoreNull() default false;
  
  /**
   * If provided specifies a java class by fully-qualifed name to use
   * to map this fields value.  If not provided then the entities 
   * field instance is used.  For typical POJOs this defaults to
   * the java class/type of the entity field. 
   */
  String mappedClass() default "";
  
  /**
   * If "true" then during creation processing this field's value is
   * identified and used as a deferencing lookup value.  This field
   * is automatically assumed to be a DereferencingComponent (or collection of).
   */
  boolean autoCreate() default false;
}

/*
 * Converts one field value into another, one value per call.
 */
package com.melnodor.commons.data;

public interface IFieldValueTransformer {

  Object transformFieldValue(Object value);
  
}

/*
 * Holds a display label with a typed value, plus static helpers that turn value collections or
 * beans into lists of pairs and back. fromBeans reads both properties by reflection through
 * commons-beanutils, so property names follow its bean-path rules.
 */
package com.melnodor.commons.data;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Label value pair object with helper functions
 * for creating lists of label value objects.
 */
public class LabelValuePair<V> {

  private String label;
  private V value;
  
  public LabelValuePair() {
    super();
  }
  
  public LabelValuePair(String label, V value) {
    this.label = label;
    this.value = value;
  }
  
  public String getLabel() {
    return label;
  }
  
  public void setLabel(String label) {
    this.label = label;
  }
  
  public V getValue() {
    return value;
  }
  
  public void setValue(V value) {
    this.value = value;
  }

  /**
   * Returns a raw pair with a null label, so callers that need a typed pair must cast the result.
   */
  @SuppressWarnings("unchecked")
  public static <T> LabelValuePair withValue(T value) {
    return new LabelValuePair(null, value);
  }

  public static <T> Collection<LabelValuePair<T>> withValues(Collection<T> values) {
    // The result keeps the input's iteration order, and every pair gets a null label.
    ArrayList<LabelValuePair<T>> lvps = new ArrayList<LabelValuePair<T>>(values.size());
    for (T value : values) {
      lvps.add(new LabelValuePair(null, value));
    }
    return lvps;
  }

  /**
   * The type argument is never read and only fixes T for the caller. Values come out in the pairs'
   * iteration order.
   */
  public static <T> Collection<T> getValues(Class<T> type, Collection<LabelValuePair<T>> pairs) {
    ArrayList<T> array = new ArrayList<T>(pairs.size());
    for (LabelValuePair<T> pair : pairs) {
      array.add(pair.getValue());
    }
    return array;
  }
  
  public static <T> Collection<LabelValuePair<T>> fromBeans(Collection beans, String labelProperty, String valueProperty) {
    ArrayList<LabelValuePair<T>> lvps = new ArrayList<LabelValuePair<T>>(beans.size());
    
    try {
      for (Object bean : beans) {
        LabelValuePair<T> lvp = new LabelValuePair<T>();
        Object label = PropertyUtils.getProperty(bean, labelProperty);
        // A null label becomes an empty string so toString below cannot fail on a null property. A
        // null value is kept as it is.
        if (label == null) {
          label = "";
        }
        lvp.setLabel(label.toString());
        lvp.setValue((T)PropertyUtils.getProperty(bean, valueProperty));
        lvps.add(lvp);
      }
      return lvps;
    }
    catch (InvocationTargetException e) {
      // Rethrows unchecked, with the getter's own exception as the cause.
      throw new RuntimeException("Exception occured invoking bean property getter: " + e.getCause().getMessage(), e.getCause());
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException("Inaccessible property specified for bean");
    }
    catch (NoSuchMethodException e) {
      throw new RuntimeException("Invalid property specified for bean");
    }
  }
  
}

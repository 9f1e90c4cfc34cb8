package com.melnodor.commons.data;

import com.melnodor.commons.domain.Identifiable;

public class MappedBeanUtils {

  /**
   * For the given dynamic class type retrieve the real entity
   * class type that the query returns.
   */
  public static Class<? extends Identifiable> getEntityClassForMappedBean(Class<?> clazz) {
    if (Identifiable.class.isAssignableFrom(clazz)) {
      return (Class<Identifiable>)clazz;
    }
    else {
      // this should be a class that matches a query return type - if they annotate
      // it correctly then we're OK
      EntityMapping entityMapping = clazz.getAnnotation(EntityMapping.class);
      if (entityMapping == null) {
        throw new RuntimeException("Cannot execute query return type " + clazz.getName() + "--it must either subclass EntityBase or have an @EntityMapping annotation");
      }
      else {
        try {
          return (Class<? extends Identifiable>)Class.forName(entityMapping.value());
        }
        catch (ClassNotFoundException e) {
          throw new RuntimeException("Class not found: " + entityMapping.value());
        }
      }
    }
  }
  
}

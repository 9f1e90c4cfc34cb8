package com.melnodor.commons.data;

import com.melnodor.commons.domain.Identifiable;

/**
 * Interface for generating entities from POJOs
 */
public interface IEntityBuilder {

  /**
   * Creates a new instance of an entity for the given POJO and populates
   * the entity with values from the POJO.
   */
  Identifiable createEntity(Object pojo, IEntityHandler... handlers);
  
  /**
   * Creates a new instance of an entity for the given POJO and populates
   * the entity with values from the POJO.  The given entity path is used
   * for parent->child values that need to include the path to the new entity
   * when calling IEntityHandler
   */
  Identifiable createEntity(Object pojo, String path, IEntityHandler... handlers);
  
  /**
   * Updates the given entity with the values of the POJO
   */
  void updateEntity(Identifiable entity, Object pojo, IEntityHandler... handlers);
  
  /**
   * Updates the given entity with the values of the POJO.  The given entity
   * path is used for parent->child values that need to include the path to
   * the modified entity when calling IEntityHandler
   */
  void updateEntity(Identifiable entity, Object pojo, String path, IEntityHandler... handlers);
  
}

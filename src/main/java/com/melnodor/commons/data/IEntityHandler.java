package com.melnodor.commons.data;

import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.domain.Identifiable;

import java.util.List;

/**
 * Interface that allows special handlers to listen to actions related to
 * entities during processing by an IEntityManager according to the
 * following contracts:
 *   - setEntityManager() : during initialization, prior to any entity processing
 *   
 *   - entityCreated() : when an entity is created and prior to it being saved
 *   
 *   - entityLoaded() : when an identifiable entity has been located and loaded prior to any operations
 *   
 *   - entityFieldValueApplied() : during processing when an entity field value is applied, either through
 *   create or update processing.  Either are valid.  The oldValue and newValue may be null.  Also when
 *   new entities are created if there are values applied to child entities then child field values
 *   are sent for notification by using a dotted path
 *   
 *   - entityAssignedToParent() : when a child entity is assigned to a parent field value during processing.
 *   this happens whether or not create or update processing.  The caller should be prepared for nothing
 *   to occur and either the parent or entity to not be found in the datastore
 *   
 *   - entitiesAssignedToParent() : when a set of child entities is assigned to a parent field value during processing.
 *   this happens whether or not create or update processing.  The caller should be prepared for nothing
 *   to occur and either the parent or entities to not be found in the datastore  
 *   
 *   - entitiesLoaded() : upon request for entities containted in a parent to a loaded prior to any operations
 *   (even though this gives the handler flexibility to do something destructive it is suggested only
 *   an optional population of lazy fields be considered)
 *   
 *   - entityUnassignedFromParent() : whenever a child entity is explicitely unassigned from a parent
 *   
 *   - entitiesUnassignedFromParent() : whenever a child entity is explicitely unassigned from a parent
 *    
 *   - entityUpdated() : after an entity has been updated (as recognized by a call to entityFieldValueApplied(),
 *   but before any updates to the datastore)
 */
public interface IEntityHandler {

  void setEntityManager(IEntityManager manager);
  
  void entityCreated(Identifiable entity);
  void entityLoaded(Identifiable entity);
  
  void entityFieldValueApplied(Identifiable entity, String field, Object existingValue, Object newValue);
  
  void entityAssignedToParent(Identifiable parent, String parentField, Identifiable entity);
  void entitiesAssignedToParent(Identifiable parent, String parentField, List<Identifiable> entities);
  
  void entitiesLoaded(List<Identifiable> entities);
  void entityUnassignedFromParent(Identifiable parent, String parentField, Identifiable entity);
  void entitiesUnassignedFromParent(Identifiable parent, String parentField, List<Identifiable> entities);
  
  void entityUpdated(Identifiable entity);
  
}

/*
 * Records whether any modifying callback fired during entity processing and exposes the result
 * through isModificationDetected. Creation, field applications, assignments to or unassignments
 * from a parent, and updates all set the flag. The load callbacks and setEntityManager do nothing.
 * The flag is never cleared, so each operation to be checked needs a fresh tracker.
 */
package com.melnodor.commons.data.handlers;

import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.data.IEntityHandler;
import com.melnodor.commons.domain.Identifiable;

import java.util.List;

public class EntityModificationTracker implements IEntityHandler {
  
  /**
   * Starts false and only ever moves to true.
   */
  private boolean modificationDetected;
  
  public EntityModificationTracker() {
    super();
  }
  
  /**
   * Whether or not a modification was detected
   */
  public boolean isModificationDetected() {
    return modificationDetected;
  }

  public void setEntityManager(IEntityManager entityManager) {
    
  }

  public void entityCreated(Identifiable entity) {
    modificationDetected = true;
  }

  /**
   * Loading alone is not a modification, so the load callbacks leave the flag unchanged.
   */
  public void entityLoaded(Identifiable entity) {
    
  }

  public void entityFieldValueApplied(Identifiable entity, String field,
      Object existingValue, Object newValue) {
    modificationDetected = true;
  }

  public void entityAssignedToParent(Identifiable parent, String parentField,
      Identifiable entity) {
    modificationDetected = true;
  }

  public void entitiesAssignedToParent(Identifiable entity, String field,
      List<Identifiable> entities) {
    modificationDetected = true;
  }

  public void entityUnassignedFromParent(Identifiable parent, String parentField,
      Identifiable entity) {
    modificationDetected = true;
  }

  public void entitiesLoaded(List<Identifiable> entities) {
    
  }

  public void entitiesUnassignedFromParent(Identifiable parent, String parentField,
      List<Identifiable> entities) {
    modificationDetected = true;
  }

  public void entityUpdated(Identifiable entity) {
    // if entityFieldValueApplied wasn't called previously this should guarantee we caught
    // an entity change
    modificationDetected = true;
  }

}

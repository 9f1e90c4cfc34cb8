package com.melnodor.commons.data.handlers;

import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.data.IEntityHandler;
import com.melnodor.commons.domain.Identifiable;

import java.util.List;

/**
 * Default implementation to be extended to implement
 * custom entity handling
 */
public class DefaultEntityHandler implements IEntityHandler {
  
  protected IEntityManager entityManager;

  public void setEntityManager(IEntityManager entityManager) {
    this.entityManager = entityManager;
  }

  public void entityCreated(Identifiable entity) {
    // do nothing
  }

  public void entityLoaded(Identifiable entity) {
    // do nothing
  }

  public void entityFieldValueApplied(Identifiable entity, String path, Object oldValue, Object newValue) {
    // do nothing
  }

  public void entityAssignedToParent(Identifiable parent, String path, Identifiable entity) {
    // do nothing
  }

  public void entitiesAssignedToParent(Identifiable parent, String path, List<Identifiable> entities) {
    // do nothing
  }

  public void entityUnassignedFromParent(Identifiable parent, String path, Identifiable entity) {
    // do nothing
  }

  public void entitiesLoaded(List<Identifiable> entities) {
    // do nothing
  }

  public void entitiesUnassignedFromParent(Identifiable parent, String path, List<Identifiable> entities) {
    // do nothing
  }

  public void entityUpdated(Identifiable entity) {
    // do nothing
  }

}

/*
 * Stamps audit dates and user details onto new and updated entities. AuditedEntity implementations
 * and User objects are handled in separate branches, because Users record the modifying user by id
 * rather than by reference. entityCreated runs before save and entityUpdated after field changes,
 * and both read the current principal from the security provider, which must be set first.
 * Creation without an authenticated user only logs a warning, while an update without one throws.
 */
package com.melnodor.commons.data.handlers;

import com.melnodor.commons.domain.AuditedEntity;
import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.security.ISecurityProvider;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tracks creating/updating user and modify date information for entities that 
 * implement AuditedEntity, and for users
 */
public class AuditedEntityHandler extends DefaultEntityHandler {
  
  private static Logger logger = LoggerFactory.getLogger(AuditedEntityHandler.class);
  
  /**
   * Injected by Spring or set through setSecurityProvider; both callbacks dereference it, so it
   * must not be null when they run.
   */
  @Autowired
  ISecurityProvider securityProvider;
  
  @Override
  public void entityCreated(Identifiable entity) {
    // One timestamp is shared so the created and last-modified dates are equal on a new entity.
    Date date = new Date();
    // AuditedEntity is checked first, so an entity that is both an AuditedEntity and a User is
    // handled only by this branch.
    if (AuditedEntity.class.isAssignableFrom(entity.getClass())) {
      AuditedEntity audited = (AuditedEntity)entity;
    
      audited.setCreatedDate(date);
      audited.setLastModifiedDate(date);
    
      if (securityProvider.isAuthenticated()) {
        // The principal is cast to User, so any other principal type fails here with a
        // ClassCastException.
        User user = (User)securityProvider.getPrincipal();
        audited.setCreatingUser(user);
        audited.setLastModifyingUser(user);
      }
      else {
        logger.warn("Audited entity being created without a security context.  No creating user information available");
      }
    }
    else if (User.class.isAssignableFrom(entity.getClass())) {
      User audited = (User)entity;
      
      audited.setCreatedDate(date);
      audited.setLastModifiedDate(date);
      
      if (securityProvider.isAuthenticated()) {
        User user = (User)securityProvider.getPrincipal();
        audited.setCreatingUserId(user.getId());
        audited.setLastModifyingUserId(user.getId());
      }
      else {
        logger.warn("Audited entity being created without a security context.  No creating user information available");
      }
      
    }
  }

  @Override
  public void entityUpdated(Identifiable entity) {
    if (AuditedEntity.class.isAssignableFrom(entity.getClass())) {
      AuditedEntity audited = (AuditedEntity)entity;
    
      audited.setLastModifiedDate(new Date());
    
      // Unlike creation, an update requires an authenticated user and throws otherwise.
      if (!securityProvider.isAuthenticated()) {
        throw new RuntimeException("Can't assign creating user to entity.  No user authentication found");
      }
      else {
        User user = (User)securityProvider.getPrincipal();
        audited.setLastModifyingUser(user);
      }
    }
    else if (User.class.isAssignableFrom(entity.getClass())) {
      User audited = (User)entity;
      
      audited.setLastModifiedDate(new Date());
      
      if (!securityProvider.isAuthenticated()) {
        throw new RuntimeException("Can't assign creating user to entity.  No user authentication found");
      }
      else {
        User user = (User)securityProvider.getPrincipal();
        audited.setLastModifyingUserId(user.getId());
      }
    }
  }

  public void setSecurityProvider(ISecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }
  
}

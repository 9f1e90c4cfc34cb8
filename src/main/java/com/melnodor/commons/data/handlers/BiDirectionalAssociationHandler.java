package com.melnodor.commons.data.handlers;

import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.reflection.ClassUtils;
import com.melnodor.commons.reflection.FieldUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

/**
 * Handles bi-directional field assignment for related entities.  It assumes 
 * without assignment from either direction the owning entity does
 * not have this information.  It uses the following rules:
 *   - for many-to-one relationships the existence of a reverse collection implies
 *     a bi-directional relationship
 *   - for one-to-many relationships it assumes bi-directional management (ie - if
 *     the child entity has a property with the parent as its type then it assumes
 *     it is the inverse property for management)
 */
public class BiDirectionalAssociationHandler extends DefaultEntityHandler {
  
  public BiDirectionalAssociationHandler() {
    super();
  }

  public void entityAssignedToParent(Identifiable parent, String path, Identifiable entity) {
    Field bidiField = _getBidirectionalAssignmentField(parent, entity);
    if (bidiField != null) {
      if (Collection.class.isAssignableFrom(bidiField.getType())) {
        Collection collection = (Collection)FieldUtils.getFieldValue(entity, bidiField);
        if (collection == null) {
          collection = (Collection)ClassUtils.newInstanceOfClass(bidiField.getType());
          FieldUtils.setFieldValue(entity, bidiField, collection);
        }
        collection.add(parent);
      }
      else {
        FieldUtils.setFieldValue(entity, bidiField, parent);
      }
    }
  }
  
  public void entitiesAssignedToParent(Identifiable parent, String path, List<Identifiable> entities) {
    // get all of the entities at once assuming they are all the same
    // (if they weren't we'd have to compare each entity type)
    Identifiable first = entities.get(0);
    Field bidiField = _getBidirectionalAssignmentField(parent, first);
    if (bidiField != null) {     
      for (Identifiable entity : entities) {
        if (Collection.class.isAssignableFrom(bidiField.getType())) {
          Collection collection = (Collection)FieldUtils.getFieldValue(entity, bidiField);
          if (collection == null) {
            collection = (Collection)ClassUtils.newInstanceOfClass(bidiField.getType());
            FieldUtils.setFieldValue(entity, bidiField, collection);        
          }
          collection.add(parent);
        }
        else {
          FieldUtils.setFieldValue(entity, bidiField, parent);
        }
      }
    }
  }
  
  public void entityUnassignedFromParent(Identifiable parent, String path, Identifiable entity) {
    Field bidiField = _getBidirectionalAssignmentField(parent, entity);
    if (bidiField != null) {
      if (Collection.class.isAssignableFrom(bidiField.getType())) {
        Collection collection = (Collection)FieldUtils.getFieldValue(entity, bidiField);
        collection.remove(parent);
      }
      else {
        FieldUtils.setFieldValue(entity, bidiField, null);
      }
    }
  }

  public void entitiesUnassignedFromParent(Identifiable parent, String path, List<Identifiable> entities) {
    // get all of the entities at once assuming they are all the same
    // (if they weren't we'd have to compare each entity type)
    Identifiable first = entities.get(0);
    Field bidiField = _getBidirectionalAssignmentField(parent, first);
    if (bidiField != null) {     
      for (Identifiable entity : entities) {
        if (Collection.class.isAssignableFrom(bidiField.getType())) {
          Collection collection = (Collection)FieldUtils.getFieldValue(entity, bidiField);
          collection.remove(parent);
        }
        else {
          FieldUtils.setFieldValue(entity, bidiField, null);
        }
      }
    }
  }
  
  /**
   * For a given entity assigned to a parent determine the field
   * that should be used to manage the bi-directional assignment from the
   * other direction
   */
  private Field _getBidirectionalAssignmentField(Identifiable parent, Identifiable entity) {
    Class parentClass = parent.getClass();
    Field[] entityFields = FieldUtils.getFields(entity.getClass());
    for (Field entityField : entityFields) {
      for (Annotation annotation : entityField.getAnnotations()) {
        if (annotation instanceof ManyToOne) {
          // many-to-one to parent implies bi-directional relationship
          if (entityField.getType().equals(parentClass)) {
            return entityField;            
          }
        }
        else if (annotation instanceof OneToOne) {
          if (entityField.getType().equals(parentClass)) {
            return entityField;
          }
        }
        else if (annotation instanceof OneToMany) {
          // get the component type for this field
          if (FieldUtils.getComponentTypeForField(entityField).equals(parentClass)) {
            return entityField;
          }
        }
      }
    }
    
    return null;
  }

}

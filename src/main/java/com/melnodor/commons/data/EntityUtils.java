package com.melnodor.commons.data;

import com.melnodor.commons.domain.CodeValue;
import com.melnodor.commons.domain.EntityBase;
import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.domain.LookupValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Utilities for working with entities
 */
public class EntityUtils {
  
  /**
   * Find the entity with the given identity in the given list of entities
   */
  public static <T extends Identifiable> T findById(List<T> source, Serializable id) {
    for (T entity : source) {
      if (entity.getId().equals(id)) {
        return entity;
      }
    }
    return null;
  }
  
  /**
   * For the given list of data, find the entities with ids contained in the given list of
   * ids and return data as a mapping of id to the entity instance
   */
  public static <T extends Identifiable> Map<Serializable, T> findAllByIds(List<T> source, Collection<? extends Serializable> ids) {
    return findAllByIds(source, (Serializable[])new ArrayList(ids).toArray(new Serializable[ids.size()]));
  }

  /**
   * For the given list of data, find the entities with ids contained in the given array of
   * ids and return data as a mapping of id to the entity instance
   */
  public static <T extends Identifiable> Map<Serializable, T> findAllByIds(List<T> source, Serializable[] ids) {
    HashMap<Serializable, T> all = new HashMap<Serializable, T>();
    for (T entity : source) {
      if (ArrayUtils.contains(ids, entity.getId())) {
        all.put(entity.getId(), entity);
      }
    }
    return all;
  }
  
  /**
   * For the given list of data, find entities whose id is *not* contained in the given array of ids
   */
  public static <T extends Identifiable> Map<Serializable, T> findComplementByIds(List<T> source, Serializable[] ids) {
    HashMap<Serializable, T> complement = new HashMap<Serializable, T>();
    for (T entity : source) {
      if (!ArrayUtils.contains(ids, entity.getId())) {
        complement.put(entity.getId(), entity);
      }
    }
    return complement;
  }

  /**
   * Given a collection of entity objects get the ids for the entities
   * as an array.
   */
  public static <T> Long[] getEntityIdArray(Collection<? extends EntityBase> entities) {
    if ((entities == null) || (entities.size() == 0)) {
      return new Long[0];
    }
    Long[] entityIds = new Long[entities.size()];
    int index = 0;
    for (EntityBase entity : entities) {
      entityIds[index++] = entity.getId();
    }
    return entityIds;
  }
  
  public static <T extends Serializable> List<T> getEntityIdList(Collection<? extends Identifiable<T>> identifiables) {
    List<T> entityIds = new ArrayList<T>();
    if (!CollectionUtils.isEmpty(identifiables)) {
      for (Identifiable<T> entity : identifiables) {
        entityIds.add(entity.getId());
      }
    }
    
    return entityIds;
  }

  /**
   * Given a collection of lookup value objects, get the ids for the lookups
   * as an array.
   */
  public static Integer[] getLookupValueIdArray(Collection<? extends LookupValue> lookupValues) {
    if ((lookupValues == null) || (lookupValues.size() == 0)) {
      return new Integer[0];
    }
    Integer[] lookupIds = new Integer[lookupValues.size()];
    int index = 0;
    for (LookupValue lookups : lookupValues) {
      lookupIds[index++] = lookups.getId();
    }
    return lookupIds;
  }

  public static List<Integer> getLookupValueIdList(Collection<? extends LookupValue> lookupValues) {
    List<Integer> lookupIds = new ArrayList<Integer>();
    if (!CollectionUtils.isEmpty(lookupValues)) {
      for (LookupValue lookups : lookupValues) {
        lookupIds.add(lookups.getId());
      }
    }
    return lookupIds;
  }

  /**
   * Given a collection of code value objects, get the ids for the objects
   * as an array.
   */
  public static Integer[] getCodeValueIdArray(Collection<? extends CodeValue> codeValues) {
    if ((codeValues == null) || (codeValues.size() == 0)) {
      return new Integer[0];
    }
    Integer[] codeIds = new Integer[codeValues.size()];
    int index = 0;
    for (CodeValue codes : codeValues) {
      codeIds[index++] = codes.getId();
    }
    return codeIds;
  }

  public static List<Integer> getCodeValueIdList(Collection<? extends CodeValue> codeValues) {
    List<Integer> codeIds = new ArrayList<Integer>();
    if (!CollectionUtils.isEmpty(codeValues)) {
      for (CodeValue code : codeValues) {
        codeIds.add(code.getId());
      }
    }
    return codeIds;
  }


}

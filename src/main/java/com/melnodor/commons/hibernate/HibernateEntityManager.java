/*
 * Implements the IEntityManager data-access contract on a Hibernate Session taken from a
 * Spring-managed SessionFactory. Read methods describe their query through a QueryExecutor or
 * ListQueryExecutor, whose prepareQuery may be called more than once. Identifiable result types go
 * through the eager-fetch helpers, which apply fetch options to the query and load deferred ones
 * afterwards. Other result types are filled by projecting mapped fields into beans, with extra
 * queries for nested one-to-many collections. Writes wrap Session calls and turn Hibernate
 * exceptions into the DAO exceptions, and deletes by id first remove join-table and cascading
 * child rows with bulk statements. The shared flushWrites flag sets commit flush mode on every
 * session fetched and adds a flush after most writes.
 */
package com.melnodor.commons.hibernate;

import com.melnodor.commons.dao.DataIntegrityException;
import com.melnodor.commons.dao.DataNotFoundException;
import com.melnodor.commons.dao.DuplicateDataException;
import com.melnodor.commons.dao.FieldProjection;
import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.dao.IPagedSearchOptions;
import com.melnodor.commons.dao.PagedSearchOptions;
import com.melnodor.commons.dao.PagedSearchResult;
import com.melnodor.commons.dao.Predicate;
import com.melnodor.commons.dao.SearchCriteria;
import com.melnodor.commons.dao.SortSpecification;
import com.melnodor.commons.data.EntityMapping;
import com.melnodor.commons.data.FieldMapping;
import com.melnodor.commons.domain.EntityBase;
import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.reflection.FieldUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.PropertyValueException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StaleStateException;
import org.hibernate.TransientObjectException;
import org.hibernate.annotations.Cascade;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

/**
 * Holds no per-call state beyond the three configuration fields. Every method fetches its session
 * through getSession, so all of them work on the session bound to the caller's current
 * transaction.
 */
@SuppressWarnings("unchecked")
public class HibernateEntityManager implements IEntityManager {
  private static Logger logger = LoggerFactory.getLogger(HibernateEntityManager.class);

  /**
   * Injected by the setter below. getSession reads it on every call.
   */
  private SessionFactory sessionFactory;
  /**
   * When true, each session fetched is put in COMMIT flush mode and the write methods flush
   * explicitly. When false, Hibernate's default flushing applies and writes reach the database at
   * a later flush.
   */
  private boolean flushWrites;
  /**
   * Instantiated reflectively on each search, so the configured class needs an accessible
   * no-argument constructor.
   */
  private Class<PagedSearchResult> pagedSearchResultType = PagedSearchResult.class;

  /**
   * With required set to true, Spring refuses to build this bean when no SessionFactory can be
   * wired.
   */
  @Autowired(required = true)
  public void setSessionFactory(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  public void setPagedSearchResultType(Class<PagedSearchResult> pagedSearchResultType) {
    this.pagedSearchResultType = pagedSearchResultType;
  }

  public void setFlushWrites(boolean flushWrites) {
    this.flushWrites = flushWrites;
  }

  /**
   * The schema is read from the factory's settings only when the factory is the SessionFactoryImpl
   * class. Any other factory gives null.
   */
  protected String getDefaultSchemaName() {
    SessionFactory factory = this.getSession().getSessionFactory();
    if (factory instanceof SessionFactoryImpl) {
      SessionFactoryImpl impl = (SessionFactoryImpl) factory;
      return impl.getSettings().getDefaultSchemaName();
    } else {
      return null;
    }

  }

  /**
   * SessionFactoryUtils returns the session bound to the current Spring transaction, or opens a
   * new one because allowCreate is true. COMMIT mode stops Hibernate from flushing before each
   * query, so with flushWrites the explicit flushes in the write methods decide when SQL is sent.
   */
  protected Session getSession() {
    Session session = SessionFactoryUtils.getSession(sessionFactory, true);
    if (flushWrites) {
      session.setFlushMode(FlushMode.COMMIT);
    }
    return session;
  }

  /**
   * Normalises the three Criteria forms the code handles into a CriteriaImpl. Detached forms are
   * first bound to the current session. Any other type raises a RuntimeException.
   */
  private CriteriaImpl downcastCriteria(Criteria query) {
    CriteriaImpl impl = null;
    if (query instanceof CriteriaImpl) {
      impl = (CriteriaImpl) query;
    } else if (query instanceof DetachedCriteria) {
      impl = (CriteriaImpl) ((DetachedCriteria) query).getExecutableCriteria(getSession());
    } else if (query instanceof DetachedCriteriaAdapter) {
      impl = (CriteriaImpl) ((DetachedCriteriaAdapter) query).getExecutableCriteria(getSession());
    } else {
      throw new RuntimeException("Could not downcast Criteria to a known subclass");
    }
    return impl;
  }

  /**
   * Exposes the same session the other methods use, with flushWrites' flush mode already applied.
   */
  @Override
  public Object getPersistenceContext() {
    return getSession();
  }

  /**
   * Each call returns a new, empty result object. Any reflective failure becomes a
   * RuntimeException naming the configured class.
   */
  protected <T> PagedSearchResult<T> buildPagedSearchResult() {
    try {
      return pagedSearchResultType.newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Unable to create instance of custom PagedSearchResult implementation " +
          pagedSearchResultType.toString());
    }
  }

  @Override
  public <T> T findById(final Class<T> returnType, final Serializable id, Object... fetchOptions)
      throws DataNotFoundException, IllegalArgumentException {
    if (id == null) {
      throw new IllegalArgumentException("id is null");
    }
    if (HibernateUtils.isIdentifiable(returnType) &&
        id.getClass().getAnnotation(Embeddable.class) != null) {
      // Reading a key field the caller cannot access raises IllegalAccessException, which is
      // reported as IllegalArgumentException naming the field.
      Field[] fields = FieldUtils.getFieldsWithAnnotation(id.getClass(), Column.class);
      for (Field field : fields) {
        try {
          if (field.get(id) == null)
            throw new IllegalArgumentException("Composite key has null value " + id.getClass()
                .getName() + "." + field.getName());
        } catch (IllegalAccessException e) {
          throw new IllegalArgumentException("Can't access composite key field " + field.getName());
        }
      }
    }

    // The projection path may call prepareQuery again for nested collections. Each query prepared
    // this way carries the same idEq restriction, so the follow-up queries read the same root row.
    QueryExecutor<T> addIdRestrictionAndGetUnique = new BasicQueryExecutor<T>(returnType) {
      @Override
      public Criteria prepareQuery() {
        Criteria query = super.prepareQuery();
        query.add(Restrictions.idEq(id));
        return query;
      }

      @Override
      public T execute(Criteria query) {
        try {
          // Hibernate's uniqueResult returns null for no row and throws when more than one
          // distinct result comes back.
          T entity = (T) query.uniqueResult();
          if (entity == null) {
            throw new DataNotFoundException(returnType, id);
          } else {
            return entity;
          }
        } catch (StaleStateException e) {
          throw new DataNotFoundException(returnType, id);
        }
      }
    };
    if (HibernateUtils.isIdentifiable(returnType)) {
      return doWithEagerFetch(returnType, addIdRestrictionAndGetUnique, fetchOptions);
    } else {
      return doWithProjection(returnType, addIdRestrictionAndGetUnique);
    }
  }

  /**
   * Lists every row of the entity behind returnType, using the entity's default sort. The
   * one-element array lets the anonymous executor flip a flag it captured. Sorting goes only onto
   * the first query prepared, which is the root query. The follow-up collection queries of the
   * projection path are matched back by id, so they need no order.
   */
  public <T> List<T> findAll(final Class<T> returnType, Object... fetchOptions) {
    final boolean[] isFirst = new boolean[]{true};
    ListQueryExecutor<T> applySortAndList = new BasicListQueryExecutor<T>(returnType) {
      @Override
      public Criteria prepareQuery() {
        Criteria query = super.prepareQuery();
        if (isFirst[0]) {
          HibernateUtils.applySorting(returnType, (CriteriaImpl) query);
          isFirst[0] = false;
        }
        return query;
      }

      @Override
      public List<T> executeList(Criteria query) {
        // Eager joins repeat the root row once per joined child. DISTINCT_ROOT_ENTITY collapses
        // them to one entity each; mapped beans keep the projection's transformer.
        if (HibernateUtils.isIdentifiable(returnType)) {
          query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        }
        return super.executeList(query);
      }
    };
    if (HibernateUtils.isIdentifiable(returnType)) {
      return doAllWithEagerFetch(returnType, applySortAndList, fetchOptions);
    } else {
      return doAllWithProjection(returnType, applySortAndList);
    }
  }

  /**
   * The helpers call prepareQuery, decorate the Criteria it returns with projections, fetches or
   * transformers, then hand it to execute. Because prepareQuery can run several times in one call,
   * each call must build a new Criteria carrying the same restrictions.
   */
  public interface QueryExecutor<R> {

    Criteria prepareQuery();

    R execute(Criteria query);
  }

  /**
   * Same contract as QueryExecutor, for list results. doAllWithProjection calls prepareQuery once
   * per nested collection, and again for the root query.
   */
  public interface ListQueryExecutor<R> {

    Criteria prepareQuery();

    List<R> executeList(Criteria query);
  }

  /**
   * Not static, because prepareQuery uses the enclosing manager's createEntityQuery and therefore
   * its session. type is the requested result type, which createEntityQuery maps to its entity
   * class.
   */
  public class BasicQueryExecutor<R> implements QueryExecutor<R> {
    private Class<?> type;

    public BasicQueryExecutor(Class<?> type) {
      this.type = type;
    }

    @Override
    public Criteria prepareQuery() {
      return createEntityQuery(type);
    }

    /**
     * Returns null when no row matches and leaves that case to the caller.
     */
    @Override
    public R execute(Criteria query) {
      return (R) query.uniqueResult();
    }
  }

  /**
   * The plain list form: no restriction, no sort and no distinct transformer. Subclasses add these
   * by overriding either method.
   */
  public class BasicListQueryExecutor<R> implements ListQueryExecutor<R> {
    private Class<?> type;

    public BasicListQueryExecutor(Class<?> type) {
      this.type = type;
    }

    @Override
    public Criteria prepareQuery() {
      return createEntityQuery(type);
    }

    @Override
    public List<R> executeList(Criteria query) {
      return query.list();
    }
  }

  /**
   * Builds one projection query for the root-level fields plus the first nested collection, and
   * turns each result row into a returnType bean. Each remaining collection then gets its own
   * query built from a new prepareQuery, and its value is copied onto the bean. This keeps each
   * query to at most one one-to-many join, so several collections are never joined together.
   */
  protected <T> T doWithProjection(final Class<T> returnType, final QueryExecutor executor) {
    CriteriaImpl query = (CriteriaImpl) executor.prepareQuery();
    ProjectionList projectionList = Projections.projectionList();

    Map<String, List<FieldProjection>> projectionMap = HibernateUtils.groupProjectionsByEntity(returnType);
    // The entry under the null key holds the fields that are not inside a nested collection. The
    // loop below needs that entry to be present.
    List<FieldProjection> rootLevelProjections = projectionMap.remove(null);

    for (FieldProjection fieldProjection : rootLevelProjections) {
      // Each projected property is resolved against this query and given the field's bean path as
      // its alias.
      String property = HibernateUtils.getPropertyAlias(query, fieldProjection.getEntityPath());
      projectionList.add(new CustomPropertyAliasProjection(property, fieldProjection.getBeanPath()));
    }
    //the first nested 1-M collection is included in the root query;
    //any remaining ones are loaded with additional queries below.
    if (!projectionMap.isEmpty()) {
      // The collection picked is the first key the map's iterator yields. Only that collection's
      // fields join the root query.
      String key = projectionMap.keySet().iterator().next();
      logger.debug("Including one nested 1-M field '{}' in root level query", key);
      List<FieldProjection> projectionsForFirstNestedEntity = projectionMap.remove(key);
      for (FieldProjection fieldProjection : projectionsForFirstNestedEntity) {
        String property = HibernateUtils.getPropertyAlias(query, fieldProjection.getEntityPath());
        projectionList.add(new CustomPropertyAliasProjection(property, fieldProjection.getBeanPath()));
      }
    }
    query.setProjection(projectionList);
    query.setResultTransformer(new AliasToBeanGraphResultTransformer(returnType));

    // When the root query finds nothing, null is returned and no follow-up query runs.
    T entity = (T) executor.execute(query);
    if (entity == null) {
      return null;
    }

    // Each follow-up query starts from prepareQuery, so it keeps the executor's restrictions. It
    // projects only this collection's fields and is run through the same executor as the root
    // query.
    for (String key : projectionMap.keySet()) {
      logger.debug("Performing additional query to fetch value for 1-M field {}", key);
      List<FieldProjection> nestedProjections = projectionMap.get(key);

      ProjectionList nestedList = Projections.projectionList();
      CriteriaImpl nestedQuery = (CriteriaImpl) executor.prepareQuery();
      for (FieldProjection fieldProjection : nestedProjections) {
        String property = HibernateUtils.getPropertyAlias(nestedQuery, fieldProjection.getEntityPath());
        nestedList.add(new CustomPropertyAliasProjection(property, fieldProjection.getBeanPath()));
      }
      // distinct drops rows repeated by other joins on the query, so each collection element is
      // projected once.
      nestedQuery.setProjection(Projections.distinct(nestedList));
      nestedQuery.setResultTransformer(new AliasToBeanGraphResultTransformer(returnType));
      T nestedResult = (T) executor.execute(nestedQuery);
      // Only the collection at this key is taken from the nested result. Its other fields are
      // discarded.
      Object nestedValue = FieldUtils.getFieldValue(nestedResult, key);
      FieldUtils.setFieldValue(entity, key, nestedValue);
    }

    return entity;
  }

  /**
   * The list form of doWithProjection. Follow-up collection rows are matched to their root bean
   * through the single identifier field, and each is copied onto the matching bean.
   */
  protected <T> List<T> doAllWithProjection(final Class<T> returnType, final ListQueryExecutor<T> executor) {
    CriteriaImpl query = (CriteriaImpl) executor.prepareQuery();
    ProjectionList projectionList = Projections.projectionList();

    Map<String, List<FieldProjection>> projectionMap = HibernateUtils.groupProjectionsByEntity(returnType);
    List<FieldProjection> rootLevelProjections = projectionMap.remove(null);

    for (FieldProjection fieldProjection : rootLevelProjections) {
      String property = HibernateUtils.getPropertyAlias(query, fieldProjection.getEntityPath());
      projectionList.add(new CustomPropertyAliasProjection(property, fieldProjection.getBeanPath()));
    }
    //the first nested 1-M collection is included in the root query, unless that query is paged
    //(its limit would count the collection's rows); any remaining ones are loaded with additional
    //queries below, kept to a page's roots.
    boolean paged = query.getMaxResults() != null;
    if (!projectionMap.isEmpty() && !paged) {
      String key = projectionMap.keySet().iterator().next();
      logger.debug("Including one nested 1-M field '{}' in root level query", key);
      List<FieldProjection> projectionsForFirstNestedEntity = projectionMap.remove(key);
      for (FieldProjection fieldProjection : projectionsForFirstNestedEntity) {
        String property = HibernateUtils.getPropertyAlias(query, fieldProjection.getEntityPath());
        projectionList.add(new CustomPropertyAliasProjection(property, fieldProjection.getBeanPath()));
      }
    }
    query.setProjection(projectionList);
    query.setResultTransformer(new AliasToBeanGraphResultTransformer(returnType));

    List<T> results = executor.executeList(query);
    // Follow-up queries run only when the root query found rows and at least one collection
    // remains.
    if (results.size() > 0 && projectionMap.size() > 0) {
      // The identifier fields are read from the runtime class of the first result, and all results
      // are assumed to share that class.
      Field[] idFields = FieldUtils.getIdentifierFieldsForClass(results.get(0).getClass());

      // Composite identifiers cannot serve as one map key, so more than one identifier field is
      // refused. The code also needs at least one identifier field.
      if(idFields.length>1){
        throw new RuntimeException("Can't do this. Sorry!");
      }
      // If two root beans had the same id, the later one would replace the earlier one here, and
      // only that later bean would receive collection values.
      Map<Object, T> mappedResults = new HashMap<Object, T>();
      for (T result : results) {

        Object id = FieldUtils.getFieldValue(result, idFields[0]);
        mappedResults.put(id, result);
      }
      FieldMapping idMapping = idFields[0].getAnnotation(FieldMapping.class);
      for (String key : projectionMap.keySet()) {
        logger.debug("Performing additional query to fetch value for 1-M field {}", key);
        List<FieldProjection> nestedProjections = projectionMap.get(key);

        ProjectionList nestedList = Projections.projectionList();
        // In the executors of this class, sorting and paging are applied only to the first
        // prepared query, so a follow-up query covers every matching root. When the root query was
        // paged, the IN restriction narrows it to the page's ids. Example: a page holding ids 4
        // and 9 gives a follow-up query limited to those two parents.
        CriteriaImpl nestedQuery = (CriteriaImpl) executor.prepareQuery();
        // The identifier field must carry @FieldMapping. Its value, or the field's name when it
        // has none, is projected under the identifier field's name, so each follow-up row names
        // its parent.
        String idProperty = StringUtils.defaultIfEmpty(idMapping.value(), idFields[0].getName());
        nestedList.add(new CustomPropertyAliasProjection(idProperty, idFields[0].getName()));
        if (paged) {
          nestedQuery.add(Restrictions.in(idProperty, mappedResults.keySet()));
        }
        for (FieldProjection fieldProjection : nestedProjections) {
          String property = HibernateUtils.getPropertyAlias(nestedQuery, fieldProjection.getEntityPath());
          nestedList.add(new CustomPropertyAliasProjection(property, fieldProjection.getBeanPath()));
        }
        nestedQuery.setProjection(Projections.distinct(nestedList));
        nestedQuery.setResultTransformer(new AliasToBeanGraphResultTransformer(returnType));
        List<T> nestedResults = executor.executeList(nestedQuery);
        // Each follow-up row carries its parent's id and is matched to a root bean by that id.
        // Every row sets the field again, so when several rows share a parent, the value from the
        // last of them is kept.
        for (T nestedResult : nestedResults) {
          Object nestedValue = FieldUtils.getFieldValue(nestedResult, key);
          Object parentId = FieldUtils.getFieldValue(nestedResult, idFields[0]);
          Object entity = mappedResults.get(parentId);
          FieldUtils.setFieldValue(entity, key, nestedValue);
        }
      }
    }

    return results;
  }

  /**
   * applyEagerFetchOptions adds to the query the fetch options it can join and returns the others.
   * Those returned options are loaded for the entity only after the main query has run.
   */
  protected <T> T doWithEagerFetch(final Class<T> returnType, final QueryExecutor executor,
                                   Object... fetchOptions) {
    CriteriaImpl query = (CriteriaImpl) executor.prepareQuery();
    List deferred = HibernateUtils.applyEagerFetchOptions(returnType, query, fetchOptions);

    T entity = (T) executor.execute(query);

    if (!CollectionUtils.isEmpty(deferred)) {
      HibernateUtils.loadDeferredFetchOptions(query, entity, deferred.toArray());
    }
    return entity;
  }

  /**
   * Deferred options are loaded one entity at a time after the list query, so N entities lead to N
   * loadDeferredFetchOptions calls.
   */
  protected <T> List<T> doAllWithEagerFetch(final Class<T> returnType,
                                            final ListQueryExecutor executor, Object... fetchOptions) {
    CriteriaImpl query = (CriteriaImpl) executor.prepareQuery();
    List deferred = HibernateUtils.applyEagerFetchOptions(returnType, query, fetchOptions);

    List<T> entities = (List<T>) executor.executeList(query);

    if (!CollectionUtils.isEmpty(deferred)) {
      for (T entity : entities) {
        HibernateUtils.loadDeferredFetchOptions(query, entity, deferred.toArray());
      }
    }
    return entities;
  }

  /**
   * Loads every row, without a filter or sort, and keys each result by the bean property keyField,
   * read through its getter. When two results share a key value, the later one in the list
   * replaces the earlier one. Any failure to read the property is rethrown as a RuntimeException
   * that keeps the cause.
   */
  @Override
  public <T, K extends Serializable> Map<K, T> mapAll(final Class<T> returnType,
                                                      final String keyField, Object... fetchOptions) {
    List<T> results;
    if (HibernateUtils.isIdentifiable(returnType)) {
      results = doAllWithEagerFetch(returnType, new BasicListQueryExecutor<T>(returnType), fetchOptions);
    } else {
      results = doAllWithProjection(returnType, new BasicListQueryExecutor<T>(returnType));
    }
    Map<K, T> resultMap = new HashMap<K, T>();
    try {
      for (T result : results) {
        resultMap.put((K) PropertyUtils.getProperty(result, keyField), result);
      }
      return resultMap;
    } catch (Exception e) {
      throw new RuntimeException("Ack!", e);
    }
  }

  /**
   * Restricts on the property literally named id, so the entity needs an id property. Identifiable
   * results are de-duplicated and checked so that every requested id came back. Mapped beans go
   * through projection and are not checked.
   */
  @Override
  public <T> List<T> findAllByIds(final Class<T> returnType, final Serializable[] ids, Object... fetchOptions)
      throws DataNotFoundException {
    ListQueryExecutor<T> addIdRestrictionAndList = new BasicListQueryExecutor<T>(returnType) {
      @Override
      public Criteria prepareQuery() {
        Criteria query = super.prepareQuery();
        query.add(Restrictions.in("id", ids));
        return query;
      }


      @Override
      public List<T> executeList(Criteria query) {
        boolean entities = HibernateUtils.isIdentifiable(returnType);
        if (entities) {
          query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        }
        List list = query.list();

        // The per-id scan runs only when fewer entities came back than ids were asked for.
        // Duplicate ids pass: asking for {1, 1, 2} when both exist returns 2 rows, 2 < 3 starts
        // the scan, and every id matches. The first missing id in array order is the one reported.
        // Mapped beans are not scanned: their follow-up collection queries return other rows.
        if (entities && list.size() < ids.length) {
          for (Serializable id : ids) {
            boolean match = false;
            for (Object obj : list) {
              Identifiable entity = (Identifiable) obj;
              if (entity.getId().equals(id)) {
                match = true;
                break;
              }
            }
            if (!match) {
              throw new DataNotFoundException(returnType, id);
            }
          }
        }
        return list;
      }
    };
    if (HibernateUtils.isIdentifiable(returnType)) {
      return doAllWithEagerFetch(returnType, addIdRestrictionAndList, fetchOptions);
    } else {
      return doAllWithProjection(returnType, addIdRestrictionAndList);
    }
  }

  /**
   * The search criteria are applied to every prepared query, so the follow-up collection queries
   * of the projection path cover the same roots. The sort is taken from the criteria when they are
   * PagedSearchOptions, and is the entity's default sort otherwise. Either way it is applied only
   * to the first query.
   */
  @Override
  public <T> List<T> findAllByCriteria(final Class<T> returnType, final SearchCriteria searchCriteria,
                                       Object... fetchOptions) {
    final boolean[] isFirst = new boolean[]{true};
    ListQueryExecutor<T> applySearchCriteriaSortAndList = new BasicListQueryExecutor<T>(returnType) {
      @Override
      public Criteria prepareQuery() {
        Criteria query = createEntityQuery(returnType);
        HibernateUtils.applySearchCriteria(searchCriteria, (CriteriaImpl) query);
        if (isFirst[0]) {
          if (PagedSearchOptions.class.isAssignableFrom(searchCriteria.getClass())) {
            HibernateUtils.applySorting(returnType, (CriteriaImpl) query,
                ((PagedSearchOptions) searchCriteria).getSort());
          } else {
            HibernateUtils.applySorting(returnType, (CriteriaImpl) query);
          }
          isFirst[0] = false;
        }
        return query;
      }

      @Override
      public List<T> executeList(Criteria query) {
        if (HibernateUtils.isIdentifiable(returnType)) {
          query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        }
        return query.list();
      }
    };
    if (HibernateUtils.isIdentifiable(returnType)) {
      return doAllWithEagerFetch(returnType, applySearchCriteriaSortAndList, fetchOptions);
    } else {
      return doAllWithProjection(returnType, applySearchCriteriaSortAndList);
    }
  }

  /**
   * The predicates restrict every prepared query. Default sorting is applied only to the first. No
   * fetch options are passed on, so the eager-fetch path runs with none.
   */
  @Override
  public <T> List<T> findAllByPredicate(final Class<T> returnType, final Predicate... predicates) {
    final boolean[] isFirst = new boolean[]{true};
    ListQueryExecutor<T> applyPredicatesSortAndList = new BasicListQueryExecutor<T>(returnType) {
      @Override
      public Criteria prepareQuery() {
        Criteria query = super.prepareQuery();
        HibernateUtils.applyPredicates((CriteriaImpl) query, Arrays.asList(predicates));
        if (isFirst[0]) {
          HibernateUtils.applySorting(returnType, (CriteriaImpl) query);
          isFirst[0] = false;
        }
        return query;
      }

      @Override
      public List<T> executeList(Criteria query) {
        if (HibernateUtils.isIdentifiable(returnType)) {
          query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        }
        return query.list();
      }
    };
    if (HibernateUtils.isIdentifiable(returnType)) {
      return doAllWithEagerFetch(returnType, applyPredicatesSortAndList);
    } else {
      return doAllWithProjection(returnType, applyPredicatesSortAndList);
    }
  }

  /**
   * Queries rootEntity itself, without the getEntityType mapping, and projects the single field
   * under its own path. It returns the one value found, returns null when no row matches, and
   * throws when several rows match. The default sort is applied even though only one row is
   * expected.
   */
  @Override
  public <T> T projectByPredicate(final Class<? extends Identifiable> rootEntity, final String field,
                                  Predicate... predicates) {
    CriteriaImpl query = (CriteriaImpl) getSession().createCriteria(rootEntity);
    String property = HibernateUtils.getPropertyAlias(query, field);
    query.setProjection(new CustomPropertyAliasProjection(property, field));
    HibernateUtils.applyPredicates(query, Arrays.asList(predicates));
    HibernateUtils.applySorting(rootEntity, query);
    return (T) query.uniqueResult();
  }

  /**
   * A null sort makes the overload below use the entity's default sort.
   */
  @Override
  public <T> List<T> projectAllByPredicate(final Class<? extends Identifiable> rootEntity, final String field,
                                           Predicate...
          predicates) {
    return projectAllByPredicate(rootEntity, field, null, predicates);
  }

  /**
   * Returns the projected field's value from every matching row, ordered by sortSpec when it is
   * given and by the entity's default sort otherwise.
   */
  @Override
  public <T> List<T> projectAllByPredicate(final Class<? extends Identifiable> rootEntity, final String field,
                                           SortSpecification sortSpec,
                                           Predicate... predicates) {
    CriteriaImpl query = (CriteriaImpl) getSession().createCriteria(rootEntity);
    String property = HibernateUtils.getPropertyAlias(query, field);
    query.setProjection(new CustomPropertyAliasProjection(property, field));
    HibernateUtils.applyPredicates(query, Arrays.asList(predicates));
    if (sortSpec != null) {
      HibernateUtils.applySorting(rootEntity, query, sortSpec);
    } else {
      HibernateUtils.applySorting(rootEntity, query);
    }
    return (List<T>) query.list();
  }

  /**
   * A query that projects each field under its own name into a Map, with the predicates and the
   * given sort (the entity's default sort when null).
   */
  private Criteria createFieldsProjectionQuery(Class<? extends Identifiable> rootEntity, String[] fields,
                                               SortSpecification sortSpec, Predicate... predicates) {
    CriteriaImpl query = (CriteriaImpl) getSession().createCriteria(rootEntity);
    ProjectionList projectionList = Projections.projectionList();
    for (String field : fields) {
      // The field string serves both as the path resolved against the query and as the alias, so
      // each map key is the field exactly as requested.
      projectionList.add(new CustomPropertyAliasProjection(HibernateUtils.getPropertyAlias(query, field), field));
    }
    query.setProjection(projectionList);
    HibernateUtils.applyPredicates(query, Arrays.asList(predicates));
    if (sortSpec != null) {
      HibernateUtils.applySorting(rootEntity, query, sortSpec);
    } else {
      HibernateUtils.applySorting(rootEntity, query);
    }
    // ALIAS_TO_ENTITY_MAP turns each projected row into a Map keyed by those aliases.
    query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
    return query;
  }

  /**
   * Returns one Map of the requested fields, or null when no row matches. Hibernate throws when
   * several rows match.
   */
  @Override
  public Map projectByPredicate(final Class<? extends Identifiable> rootEntity, final String[] fields,
                                Predicate... predicates) {
    return (Map) createFieldsProjectionQuery(rootEntity, fields, null, predicates).uniqueResult();
  }

  /**
   * A null sort makes the overload below use the entity's default sort.
   */
  @Override
  public List<Map> projectAllByPredicate(final Class<? extends Identifiable> rootEntity, final String[] fields,
                                         Predicate...
          predicates) {
    return projectAllByPredicate(rootEntity, fields, null, predicates);
  }

  @Override
  public List<Map> projectAllByPredicate(final Class<? extends Identifiable> rootEntity, final String[] fields,
                                         SortSpecification sortSpec,
                                         Predicate... predicates) {
    return createFieldsProjectionQuery(rootEntity, fields, sortSpec, predicates).list();
  }

  /**
   * Like the predicate-only overload, but the given sort is applied to the first prepared query.
   * No fetch options are passed on.
   */
  @Override
  public <T> List<T> findAllByPredicate(final Class<T> returnType, final SortSpecification sort,
                                        final Predicate...
                                                predicates) {
    final boolean[] isFirst = new boolean[]{true};
    ListQueryExecutor<T> applyPredicatesSortAndList = new BasicListQueryExecutor<T>(returnType) {
      @Override
      public Criteria prepareQuery() {
        Criteria query = super.prepareQuery();
        HibernateUtils.applyPredicates((CriteriaImpl) query, Arrays.asList(predicates));
        if (isFirst[0]) {
          HibernateUtils.applySorting(returnType, (CriteriaImpl) query, sort);
          isFirst[0] = false;
        }
        return query;
      }

      @Override
      public List<T> executeList(Criteria query) {
        if (HibernateUtils.isIdentifiable(returnType)) {
          query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        }
        return query.list();
      }
    };
    if (HibernateUtils.isIdentifiable(returnType)) {
      return doAllWithEagerFetch(returnType, applyPredicatesSortAndList);
    } else {
      return doAllWithProjection(returnType, applyPredicatesSortAndList);
    }
  }

  /**
   * Identifiable types run the executor directly, so no fetch options are applied, and the result
   * is null when nothing matches. Mapped beans go through projection, which also gives null on no
   * match. Both paths throw when more than one row matches.
   */
  @Override
  public <T> T findByPredicate(final Class<T> returnType, final Predicate... predicates)
      throws DataNotFoundException {
    QueryExecutor<T> applyPredicatesGetUnique = new BasicQueryExecutor<T>(returnType) {
      @Override
      public Criteria prepareQuery() {
        Criteria query = super.prepareQuery();
        HibernateUtils.applyPredicates((CriteriaImpl) query, Arrays.asList(predicates));
        return query;
      }
    };
    if (HibernateUtils.isIdentifiable(returnType)) {
      return applyPredicatesGetUnique.execute(applyPredicatesGetUnique.prepareQuery());
    } else {
      return doWithProjection(returnType, applyPredicatesGetUnique);
    }
  }

  /**
   * Each call opens a new root Criteria on the current session for the entity behind the given
   * type.
   */
  protected <T> CriteriaImpl createEntityQuery(final Class<T> returnType) {
    Class<? extends Identifiable> entityType = getEntityType(returnType);
    return (CriteriaImpl) getSession().createCriteria(entityType);
  }

  public Class<? extends Identifiable> getEntityType(Class<?> clazz) {
    if (clazz.getAnnotation(Entity.class) != null) {
      if (Identifiable.class.isAssignableFrom(clazz)) {
        return (Class<Identifiable>) clazz;
      } else {
        throw new RuntimeException(String.format
            ("Cannot execute query with return type %s.  It does not implement the Identifiable interface",
                clazz.getName()));
      }
    } else {
      EntityMapping entityMapping = clazz.getAnnotation(EntityMapping.class);
      if (entityMapping == null) {
        throw new RuntimeException(String.format
            ("Cannot execute query with return type %s.  It must have either an @Entity or @EntityMapping annotation",
                clazz.getName()));
      }
      try {
        return (Class<? extends Identifiable>) Class.forName(entityMapping.value());
      } catch (ClassNotFoundException e) {
        throw new RuntimeException("Mapped entity class not found: " + entityMapping.value());
      } catch (ClassCastException e) {
        throw new RuntimeException("Mapped entity class does not implement the IEntity interface");
      }
    }
  }

  public <T> PagedSearchResult<T> superSearch(final Class<T> returnType, final SearchCriteria searchCriteria,
                                              final IPagedSearchOptions displayOptions,
                                              Object... fetchOptions) {
    PagedSearchResult<T> results = buildPagedSearchResult();
    Class<? extends Identifiable> entityClass = getEntityType(returnType);
    Criteria mainQuery = createEntityQuery(entityClass);
    CriteriaImpl countQuery = createEntityQuery(entityClass);

    DetachedCriteria filterSubquery = DetachedCriteria.forClass(entityClass);
    DetachedCriteriaAdapter queryAdapter = new DetachedCriteriaAdapter(filterSubquery);
    HibernateUtils.applySearchCriteria(searchCriteria,
        (CriteriaImpl) queryAdapter.getExecutableCriteria(getSession()));

    ProjectionList projectionList = Projections.projectionList();
    projectionList.add(Projections.id());
    for (SortSpecification sortSpecification : displayOptions.getSort()) {
      projectionList.add(Projections.max(sortSpecification.getProperty()));
    }
    filterSubquery.setProjection(projectionList);

    return null;
  }

  @Override
  public <T> PagedSearchResult<T> search(final Class<T> returnType,
                                         final SearchCriteria searchCriteria,
                                         final IPagedSearchOptions displayOptions,
                                         Object... fetchOptions) {
    PagedSearchResult<T> results = buildPagedSearchResult();
    // The @EmbeddedId field is looked up on returnType as given, not on its mapped entity class.
    final boolean hasEmbeddedId = null != FieldUtils.getFieldWithAnnotation(returnType, EmbeddedId.class);

    final boolean[] isFirst = new boolean[]{true};
    // Lets only the first list query, which is the root query, set the total. The flag lives in an
    // array so the anonymous executor can change it.
    final boolean[] counted = new boolean[]{false};
    ListQueryExecutor<T> doSearch;
    if (displayOptions == null || displayOptions.getLimit() == Integer.MAX_VALUE) {
      doSearch = new BasicListQueryExecutor<T>(returnType) {
        @Override
        public Criteria prepareQuery() {
          Criteria query = super.prepareQuery();
          HibernateUtils.applySearchCriteria(searchCriteria, (CriteriaImpl) query);
          // Without display options, no sort is applied at all, not even the entity's default
          // sort.
          if (displayOptions != null && isFirst[0]) {
            HibernateUtils.applySorting(returnType, (CriteriaImpl) query, displayOptions.getSort());
            isFirst[0] = false;
          }
          return query;
        }

        @Override
        public List<T> executeList(Criteria resultsQuery) {
          if (HibernateUtils.isIdentifiable(returnType)) {
            resultsQuery.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
          }
          List<T> items = resultsQuery.list();
          // The first query lists the roots; the follow-up queries of a mapped bean's collections
          // list other rows.
          if (!counted[0]) {
            results.setTotalItemCount(items.size());
            counted[0] = true;
          }
          return items;
        }
      };
    } else {
      // Paged searches count first, so paging can be skipped when every match fits in the first
      // page. Only the first query is paged: the follow-up queries of a mapped bean's collections
      // are kept to the page's roots.
      final long totalItemCount = getCount(returnType, searchCriteria);
      results.setTotalItemCount(totalItemCount);
      // Example: limit 20, start 0 and 15 matches gives paged false, so one unlimited query
      // returns all 15. Start 20, or 21 matches, makes it true.
      final boolean paged = displayOptions.getStart() > 0 || totalItemCount > displayOptions.getLimit();

      if (hasEmbeddedId) {
        // This executor keeps the inherited executeList, so no distinct transformer is set on its
        // results.
        doSearch = new BasicListQueryExecutor<T>(returnType) {
          @Override
          public Criteria prepareQuery() {
            Criteria query = super.prepareQuery();
            HibernateUtils.applySearchCriteria(searchCriteria, (CriteriaImpl) query);
            if (isFirst[0]) {
              HibernateUtils.applySorting(returnType, (CriteriaImpl) query, displayOptions.getSort());
              if (paged) {
                HibernateUtils.applyPaging(query, displayOptions);
              }
              isFirst[0] = false;
            }
            return query;
          }
        };
      } else {
        doSearch = new BasicListQueryExecutor<T>(returnType) {
          @Override
          public Criteria prepareQuery() {
            Criteria query = super.prepareQuery();
            // A new subquery is built on each prepareQuery call. The adapter gives a session-bound
            // CriteriaImpl view of the detached criteria, so applySearchCriteria can add its
            // restrictions to that view.
            DetachedCriteria subQuery = DetachedCriteria.forClass(getEntityType(returnType));
            DetachedCriteriaAdapter queryAdapter = new DetachedCriteriaAdapter(subQuery);
            HibernateUtils.applySearchCriteria(searchCriteria,
                (CriteriaImpl) queryAdapter.getExecutableCriteria(getSession()));
            subQuery.setProjection(Projections.distinct(Projections.property("id")));
            // The root query carries only this IN restriction instead of the criteria's joins. A
            // page limit therefore counts root rows.
            query.add(Subqueries.propertyIn("id", subQuery));
            if (isFirst[0]) {
              HibernateUtils.applySorting(returnType, (CriteriaImpl) query, displayOptions.getSort());
              if (paged) {
                HibernateUtils.applyPaging(query, displayOptions);
              }
              isFirst[0] = false;
            }
            return query;
          }

          @Override
          public List<T> executeList(Criteria query) {
            if (HibernateUtils.isIdentifiable(returnType)) {
              query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            }
            return query.list();
          }
        };
      }

    }

    List<T> resultItems;
    if (HibernateUtils.isIdentifiable(returnType)) {
      // Entities with an embedded id are listed without fetch options, so no deferred loading
      // follows.
      if (hasEmbeddedId) {
        if (!ArrayUtils.isEmpty(fetchOptions)) {
          logger.warn("Suppressing eager fetch of fields {} because we're dealing with");
        }
        resultItems = doAllWithEagerFetch(returnType, doSearch);
      } else {
        resultItems = doAllWithEagerFetch(returnType, doSearch, fetchOptions);
      }
    } else {
      // Mapped beans are filled by projection, and fetchOptions are not used for them.
      resultItems = doAllWithProjection(returnType, doSearch);
    }
    results.setItems(resultItems);

    return results;
  }

  @Override
  public long getCount(final Class<?> entityClass, final SearchCriteria searchCriteria) {
    CriteriaImpl countQuery = createEntityQuery(entityClass);
    HibernateUtils.applySearchCriteria(searchCriteria, countQuery);

    Object o;
    Field embedded = FieldUtils.getFieldWithAnnotation(entityClass, EmbeddedId.class);
    if (embedded != null) {
      o = HibernateUtils.createCompoundKeyCountProjection(embedded);
    } else {
      o = Projections.countDistinct("id");
    }
    countQuery.setProjection((Projection) o);
    Number count = (Number) countQuery.uniqueResult();
    return count.longValue();
  }

  /**
   * viewClass supplies the rows returned and criteriaClass supplies the count and the filter.
   * Unpaged, one query on viewClass gives both the items and the total. Paged, the count runs on
   * criteriaClass, then the page is read either through an id subquery or directly, as decided
   * below. Deferred fetch options are loaded for each item at the end.
   */
  @Deprecated
  @Override
  public <T extends EntityBase, Y extends EntityBase> PagedSearchResult<T> search(final Class<T> viewClass,
                                                                                  final Class<Y> criteriaClass,
                                                                                  final SearchCriteria searchCriteria,
                                                                                  final IPagedSearchOptions
                                                                                          displayOptions,
                                                                                  Object... fetchOptions) {
    PagedSearchResult<T> results = buildPagedSearchResult();
    CriteriaImpl resultsQuery = null;
    List deferred = null;
    if (displayOptions == null || displayOptions.getLimit() == Integer.MAX_VALUE) {
      resultsQuery = createEntityQuery(viewClass);
      deferred = HibernateUtils.applyEagerFetchOptions(viewClass, resultsQuery, fetchOptions);
      HibernateUtils.applySearchCriteria(searchCriteria, resultsQuery);
      if (displayOptions != null) {
        HibernateUtils.applySorting(viewClass, resultsQuery, displayOptions.getSort());
      } else {
        HibernateUtils.applySorting(viewClass, resultsQuery);
      }
      resultsQuery.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
      results.setItems(resultsQuery.list());
      results.setTotalItemCount(results.getItems().size());
    } else {
      CriteriaImpl countQuery = createEntityQuery(criteriaClass);
      HibernateUtils.applySearchCriteria(searchCriteria, countQuery);
      Object o;
      Field embedded = FieldUtils.getFieldWithAnnotation(criteriaClass, EmbeddedId.class);
      if (embedded != null) {
        o = HibernateUtils.createCompoundKeyCountProjection(embedded);
      } else {
        o = Projections.countDistinct("id");
      }
      countQuery.setProjection((Projection) o);
      Number count = (Number) countQuery.uniqueResult();
      results.setTotalItemCount(count.intValue());

      boolean entityHasEmbeddedId = FieldUtils.getFieldWithAnnotation(viewClass, EmbeddedId.class) != null;
      // The id subquery is used when the view has no embedded id and either has a multi-valued
      // field, whose join would repeat rows inside a page, or differs from criteriaClass. In that
      // case the criteriaClass ids select view rows, so both classes must share id values.
      if (!entityHasEmbeddedId && (FieldUtils.hasMultiValueField(viewClass) || !viewClass.equals(criteriaClass))) {

        DetachedCriteria criteriaQuery = DetachedCriteria.forClass(criteriaClass);
        DetachedCriteriaAdapter queryAdapter = new DetachedCriteriaAdapter(criteriaQuery);
        HibernateUtils.applySearchCriteria(searchCriteria,
            (CriteriaImpl) queryAdapter.getExecutableCriteria(getSession()));
        criteriaQuery.setProjection(Projections.distinct(Projections.property("id")));

        resultsQuery = createEntityQuery(viewClass);
        deferred = HibernateUtils.applyEagerFetchOptions(viewClass, resultsQuery, fetchOptions);
        resultsQuery.add(Subqueries.propertyIn("id", criteriaQuery));
        HibernateUtils.applyPaging(resultsQuery, displayOptions);
        HibernateUtils.applySorting(viewClass, resultsQuery, displayOptions.getSort());
        resultsQuery.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        results.setItems(resultsQuery.list());

      } else {
        // Here the criteria are applied straight to the view query, and no distinct transformer is
        // set.
        resultsQuery = createEntityQuery(viewClass);
        deferred = HibernateUtils.applyEagerFetchOptions(viewClass, resultsQuery, fetchOptions);
        HibernateUtils.applySearchCriteria(searchCriteria, resultsQuery);
        HibernateUtils.applySorting(viewClass, resultsQuery, displayOptions.getSort());

        HibernateUtils.applyPaging(resultsQuery, displayOptions);

        results.setItems(resultsQuery.list());
      }
      logger.debug("Total items matching criteria: {}", results.getTotalItemCount());
    }
    // Whichever branch ran, the deferred options belong to the last resultsQuery built, and they
    // are loaded for each item.
    if (!CollectionUtils.isEmpty(deferred)) {
      for (T item : results.getItems()) {
        HibernateUtils.loadDeferredFetchOptions(resultsQuery, item, deferred.toArray());
      }
    }
    return results;
  }

  /**
   * Returns the id the entity holds once save has run. A ConstraintViolationException becomes
   * DuplicateDataException only if it is raised during save or the flush here. With flushWrites
   * off, the SQL may run at a later flush, where this translation does not apply.
   */
  @Override
  public <T extends Identifiable> Serializable insert(T entity) throws DuplicateDataException {
    try {
      getSession().save(entity);
      if (flushWrites) {
        getSession().flush();
      }
    } catch (ConstraintViolationException cve) {
      throw new DuplicateDataException(cve.getMessage(), cve);
    }
    return entity.getId();
  }

  /**
   * Saves a transient entity or reattaches a detached one. Constraint violations are translated as
   * in insert, with the same dependence on flushWrites.
   */
  @Override
  public <T extends Identifiable> void saveOrUpdate(T entity) throws DuplicateDataException {
    try {
      getSession().saveOrUpdate(entity);
      if (flushWrites) {
        getSession().flush();
      }
    } catch (ConstraintViolationException cve) {
      throw new DuplicateDataException(cve.getMessage(), cve);
    }
  }

  /**
   * Rejects null. Reattaches the entity for update. A StaleStateException, such as a row count
   * mismatch at flush, is reported as DataNotFoundException with the entity's class and id. It is
   * caught here only when the flush happens here, that is, with flushWrites on.
   */
  @Override
  public <T extends Identifiable> void update(T entity) throws DuplicateDataException {
    if (entity == null) {
      throw new IllegalArgumentException("entity cannot be null");
    }
    try {
      getSession().update(entity);
      if (flushWrites) {
        getSession().flush();
      }
    } catch (StaleStateException e) {
      throw new DataNotFoundException(entity.getClass(), entity.getId());
    } catch (ConstraintViolationException cve) {
      throw new DuplicateDataException(cve.getMessage(), cve);
    }
  }

  /**
   * Rejects null. A transient entity, a property value error and a stale row are all reported as
   * not found. Constraint violations and generic JDBC errors become DataIntegrityException, on the
   * view that dependent rows still exist.
   */
  @Override
  public <T extends Identifiable> void delete(T entity) throws DataIntegrityException,
      IllegalArgumentException, DataNotFoundException {
    if (entity == null) {
      throw new IllegalArgumentException("entity is null");
    }
    try {
      getSession().delete(entity);
      if (flushWrites) {
        getSession().flush();
      }
    } catch (TransientObjectException e) {
      throw new DataNotFoundException(entity.getClass(), entity.getId());
    } catch (ConstraintViolationException e) {
      throw new DataIntegrityException("Delete of entity " + entity + " failed, dependencies exist", e);
    } catch (PropertyValueException e) {
      throw new DataNotFoundException(entity.getClass(), entity.getId());
    } catch (StaleStateException e) {
      throw new DataNotFoundException(entity.getClass(), entity.getId());
    } catch (GenericJDBCException e) {
      throw new DataIntegrityException("Could not delete entity " + entity + ", dependencies exist");
    }
  }

  @Override
  public <T extends Identifiable> void deleteById(Class<T> entityClass, Serializable id)
      throws DataNotFoundException {
    Field[] nestedFields = FieldUtils.getFields(entityClass);
    //delete dependent rows of m2m and cascading 1-M fields before the entity itself
    for (Field nestedField : nestedFields) {

      ManyToMany m2m = nestedField.getAnnotation(ManyToMany.class);
      if (m2m != null) {
        //sanity check
        String joinTableName = null;
        JoinTable jt = nestedField.getAnnotation(JoinTable.class);

        // The join table has to be named on the field, because the delete is native SQL against
        // that table.
        if(jt==null)
          throw new RuntimeException("JoinTable annotation is required for cascading delete by ID");
        joinTableName = jt.name();

        StringBuilder subDeleteSql = new StringBuilder();
        // Native SQL using the join table name and its owner-side column. The id is bound as a
        // parameter, not concatenated.
        subDeleteSql.append("delete from ").append(jt.name())
            .append(" where ").append(joinColumnName(entityClass, nestedField, jt))
            .append(" = :id");
        Query subDelete = getSession().createSQLQuery(subDeleteSql.toString());
        subDelete.setParameter("id", id);
        subDelete.executeUpdate();

      } else {
        OneToMany o2m = nestedField.getAnnotation(OneToMany.class);
        if (o2m != null) {
          // A field cascades deletes when JPA's cascade contains ALL or REMOVE, or when
          // Hibernate's @Cascade contains ALL, DELETE or REMOVE.
          boolean shouldCascadeDeletes  =
              ArrayUtils.contains(o2m.cascade(), CascadeType.ALL) ||
              ArrayUtils.contains(o2m.cascade(), CascadeType.REMOVE);

          Cascade cascade = nestedField.getAnnotation(Cascade.class);
          shouldCascadeDeletes |= cascade != null &&
              (ArrayUtils.contains(cascade.value(), org.hibernate.annotations.CascadeType.ALL) ||
                  ArrayUtils.contains(cascade.value(), org.hibernate.annotations.CascadeType.DELETE) ||
                  ArrayUtils.contains(cascade.value(), org.hibernate.annotations.CascadeType.REMOVE));

          if(shouldCascadeDeletes){

            nestedField.setAccessible(true);

            // The collection field must be declared with a type argument, such as List of the
            // child class. A raw collection type fails this cast.
            ParameterizedType paramType = (ParameterizedType)nestedField.getGenericType();
            Class collType = (Class) paramType.getActualTypeArguments()[0];
            String mappedBy = o2m.mappedBy();
            try {
              // mappedBy names a field of the child class or of its superclasses. If that field is
              // absent, the child delete is skipped after the stack trace is printed. The child
              // field needs @JoinColumn, whose name goes into the HQL where clause.
              Field mappedField = FieldUtils.getField(collType, mappedBy);
              JoinColumn jc = mappedField.getAnnotation(JoinColumn.class);
              StringBuilder subDeleteHql = new StringBuilder();
              // HQL names the child entity by its simple class name, so that has to be the child's
              // entity name.
              subDeleteHql.append("delete from ").append(collType.getSimpleName())
                  .append(" where ").append(jc.name())
                  .append(" = :id");
              Query subDelete = getSession().createQuery(subDeleteHql.toString());
              subDelete.setParameter("id", id);
              subDelete.executeUpdate();

            } catch (IllegalArgumentException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    StringBuilder deleteHql = new StringBuilder();
    deleteHql.append("delete from ");
    // Uses the fully qualified class name as the entity name, and the property named id.
    deleteHql.append(entityClass.getName()).append(" x");
    deleteHql.append(" where x.id = :id");
    Query delete = getSession().createQuery(deleteHql.toString());
    delete.setParameter("id", id);
    int count = delete.executeUpdate();
    // A count of zero means no such row existed. Child rows already deleted above are not restored
    // by this method.
    if (count == 0) {
      throw new DataNotFoundException(entityClass, id);
    }
    if (flushWrites) {
      getSession().flush();
    }
  }

  /**
   * The first join column of the @JoinTable, or the one Hibernate made for it when none is named.
   */
  private String joinColumnName(Class<?> entityClass, Field collectionField, JoinTable jt) {
    if (jt.joinColumns().length > 0) {
      return jt.joinColumns()[0].name();
    }
    // The collection role is looked up as the owning class name plus a dot plus the field name,
    // and its first key column is used.
    return ((AbstractCollectionPersister) getSession().getSessionFactory().getCollectionMetadata(
        entityClass.getName() + "." + collectionField.getName())).getKeyColumnNames()[0];
  }

  /**
   * Copies the ids into an array and uses the array form, with the same rules.
   */
  @Override
  public <T extends Identifiable> void deleteAllById(Class<T> entityClass, Collection<? extends Serializable> ids)
      throws DataNotFoundException {
    deleteAllById(entityClass, ids.toArray(new Serializable[ids.size()]));
  }

  /**
   * The bulk form of deleteById: the same dependent deletes, each with an IN list of all the ids.
   * It fails when fewer rows are removed than ids were given. Example: ids {5, 5} remove one row,
   * and since 1 < 2 DataNotFoundException is thrown, listing every id.
   */
  @Override
  public <T extends Identifiable> void deleteAllById(Class<T> entityClass, Serializable... ids)
      throws DataNotFoundException {
    Field[] nestedFields = FieldUtils.getFields(entityClass);
    //delete dependent rows of m2m and cascading 1-M fields before the entities themselves
    for (Field nestedField : nestedFields) {

      ManyToMany m2m = nestedField.getAnnotation(ManyToMany.class);
      if (m2m != null) {
        //sanity check
        String joinTableName = null;
        JoinTable jt = nestedField.getAnnotation(JoinTable.class);

        if(jt==null)
          throw new RuntimeException("JoinTable annotation is required for cascading delete by ID");
        joinTableName = jt.name();

        StringBuilder subDeleteSql = new StringBuilder();
        subDeleteSql.append("delete from ").append(jt.name())
            .append(" where ").append(joinColumnName(entityClass, nestedField, jt))
            .append(" in ( :ids )");
        Query subDelete = getSession().createSQLQuery(subDeleteSql.toString());
        subDelete.setParameterList("ids", ids);
        subDelete.executeUpdate();

      } else {
        OneToMany o2m = nestedField.getAnnotation(OneToMany.class);
        if (o2m != null) {
          boolean shouldCascadeDeletes  =
              ArrayUtils.contains(o2m.cascade(), CascadeType.ALL) ||
                  ArrayUtils.contains(o2m.cascade(), CascadeType.REMOVE);

          Cascade cascade = nestedField.getAnnotation(Cascade.class);
          shouldCascadeDeletes |= cascade != null &&
              (ArrayUtils.contains(cascade.value(), org.hibernate.annotations.CascadeType.ALL) ||
                  ArrayUtils.contains(cascade.value(), org.hibernate.annotations.CascadeType.DELETE) ||
                  ArrayUtils.contains(cascade.value(), org.hibernate.annotations.CascadeType.REMOVE));

          if(shouldCascadeDeletes){

            nestedField.setAccessible(true);

            ParameterizedType paramType = (ParameterizedType)nestedField.getGenericType();
            Class collType = (Class) paramType.getActualTypeArguments()[0];
            String mappedBy = o2m.mappedBy();
            try {
              Field mappedField = FieldUtils.getField(collType, mappedBy);
              JoinColumn jc = mappedField.getAnnotation(JoinColumn.class);

              StringBuilder subDeleteHql = new StringBuilder();
              subDeleteHql.append("delete from ").append(collType.getSimpleName())
                  .append(" where ").append(jc.name())
                  .append(" in ( :ids )");
              Query subDelete = getSession().createQuery(subDeleteHql.toString());
              subDelete.setParameterList("ids", ids);
              subDelete.executeUpdate();
            } catch (IllegalArgumentException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    StringBuilder deleteHql = new StringBuilder();
    deleteHql.append("delete from ");
    deleteHql.append(entityClass.getName()).append(" x");
    deleteHql.append(" where x.id in ( :ids )");
    Query delete = getSession().createQuery(deleteHql.toString());
    delete.setParameterList("ids", ids);
    int count = delete.executeUpdate();
    if (count < ids.length) {
      throw new DataNotFoundException(entityClass, ArrayUtils.toString(ids));
    }
    if (flushWrites) {
      getSession().flush();
    }
  }

  /**
   * An empty collection does nothing. Otherwise one HQL statement deletes every id, using the
   * class of the first entity for all of them, and with no cascade or join-table handling. The
   * deleted count must equal the collection size. Example: the same entity given twice deletes one
   * row, and 1 != 2 raises DataNotFoundException without an id.
   */
  @Override
  public <T extends Identifiable> void deleteAll(Collection<T> entities) {
    if (entities.size() == 0) {
      return;
    }
    Class entityClass = null;
    Serializable[] entityIds = new Serializable[entities.size()];
    int i = 0;
    for (T entity : entities) {
      if (entityClass == null) {
        // the entity's own class, not the class of a lazy proxy
        entityClass = Hibernate.getClass(entity);
      }
      // Ids are collected in the collection's iteration order, one per element.
      entityIds[i++] = entity.getId();
    }
    StringBuilder deleteHql = new StringBuilder();
    deleteHql.append("delete from ");
    deleteHql.append(entityClass.getName());
    deleteHql.append(" where id in ( :ids )");
    Query delete = getSession().createQuery(deleteHql.toString());
    delete.setParameterList("ids", entityIds);
    int count = delete.executeUpdate();

    if (count != entities.size()) {
      throw new DataNotFoundException(entityClass, (Serializable) null);
    }
    if (flushWrites) {
      getSession().flush();
    }
  }

  /**
   * Flushes whether or not flushWrites is set.
   */
  @Override
  public void saveChanges() {
    getSession().flush();
  }

  /**
   * Detaches the instance from the session, so later changes to it are no longer tracked or
   * flushed.
   */
  @Override
  public <T extends Serializable> void removeFromContext(Identifiable<T> identifiable) {
    getSession().evict(identifiable);
  }

  /**
   * Runs HQL with positional parameters bound by HibernateUtils, and a result transformer chosen
   * for returnType.
   */
  @Override
  public <T> List<T> executeQuery(final Class<T> returnType, final String query, final Object... params) {
    Query hql = getSession().createQuery(query);
    HibernateUtils.applyParamsToQuery(hql, params);
    HibernateUtils.applyTransformToReturnValue(returnType, hql);
    return (List<T>) hql.list();
  }

  /**
   * The named query is run as it is defined, with parameters bound and no transformer.
   */
  @Override
  public <T> List<T> executeNamedQuery(final String name, Object... params) {
    Query hql = getSession().getNamedQuery(name);
    HibernateUtils.applyParamsToQuery(hql, params);
    return (List<T>) hql.list();
  }

  /**
   * Runs native SQL and returns the affected row count. Unlike executeUpdate, it never flushes
   * afterwards.
   */
  @Override
  public int executeSQLUpdate(String sql, Object... params) {
    SQLQuery query = getSession().createSQLQuery(sql);
    HibernateUtils.applyParamsToQuery(query, params);
    return query.executeUpdate();
  }

  /**
   * The transformer for returnType is set before the parameters are bound, and the rows are
   * returned as transformed.
   */
  @Override
  public <T> List<T> executeSQLQuery(final Class<T> returnType, final String sql, final Object... params) {
    SQLQuery query = getSession().createSQLQuery(sql);
    HibernateUtils.applyTransformToSqlReturnValue(returnType, query);
    HibernateUtils.applyParamsToQuery(query, params);
    return (List<T>) query.list();
  }

  /**
   * Each alias is declared as a scalar when its class is a value type, or as an entity when it is
   * Identifiable. An alias of any other type is not declared. Each row becomes a map from alias to
   * the scalar value or entity read.
   */
  public List<Map<String, Class<?>>> executeSQLQuery(final Map<String, Class<?>> returnTypes, final String sql,
                                                     final Object... params) {
    SQLQuery query = getSession().createSQLQuery(sql);

    for (String alias : returnTypes.keySet()){
      Class<?> returnType = returnTypes.get(alias);
      if (FieldUtils.isValueType(returnType)) {
        // HibernateUtils supplies the Hibernate type used to read this alias's column.
        query.addScalar(alias,HibernateUtils.getTypeForClass(returnType));
      } else if (Identifiable.class.isAssignableFrom(returnType)) {
        query.addEntity(alias, returnType);
      }
    }

    // The scalars and entities are declared above, so each row only needs keying by alias.
    query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
    HibernateUtils.applyParamsToQuery(query, params);
    return (List<Map<String, Class<?>>>) query.list();
  }

  /**
   * Only named queries defined as native SQL are accepted. A named HQL query raises
   * IllegalArgumentException.
   */
  @Override
  public <T> List<T> executeNamedSQLQuery(final Class<T> returnType, final String name, final Object... params) {
    Query namedQuery = getSession().getNamedQuery(name);
    if (!(namedQuery instanceof SQLQuery)) {
      throw new IllegalArgumentException("Cannot execute named HQL query as SQL: " + name);
    }
    SQLQuery query = (SQLQuery) namedQuery;
    HibernateUtils.applyTransformToSqlReturnValue(returnType, query);
    HibernateUtils.applyParamsToQuery(query, params);
    return (List<T>) query.list();
  }

  /**
   * Runs any named query with DISTINCT_ROOT_ENTITY, so each root entity appears once even when
   * joins repeat its row.
   */
  @Override
  public <T> List<T> executeNamedEntitySQL(final String name, final Object... params) {
    Query query = getSession().getNamedQuery(name);
    HibernateUtils.applyParamsToQuery(query, params);
    query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
    return (List<T>) query.list();
  }

  /**
   * Runs bulk HQL and returns the affected row count, flushing afterwards when flushWrites is set.
   */
  @Override
  public int executeUpdate(String hql, Object... params) {
    Query update = getSession().createQuery(hql);
    HibernateUtils.applyParamsToQuery(update, params);
    int count = update.executeUpdate();
    if (flushWrites) {
      getSession().flush();
    }
    return count;
  }
}

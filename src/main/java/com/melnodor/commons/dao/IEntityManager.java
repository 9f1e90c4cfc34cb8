package com.melnodor.commons.dao;

import com.melnodor.commons.domain.EntityBase;
import com.melnodor.commons.domain.Identifiable;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This is a general purpose interface for data manipulation. It is intended for
 * reading and writing to SQL and no-sql data sources. Most methods should have
 * an implementation for an RDBMS and no-sql data sources.
 */
public interface IEntityManager {

    /**
     * <p>
     * i am unsure as to if this method should be in the common interface to db
     * access. it may be best removed.
     * </p>
     */
    Object getPersistenceContext();

    /**
     * <p>
     * consider this method experimental. this is used to identify the type to
     * be used for paged search results.
     * </p>
     */
    void setPagedSearchResultType(Class<PagedSearchResult> resultType);

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // reads
    // ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @param fetchOptions are options to specify which data to retrieve, if
     *            your data access implementation supports them (see
     *            {@link FetchOption}). the idea here being which fields can be
     *            lazy loaded and which ones need to be loaded.
     */
    <T> T findById(Class<T> entityClass, Serializable id, Object... fetchOptions) throws DataNotFoundException, IllegalArgumentException;

    <T> List<T> findAll(Class<T> entityClass, Object... options);

    /**
     * simple convenience method to map the result of a find all to a data keyed structure.
     */
    <T, K extends Serializable> Map<K, T> mapAll(Class<T> entityClass, String keyPath, Object... fetchOptions);

    /**
     * <p>
     * the fetch options alter the results of a fetch. consider for instance
     * collections in a user. you might want all the roles related to a user
     * without their associated permissions.
     * </p>
     */
    <T> List<T> findAllByIds(Class<T> entityClass, Serializable[] ids, Object... fetchOptions) throws DataNotFoundException;

    <T> List<T> findAllByCriteria(Class<T> entityClass, SearchCriteria searchItem, Object... fetchOptions);

    <T> List<T> findAllByPredicate(Class<T> entityClass, Predicate... predicates);

    /**
     * <p>
     * use this with extreme caution.
     * </p>
     */
    <T> T projectByPredicate(Class<? extends Identifiable> entityClass, String property, Predicate... predicates);


    /**
     * <p>
     * use this with extreme caution.
     * </p>
     */
    <T> List<T> projectAllByPredicate(Class<? extends Identifiable> entityClass, String property, Predicate... predicates);


    /**
     * <p>
     * use this with extreme caution.
     * </p>
     */
    <T> List<T> projectAllByPredicate(Class<? extends Identifiable> entityClass, String property, SortSpecification sort, Predicate... predicates);

    /**
     * Multi-property counterpart of the single-property projectByPredicate above. The raw Map
     * return means values come back as Object and need casting, so use it with the same caution.
     */
    Map projectByPredicate(Class<? extends Identifiable> entityClass, String[] properties, Predicate... predicates);


    /**
     * <p>
     * use this with extreme caution.
     * </p>
     */
    List<Map> projectAllByPredicate(Class<? extends Identifiable> entityClass, String[] properties, Predicate... predicates);


    /**
     * <p>
     * use this with extreme caution.
     * </p>
     */
    List<Map> projectAllByPredicate(Class<? extends Identifiable> entityClass, String[] properties, SortSpecification sort, Predicate... predicates);

    <T> List<T> findAllByPredicate(Class<T> entityClass, SortSpecification sort, Predicate... predicates);

    <T> T findByPredicate(Class<T> entityClass, Predicate... predicates);

    /**
     * @param fetchOptions are options to specify which data to retrieve, if
     *            your data access implementation supports them (see
     *            {@link FetchOption}). the idea here being which fields can be
     *            lazy loaded and which ones need to be loaded.
     */
    <T> PagedSearchResult<T> search(Class<T> entityClass, SearchCriteria searchItem, IPagedSearchOptions options, Object... fetchOptions);

    /**
     * consider using a view instead of an implementation of this method.
     */
    @Deprecated
    <T extends EntityBase, Y extends EntityBase> PagedSearchResult<T> search(Class<T> entityClass, Class<Y> relatedClass, SearchCriteria searchItem,
                                                                             IPagedSearchOptions options, Object... fetchOptions);

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // writes
    // //////////////////////////////////////////////////////////////////////////////////////////////

    <T extends Identifiable> Serializable insert(T entity) throws DuplicateDataException;

    <T extends Identifiable> void saveOrUpdate(T entity) throws DuplicateDataException;

    <T extends Identifiable> void update(T entity) throws DuplicateDataException;

    <T extends Identifiable> void delete(T entity) throws DataIntegrityException, IllegalArgumentException, DataNotFoundException;

    <T extends Identifiable> void deleteById(Class<T> entityClass, Serializable id) throws DataNotFoundException;

    <T extends Identifiable> void deleteAllById(Class<T> entityClass, Collection<? extends Serializable> ids) throws DataNotFoundException;

    <T extends Identifiable> void deleteAllById(Class<T> entityClass, Serializable... ids) throws DataNotFoundException;

    <T extends Identifiable> void deleteAll(Collection<T> entities);

    /**
     * flushes queued data modifications to the data source.
     */
    void saveChanges();

    // ////////////////////////////////////////////////
    // OQL/HQL queries
    // ////////////////////////////////////////////////

    <T> List<T> executeQuery(Class<T> clazz, String hql, Object... args);

    /**
     * Takes HQL and varargs arguments like executeQuery, but returns an int rather than a list.
     * ILookupValueDaoBase redeclares this same signature.
     */
    int executeUpdate(String hql, Object... args);

    // ////////////////////////////////////////////////
    // named queries
    // ////////////////////////////////////////////////

    <T> List<T> executeNamedQuery(String queryName, Object... args);

    // ////////////////////////////////////////////////
    // sql queries
    // ////////////////////////////////////////////////

    /**
     * TODO consider if this should return int or boolean
     */
    int executeSQLUpdate(String sql, Object... args);

    <T> List<T> executeSQLQuery(Class<T> clazz, String sql, Object... args);

    /**
     * @param columnTypes keys are column names. values are Java classes.
     */
    List<Map<String, Class<?>>> executeSQLQuery(Map<String, Class<?>> columnTypes, String sql, Object... args);

    // ////////////////////////////////////////////////
    // named sql queries
    // ////////////////////////////////////////////////

    <T> List<T> executeNamedSQLQuery(Class<T> clazz, String queryName, Object... args);

    // ////////////////////
    // named entity sql queries
    // ///////////////////

    <T> List<T> executeNamedEntitySQL(String queryName, Object... args);

    <T extends Serializable> void removeFromContext(Identifiable<T> entity);

    // ////////////////////
    // counts
    // ///////////////////

    long getCount(Class<?> entityClass, SearchCriteria criteria);

}

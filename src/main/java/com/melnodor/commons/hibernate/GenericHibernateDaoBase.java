/*
 * Serves as a per-entity DAO: it fixes one entity class and forwards every find, search, insert,
 * update and delete to a HibernateDaoBase delegate that its constructor creates, adding the class
 * argument where the delegate asks for one. The constructor also builds an entity through its
 * no-arg constructor, so a class that cannot be built that way fails as soon as the DAO is
 * created. A SessionFactory must be injected before any data call, because the delegate's session
 * comes from it, and each data method needs a transaction already in progress.
 */
package com.melnodor.commons.hibernate;

import com.melnodor.commons.dao.DataIntegrityException;
import com.melnodor.commons.dao.DataNotFoundException;
import com.melnodor.commons.dao.DuplicateDataException;
import com.melnodor.commons.dao.IGenericDaoBase;
import com.melnodor.commons.dao.PagedSearchOptions;
import com.melnodor.commons.dao.PagedSearchResult;
import com.melnodor.commons.dao.SearchCriteria;
import com.melnodor.commons.domain.EntityBase;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Deprecated
public class GenericHibernateDaoBase<T extends EntityBase> implements IGenericDaoBase<T> {

    /**
     * Passed as the entity type to the delegate's find, findAll, search and deleteById calls; the
     * write methods pass only the entity.
     */
    private Class<T> entityClass;

    private T entityInstance;

    /**
     * Created in the constructor, so it is never null, but it has no session until
     * setSessionFactory has run; subclasses may call it directly for queries this class does not
     * wrap.
     */
    protected HibernateDaoBase daoBase;

    @SuppressWarnings("unchecked")
    public GenericHibernateDaoBase(Class<T> entityClass) {
        this.entityClass = entityClass;
        daoBase = new HibernateDaoBase();
        // Class.newInstance throws InstantiationException for an abstract class, an interface or a
        // class with no nullary constructor, and IllegalAccessException when that constructor is
        // not accessible; both are rethrown unchecked, so construction fails.
        try {
            entityInstance = entityClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("No default constructor for " + entityClass.getName());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Default constructor not accessible for " + entityClass.getName());
        }
    }

    protected Class<T> getEntityClass() {
        return entityClass;
    }

    /**
     * With required = true, Spring refuses to finish wiring this bean when no SessionFactory is
     * available, rather than leaving the delegate without one.
     */
    @Autowired(required = true)
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.daoBase.setSessionFactory(sessionFactory);
    }

    protected Session getSession() {
        return daoBase.getSession();
    }

    /**
     * MANDATORY propagation makes Spring throw when no transaction is active instead of opening
     * one, so the caller owns the transaction boundary; the same holds for every data method
     * below.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public T findById(Serializable id) throws DataNotFoundException, DataIntegrityException {
        return daoBase.findById(entityClass, id);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public T findById(Serializable id, Enum... fetchOptions) throws DataNotFoundException {
        return daoBase.findById(entityClass, id, fetchOptions);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    @SuppressWarnings("unchecked")
    public List<T> findAll() {
        return daoBase.findAll(entityClass);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public List<T> findAllByIds(Serializable[] ids) throws DataNotFoundException {
        return daoBase.findAllByIds(entityClass, ids);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public List<T> findAllByCriteria(SearchCriteria searchCriteria) {
        return daoBase.findAllByCriteria(entityClass, searchCriteria);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public PagedSearchResult<T> search(SearchCriteria searchCriteria, PagedSearchOptions options) {
        return daoBase.search(entityClass, searchCriteria, options);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public Serializable insert(T entity) throws DuplicateDataException {
        return daoBase.insert(entity);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void saveOrUpdate(T entity) throws DuplicateDataException {
        daoBase.saveOrUpdate(entity);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void update(T entity) throws DuplicateDataException {
        daoBase.update(entity);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void delete(T entity) {
        daoBase.delete(entity);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void deleteById(Serializable id) {
        daoBase.deleteById(entityClass, id);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void deleteAll(Collection<T> entities) {
        daoBase.deleteAll(entities);
    }
    
    @Transactional(propagation = Propagation.MANDATORY)
    public void saveChanges() {
        daoBase.saveChanges();
    }

}

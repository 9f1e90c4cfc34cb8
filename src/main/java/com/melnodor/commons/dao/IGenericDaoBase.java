/*
 * Data access contract bound to one EntityBase subtype, so finds and writes take and return T
 * instead of Object or Class arguments. Paged search takes the concrete PagedSearchOptions class,
 * and only findById accepts fetch options.
 */
package com.melnodor.commons.dao;

import com.melnodor.commons.domain.EntityBase;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A refactoring of IDaoBase that uses EntityBase to reduce the amount of casting required when using this interface.
 */
public interface IGenericDaoBase<T extends EntityBase> {
	
	public T findById(Serializable id) throws DataNotFoundException;
	
	/**
	 * Fetch options are typed as enums here, unlike the untyped Object varargs of IEntityManager.
	 */
	public T findById(Serializable id, Enum... fetchOptions) throws DataNotFoundException;
	
	public List<T> findAll();
	
	public List<T> findAllByIds(Serializable[] ids) throws DataNotFoundException;
	
	public List<T> findAllByCriteria(SearchCriteria searchItem);
		
	public PagedSearchResult<T> search(SearchCriteria searchItem, PagedSearchOptions options);
	
	public Serializable insert(T entity) throws DuplicateDataException;
	
	public void saveOrUpdate(T entity) throws DuplicateDataException;
	
	public void update(T entity) throws DuplicateDataException;
	
	public void delete(T entity);
	
	public void deleteById(Serializable id);
	
	public void deleteAll(Collection<T> entities);
	
	public void saveChanges();
	
}

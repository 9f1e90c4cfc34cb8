package com.melnodor.commons.dao;

import com.melnodor.commons.domain.ViewBase;

import java.util.Collection;

/**
 * Interface for DAO access layers that return view objects instead of entity objects. The reason for this is that views may not have every field
 * that a normal entity would.
 */
@Deprecated
public interface IViewDaoBase<T extends ViewBase> {
	
	/**
	 * Returns a Collection rather than a List, so callers get no index access.
	 */
	public Collection<T> findAllByCriteria(SearchCriteria searchItem);
		
	public PagedSearchResult<T> search(SearchCriteria searchItem, PagedSearchOptions options);
	
}

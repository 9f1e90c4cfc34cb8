/*
 * Holds paging (start offset, row limit) and an ordered list of sort specifications. getSort
 * creates the list lazily. The single-sort accessors read and write only its first entry.
 */
package com.melnodor.commons.dao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.list.LazyList;

public class SimplePagedSearchOptions implements IPagedSearchOptions
{
	private int start;
	private int limit;
	private List<SortSpecification> sort;
	
	public SimplePagedSearchOptions() {
		// Set up the sane defaults
		this.start = 0;
		// Integer.MAX_VALUE stands for no row limit.
		this.limit = Integer.MAX_VALUE;
		// notice sort is not set
	}
	
	public SimplePagedSearchOptions(int start, int limit) {
		this.start = start;
		this.limit = limit;
		// notice sort is not set
	}
	
	public SimplePagedSearchOptions(int start, int limit, String sortField, SortDirection sortDirection) {
		// Only this constructor sets sort, to a plain list with one entry; the others leave it
		// null until getSort.
		this(start, limit);
		// now set the sort
		this.sort = new ArrayList<SortSpecification>();
		this.sort.add(new SortSpecification(sortField, sortDirection));
	}

	@Override
	public List<SortSpecification> getSort() {
		// Creates a LazyList when sort is unset. Calling get(0) on it adds a new SortSpecification
		// instead of throwing, which lets setSortProperty and setSortDirection work on an empty
		// list.
		if (this.sort == null)
			this.sort = (List<SortSpecification>) LazyList.decorate(new ArrayList(), new Factory() {
				@Override
				public Object create() {
					return new SortSpecification();
				}
			});
		return this.sort;
	}

	@Override
	public int getStart() {
		return this.start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	@Override
	public int getLimit() {
		return this.limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getSortProperty() {
		List<SortSpecification> sort = this.getSort();
		// Checks the size first, so reading from an empty list returns null instead of adding an
		// entry.
		if (sort.size() == 0) return null;
		return sort.get(0).getProperty();
	}

	public void setSortProperty(String sort) {
		// Calling get(0) on the lazy list adds a first entry if the list is empty.
		this.getSort().get(0).setProperty(sort);
	}

	public SortDirection getSortDirection() {
		List<SortSpecification> sort = this.getSort();
		if (sort.size() == 0) return null;
		return sort.get(0).getDirection();
	}

	public void setSortDirection(SortDirection direction) {
		this.getSort().get(0).setDirection(direction);
	}

}

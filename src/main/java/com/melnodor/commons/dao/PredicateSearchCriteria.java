/*
 * Pairs the paging options inherited from PagedSearchOptions with a list of filter predicates.
 */
package com.melnodor.commons.dao;

import java.util.ArrayList;
import java.util.List;

public class PredicateSearchCriteria extends PagedSearchOptions implements SearchCriteria {
	/**
	 * Starts as an empty list, so callers can add predicates without creating the list; setFilter
	 * may still replace it with null.
	 */
	private List<Predicate> filter = new ArrayList<Predicate>();

	public List<Predicate> getFilter() {
		return this.filter;
	}

	public void setFilter(List<Predicate> filter) {
		this.filter = filter;
	}
}

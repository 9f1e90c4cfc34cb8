/*
 * Empty marker type with no methods, implemented by PredicateSearchCriteria.
 */
package com.melnodor.commons.dao;

public interface SearchCriteria {
}

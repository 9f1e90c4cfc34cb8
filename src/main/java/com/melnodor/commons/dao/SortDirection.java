package com.melnodor.commons.dao;

/**
 * Order of a sort, stored in each SortSpecification with its property.
 */
public enum SortDirection {
	ASC,
	DESC
}

package com.melnodor.commons.dao;

import java.util.List;

/**
 * used to group together pagination search parameters
 */
public interface IPagedSearchOptions {

    public List<SortSpecification> getSort();

    /**
     * PagedSearchOptions defaults start to 0 and limit to Integer.MAX_VALUE.
     */
    public int getStart();

    public int getLimit();

}

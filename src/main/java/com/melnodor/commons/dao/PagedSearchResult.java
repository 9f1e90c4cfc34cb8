package com.melnodor.commons.dao;

import java.util.List;

/**
 * One page of a search and the total number of items that the search matched.
 */
public class PagedSearchResult<T> {

    private List<T> items;

    private long totalItemCount;

    public PagedSearchResult() {
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public long getTotalItemCount() {
        return totalItemCount;
    }

    public void setTotalItemCount(long totalItemCount) {
        this.totalItemCount = totalItemCount;
    }
}

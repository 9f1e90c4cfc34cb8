/*
 * Extends a paged search result with a match count for each named tab; the tab names are exactly
 * the keys that have been given a count.
 */
package com.melnodor.commons.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TabbedGridDisplayResults<T> extends PagedSearchResult<T> {
    private Map<String,Long> resultSetCounts = new HashMap<String,Long>();

    public void setTabMatchCount(String tabName, long count) {
        resultSetCounts.put(tabName, count);
    }

    public long getTabMatchCount(String tabName) {
        // Unboxing the stored Long throws NullPointerException for a tab name that was never set.
        return resultSetCounts.get(tabName);
    }

    public Set<String> getTabNames() {
        return resultSetCounts.keySet();
    }
}

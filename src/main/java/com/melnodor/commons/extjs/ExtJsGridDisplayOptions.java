/*
 * Maps ExtJS grid paging and sorting parameters (start, limit, sort, dir) onto the shared grid
 * display options, defaulting to offset 0 and page size 20.
 */
package com.melnodor.commons.extjs;

import com.melnodor.commons.dao.GridDisplayOptions;

public class ExtJsGridDisplayOptions extends GridDisplayOptions {
    private Integer start;
    private Integer limit;

    public Integer getStart() {
        return start == null ? 0 : start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getLimit() {
        if (limit == null || limit == 0) {
            return 20;
        } else {
            return limit;
        }
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
        setPageSize(limit);
    }

    public String getSort() {
        return getSortProperty();
    }

    public void setSort(String sort) {
        setSortProperty(sort);
    }

    public String getDir() {
        return isAscending() ? "ASC" : "DESC";
    }

    public void setDir(String dir) {
        // Any value other than exactly "ASC", such as "asc", sorts descending; null sorts
        // ascending.
        setAscending(dir == null || dir.equals("ASC"));
    }

    @Override
    public int getPageIndex() {
        // Turns a row offset into a page number: start 40 with limit 20 gives page 2, and an
        // offset in mid-page rounds down.
        return getStart() / getPageSize();
    }

    @Override
    public int getPageSize() {
        return getLimit();
    }
}

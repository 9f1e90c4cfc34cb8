/*
 * Holds one aggregate report: a title, the search criteria behind it, named totals kept in a
 * caller-set order, and named summaries with no order. Totals live in a map for lookup plus a name
 * list for ordering, and both addTotal forms update the two together.
 */
package com.melnodor.commons.reporting;

import com.melnodor.commons.dao.SearchCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aggregate document that represents an aggregate report
 */
public class AggregateReport {
    private String reportTitle;
    private SearchCriteria criteria;
    private Map<String, ReportTotal> totals = new HashMap<>();
    private List<String> totalNames = new ArrayList<>();
    private Map<String, ReportSummary> summaries = new HashMap<>();

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public SearchCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    /**
     * The map is written before the list insert, so an index outside 0..size throws
     * IndexOutOfBoundsException with the total already stored; re-adding a name replaces its map
     * entry but lists the name twice.
     */
    public void addTotal(String name, ReportTotal total, int index) {
        totals.put(name, total);
        totalNames.add(index, name);
    }

    public void addTotal(String name, ReportTotal total) {
        totals.put(name, total);
        totalNames.add(name);
    }

    public List<String> getTotalNames() {
        return totalNames;
    }

    public ReportTotal getTotal(String name) {
        return totals.get(name);
    }

    public Map<String, ReportTotal> getTotals() {
        return totals;
    }

    public void addSummary(String name, ReportSummary category) {
        summaries.put(name, category);
    }

    public Set<String> getSummaryNames() {
        return new HashSet<>(summaries.keySet());
    }

    public ReportSummary getSummary(String name) {
        return summaries.get(name);
    }
}

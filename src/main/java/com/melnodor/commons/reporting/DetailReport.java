/*
 * Bean for one drill-down detail report: title, search criteria, the field and value drilled into,
 * detail rows as maps keyed by string, a match count, and a map from string to Class. Setters
 * store the references they are given, and nothing ties the fields together.
 */
package com.melnodor.commons.reporting;

import com.melnodor.commons.dao.SearchCriteria;

import java.util.List;
import java.util.Map;

public class DetailReport {
    private String reportTitle;
    private SearchCriteria criteria;
    private String drillDownField;
    private Object drillDownValue;
    private List<Map<String, ?>> details;
    /**
     * Set on its own rather than derived from details, so it can differ from the number of rows
     * held; it is zero until set.
     */
    private long totalMatches;
    /**
     * Null until setDetailMetaData is called.
     */
    private Map<String, Class> detailMetaData;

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

    public String getDrillDownField() {
        return drillDownField;
    }

    public void setDrillDownField(String drillDownField) {
        this.drillDownField = drillDownField;
    }

    public Object getDrillDownValue() {
        return drillDownValue;
    }

    public void setDrillDownValue(Object drillDownValue) {
        this.drillDownValue = drillDownValue;
    }

    public List<Map<String, ?>> getDetails() {
        return details;
    }

    public void setDetails(List<Map<String, ?>> details) {
        this.details = details;
    }

    public long getTotalMatches() {
        return totalMatches;
    }

    public void setTotalMatches(long totalMatches) {
        this.totalMatches = totalMatches;
    }

    public Map<String, Class> getDetailMetaData() {
        return detailMetaData;
    }

    public void setDetailMetaData(Map<String, Class> detailMetaData) {
        this.detailMetaData = detailMetaData;
    }
}

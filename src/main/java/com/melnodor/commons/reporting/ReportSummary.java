/*
 * Collects counts under one drill-down field: groups maps each drill-down value to a Long sum, and
 * groupsCode maps a code string to a drill-down value. The two maps are filled independently, and
 * adding an existing key replaces its entry.
 */
package com.melnodor.commons.reporting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReportSummary {
    private String displayName;
    private String drillDownField;
    private Map<String, Long> groups = new HashMap<>();
    private Map<String, String> groupsCode = new HashMap<>();

    public ReportSummary() {
        // Nothing to do
    }

    /**
     * The second argument becomes drillDownField.
     */
    public ReportSummary(String displayName, String subject) {
        this.displayName = displayName;
        this.drillDownField = subject;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDrillDownField() {
        return drillDownField;
    }

    public void setDrillDownField(String drillDownField) {
        this.drillDownField = drillDownField;
    }

    public void addSummation(String drillDownValue, Long summation) {
        groups.put(drillDownValue, summation);
    }

    public void addSummationCode(String drillDownValueCode, String drillDownValue) {
        groupsCode.put(drillDownValueCode, drillDownValue);
    }

    /**
     * Returns a copy, so changing it leaves groups untouched; its order follows the HashMap.
     */
    public Set<String> getDrillDownValues() {
        return new HashSet<>(groups.keySet());
    }

    public Long getSummation(String drillDownValue) {
        return groups.get(drillDownValue);
    }

    /**
     * Looks up groupsCode, whose keys are the first argument given to addSummationCode; an unknown
     * key gives null.
     */
    public String getSummationCode(String drillDownValue) {
        return groupsCode.get(drillDownValue);
    }
}

/*
 * Bean for one named total in an aggregate report, optionally describing a drill-down as a field,
 * an Operator and a value to match. Each constructor sets a larger subset of the fields, and any
 * field it does not take stays null, so readers of drillDownOperator, drillDownValue or total must
 * allow for null.
 */
package com.melnodor.commons.reporting;

import com.melnodor.commons.dao.Operator;

public class ReportTotal {
    private String displayName;
    private String drillDownField;
    private Operator drillDownOperator;
    private Object drillDownValue;
    /**
     * Boxed, so a null total is distinct from zero.
     */
    private Long total;

    public ReportTotal() {
        // Nothing to do
    }

    /**
     * Leaves drillDownField, drillDownOperator and drillDownValue null.
     */
    public ReportTotal(String displayName, Long total) {
        this.displayName = displayName;
        this.total = total;
    }

    /**
     * Leaves drillDownOperator null.
     */
    public ReportTotal(String displayName, String drillDownField, Object drillDownValue, Long total) {
        this.displayName = displayName;
        this.drillDownField = drillDownField;
        this.drillDownValue = drillDownValue;
        this.total = total;
    }

    public ReportTotal(String displayName, String drillDownField, Operator drillDownOperator, Object drillDownValue, Long total) {
        this.displayName = displayName;
        this.drillDownField = drillDownField;
        this.drillDownOperator = drillDownOperator;
        this.drillDownValue = drillDownValue;
        this.total = total;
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

    public Operator getDrillDownOperator() {
        return drillDownOperator;
    }

    public void setDrillDownOperator(Operator drillDownOperator) {
        this.drillDownOperator = drillDownOperator;
    }

    public Object getDrillDownValue() {
        return drillDownValue;
    }

    public void setDrillDownValue(Object drillDownValue) {
        this.drillDownValue = drillDownValue;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}

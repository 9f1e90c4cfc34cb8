package com.melnodor.commons.dao;

/**
 * A property to sort by and its direction; ascending when no direction is given.
 */
public class SortSpecification {

    private String property;

    private SortDirection direction = SortDirection.ASC;

    public SortSpecification() {
    }

    public SortSpecification(String property, SortDirection direction) {
        this.property = property;
        this.direction = direction;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public SortDirection getDirection() {
        return direction;
    }

    public void setDirection(SortDirection direction) {
        this.direction = direction;
    }
}

/*
 * Mutable pair of a path read on an entity and the bean path its value goes to, used to describe
 * projections; the static all() builds projections whose two paths are the same.
 */
package com.melnodor.commons.dao;

public class FieldProjection {

    private String entityPath;
    private String beanPath;

    public FieldProjection() {
    }

    public FieldProjection(String entityPath, String beanPath) {
        this.entityPath = entityPath;
        this.beanPath = beanPath;
    }

    @Override
    public String toString() {
        return "FieldProjection(beanPath=" + beanPath + ", entityPath=" + entityPath + ")";
    }

    /**
     * Each path maps to itself, e.g. all("name", "address.city") gives two projections with equal
     * entity and bean paths; no arguments give an empty array.
     */
    public static FieldProjection[] all(String... fieldPaths) {
        FieldProjection[] projections = new FieldProjection[fieldPaths.length];
        for (int i = 0; i < fieldPaths.length; i++) {
            projections[i] = new FieldProjection(fieldPaths[i], fieldPaths[i]);
        }
        return projections;
    }

    public String getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(String entityPath) {
        this.entityPath = entityPath;
    }

    public String getBeanPath() {
        return beanPath;
    }

    public void setBeanPath(String beanPath) {
        this.beanPath = beanPath;
    }

}

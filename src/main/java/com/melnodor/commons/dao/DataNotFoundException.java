/*
 * Signals that an entity could not be found, built either from the entity type and id or from the
 * entity type and the predicates searched with. The message joins the type name with the id or the
 * predicate list, and the type and id stay readable through getters.
 */
package com.melnodor.commons.dao;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;

public class DataNotFoundException extends DataAccessException {

    private Class<?> entityType;
    private Serializable id;
    private Predicate[] predicates;

    /**
     * Leaves entity type, id and predicates null.
     */
    public DataNotFoundException() {
        super();
    }

    public DataNotFoundException(Class<?> entityType, Serializable id) {
        super(entityType.getName() + ": " + id);
        this.entityType = entityType;
        this.id = id;
    }

    public DataNotFoundException(Class<?> entityType, Predicate... predicates) {
        // ArrayUtils.toString renders the predicates in braces, e.g. {p1,p2}, and an empty varargs
        // call renders as {}.
        super(entityType.getName() + ": " + ArrayUtils.toString(predicates));
        this.entityType = entityType;
        this.predicates = predicates;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public void setEntityType(Class<?> entityType) {
        this.entityType = entityType;
    }

    public Serializable getId() {
        return id;
    }

    public void setId(Serializable id) {
        this.id = id;
    }

}

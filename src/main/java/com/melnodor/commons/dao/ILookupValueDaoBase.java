/*
 * Lookup-value queries added to the deprecated IDaoBase contract: finds restricted to enabled
 * values, a map form, a form that also includes given values, and one filtered by parent id, plus
 * executeUpdate redeclared with a query string and parameters.
 */
package com.melnodor.commons.dao;

import com.melnodor.commons.domain.LookupValue;

import java.util.List;
import java.util.Map;

/**
 * Interface for DAO implementations for the LookupValues class
 */
@Deprecated
public interface ILookupValueDaoBase extends IDaoBase {

    // ==============================================================================================================
    // Selection methods
    // ==============================================================================================================
    public <T extends LookupValue> List<T> findAllEnabled(Class<T> entityClass);

    public <T extends LookupValue> Map<Integer, T> mapAllEnabled(Class<T> entityClass);

    /**
     * includeValues uses C-style array syntax and is the same type as Integer[].
     */
    public <T extends LookupValue> List<T> findAllEnabledIncluding(Class<T> entityClass, Integer includeValues[]);

    /**
     * parentId is a primitive int, so no null parent can be passed.
     */
    public <T extends LookupValue> List<T> findAllEnabledAssignedToParent(Class<T> entityClass, int parentId);

    /**
     * executes an update query with the given parameters.
     */
    public int executeUpdate(String updateQuery, Object... queryParams);

}

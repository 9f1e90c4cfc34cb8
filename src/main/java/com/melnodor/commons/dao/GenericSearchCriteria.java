/*
 * SearchCriteria backed by a plain map of criterion name to value; setCriterion replaces an
 * earlier value under the same name, and getCriteria returns the map field itself rather than a
 * copy.
 */
package com.melnodor.commons.dao;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class GenericSearchCriteria implements SearchCriteria {

    private Map<String, Object> criteria = new HashMap<String, Object>();

    public GenericSearchCriteria() {
    }

    public void setCriterion(String name, Object value) {
        criteria.put(name, value);
    }

    public Map<String, Object> getCriteria() {
        return criteria;
    }
}

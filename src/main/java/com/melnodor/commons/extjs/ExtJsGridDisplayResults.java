/*
 * Copies the items and total count from another paged result, and adds the property names of the
 * first item's class as field metadata for the grid.
 */
package com.melnodor.commons.extjs;

import com.melnodor.commons.dao.PagedSearchResult;
import com.melnodor.commons.domain.IEntity;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

public class ExtJsGridDisplayResults<T extends IEntity> extends PagedSearchResult<T> {
    public ExtJsGridDisplayResults(PagedSearchResult<T> results) {
        setItems(results.getItems());
        setTotalItemCount(results.getTotalItemCount());
    }

    public List<String> getMetaData() {
        ArrayList<String> fields = new ArrayList<String>();
        // A null or empty item list yields an empty field list. Introspector also reports
        // inherited properties, such as "class" from getClass.
        if (getItems() != null && getItems().size() > 0) {
            try {
                BeanInfo info = Introspector.getBeanInfo(getItems().get(0).getClass());
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    fields.add(pd.getName());
                }
            } catch (IntrospectionException e) {
                throw new RuntimeException(e);
            }
        }
        return fields;
    }
}

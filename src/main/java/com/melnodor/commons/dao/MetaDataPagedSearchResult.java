/*
 * Paged search result that can also report the bean property names of its items, and that can be
 * built by copying items and total count from another result.
 */
package com.melnodor.commons.dao;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

public class MetaDataPagedSearchResult<T> extends PagedSearchResult<T> {

    public MetaDataPagedSearchResult() {
        super();
    }

    @SuppressWarnings("unchecked")
    public MetaDataPagedSearchResult(PagedSearchResult<T> results) {
        setItems(results.getItems());
        setTotalItemCount(results.getTotalItemCount());
    }

    /**
     * A null or empty item list yields an empty name list.
     */
    public List<String> getMetaData() {
        ArrayList<String> fields = new ArrayList<String>();

        // property names of the first item's type
        if (getItems() != null && getItems().size() > 0) {
            try {
                // Only the first item's runtime class is introspected, so the names fit a list of
                // one type; with no stop class the Introspector also reports inherited properties,
                // including class from getClass.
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

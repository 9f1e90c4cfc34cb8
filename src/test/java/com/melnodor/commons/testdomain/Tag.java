/*
 * Tag entity whose label gives the default ordering, descending, and is exposed for sorting under
 * the name "name".
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.dao.DefaultOrderBy;
import com.melnodor.commons.dao.SortProperty;
import com.melnodor.commons.domain.EntityBase;

import javax.persistence.Entity;

@Entity
public class Tag extends EntityBase {

    @DefaultOrderBy(ascending = false)
    @SortProperty("name")
    private String label;

    public Tag() {
    }

    public Tag(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

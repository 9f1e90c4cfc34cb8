/*
 * Lookup value entity forming a tree of genres through a many-to-one parent link.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.domain.LookupValue;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

@Entity
public class Genre extends LookupValue {

    private String name;

    @ManyToOne
    private Genre parent;

    public Genre() {
    }

    /**
     * Display order, enabled and custom entry are inherited state, set through the base class
     * setters.
     */
    public Genre(String name, int displayOrder, boolean enabled, boolean customEntry) {
        this.name = name;
        setDisplayOrder(displayOrder);
        setEnabled(enabled);
        setCustomEntry(customEntry);
    }

    public String getName() {
        return name;
    }

    public void setParent(Genre parent) {
        this.parent = parent;
    }
}

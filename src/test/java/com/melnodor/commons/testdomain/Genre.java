package com.melnodor.commons.testdomain;

import com.melnodor.commons.domain.LookupValue;

import javax.persistence.Entity;

@Entity
public class Genre extends LookupValue {

    private String name;

    public Genre() {
    }

    public Genre(String name, int displayOrder, boolean enabled, boolean customEntry) {
        this.name = name;
        setDisplayOrder(displayOrder);
        setEnabled(enabled);
        setCustomEntry(customEntry);
    }

    public String getName() {
        return name;
    }
}

package com.melnodor.commons.testdomain;

import com.melnodor.commons.domain.EntityBase;

import javax.persistence.Entity;

@Entity
public class Tag extends EntityBase {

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

/*
 * Entity of the roles table; the code is required and unique, so one code names exactly one role.
 */
package com.melnodor.commons.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A role; its code is the authority name.
 */
@Entity
@Table(name = "roles")
public class Role extends EntityBase {

    @Column(name = "code", nullable = false, unique = true)
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

/*
 * Entity of the permissions table: each row grants the authority in name to holders of the role
 * code in role. Both columns are required.
 */
package com.melnodor.commons.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A permission (authority name) granted to the holders of a role code.
 */
@Entity
@Table(name = "permissions")
public class Permission extends EntityBase {

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Holds the role code as plain text, not a reference to a Role row.
     */
    @Column(name = "role", nullable = false)
    private String role;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}

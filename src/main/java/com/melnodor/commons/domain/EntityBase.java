/*
 * Mapped superclass giving entities a database-generated Long id, which stays null until the
 * entity is persisted.
 */
package com.melnodor.commons.domain;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base for entities with a generated Long id.
 */
@MappedSuperclass
public abstract class EntityBase extends IEntity<Long> {

    @Id
    @GeneratedValue
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}

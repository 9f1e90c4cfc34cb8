package com.melnodor.commons.domain;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base for tables of codes: an Integer id and an enum code of type E.
 */
@MappedSuperclass
public class CodeValue<E extends Enum> extends IEntity<Integer> {

    @Id
    private Integer id;

    @Enumerated(EnumType.STRING)
    @Column(name = "code")
    private E code;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public E getCode() {
        return code;
    }

    public void setCode(E code) {
        this.code = code;
    }
}

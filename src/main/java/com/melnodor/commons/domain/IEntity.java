/*
 * Base for serializable entities whose equality, hash code and text form rest only on the id that
 * subclasses supply through getId.
 */
package com.melnodor.commons.domain;

import java.io.Serializable;

public abstract class IEntity<T extends Serializable> implements Serializable, Identifiable<T> {
    public abstract T getId();

    public abstract void setId(T id);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IEntity)) return false;

        IEntity iEntity = (IEntity) o;

        // Two entities whose ids are both null count as equal, and any two IEntity subclasses with
        // equal ids match, because the test is instanceof IEntity rather than the exact class.
        if (getId() != null ? !getId().equals(iEntity.getId()) : iEntity.getId() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        T id = getId();
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + getId() + ")";
    }
}

/*
 * Adds audit columns to entities built on EntityBase: the creation date and creating user, and the
 * last modification date and modifying user. Both users are lazy many-to-one links of the generic
 * user type T, so subclasses choose the concrete user entity. Both dates are mapped through a
 * custom Hibernate date-time type and carry DefaultOrderBy markers. The class holds these values
 * and does not fill them in itself, so callers or other code must set them through the setters.
 */
package com.melnodor.commons.domain;

import com.melnodor.commons.dao.DefaultOrderBy;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class AuditedEntity<T extends User> extends EntityBase {

    /**
     * Marked as a descending DefaultOrderBy with priority 110. lastModifiedDate carries priority
     * 100, so the two dates can be ranked against each other.
     */
    @Column(name = "created_date")
    @Type(type = "com.melnodor.commons.hibernate.DateTimeType")
    @DefaultOrderBy(priority=110,ascending=false)
    private Date createdDate;

    /**
     * Lazy fetch, so the creating user is loaded from the creating_user_id column only when the
     * association is accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "creating_user_id")
    private T creatingUser;

    @Column(name = "last_modified_date")
    @Type(type = "com.melnodor.commons.hibernate.DateTimeType")
    @DefaultOrderBy(priority=100,ascending=false)
    private Date lastModifiedDate;

    /**
     * Stored in last_modifying_user_id and loaded lazily, in the same way as creatingUser.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "last_modifying_user_id")
    private T lastModifyingUser;

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public T getCreatingUser() {
        return creatingUser;
    }

    public void setCreatingUser(T creatingUser) {
        this.creatingUser = creatingUser;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public T getLastModifyingUser() {
        return lastModifyingUser;
    }

    public void setLastModifyingUser(T lastModifyingUser) {
        this.lastModifyingUser = lastModifyingUser;
    }

}

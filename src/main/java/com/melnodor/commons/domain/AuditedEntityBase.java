/*
 * Deprecated mapped superclass that narrows AuditedEntity's user type to UserEntityBase and adds
 * nothing else.
 */
package com.melnodor.commons.domain;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
@Deprecated
public abstract class AuditedEntityBase<T extends UserEntityBase> extends AuditedEntity<T> {
}

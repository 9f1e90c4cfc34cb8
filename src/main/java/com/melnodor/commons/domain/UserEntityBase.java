package com.melnodor.commons.domain;

import javax.persistence.MappedSuperclass;

/**
 * The user bound of AuditedEntityBase.
 */
@MappedSuperclass
public abstract class UserEntityBase extends User {
}

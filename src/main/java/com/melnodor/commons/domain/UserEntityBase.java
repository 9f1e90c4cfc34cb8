package com.melnodor.commons.domain;

/**
 * The user bound of AuditedEntityBase. Not mapped itself, so User stays a single-class entity.
 */
public abstract class UserEntityBase extends User {
}

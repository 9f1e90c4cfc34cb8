/*
 * Mapped superclass that extends CodeValue over an enum type and adds no members of its own.
 */
package com.melnodor.commons.domain;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class StatusValueBase<E extends Enum> extends CodeValue<E> {

}

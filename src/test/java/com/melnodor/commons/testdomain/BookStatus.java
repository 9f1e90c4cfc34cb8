/*
 * Status value entity for Book, keyed by the Code enum, which is DRAFT or PUBLISHED.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.domain.StatusValueBase;

import javax.persistence.Entity;

@Entity
public class BookStatus extends StatusValueBase<BookStatus.Code> {

    public enum Code { DRAFT, PUBLISHED }
}

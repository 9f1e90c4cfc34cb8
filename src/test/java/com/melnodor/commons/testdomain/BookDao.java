/*
 * Hibernate DAO for Book, handing the entity class to the generic base.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.hibernate.GenericHibernateDaoBase;

public class BookDao extends GenericHibernateDaoBase<Book> {

    public BookDao() {
        super(Book.class);
    }
}

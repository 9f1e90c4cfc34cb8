/*
 * JPA test entity for an author with a unique name, and the inverse side of Book's author link.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.domain.EntityBase;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

@Entity
public class Author extends EntityBase {

    @Column(unique = true)
    private String name;

    /**
     * mappedBy makes Book.author own the author_id column, so adding a Book to this set alone
     * changes nothing in the database.
     */
    @OneToMany(mappedBy = "author")
    private Set<Book> books = new HashSet<Book>();

    public Author() {
    }

    public Author(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<Book> getBooks() {
        return books;
    }
}

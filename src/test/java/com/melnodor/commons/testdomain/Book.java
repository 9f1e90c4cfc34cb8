/*
 * JPA test entity audited by User. It has named HQL and native queries by ISBN, a lazily loaded
 * author and a book_tags join table. Its DefaultOrderBy, SortProperty and FetchOption annotations
 * feed the library's ordering, sorting and fetch support.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.dao.DefaultOrderBy;
import com.melnodor.commons.dao.FetchOption;
import com.melnodor.commons.dao.SortProperty;
import com.melnodor.commons.domain.AuditedEntity;
import com.melnodor.commons.domain.User;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQuery;

@Entity
@NamedQuery(name = "bookByIsbn", query = "from Book where isbn = ?")
@NamedNativeQuery(name = "booksByIsbnSql", query = "select * from Book where isbn = ?", resultClass = Book.class)
public class Book extends AuditedEntity<User> {

    public enum Fetch {
        @FetchOption("author") AUTHOR,
        tags
    }

    @Column(unique = true)
    private String isbn;

    /**
     * Title is the default ordering key, with priority 1.
     */
    @DefaultOrderBy(priority = 1)
    private String title;

    /**
     * Sorting by "length" is mapped onto this pages property.
     */
    @SortProperty("length")
    private Integer pages;

    private Boolean inPrint;

    /**
     * Lazy, so loading a Book leaves the Author unloaded unless it is fetched.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "author_id")
    private Author author;

    @ManyToMany
    @JoinTable(name = "book_tags") // the join columns Hibernate names
    private List<Tag> tags = new ArrayList<Tag>();

    public Book() {
    }

    /**
     * inPrint stays null and tags stays the empty list.
     */
    public Book(String isbn, String title, Integer pages, Author author) {
        this.isbn = isbn;
        this.title = title;
        this.pages = pages;
        this.author = author;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPages() {
        return pages;
    }

    public Boolean getInPrint() {
        return inPrint;
    }

    public void setInPrint(Boolean inPrint) {
        this.inPrint = inPrint;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public List<Tag> getTags() {
        return tags;
    }
}

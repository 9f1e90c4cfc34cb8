/*
 * Input bean mapped onto Book by field-mapping annotations. It covers an identifier, a read-only
 * field, null-ignoring, a group-restricted field, an auto-created nested author and a collection
 * referenced by ids.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.data.EntityMapping;
import com.melnodor.commons.data.FieldMapping;

import java.util.List;

@EntityMapping("com.melnodor.commons.testdomain.Book")
public class BookInput {

    @FieldMapping(identifier = true)
    public Long id;

    @FieldMapping(readOnly = true)
    public String isbn;

    @FieldMapping
    public String title;

    @FieldMapping(ignoreNull = true)
    public Integer pages;

    @FieldMapping(groups = "admin")
    public Boolean inPrint;

    @FieldMapping(autoCreate = true)
    public AuthorInput author;

    /**
     * Each id refers to an element of Book's tags collection, resolved by identifier.
     */
    @FieldMapping(value = "tags.id", identifier = true)
    public List<Long> tagIds;

    /**
     * Nested mapping onto Author, used by the autoCreate author field.
     */
    @EntityMapping("com.melnodor.commons.testdomain.Author")
    public static class AuthorInput {

        @FieldMapping(identifier = true)
        public Long id;

        @FieldMapping
        public String name;

        /**
         * Book references by id, with a null list ignored.
         */
        @FieldMapping(value = "books.id", identifier = true, ignoreNull = true)
        public List<Long> bookIds;
    }
}

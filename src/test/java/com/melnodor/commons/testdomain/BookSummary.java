/*
 * Read projection of Book: its id and title, the author's name through the author path, and the
 * labels and ids collected from its tags list.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.data.EntityMapping;
import com.melnodor.commons.data.FieldMapping;

import java.util.List;

@EntityMapping("com.melnodor.commons.testdomain.Book")
public class BookSummary {

    @FieldMapping(identifier = true)
    public Long id;

    @FieldMapping
    public String title;

    @FieldMapping("author.name")
    public String authorName;

    @FieldMapping("tags.label")
    public List<String> tagLabels;

    @FieldMapping("tags.id")
    public List<Long> tagIds;
}

/*
 * Entity whose id comes from the library's TableNameSequenceGenerator, with a long table name.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.domain.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "sequenced_note_with_a_rather_long_table_name")
public class SequencedNote implements Identifiable<Long> {

    /**
     * Null until the generator assigns it when the entity is saved.
     */
    @Id
    @GeneratedValue(generator = "tableSequence")
    @GenericGenerator(name = "tableSequence", strategy = "com.melnodor.commons.hibernate.TableNameSequenceGenerator")
    private Long id;

    public Long getId() {
        return id;
    }
}

/*
 * Checks the reflection helpers in FieldUtils and ClassUtils, the entity lookups in EntityUtils
 * and MappedBeanUtils, label/value pairs, and list and map utilities. Small fixtures serve as
 * input: Event for annotations and value types, Membership for bean mapping, and Role objects
 * built by role for the entity helpers.
 */
package com.melnodor.commons.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.commons.collections.ListUtils;
import com.melnodor.commons.collections.MapUtils;
import com.melnodor.commons.data.EntityUtils;
import com.melnodor.commons.data.FieldMapping;
import com.melnodor.commons.data.LabelIntegerPair;
import com.melnodor.commons.data.LabelValuePair;
import com.melnodor.commons.data.MappedBeanUtils;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.security.user.UserInput;
import com.melnodor.commons.testdomain.BookInput;
import com.melnodor.commons.testdomain.Genre;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.junit.Test;

/**
 * The reflection, entity and collection helpers that EntityBuilder and its callers rest on.
 */
public class HelpersTest {

    /**
     * The three fields carry different annotation sets: name has FieldMapping only, at has both,
     * payload has NotNull only.
     */
    public static class Event {
        @FieldMapping
        public String name;

        @NotNull
        @FieldMapping
        public Timestamp at;

        @NotNull
        public Object payload;
    }

    public static class Membership {
        /**
         * ownerId equals an element of groupIds; the test expects both values in the mapped data
         * unchanged.
         */
        public List<Long> groupIds = Arrays.asList(3L, 5L);
        public Long ownerId = 5L;
    }

    @Test
    public void mapBeanDataKeepsValuesEqualToCollectionElements() {
        Map data = FieldUtils.mapBeanData(new Membership());
        // Besides the fields, mapBeanData puts the bean's class under the key class.
        assertEquals(Membership.class, data.get("class"));
        assertEquals(Arrays.asList(3L, 5L), data.get("groupIds"));
        assertEquals(5L, data.get("ownerId"));
    }

    @Test
    public void valueTypesAndAnnotatedFields() {
        assertTrue(FieldUtils.isValueType(Timestamp.class));
        assertTrue(FieldUtils.isValueType(Date.class));
        assertFalse(FieldUtils.isValueType(Object.class));

        Event event = new Event();
        event.at = new Timestamp(1000);
        // A Timestamp counts as a value type, so the mapped data holds the same value, not a
        // nested map.
        assertEquals(event.at, FieldUtils.mapBeanData(event).get("at"));

        Field[] fields = FieldUtils.getFieldsWithAnnotation(Event.class, FieldMapping.class, NotNull.class);
        // Asking for FieldMapping or NotNull returns all three fields, so a field matches if it
        // has any one of the annotations; NotNull alone gives 2.
        assertEquals(3, fields.length);
        assertEquals(2, FieldUtils.getFieldsWithAnnotation(Event.class, NotNull.class).length);
    }

    /**
     * The timeout fails the test rather than hanging if the traversal never ends.
     */
    @Test(timeout = 10000)
    public void classGraphVisitsEachNestedClassOnce() {
        final List<String> visits = new ArrayList<String>();
        FieldUtils.traverseClassGraph(BookInput.class, (path, nodeClass, nodeType) -> visits.add(path + ">" + nodeClass.getSimpleName()),
                FieldMapping.class);
        // The expected counts, 7 visits to BookInput at the root path, 3 to AuthorInput under
        // author and 10 in all, are fixed by the structure of BookInput.
        assertEquals(7, Collections.frequency(visits, ">BookInput"));
        assertEquals(3, Collections.frequency(visits, "author>AuthorInput"));
        assertEquals(10, visits.size());
    }

    @Test
    public void conversionsAndEntityHelpers() {
        assertEquals(42, ClassUtils.convertToType("42", Integer.class));
        // Converting 7.9 to Long gives 7, so the fraction is truncated, not rounded.
        assertEquals(7L, ClassUtils.convertToType(7.9, Long.class));
        assertEquals(Boolean.TRUE, ClassUtils.convertToType("true", Boolean.class));
        assertEquals(User.class, MappedBeanUtils.getEntityClassForMappedBean(UserInput.class));

        Role a = role(1L, "A");
        Role b = role(2L, "B");
        List<Role> roles = Arrays.asList(a, b);
        // Ids come back in list order, 1 then 2.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(EntityUtils.getEntityIdArray(roles)));
        assertEquals(b, EntityUtils.findById(roles, 2L));
        assertEquals(1, EntityUtils.findAllByIds(roles, Arrays.asList(1L)).size());
        // findComplementByIds returns, keyed by id, the roles whose ids are not given: excluding 2
        // leaves only role a under 1.
        assertEquals(a, EntityUtils.findComplementByIds(roles, new Long[] { 2L }).get(1L));
        Genre genre = new Genre();
        genre.setId(9);
        assertEquals(Arrays.asList(9), EntityUtils.getLookupValueIdList(Arrays.asList(genre)));

        // The label is read from the code property and the value from id, so the second pair is B
        // with 2; the raw cast is needed because fromBeans has a different element type.
        List<LabelValuePair<Long>> pairs = (List) LabelValuePair.fromBeans(roles, "code", "id");
        assertEquals("B", pairs.get(1).getLabel());
        assertEquals(Long.valueOf(2L), pairs.get(1).getValue());
        assertTrue(new LabelIntegerPair() instanceof LabelValuePair);

        assertEquals(Arrays.asList(a), ListUtils.complement(roles, Arrays.asList(b)));
        assertEquals(Arrays.asList(b), ListUtils.intersection(roles, Arrays.asList(b)));
        // union keeps first-seen order and drops the duplicate 2, giving 1, 2, 3.
        assertEquals(Arrays.asList(1, 2, 3), ListUtils.union(Arrays.asList(1, 2), Arrays.asList(2, 3)));
        // Arguments alternate key then value.
        Map<String, Integer> map = MapUtils.buildMap("one", 1, "two", 2);
        assertEquals(Integer.valueOf(2), map.get("two"));
    }

    private static Role role(Long id, String code) {
        Role role = new Role();
        role.setId(id);
        role.setCode(code);
        return role;
    }
}

/*
 * Reflection helpers for entity classes: whether a bean property holds a collection or map, the
 * default sort order built from @DefaultOrderBy fields, and whether a JPA relationship field loads
 * lazily. Default sort specifications are computed on the first request for a class and kept in a
 * static concurrent cache, so every later call for that class returns the same list instance.
 */
package com.melnodor.commons.dao;

import com.melnodor.commons.reflection.FieldUtils;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.springframework.beans.BeanUtils;

public class DaoUtils {

    /**
     * Per-class cache of default sort specifications, filled on the first request for a class and
     * never cleared. Concurrent, since request threads fill it.
     */
    private static Map<Class, List<SortSpecification>> defaultEntitySortSpecs = new ConcurrentHashMap<Class, List<SortSpecification>>();

    /**
     * Resolves the property through Spring's BeanUtils, so the name must be a bean property of the
     * class; any Collection or Map type, e.g. List, Set or HashMap, counts as multi-valued, and an
     * unknown name throws IllegalArgumentException.
     */
    public static boolean isMultiValueField(Class entityClass, String field) {
        PropertyDescriptor desc = BeanUtils.getPropertyDescriptor(entityClass, field);
        if (desc == null) {
            throw new IllegalArgumentException("Field " + field + " does not exist on entity " + entityClass.getName());
        }
        return Collection.class.isAssignableFrom(desc.getPropertyType()) || Map.class.isAssignableFrom(desc.getPropertyType());
    }

    /**
     * The get, compute and put steps are not atomic, so two threads may both build the specs for a
     * class; the later put replaces the earlier, equal list.
     */
    public static List<SortSpecification> getDefaultSortSpecifications(Class entityClass) {
        List<SortSpecification> specs = defaultEntitySortSpecs.get(entityClass);
        if (specs == null) {
            List<DefaultOrderBy> orderBys = null;
            Map<DefaultOrderBy, String> orderByProperties = null;

            Field[] defaultOrderedFields = FieldUtils.getFieldsWithAnnotation(entityClass, DefaultOrderBy.class);
            Field[] fields = FieldUtils.getFields(entityClass);
            for (Field field : fields) {
                DefaultOrderBy dob = field.getAnnotation(DefaultOrderBy.class);
                if (dob != null) {
                    if (orderBys == null) {
                        orderBys = new ArrayList<DefaultOrderBy>();
                        orderByProperties = new HashMap<DefaultOrderBy, String>();
                    }
                    orderBys.add(dob);
                    orderByProperties.put(dob, field.getName());
                }
            }

            specs = new ArrayList<SortSpecification>(defaultOrderedFields.length);

            if (defaultOrderedFields.length > 1) {
                Arrays.sort(defaultOrderedFields, new Comparator<Field>() {
                    @Override
                    public int compare(Field o1, Field o2) {
                        // Lower priority values come first, e.g. priorities 2 and 1 put the
                        // priority-1 field first; Arrays.sort on objects is stable, so fields with
                        // equal priority keep the order getFieldsWithAnnotation returned.
                        return o1.getAnnotation(DefaultOrderBy.class).priority() - o2.getAnnotation(DefaultOrderBy.class).priority();
                    }
                });
            }

            // A class without annotated fields gets an empty list, which is still cached so the
            // reflection is not repeated.
            if (defaultOrderedFields.length > 0) {
                for (Field defaultOrderedField : defaultOrderedFields) {
                    // The field itself is sorted: a @SortProperty name is mapped back to it only
                    // for the sorts that callers pass.
                    String sortProp = defaultOrderedField.getName();
                    specs.add(new SortSpecification(sortProp, defaultOrderedField.getAnnotation(DefaultOrderBy.class).ascending() ? SortDirection.ASC
                                    : SortDirection.DESC));
                }
            }
            // The cached list is the one handed to every caller, so a caller that modifies it
            // changes the default order for all later calls.
            defaultEntitySortSpecs.put(entityClass, specs);
        }

        return specs;
    }

    /**
     * <p>
     * uses the annotations on the field referenced by the @param path and the @param clazz's entity type to see if the
     * field is lazy loaded.
     * </p>
     * <p>
     * currently supports @OneToMany, @ManyToOne, and @ManyToMany lazy loading types.
     * </p>
     */
    public static boolean isFieldLazyLoaded(Class clazz, String path) {
        Field f = FieldUtils.getField(clazz, path);

        // The first of the three relationship annotations found on the field decides the answer; a
        // field carrying none of them, such as a plain column, reports false.
        for (Annotation annotation : f.getAnnotations()) {
            if (annotation instanceof OneToMany) {
                return (((OneToMany) annotation).fetch() == FetchType.LAZY);
            } else if (annotation instanceof ManyToOne) {
                return (((ManyToOne) annotation).fetch() == FetchType.LAZY);
            } else if (annotation instanceof ManyToMany) {
                return (((ManyToMany) annotation).fetch() == FetchType.LAZY);
            }
        }
        return false;
    }

}

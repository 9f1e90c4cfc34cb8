/*
 * Turns search objects, predicate trees, paging, sorting and fetch options into calls on a
 * Hibernate Criteria, and binds parameters and result transformers for HQL and SQL queries. A
 * search object goes through applySearchCriteria, which builds Predicates from its annotated
 * fields; applyPredicates then resolves each dotted property to an alias through getPropertyAlias
 * and _getAssociationAlias, converts String values to the property's type, and lets buildCriterion
 * map the Operator to a Restriction. Alias resolution adds left-join aliases to the passed
 * CriteriaImpl, and later predicates and sorts on the same query find and reuse them.
 * applyEagerFetchOptions fetch-joins at most one collection and hands the others back, and
 * loadDeferredFetchOptions later initializes those on each loaded entity. The static type map and
 * the alias pattern are filled once at class load and only read afterwards.
 */
package com.melnodor.commons.hibernate;

import com.melnodor.commons.dao.AllSearchCriteria;
import com.melnodor.commons.dao.AnySearchCriteria;
import com.melnodor.commons.dao.DaoUtils;
import com.melnodor.commons.dao.FetchOption;
import com.melnodor.commons.dao.FieldProjection;
import com.melnodor.commons.dao.GenericSearchCriteria;
import com.melnodor.commons.dao.IPagedSearchOptions;
import com.melnodor.commons.dao.Operator;
import com.melnodor.commons.dao.Predicate;
import com.melnodor.commons.dao.PredicateSearchCriteria;
import com.melnodor.commons.dao.SearchCriterion;
import com.melnodor.commons.dao.SortDirection;
import com.melnodor.commons.dao.SortProperty;
import com.melnodor.commons.dao.SortSpecification;
import com.melnodor.commons.data.FieldMapping;
import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.reflection.ClassUtils;
import com.melnodor.commons.reflection.FieldUtils;
import com.melnodor.commons.reflection.NodeType;

import java.math.BigDecimal;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.transform.Transformers;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.BooleanType;
import org.hibernate.type.ByteType;
import org.hibernate.type.CalendarType;
import org.hibernate.type.CharacterType;
import org.hibernate.type.DateType;
import org.hibernate.type.DoubleType;
import org.hibernate.type.FloatType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.ObjectType;
import org.hibernate.type.ShortType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateUtils {

	private static Logger logger = LoggerFactory.getLogger(HibernateUtils.class);

	private static HashMap<Class<?>, ProjectionList> fieldProjections = new HashMap<Class<?>, ProjectionList>();
	/**
	 * Captures the identifier after each "as" that is followed by a comma or by "from", optionally
	 * inside double quotes, case-insensitively. For "select a.id as id, a.name as \"nm\" from t"
	 * it yields id and nm. applyTransformToSqlReturnValue registers these as scalar aliases.
	 */
	private static Pattern regex = Pattern.compile("(?:\\sas\\s+\"?)([\\w\\d_]+)(?:\"?\\s*,|\"?\\s+from)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	
	/**
	 * Maps wrapper classes to Hibernate scalar types, and getTypeForClass is the only reader.
	 */
	private static Map<Class<?>, Type> typeMappings = new HashMap<Class<?>, Type>();
	static {
		typeMappings.put(Integer.class, IntegerType.INSTANCE);
		typeMappings.put(Double.class, DoubleType.INSTANCE);
		typeMappings.put(Long.class, LongType.INSTANCE);
		typeMappings.put(String.class, StringType.INSTANCE);
		typeMappings.put(Float.class, FloatType.INSTANCE);
		typeMappings.put(Date.class, DateType.INSTANCE);
		typeMappings.put(Boolean.class, BooleanType.INSTANCE);
		typeMappings.put(Short.class, ShortType.INSTANCE);
		typeMappings.put(Object.class, ObjectType.INSTANCE);
		typeMappings.put(Calendar.class, CalendarType.INSTANCE);
		typeMappings.put(Character.class, CharacterType.INSTANCE);
		typeMappings.put(Byte.class, ByteType.INSTANCE);
		typeMappings.put(BigDecimal.class, BigDecimalType.INSTANCE);
	}
	
	/**
	 * Used for SQL scalar registration and for the count projection. For example, long.class
	 * resolves through Long to LongType, while java.sql.Timestamp is a different class from Date
	 * and so gets StringType.
	 */
	public static Type getTypeForClass(Class<?> clazz) {
		// Lookup is by exact class, a primitive by its wrapper, and any unmapped class gets
		// StringType.
		Type type = typeMappings.get(org.apache.commons.lang.ClassUtils.primitiveToWrapper(clazz));
		if (type != null) {
			return type;
		} else {
			return StringType.INSTANCE;
		}
	}
	
	/**
	 * applyTransformToReturnValue treats Identifiable return types as mapped entities and gives
	 * them no bean transformer.
	 */
	protected static boolean isIdentifiable(Class clazz) {
		return Identifiable.class.isAssignableFrom(clazz);
	}

	/**
	 * Looks up the criteria's entity name in the session factory's class metadata and returns the
	 * mapped POJO class. The criteria must be a CriteriaImpl, and the cast to Class<T> is not
	 * checked.
	 */
	@SuppressWarnings("unchecked")
	protected static <T> Class<T> getRootEntityForQuery(Criteria criteria) {
		String entityName = ((CriteriaImpl) criteria).getEntityOrClassName();
		Class<T> entityClass = ((CriteriaImpl) criteria).getSession()
				.getFactory().getClassMetadata(entityName)
				.getMappedClass(EntityMode.POJO);
		return entityClass;

	}

	/**
	 * Maps each Operator to a Hibernate Restriction on the operand, which is an alias-qualified
	 * path from getPropertyAlias. The Matches variants and IsLike are case-insensitive because
	 * they use ilike. IsNull and IsNotNull ignore the value; the other cases call methods on it,
	 * so a null value makes them throw NullPointerException.
	 */
	public static Criterion buildCriterion(String operand, Operator operator,
			Object value) {

		switch (operator) {
		case EqualTo:
			return Restrictions.eq(operand, value);

		case GreaterThan:
			return Restrictions.gt(operand, value);

		case GreaterThanOrEqual:
			return Restrictions.ge(operand, value);

		case NotEqualTo:
			return Restrictions.ne(operand, value);

		case IsNotNull:
			return Restrictions.isNotNull(operand);
	
		case IsNull:
			return Restrictions.isNull(operand);

		case IsIn:
			// IsIn accepts a Collection, an object or primitive array, or a single value.
			Class operandType = value.getClass();
			// An empty list matches nothing: SQL has no empty "in ()"
			if ((Collection.class.isAssignableFrom(operandType) && ((Collection) value).isEmpty())
					|| (operandType.isArray() && Array.getLength(value) == 0)) {
				return Restrictions.sqlRestriction("1 = 0");
			}
			if (Collection.class.isAssignableFrom(operandType)) {
				return Restrictions.in(operand, (Collection) value);
			}
			if (operandType.isArray()) {
				Class arrayType = operandType.getComponentType();
				// A primitive array such as int[] can't be cast to Object[], so each element is
				// boxed through reflection; new int[]{3, 5} becomes Object[]{3, 5}.
				if (arrayType.isPrimitive()) {
					int length = Array.getLength(value);
					Object[] arrayValues = new Object[length];
					for (int i = 0; i < Array.getLength(value); i++) {
						arrayValues[i] = Array.get(value, i);
					}
					return Restrictions.in(operand, arrayValues);
				} else {
					return Restrictions.in(operand, (Object[])value);
				}
			}
			// A single value is a one-element list
			return Restrictions.in(operand, new Object[] { value });

		case LessThan:
			return Restrictions.lt(operand, value);

		case LessThanOrEqual:
			return Restrictions.le(operand, value);

		case Matches:
		case MatchesAnywhere:
			// Matches behaves exactly like MatchesAnywhere, so "ab" matches "xABy".
			return Restrictions.ilike(operand, value.toString(),
					MatchMode.ANYWHERE);

		case MatchesStart:
			return Restrictions.ilike(operand, value.toString(), MatchMode.START);
		
		case MatchesEnd:
			return Restrictions.ilike(operand, value.toString(), MatchMode.END);

		case IsLike:
			// IsLike treats '*' as the wildcard and adds no other wrapping: "jo*n" becomes "jo%n",
			// and a value with no star is a case-insensitive equality.
			return Restrictions.ilike(operand, value.toString().replace('*',
					'%'));

		case CountEqualTo:
			// The count operators compare the size of a collection property. The value may be any
			// Number and is truncated by intValue, so 2.7 compares as 2.
			return Restrictions.sizeEq(operand, ((Number) value).intValue());

		case CountGreaterThan:
			return Restrictions.sizeGt(operand, ((Number) value).intValue());

		case CountLessThan:
			return Restrictions.sizeLt(operand, ((Number) value).intValue());

		case CountNotEqualTo:
			return Restrictions.sizeNe(operand, ((Number) value).intValue());

		case CountGreaterThanOrEqual:
			return Restrictions.sizeGe(operand, ((Number) value).intValue());

		case CountLessThanOrEqual:
			return Restrictions.sizeLe(operand, ((Number) value).intValue());

		}

		// Returned only for an Operator constant that has no case above.
		return null;

	}
	
	/**
	 * <p>
	 * Gets a fully-scoped alias to a property on a root entity. This method is
	 * useful because if you add an alias to a query on a sub-object, these
	 * fields will always be fully scoped: <code>
		subcriteria.createAlias("user.group.organization", "uorg");

		uorg.name;
		user.group.organization.name
		name <== this does not work
	 *
	 * </code>
	 *
	 * This method will return <code>uorg.name</code> in the above situation
	 * </p>
	 *
	 * 
	 * @param query The original criteria object
	 * @param property Property name
	 * @return String Fully scoped property name
	 * @throws IllegalArgumentException When the property cannot be resolved to an alias
	 */
	public static String getPropertyAlias(CriteriaImpl query, String property) throws IllegalArgumentException {

		/*
		 * Is this a nested object name?
		 */
		int lastIndexOfSeparator = StringUtils.lastIndexOf(property, '.');
		// A property with no dot belongs to the root entity and is returned unchanged, e.g.
		// "name".
		if (lastIndexOfSeparator == -1) {
			/* If not, we're done and this property is valid on the root object.*/
			return property;
		} else {
			
			// Splits at the last dot, so "user.group.name" gives the path "user.group" and the
			// property "name". On a query with no aliases yet, the path resolves to "gro_1" and
			// the result is "gro_1.name".
			String associationPath = property.substring(0, lastIndexOfSeparator);
			property = property.substring(lastIndexOfSeparator + 1);
			
			String alias = getAssociationAlias(query, associationPath);

			return alias + "." + property;
			
		}
		
	}
		
	/**
	 * Gets a fully scoped alias to a subassociation
	 *
	 * @param query The original criteria object
	 * @param associationPath Dotted association path, e.g. user.group.organization
	 * @return Alias of the last association in the path
	 */
	public static String getAssociationAlias(CriteriaImpl query, String associationPath) {
		// Starts the recursion with no parent alias, so the first segment is looked up against the
		// root entity.
		return _getAssociationAlias(query, associationPath, null);
	}
	
	
	/**
	 * Resolves one path segment per call, from the root outward. Each segment is matched against
	 * existing subcriteria paths, which are recorded in alias-scoped form such as "use_0.group".
	 * When no path matches, a left-join alias is created, and the rest of the path is resolved
	 * under it. A repeated call for the same path therefore finds the aliases made before instead
	 * of adding duplicates.
	 */
	private static String _getAssociationAlias(CriteriaImpl query, String associationPath, String parentAlias) {
			
		String restOfPath = null;
		int nextSeparator = associationPath.indexOf('.');
		String immediatePath;
		
		if (nextSeparator == -1) {
			immediatePath = associationPath;
		} else {
			immediatePath = associationPath.substring(0, nextSeparator);
			restOfPath = associationPath.substring(nextSeparator + 1);
		}
	
		/*
		 * If we have a parent alias, we're scoped.  Use the parent prefix in our lookups.
		 */
		String fullyScopedImmediatePath;
		if (parentAlias != null) {
			fullyScopedImmediatePath = parentAlias + "." + immediatePath;
		} else {
			fullyScopedImmediatePath = immediatePath;
		}
		
		/*
		 * Do we have a subcriteria with this alias-plus-association name?
		 */
		String aliasForImmediate = null;
		// After an unmatched scan, counter holds the number of subcriteria on the query. Each
		// alias created here therefore gets a suffix that is one higher than the previous one.
		int counter = 0;
		@SuppressWarnings("unchecked")
		Iterator iter = query.iterateSubcriteria();
		while (iter.hasNext()) {
			CriteriaImpl.Subcriteria sub = (CriteriaImpl.Subcriteria)iter.next();
			if (sub.getPath().equals(fullyScopedImmediatePath)) {
				aliasForImmediate = sub.getAlias();
				break;
			}
			counter++;
		}
		
		// The new alias is the segment's first three characters plus the counter. With no
		// subcriteria yet, "user" becomes "use_0", and "group" under it becomes "gro_1", joined on
		// "use_0.group". A segment shorter than three characters is used whole, e.g. "ab_2".
		if (aliasForImmediate == null) {
			
			/*
			 * If not, we need to add one. 
			 */
			aliasForImmediate = StringUtils.substring(immediatePath, 0, 3) + "_" + counter;
			// A left join is used, so creating an alias by itself, as sorting does, keeps root
			// rows whose association is missing.
			query.createAlias(fullyScopedImmediatePath, aliasForImmediate, Criteria.LEFT_JOIN);
					
		}
		
		/*
		 * Finally, if we have a rest-of-path, we iterate.
		 */
		if (restOfPath != null) {
			return _getAssociationAlias(query, restOfPath, aliasForImmediate);
		}
		
		/*
		 * If we don't have a restOfPath, then we're done.  The alias we found
		 * for our terminal object is what we return.
		 */
		return aliasForImmediate;
		
	}

	/**
	 * Walks the predicate tree. A predicate with nested predicates becomes an AND conjunction or
	 * an OR disjunction, built recursively. A leaf becomes one criterion on its alias-resolved
	 * property. Each result goes into the enclosing junction, or straight onto the query at top
	 * level, where Hibernate combines criteria with AND. Aliases created while resolving leaves
	 * are always added to the root query, even when the leaf sits inside a nested junction.
	 */
	@SuppressWarnings("unchecked")
	public static void applyPredicates(CriteriaImpl query, Junction junction,
			List<Predicate> predicates) {

		Criterion criterion;
		String operand;
		String property;

		for (Predicate predicate : predicates) {

			Predicate[] nestedPredicates = predicate.getPredicates();

			// A predicate that has nested predicates acts only as a group, and its own property,
			// operator and value are not used.
			if (!ArrayUtils.isEmpty(nestedPredicates)) {

				Junction nestedJunction = predicate.getAnd() ? Restrictions.conjunction()
						: Restrictions.disjunction();
				applyPredicates(query, nestedJunction, Arrays.asList(nestedPredicates));
				if (junction != null) {
					junction.add(nestedJunction);
				} else {
					query.add(nestedJunction);
				}

			} else {

				property = predicate.getProperty();

				/*
				 * Look up the alias for this property
				 */
				operand = getPropertyAlias(query, property);
				
				criterion = buildCriterion(operand,
						predicate.getOperator(), convertToPropertyType(query, property, predicate.getValue()));

				if (junction != null) {
					junction.add(criterion);
				} else {
					query.add(criterion);
				}

			}

		}

	}
	
	/**
	 * A String value, as a request parameter binds it, and each String of a list or array, is
	 * converted to the type of the value property at the end of the dotted path. Other values, and
	 * paths that end in no value type or are no field path, stay as they are.
	 */
	static Object convertToPropertyType(CriteriaImpl query, String property, Object value) {
		// A null value is returned unchanged, and so is a primitive array such as int[], since it
		// is not an Object[].
		if (!(value instanceof String || value instanceof Collection || value instanceof Object[])) {
			return value;
		}
		// A one-element array lets the anonymous visitor store the type. Each visited node
		// overwrites it, so the last node on the path decides: "user.age" with an Integer age
		// gives Integer, while a path that ends on an association or collection gives null.
		final Class<?>[] type = new Class<?>[1];
		try {
			FieldUtils.traversePathInClassGraph(getRootEntityForQuery(query), property, new FieldUtils.FieldTypeVisitor() {
				public boolean visit(String nodePath, Class<?> nodeClass, NodeType nodeType) {
					type[0] = nodeType == NodeType.ValueType ? org.apache.commons.lang.ClassUtils.primitiveToWrapper(nodeClass) : null;
					return true;
				}
			});
		} catch (IllegalArgumentException e) {
			return value;
		}
		if (type[0] == null) {
			return value;
		}
		if (value instanceof String) {
			return ClassUtils.convertToType(value, type[0]);
		}
		List<Object> converted = new ArrayList<Object>();
		// A list or array yields a new ArrayList in the same order, and non-String elements are
		// kept as they are. For a Long property, ["3", 4] gives 3L followed by the Integer 4.
		for (Object element : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
			converted.add(element instanceof String ? ClassUtils.convertToType(element, type[0]) : element);
		}
		return converted;
	}

	@SuppressWarnings("unchecked")
	public static void applySearchCriteria(Object searchCriteria, CriteriaImpl query) {

		if (searchCriteria == null) {
			throw new IllegalArgumentException("Search criteria is required");
		}

		if (searchCriteria instanceof PredicateSearchCriteria) {
			applyPredicates(query, ((PredicateSearchCriteria) searchCriteria).getFilter());
			return;
		}

		if (searchCriteria instanceof GenericSearchCriteria) {
			// Each entry is an equality on the property that it names.
			List<Predicate> equalities = new ArrayList<Predicate>();
			for (Map.Entry<String, Object> entry : ((GenericSearchCriteria) searchCriteria).getCriteria().entrySet()) {
				equalities.add(Predicate.equalTo(entry.getKey(), entry.getValue()));
			}
			applyPredicates(query, equalities);
			return;
		}

		List<Predicate> predicates = null;

		Predicate predicate;
		Object value;
		Field field;
		SearchCriterion[] subCriteria;
		Field currField = null;

		SearchCriterion searchCriterion;

		try {
			for (Field criterionField : FieldUtils.getFields(searchCriteria.getClass())) {
				
				field = criterionField;
				currField = criterionField;
				searchCriterion = criterionField.getAnnotation(SearchCriterion.class);

				if (searchCriterion != null) {

					// Primitive fields are rejected because a default 0 or false can't be told
					// apart from an unset value, while a null wrapper simply skips the criterion.
					assertFieldIsNonPrimitive(field);
					
					value = field.get(searchCriteria);
					// buildPredicate returns null for an unset field and, by default, for a blank
					// one, so only filled-in fields add a predicate.
					predicate = buildPredicate(field, searchCriterion, value);
					if (predicate != null) {
						if (predicates == null) {
							predicates = new ArrayList<Predicate>();
						}
						predicates.add(predicate);
					}

				} else {

					subCriteria = null;
					boolean and = true;
                                        
					AllSearchCriteria andOp = criterionField.getAnnotation(AllSearchCriteria.class);
					if (andOp != null) {
						subCriteria = andOp.value();
						and = true;
					}
                                        
					// When a field carries both annotations, this check runs second and wins, so
					// the group becomes an OR over the Any criteria.
					AnySearchCriteria orOp = criterionField.getAnnotation(AnySearchCriteria.class);
					if (orOp != null) {
						subCriteria = orOp.value();
						and = false;
					}

					if (subCriteria != null) {

						List<Predicate> subPreds = null;

						// Every listed criterion reads the same field value, so one input can be
						// compared against several properties, such as a term matched against two
						// name columns.
						for (SearchCriterion subCriterion : subCriteria) {
                                                    assertFieldIsNonPrimitive(field);
                                                    
                                                    value = field.get(searchCriteria);
                                                    Predicate pred = buildPredicate(field, subCriterion, value);
                                                    if (pred != null) {
                                                            if (subPreds == null) {
                                                                    subPreds = new ArrayList<Predicate>();
                                                            }
                                                            subPreds.add(pred);
                                                    }
						}
                                                
						// A group in which every criterion returned null adds nothing. A group
						// with a single predicate is still wrapped by Predicate.and or
						// Predicate.or.
						if (!CollectionUtils.isEmpty(subPreds)) {
							Predicate multiPredicate = and ? Predicate.and(subPreds) : Predicate.or(subPreds);
							if (predicates == null) {
								predicates = new ArrayList<Predicate>();
							}
							predicates.add(multiPredicate);
						}

					}

				}

			}
		} catch (IllegalAccessException e) {
			
			// currField is set before each field is read, so it names the field whose read failed.
			throw new RuntimeException(String.format("Illegal access to %s.%s", searchCriteria.getClass().getName(), currField.getName()));
			
		}

		// predicates stays null when no field produced one, and the query is then left unfiltered.
		if (predicates != null) {
			applyPredicates(query, predicates);
		}

	}
	
	static void assertFieldIsNonPrimitive(Field field) {
		if (field.getType().isPrimitive()) {
			throw new IllegalArgumentException("Primitive types cannot be used as search criteria.  Impossible to tell if a primitive type is excluded from a search.");
		}
	}

	/**
	 * The property comes from the annotation's propertyName, or else from the field name. A
	 * non-blank annotation value replaces the field value, converted to the field's type, but only
	 * when the field is non-null; the field then acts as a switch. For example, an Integer field
	 * with annotation value "5" yields 5 whatever the field holds. Without that value, a null
	 * field gives no predicate, and a blank String gives none unless useEmptyStringValue is set,
	 * in which case the blank string itself is compared.
	 */
	public static Predicate buildPredicate(Field field,
			SearchCriterion criterion, Object value) {

		/* Get field name and possibly override it */
		String operand = criterion.propertyName();
		if (operand.equals("")) {
			operand = field.getName();
		}

		/* If "value" is overriden, do a type lookup on it; an unset field still gives no predicate */
		if (StringUtils.isNotBlank(criterion.value()) && value != null) {
			Class type = field.getType();
			value = ClassUtils.convertToType(criterion.value(), type);
		} else {
			if (value == null) {
				return null;
			} else if (value instanceof String) {
				if (StringUtils.isBlank((String)value)) {
                                    if (!criterion.useEmptyStringValue()) {
                                        return null;
                                    }
                                }
			}
		}

		return new Predicate(operand, criterion.operator(), value);

	}

        /**
         * Top-level entry point, where each predicate is added directly to the query and the
         * predicates combine by AND.
         */
        public static void applyPredicates(CriteriaImpl query, List<Predicate> predicates) {
		applyPredicates(query, null, predicates);
	}

        /**
         * When the query has no named parameters, params bind positionally from index 0 in order.
         * Arrays and collections are refused there, since a list can't fill one ? placeholder.
         * With named parameters, each param is handled by its kind: a Map.Entry binds by key name,
         * with arrays and collections bound as lists; a Map binds its keys; any other object binds
         * by its bean properties. Calling with no params only logs a warning.
         */
        @SuppressWarnings("unchecked")
	public static void applyParamsToQuery(Query query, Object... params) throws IllegalArgumentException {

		if (params.length > 0) {

			if (ArrayUtils.isEmpty(query.getNamedParameters())) {
                            
                            int index = 0;
                            
                            for (Object param : params) {
                                if (param.getClass().isArray() || Collection.class.isAssignableFrom(param.getClass())) {
                                        throw new IllegalArgumentException(
                                                        "Can't use positional ? placeholders for a query that has a WHERE X IN ( Y ) clause");
                                }
                                query.setParameter(index++, param);
                            }

			} else {
                            
                            for (Object param : params) {
                                if (Map.Entry.class.isAssignableFrom(param.getClass())) {
                                        Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) param;
                                        String entryName = entry.getKey().toString();
                                        Object entryValue = entry.getValue();
                                        // An entry with a null value is skipped, which leaves that
                                        // named parameter unbound.
                                        if (entryValue != null) {
                                                if (entryValue.getClass().isArray()) {
                                                        Class arrayType = entryValue.getClass().getComponentType();
                                                        // setParameterList takes an Object[], so primitive
                                                        // arrays are boxed first; long[]{1, 2} becomes
                                                        // Long[]{1L, 2L}.
                                                        if (arrayType.isPrimitive()) {
                                                            if (arrayType.equals(Long.TYPE)) {
                                                                    entryValue = ArrayUtils.toObject((long[]) entryValue);
                                                            } else if (arrayType.equals(Integer.TYPE)) {
                                                                    entryValue = ArrayUtils.toObject((int[]) entryValue);
                                                            } else if (arrayType.equals(Double.TYPE)) {
                                                                    entryValue = ArrayUtils.toObject((double[]) entryValue);
                                                            } else if (arrayType.equals(Float.TYPE)) {
                                                                    entryValue = ArrayUtils.toObject((float[]) entryValue);
                                                            } else if (arrayType.equals(Character.TYPE)) {
                                                                    entryValue = ArrayUtils.toObject((char[]) entryValue);
                                                            } else if (arrayType.equals(Short.TYPE)) {
                                                                    entryValue = ArrayUtils.toObject((short[]) entryValue);
                                                            } else if (arrayType.equals(Byte.TYPE)) {
                                                                    entryValue = ArrayUtils.toObject((byte[]) entryValue);
                                                            } else if (arrayType.equals(Boolean.TYPE)) {
                                                                    entryValue = ArrayUtils.toObject((boolean[]) entryValue);
                                                            }
                                                        }
                                                        query.setParameterList(entryName, (Object[]) entryValue);
                                                } else if (Collection.class.isAssignableFrom(entryValue.getClass())) {
                                                        query.setParameterList(entryName, (Collection) entryValue);
                                                } else {
                                                        query.setParameter(entryName, entryValue);
                                                }
                                        }
                                } else if (Map.class.isAssignableFrom(param.getClass())) {
                                        query.setProperties((Map) param);
                                } else {
                                        query.setProperties(param);
                                }
                            }

			}

		} else {

			logger.warn("No parameters provided for query");

		}

	}

	
	/**
	 * Returns a map of partial entities constructed from FieldMapping annotations and the
	 * field projections associated with those entities
	 */
	public static Map<String, List<FieldProjection>> groupProjectionsByEntity(Class<?> clazz) {
		
		Map<String, List<FieldProjection>> map = new HashMap<String, List<FieldProjection>>();
		// LazyMap creates an empty list the first time any key is read, so the recursive steps can
		// add to a group without checking for it first. Reading the returned map with an unknown
		// key also creates an empty entry.
		map = LazyMap.decorate(map, new Factory() {
			public Object create() {
				return new ArrayList<FieldProjection>();
			}
		});
		groupProjectionsByEntity(clazz, null, null, map);
		return map;
	
	}
	
	private static void groupProjectionsByEntity(Class<?> clazz, 
			String parentMapping,
			String parentField,
			Map<String, List<FieldProjection>> projections) {

		
		if (parentMapping != null) {
			if (FieldUtils.isValueType(clazz)) {
				// Projections are grouped by the first segment of the field path, so
				// "orders.items.name" goes into the group "orders".
				String projectionGroup = StringUtils.substringBefore(parentField, ".");
				projections.get(projectionGroup).add(new FieldProjection(parentMapping, parentField));
			}
		}
		
		Field[] fieldsWithMapping = FieldUtils.getFieldsWithAnnotation(clazz, FieldMapping.class);
		FieldMapping mapping;
		String mappingProperty;
		for (Field field : fieldsWithMapping) {
			
			mapping = field.getAnnotation(FieldMapping.class);
			
			mappingProperty = mapping.value();
			if (StringUtils.isEmpty(mappingProperty)) {
				mappingProperty = field.getName();
			}
			groupFieldProjections(parentMapping, parentField, projections, field, mapping, mappingProperty);
                        
                        //set up 2nd alias projection if ifNullValue present
                        String ifNullMappingProperty = mapping.ifNullValue();
                        if (!(ifNullMappingProperty).equals("")) {
                            groupFieldProjections(parentMapping, parentField, projections, field, mapping, ifNullMappingProperty);
                        }

		}
		
	}

    private static void groupFieldProjections(String parentMapping, String parentField, Map<String, List<FieldProjection>> projections, Field field, FieldMapping mapping, String mappingProperty) {
        logger.debug("Processing field mapping(value={}, unique={}) ", mappingProperty, mapping.unique());

        // The entity path joins the mapping values, and the field path joins the Java field names.
        // With parent mapping "customer", mapping "address" and fields "cust" and "addr", the
        // paths are "customer.address" and "cust.addr".
        String fullEntityPath;
        if (parentMapping != null) {
            fullEntityPath = parentMapping + "." + mappingProperty;
        } else {
            fullEntityPath = mappingProperty;
        }
		
        String fullField;
        if (parentField != null) {
            fullField = parentField + "." + field.getName();
        } else {
            fullField = field.getName();
        }
		
        NodeType nodeType = FieldUtils.getNodeTypeForClass(field.getType());
		
        switch (nodeType) {
            case ValueType:
                // Top-level value fields have no parentField, so StringUtils.substringBefore
                // returns null and they are grouped under the null key.
                String projectionGroup = StringUtils.substringBefore(parentField, ".");
                projections.get(projectionGroup).add(new FieldProjection(fullEntityPath, fullField));
                break;
			
            case Collection:
                // A collection recurses into its element type, taken from the first generic
                // argument. A map uses the value type from the second argument, and an array uses
                // its component type.
                Class<?> nestedType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                groupProjectionsByEntity(nestedType, fullEntityPath, fullField, projections);
                break;
			
            case Map:
                nestedType = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[1];
                groupProjectionsByEntity(nestedType, fullEntityPath, fullField, projections);
                break;
			
            case Array:
                nestedType = field.getType().getComponentType();
                groupProjectionsByEntity(nestedType, fullEntityPath, fullField, projections);
                break;
			
            case Object:
                groupProjectionsByEntity(field.getType(), fullEntityPath, fullField, projections);
                break;

        }
    }

	private static String getAssociationPathForFetchOption(Object fetchOption) {
		
		Class fetchClass = fetchOption.getClass();
		String join;
		
		if (fetchClass.equals(String.class)) {
			
			join = fetchOption.toString();
			
		} else {
			
			Field fetchField = FieldUtils.getField(fetchClass, fetchOption.toString());
			FetchOption fetch = fetchField.getAnnotation(FetchOption.class);
			
			if (fetch != null) {	
				join = fetch.value();
			} else {
				join = fetchField.getName();
			}
			
		}
		
		return join;
		
	}
	
        @SuppressWarnings("unchecked")
	public static void applyPaging(Criteria resultsQuery, IPagedSearchOptions options) {
		
		if (options != null) {
			logger.debug("Applying paging: start={}, limit={}", options.getStart(), options.getLimit());
			resultsQuery.setFirstResult(options.getStart());
			resultsQuery.setMaxResults(options.getLimit());
		}
		
	}
        
	/**
	 * Converts the list to an array for the varargs overload, so the list must be non-null.
	 */
	public static void applySorting(Class<?> entityClass, CriteriaImpl criteria, List<SortSpecification> sortSpecs ) {
		SortSpecification[] sortSpecArray = sortSpecs.toArray(new SortSpecification[sortSpecs.size()]);
		applySorting(entityClass, criteria, sortSpecArray);
	}

	/**
	 * Explicit specs take precedence; otherwise the entity's default sorts from DaoUtils apply.
	 * Each property is resolved to an alias, so a sort on "user.name" adds a left join. Orders are
	 * added in list order, and the first one is the primary sort.
	 */
	public static void applySorting(Class<?> entityClass, CriteriaImpl criteria, SortSpecification... sortSpecs) {

		List<SortSpecification> sorts = getSortSpecifications(entityClass, sortSpecs);

		// The early return happens only with debug logging on; otherwise the empty list falls
		// through and adds no orders.
		if (logger.isDebugEnabled() && sorts.size() == 0) {
			logger.debug("Entity {} has no default sorts specified.  No default sorting applied to query", entityClass.getName());
			return;
		}

		String aliasedSortProperty;

		for (SortSpecification sortSpec : sorts) {
			
                    aliasedSortProperty = HibernateUtils.getPropertyAlias(criteria, sortSpec.getProperty());
                    logger.debug("Applying sorting: property={}, direction={}", aliasedSortProperty, sortSpec.getDirection());
                    if (sortSpec.getDirection().equals(SortDirection.ASC)) {
                            criteria.addOrder(Order.asc(aliasedSortProperty));
                    } else {
                            criteria.addOrder(Order.desc(aliasedSortProperty));
                    }
		}

	}

	protected static List<SortSpecification> getSortSpecifications(Class<?> entityClass, SortSpecification... sortSpecs) {
		List<SortSpecification> sorts = null;

		if (sortSpecs.length > 0) {
                    sorts = Arrays.asList(sortSpecs);
                    Field[] fieldsWithSortAlias = FieldUtils.getFieldsWithAnnotation(entityClass, SortProperty.class);
                    if (fieldsWithSortAlias.length > 0) {
                        for (SortSpecification sortSpecification : sorts) {
                            for (Field field : fieldsWithSortAlias) {
                                if (field.getAnnotation(SortProperty.class).value().equals(sortSpecification.getProperty())) {
                                        logger.debug("Applying sort alias: alias={}, field={}", sortSpecification.getProperty(),
                                                        field.getName());
                                        sortSpecification.setProperty(field.getName());
                                }
                            }
                        }
                    }
                }

		// Also reached with null sorts when no specs were passed.
		if (CollectionUtils.isEmpty(sorts)) {
			sorts = DaoUtils.getDefaultSortSpecifications(entityClass);
		}

		return sorts;

	}

	protected static Projection createCompoundKeyCountProjection(Field embedded) {
		Field[] compositeFields = FieldUtils.getFields(embedded.getType());
		if (compositeFields.length == 0) {
			throw new IllegalArgumentException("Embedded id class contains no fields.");
		}
		
		String countSql = "COUNT(DISTINCT %s) AS %s";
		StringBuilder fieldSql = new StringBuilder();
	
		Column columnAnnotation;
		
		for (Field compositeField : compositeFields) {
		
			columnAnnotation = compositeField.getAnnotation(Column.class);
			
			if (columnAnnotation != null) {
			
				if (fieldSql.length() > 0) {
					fieldSql.append(", ");
				} 
			
				String columnName = columnAnnotation.name();
				// A blank @Column name falls back to the Java field name.
				if (StringUtils.isNotEmpty(columnName)) {
					fieldSql.append(columnName);
				} else {
					fieldSql.append(compositeField.getName());
				}
		
			} else {
			
				logger.warn("Skipping over field {} in composite key class {}--it has no @Column annotation ", compositeField.getName(), embedded.getName());
					
			}
			
		}
		
		// "resultCount" is both the SQL column alias and the projection's row alias, which is how
		// Hibernate reads the value back.
		String[] rowAliases = new String[] { "resultCount" };
		countSql = String.format(countSql, fieldSql.toString(), rowAliases[0]);
		Type[] types = new Type[] {HibernateUtils.getTypeForClass(Integer.class)};
		return Projections.sqlProjection(countSql, rowAliases, types);
		
	}
	
	
	/**
	 * Generates fetch statements for all the fetch options. Only one collection fetch will be
	 * allowed; any additional collection fetched will be returned in a deferred fetch list
	 */
	protected static List applyEagerFetchOptions(Class<?> entityClass, final CriteriaImpl criteria, Object... fetchOptions) {
		
		Object prefetch = null;
		List deferred = null;


		for (Object fetchOption : fetchOptions) {

			String join = getAssociationPathForFetchOption(fetchOption);
			
			if (FieldUtils.isMultiValueField(entityClass, join)) {
				// Only the first collection-valued option is fetch-joined, and none on a paged
				// query, whose limit would count the joined rows. Every other one goes back to the
				// caller, which gets null when nothing was deferred.
				if (prefetch != null || criteria.getMaxResults() != null) {
					
					logger.debug("Skipping fetch option {} as eager load field in query: can only eager load one 1-M field ({})", fetchOption, prefetch);
					
					if (deferred == null) {
						deferred = new ArrayList();
					}
					deferred.add(fetchOption);
					
				} else {
					
					logger.debug("Eager joining collection: {}", join);
					prefetch = fetchOption;
					
					// The visitor appends each visited segment and sets JOIN fetch on every prefix
					// up to and including the first multi-valued node, then stops. For
					// "customer.orders.items", it joins "customer" and "customer.orders" and stops
					// at "items".
					FieldUtils.traversePathInClassGraph(entityClass, join, new FieldUtils.FieldTypeVisitor() {
						
						int multipleCount = 0;
						StringBuilder assembledPath = new StringBuilder();
						public boolean visit(String path, Class<?> elementClass, NodeType nodeType) {
							
							if (nodeType == NodeType.Array || nodeType == NodeType.Collection || nodeType == NodeType.Map) {
								multipleCount++;
							}
							
							if (assembledPath.length() > 0) {
								assembledPath.append('.');
							}
							assembledPath.append(path);
							
							if (multipleCount <= 1) {
								criteria.setFetchMode(assembledPath.toString(), FetchMode.JOIN);
							}
							
							return multipleCount <= 1;
						
						}
						
					});
					
				}

				
			} else {
				
				logger.debug("Eager joining association: {}", join);
				// Single-valued associations are always fetch-joined, paged or not, since they add
				// no extra rows.
				criteria.setFetchMode(join, FetchMode.JOIN);
				
			}
			
		}
		
		// Either null or the deferred options in the order they were given, to be passed to
		// loadDeferredFetchOptions for each loaded entity.
		return deferred;
		
	}
	
	/**
	 * <p>Walks through the deferred field list and triggers the lazy load of each collection</p>
	 * 
	 * 
	 * @param query
	 * @param entity
	 * @param fetchOptions
	 */
	public static void loadDeferredFetchOptions(Criteria query, final Object entity, Object... fetchOptions) {
		
		// Walks each option's path through the loaded entity. Collections and maps on the path
		// that the query did not fetch-join are initialized by calling size() on them, and null
		// values along the path are skipped. Hibernate can only initialize a lazy collection while
		// its session is open, so this must run before the entity leaves that session.
		final CriteriaImpl impl = (CriteriaImpl)query;

		for (final Object fetchOption : fetchOptions) {
			
			String associationPath = getAssociationPathForFetchOption(fetchOption);
			
			FieldUtils.traversePathInObjectGraph(entity, associationPath, new FieldUtils.NodeVisitor() {

				public boolean visit(String nodePath, Object nodeObject,
						Field nodeField, Object nodeValue, NodeType nodeType) {

					if (nodeValue != null) {
					
						// A path that already has a fetch mode on this criteria was loaded by the
						// query itself and is left alone.
						if (impl.getFetchMode(nodePath) == null) {
			
							if (nodeType == NodeType.Collection) {
			
								// size() is called only for its side effect of initializing the
								// lazy collection or map.
								logger.warn("Applying eager post fetch to collection {}.{}.  This can be an expensive operation for large query results", entity.getClass().getName(), nodePath);
								((Collection)nodeValue).size();
								
							} else if (nodeType == NodeType.Map) {
								
								logger.warn("Applying eager post fetch to map {}.{}.  This can be an expensive operation for large query results", entity.getClass().getName(), nodePath);
								((Map)nodeValue).size();
								
							} else if (nodeType == NodeType.Object) {
								
								/* We're at the end of a path. No additional traversal required */
								
							}
							
						}
						
					}

					return true;
					
				}

				public void leaving(String nodePath, Object nodeObject, Field nodeField, Object nodeValue, NodeType nodeType) {

					/* No action */
					
				}
				
			});
		
		}
		
	}
	
	/**
	 * Applies a result transformation to a given HQL query based on the type determined from the result type input
	 * @param returnType
	 * @param hql
	 */
	public static <T> void applyTransformToReturnValue(Class<T> returnType, Query hql) {

		// A query that contains "select new" builds its own results and is left alone; the check
		// is literal and case-sensitive. Otherwise, a Collection return type gets each row as a
		// list, and a Map gets each row keyed by select alias. A plain non-Identifiable class gets
		// its fields filled by alias. Identifiable entities and other node kinds get no
		// transformer.
		if (hql.getQueryString().contains("select new")) {
			logger.debug("HQL query specifies its own return value type with new operator");
		} else {
		
			NodeType nodeType = FieldUtils.getNodeTypeForClass(returnType);
		
			switch (nodeType) {
				
				case Collection:
					hql.setResultTransformer(Transformers.TO_LIST);
					break;
					
				case Map:
					hql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
					break;
					
				case Object:
					if (!isIdentifiable(returnType)) {
						hql.setResultTransformer(Transformers.aliasToBean(returnType));
					}
					break;
			
			}
			
		}
		
	}
	

	/**
	 * Applies a result transformation to a given SQL query based on the type determined from the result type input
	 * @param returnType
	 * @param query
	 */
	public static <T> void applyTransformToSqlReturnValue(Class<T> returnType, SQLQuery query) {

		// Picks how a native SQL query's rows are shaped from the return type. For a Map, each
		// alias found by the pattern is registered as a scalar. An Identifiable type is added as
		// an entity. Any other class registers one typed scalar per field that is neither
		// @Transient nor multi-valued, so the SQL must select columns aliased with those field
		// names.
		NodeType nodeType = FieldUtils.getNodeTypeForClass(returnType);
		
		switch (nodeType) {
			
			case Collection:
				query.setResultTransformer(Transformers.TO_LIST);
				break;
			
			case Map:
				
				String queryString = query.getQueryString();
				Matcher matcher = regex.matcher(queryString);
				boolean foundAny = false;
				String alias;
				
				while (matcher.find()) {
				    alias = matcher.group(1);
				    // addScalar without a type leaves the type for Hibernate to detect from the
				    // result set.
				    query.addScalar(alias);
				    foundAny = true;
				}
				
				query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				
				// The check runs after the transformer is set, so the query has already been
				// modified when this exception is thrown.
				if (!foundAny) {
					throw new RuntimeException("Can't apply ALIAS_TO_ENTITY_MAP transformation to query--no SQL aliases found");
				}
				
				break;
				
			case Object:
				if (Identifiable.class.isAssignableFrom(returnType)) {
					query.addEntity(returnType);
				} else {
					Field[] returnFields = FieldUtils.getFields(returnType);
					
					for (Field returnField : returnFields) {
						if (returnField.getAnnotation(Transient.class) != null) {
							logger.debug("Skipping transient field in SQL query: {}.{}", returnType, returnField.getName());
						} else if (FieldUtils.isMultiValueField(returnType, returnField.getName())) {
							logger.debug("Skipping multi-value field in SQL query: {}.{}", returnType, returnField.getName());
						} else {
							query.addScalar(returnField.getName(), getTypeForClass(returnField.getType()));
						}
					}
					query.setResultTransformer(Transformers.aliasToBean(returnType));
				}
				break;

		}
		
	}
	

}

/*
 * Describes one filter condition as a tree node. A leaf names a property, an Operator and a
 * comparison value, and a group holds child predicates joined by and (true) or or (false). The
 * static factories build both kinds, and groups can nest to any depth. toString walks the tree
 * recursively to print it. Every field also has a setter, so a bean framework can fill an instance
 * made with the no-argument constructor.
 */
package com.melnodor.commons.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Predicate {
	/**
	 * Set only on leaves; groups leave property, operator and value null.
	 */
	private String	   property;
	private Operator	operator;
	private Object	   value;
	/**
	 * Non-null only on groups; toString uses it to choose between the group and leaf forms.
	 */
	private Predicate[]	predicates;
	/**
	 * Boxed, so it stays null on leaves; toString calls booleanValue() on it, so a group whose
	 * predicates are set needs a non-null and.
	 */
	private Boolean	and;

	/**
	 * A group prints as "and ( x, y )", with each child printed recursively in turn; a leaf prints
	 * as "property operator value". A null value prints as "null", as with isNull("a").
	 */
	public String toString() {
		if (predicates != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(and.booleanValue() ? "and" : "or");
			sb.append(" ( ");
			for (int i = 0; i < predicates.length; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(predicates[i]);
			}
			sb.append(" )");
			return sb.toString();
		}
		return property + " " + operator + " " + value;
	}

	public static Predicate and(Predicate... predicates) {
		// The varargs array is stored as given, so an array the caller passes directly stays
		// shared with this predicate.
		return new Predicate(true, predicates);
	}

	public static Predicate and(List<Predicate> predicates) {
		// Copies the list into a new array, so later changes to the list don't affect the group.
		return new Predicate(true, predicates.toArray(new Predicate[predicates.size()]));
	}

	public static Predicate or(Predicate... predicates) {
		return new Predicate(false, predicates);
	}

	public static Predicate or(List<Predicate> predicates) {
		return new Predicate(false, predicates.toArray(new Predicate[predicates.size()]));
	}

	public static Predicate equalTo(String property, Object value) {
		return new Predicate(property, Operator.EqualTo, value);
	}

	public static Predicate notEqualTo(String property, Object value) {
		return new Predicate(property, Operator.NotEqualTo, value);
	}

	public static Predicate isNull(String property) {
		return new Predicate(property, Operator.IsNull, null);
	}

	public static Predicate isNotNull(String property) {
		return new Predicate(property, Operator.IsNotNull, null);
	}

	public static Predicate matches(String property, String value) {
		return new Predicate(property, Operator.Matches, value);
	}

	public static Predicate contains(String property, String value) {
		return new Predicate(property, Operator.MatchesAnywhere, value);
	}

	public static Predicate startsWith(String property, String value) {
		return new Predicate(property, Operator.MatchesStart, value);
	}

	public static Predicate endsWith(String property, String value) {
		return new Predicate(property, Operator.MatchesEnd, value);
	}

	public static Predicate greaterThan(String property, Number value) {
		return new Predicate(property, Operator.GreaterThan, value);
	}

	public static Predicate greaterThan(String property, Date value) {
		return new Predicate(property, Operator.GreaterThan, value);
	}

	public static Predicate lessThan(String property, Number value) {
		return new Predicate(property, Operator.LessThan, value);
	}

	public static Predicate lessThan(String property, Date value) {
		return new Predicate(property, Operator.LessThan, value);
	}

	public static Predicate greaterThanOrEqual(String property, Number value) {
		return new Predicate(property, Operator.GreaterThanOrEqual, value);
	}

	public static Predicate greaterThanOrEqual(String property, Date value) {
		return new Predicate(property, Operator.GreaterThanOrEqual, value);
	}

	/**
	 * The Number and Date overloads below are more specific, so this one is chosen only for other
	 * value types.
	 */
	public static Predicate lessThanOrEqual(String property, Object value) {
		return new Predicate(property, Operator.LessThanOrEqual, value);
	}

	public static Predicate lessThanOrEqual(String property, Number value) {
		return new Predicate(property, Operator.LessThanOrEqual, value);
	}

	public static Predicate lessThanOrEqual(String property, Date value) {
		return new Predicate(property, Operator.LessThanOrEqual, value);
	}

	/**
	 * The value stored is the varargs Object[] itself. isIn("id", 1, 2) stores a two-element
	 * array.
	 */
	public static Predicate isIn(String property, Object... value) {
		return new Predicate(property, Operator.IsIn, value);
	}

	/**
	 * The value stored is the collection itself, not an array.
	 */
	public static Predicate isIn(String property, Collection value) {
		return new Predicate(property, Operator.IsIn, value);
	}

	public static Predicate countEqualTo(String property, int count) {
		// The int is autoboxed, so the value is an Integer.
		return new Predicate(property, Operator.CountEqualTo, count);
	}

	public static Predicate countNotEqualTo(String property, int count) {
		return new Predicate(property, Operator.CountNotEqualTo, count);
	}

	public static Predicate countGreaterThan(String property, int count) {
		return new Predicate(property, Operator.CountGreaterThan, count);
	}

	public static Predicate countGreaterThanOrEqual(String property, int count) {
		return new Predicate(property, Operator.CountGreaterThanOrEqual, count);
	}

	public static Predicate countLessThan(String property, int count) {
		return new Predicate(property, Operator.CountLessThan, count);
	}

	public static Predicate CountLessThanOrEqual(String property, int count) {
		return new Predicate(property, Operator.CountLessThanOrEqual, count);
	}

	/**
	 * Leaves every field null, for callers that fill the predicate through its setters.
	 */
	public Predicate() {
	}

	public Predicate(boolean and, Predicate... predicates) {
		this.predicates = predicates;
		this.and = and;
	}

	public Predicate(String property, Operator operator, Object value) {
		this.property = property;
		this.operator = operator;
		this.value = value;
	}

	public String getProperty() {
		return this.property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public Operator getOperator() {
		return this.operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Predicate[] getPredicates() {
		return this.predicates;
	}

	public void setPredicates(Predicate[] predicates) {
		this.predicates = predicates;
	}

	public Boolean getAnd() {
		return this.and;
	}

	public void setAnd(Boolean and) {
		this.and = and;
	}
}

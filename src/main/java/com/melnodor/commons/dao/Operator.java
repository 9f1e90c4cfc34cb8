/*
 * Comparison kinds a search predicate can name: equality, pattern matches anywhere, at the start
 * or at the end, ordering, null checks, membership, and a group of Count-prefixed comparisons.
 */
package com.melnodor.commons.dao;

public enum Operator {

    EqualTo,
    NotEqualTo,
    @Deprecated
    Matches,
    MatchesAnywhere,
    MatchesStart,
    MatchesEnd,
    GreaterThan,
    LessThan,
    GreaterThanOrEqual,
    LessThanOrEqual,
    IsNull,
    IsNotNull,
    IsIn,
    CountEqualTo,
    CountNotEqualTo,
    CountGreaterThan,
    CountGreaterThanOrEqual,
    CountLessThan,
    CountLessThanOrEqual,
    IsLike;

}

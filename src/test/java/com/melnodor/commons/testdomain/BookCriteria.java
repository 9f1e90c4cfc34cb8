/*
 * Search criteria bean for Book, with each public field annotated with the restriction it maps to:
 * plain, fixed-value, combined with AND, or combined with OR.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.dao.AllSearchCriteria;
import com.melnodor.commons.dao.AnySearchCriteria;
import com.melnodor.commons.dao.Operator;
import com.melnodor.commons.dao.SearchCriteria;
import com.melnodor.commons.dao.SearchCriterion;

public class BookCriteria implements SearchCriteria {

    @SearchCriterion(operator = Operator.MatchesAnywhere)
    public String title;

    @SearchCriterion(propertyName = "author.name")
    public String authorName;

    /**
     * Compares inPrint with the fixed value "true" instead of this field's own value.
     */
    @SearchCriterion(propertyName = "inPrint", value = "true")
    public Boolean onlyInPrint;

    /**
     * Both conditions apply to pages: greater than or equal to minPages, and not null.
     */
    @AllSearchCriteria({
            @SearchCriterion(propertyName = "pages", operator = Operator.GreaterThanOrEqual),
            @SearchCriterion(propertyName = "pages", operator = Operator.IsNotNull)})
    public Integer minPages;

    /**
     * Matches when either the title or the ISBN starts with the given text.
     */
    @AnySearchCriteria({
            @SearchCriterion(propertyName = "title", operator = Operator.MatchesStart),
            @SearchCriterion(propertyName = "isbn", operator = Operator.MatchesStart)})
    public String titleOrIsbnStart;
}

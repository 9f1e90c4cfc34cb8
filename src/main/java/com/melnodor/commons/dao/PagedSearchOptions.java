/*
 * Mutable paging and sorting parameters: a start offset, a page size, and a sort order given
 * either as a list of SortSpecification or as JSON text that getSort parses lazily on first use. A
 * sort list set or added explicitly wins over sortText, because parsing only runs while sort is
 * null. One static JsonFactory, configured once, creates a new parser for each parse.
 */
package com.melnodor.commons.dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * consumers of this class can use it to specify search parameters
 */
public class PagedSearchOptions implements IPagedSearchOptions {
    
    /**
     * Immutable shared empty list returned when no sort exists, so callers must not add to what
     * getSort returns in that case.
     */
    private static List<SortSpecification> noSort = Collections.emptyList();

    static JsonFactory factory = new JsonFactory();
    static {
        // Lenient JSON, so text such as [{property:'name', direction:'ASC'}] with unquoted names
        // and single quotes is accepted.
        factory.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        factory.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    }
    
    private List<SortSpecification> sort;
    private String sortText;
    private Integer start;
    private Integer limit;

    public PagedSearchOptions() {
        // Defaults to the first item and an effectively unlimited page size.
        this(0, Integer.MAX_VALUE);
    }

    public PagedSearchOptions(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public List<SortSpecification> getSort() {
        // Parsing runs once: after it, sort is non-null, so later calls return the parsed list
        // even if setSortText is called again.
        if (sort == null && StringUtils.isNotBlank(sortText)) {
            // sortText is a JSON array of {property, direction} objects, read with the streaming api
            try {
                SortSpecification spec = null;
                JsonParser p = factory.createJsonParser(sortText);
                JsonToken token = p.nextToken();
                // Anything other than a top-level array, such as a single object, is rejected.
                if (token != JsonToken.START_ARRAY) {
                    throw new IllegalArgumentException("Could not parse sortText--not a JSON array: " + sortText);
                }
                // The loop begins on the START_ARRAY token itself, so sort is created even for
                // "[]", which then yields an empty list rather than noSort.
                for(; token != JsonToken.END_ARRAY; token = p.nextToken()){
                    if(token == JsonToken.START_ARRAY) {
                        // this for initializing an empty array
                        sort = new ArrayList<SortSpecification>();
                    } else if (token == JsonToken.END_OBJECT) {
                        // Each closed object adds one spec, in text order; a missing key leaves
                        // that spec's field unset.
                        sort.add(spec);
                        spec = null;
                    } else if (token == JsonToken.START_OBJECT) {
                        spec = new SortSpecification();
                    } else {
                        // Key tokens land here; for property and direction the value token is
                        // consumed at once, so the loop's own nextToken moves past it, while the
                        // scalar value of any other key reaches this branch with the same name and
                        // matches nothing.
                        String fieldName = p.getCurrentName();
                        if (fieldName.equals("property")) {
                            token = p.nextToken();
                            spec.setProperty(p.getText());
                        }else if (fieldName.equals("direction")) {
                            token = p.nextToken();
                            // Any text other than exactly ASC, including "asc", becomes DESC.
                            spec.setDirection(p.getText().equals("ASC") ? SortDirection.ASC : SortDirection.DESC);
                        }
                    }
                } 
            } catch (IOException e) {
                // Malformed JSON surfaces as IllegalArgumentException with the text in the
                // message.
                throw new IllegalArgumentException("Could not parse sortText--invalid JSON: " + sortText);
            }
        }
        // Either an explicitly set list, a parsed list, or the shared empty list when neither
        // exists.
        if (sort != null) {
            return sort;
        }
        return noSort;
    }

    public void setSort(List<SortSpecification> sort) {
        this.sort = sort;
    }
    
    public void setSortText(String sortText) {
        this.sortText = sortText;
    }
    
    public String getSortText() {
        return sortText;
    }

    /**
     * Appends to the current list, creating it if absent; once a sort is added, sortText is never
     * parsed.
     */
    public void addSort(String propertyName, SortDirection direction) {
        if (propertyName == null) {
            throw new IllegalArgumentException("sort property must not be null");
        }
        if (direction == null) {
            throw new IllegalArgumentException("sort direction must not be null");
        }
        if (sort == null) {
            sort = new ArrayList<SortSpecification>();
        }
        sort.add(new SortSpecification(propertyName, direction));
    }

    /**
     * start and limit are Integer fields, but every constructor and setter assigns an int, so the
     * unboxing here never sees null.
     */
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

}

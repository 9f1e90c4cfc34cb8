/*
 * Set-like operations over lists that keep source order and duplicates, each returning a new
 * ArrayList and leaving both inputs unchanged; membership is tested with contains, so it follows
 * equals and scans the other list once per element.
 */
package com.melnodor.commons.collections;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {


    /**
     * Keeps source values absent from other, e.g. [1,2,2,3] against [2] gives [1,3].
     */
    public static <T> List<T> complement(List<T> source, List<T> other) {
        List<T> results = new ArrayList<T>();
        for (T value : source) {
            if (!other.contains(value)) {
                results.add(value);
            }
        }
        return results;
    }

    public static <T> List<T> intersection(List<T> source, List<T> other) {
        List<T> results = new ArrayList<T>();
        for (T value : source) {
            if (other.contains(value)) {
                results.add(value);
            }
        }
        return results;
    }

    /**
     * Values of other missing from source are appended each time they occur, e.g. source [1] and
     * other [2,2] give [1,2,2].
     */
    public static <T> List<T> union(List<T> source, List<T> other) {
        List<T> results = new ArrayList<T>(source);
        for (T value : other) {
            if (!source.contains(value)) {
                results.add(value);
            }
        }
        return results;
    }

}

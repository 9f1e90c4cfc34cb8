/*
 * Builds a HashMap from alternating key and value arguments, so buildMap("a", 1, "b", 2) gives
 * {a=1, b=2}.
 */
package com.melnodor.commons.collections;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public static <T> Map<String, T> buildMap(Object... keyValuePairs) {
        Map<String, T> results = new HashMap<String, T>();
        int pairCount = keyValuePairs.length / 2;
        // Integer division drops an unpaired last argument, e.g. 3 arguments give pairCount 1, and
        // 1*2 != 3 rejects the call.
        if (pairCount * 2 != keyValuePairs.length) {
            throw new IllegalArgumentException(
                            "List of arguments needs to be an even number");
        }
        for (int i = 0; i < pairCount; i++) {
            // A non-String key fails here with ClassCastException; the value cast is unchecked,
            // and a repeated key keeps its last value.
            String key = (String) keyValuePairs[i * 2];
            T value = (T) keyValuePairs[i * 2 + 1];
            results.put(key, value);
        }
        return results;
    }
}

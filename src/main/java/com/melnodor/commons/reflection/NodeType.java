/*
 * Names five node kinds: value type, object, array, collection, map.
 */
package com.melnodor.commons.reflection;

public enum NodeType {
    ValueType,
    Object,
    Array,
    Collection,
    Map
}

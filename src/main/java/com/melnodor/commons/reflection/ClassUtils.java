/*
 * Static helpers for reflection and value coercion: loading a class by name checked against a
 * required supertype, creating instances, asserting an object's type, and converting a value to a
 * target class. The methods share no state, and every failure they raise is an unchecked
 * exception.
 */
package com.melnodor.commons.reflection;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassUtils {

    /**
     * Class.forName also initializes the loaded class; contract must be that class or a supertype
     * of it, and a missing class becomes IllegalArgumentException carrying the name but not the
     * original cause.
     */
    public static <T> Class<? extends T> getClassForNameAndContract(Class<T> contract, String name) throws IllegalArgumentException {
        try {
            Class type = Class.forName(name);
            if (!contract.isAssignableFrom(type)) {
                throw new IllegalArgumentException(String.format("Class %s does not implement contract %s", name, contract.getName()));
            } else {
                return type;
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Could not find class by name " + name);
        }
    }

    /**
     * Interfaces carry the abstract modifier, so List, Map and Set types get ArrayList, HashMap
     * and HashSet, while Collection.class matches none of them and throws. Concrete classes need
     * an accessible no-arg constructor, and reflection failures are rethrown without their cause.
     */
    public static <T> T newInstanceOfClass(Class<T> clazz) {
        try {
            if (Modifier.isAbstract(clazz.getModifiers())) {
                // Have special cases for the commonly used abstract collection classes. All concrete instances
                // of these are expected to implement the no-arg constructor:
                if (List.class.isAssignableFrom(clazz)) {
                    return (T) new ArrayList<Object>();
                } else if (Map.class.isAssignableFrom(clazz)) {
                    return (T) new HashMap<Object, Object>();
                } else if (Set.class.isAssignableFrom(clazz)) {
                    return (T) new HashSet<Object>();
                } else {
                    throw new RuntimeException("Don't know of a concrete subclass of abstract collection " + clazz.getName());
                }
            } else {
                return clazz.newInstance();
            }
        } catch (InstantiationException e) {
            throw new RuntimeException("Unable to instantiate class using default constructor: " + clazz.getName());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("No public default constructor available for class: " + clazz.getName());
        }
    }

    public static void assertIsInstanceOf(Object obj, Class clazz) {
        assertIsInstanceOf(obj, clazz, "Object is not an instance of or subclass of %s", clazz.getName());
    }

    /**
     * obj must be non-null, since getClass is called on it. On failure, a message containing %s
     * with no params gets the class name, so "Expected %s" for String gives "Expected
     * java.lang.String"; otherwise params are applied as given.
     */
    public static void assertIsInstanceOf(Object obj, Class clazz, String message, Object... params) {
        if (!clazz.isAssignableFrom(obj.getClass())) {
            // Determine if the message is a proper format String:
            String formattedMessage;
            if (message.indexOf("%s") != -1 && params.length == 0) {
                formattedMessage = String.format(message, clazz.getName());
            } else {
                formattedMessage = String.format(message, params);
            }
            throw new RuntimeException(formattedMessage);
        }
    }

    /**
     * The first matching rule wins: null stays null, an assignable value is returned as is, String
     * uses toString, Boolean yields true only for "true" in any case, and Character takes the
     * first char. Primitive targets such as int.class, and unlisted types, get the value back
     * unchanged.
     */
    public static Object convertToType(Object value, Class type) {
        if (value == null) {
            return null;
        }
        Class sourceType = value.getClass();
        if (type.equals(sourceType) || type.isAssignableFrom(sourceType)) {
            return value;
        } else if (type.equals(String.class)) {
            return value.toString();
        } else if (Boolean.class.isAssignableFrom(type)) {
            return Boolean.valueOf(value.toString());
        } else if (Number.class.isAssignableFrom(type)) {
            // Every numeric target parses the text as a double first, so non-numeric text fails
            // here even for Long or BigDecimal.
            Double dbl = null;
            try {
                dbl = Double.valueOf(value.toString());
            } catch (NumberFormatException e) {
                throw new RuntimeException(String.format("Failed to convert value %s to type %s", value, type));
            }
            if (Integer.class.isAssignableFrom(type)) {
                // Narrowing truncates toward zero, so "12.7" gives 12; out-of-range values
                // saturate for Integer but wrap for Short and Byte, e.g. 300 as Byte gives 44.
                return dbl.intValue();
            } else if (Long.class.isAssignableFrom(type)) {
                // Not through the double, which holds no more than 53 bits
                return new BigDecimal(value.toString()).longValue();
            } else if (Float.class.isAssignableFrom(type)) {
                return dbl.floatValue();
            } else if (Double.class.isAssignableFrom(type)) {
                return dbl;
            } else if (Short.class.isAssignableFrom(type)) {
                return dbl.shortValue();
            } else if (Byte.class.isAssignableFrom(type)) {
                return dbl.byteValue();
            } else if (BigDecimal.class.isAssignableFrom(type)) {
                return new BigDecimal(value.toString());
            } else {
                // Other Number targets, such as BigInteger, receive the original value.
                return value;
            }
        } else if (Character.class.isAssignableFrom(type)) {
            String text = value.toString();
            // Text with no first character returns the original value instead.
            return text.isEmpty() ? value : text.charAt(0);
        } else {
            return value;
        }
    }

}

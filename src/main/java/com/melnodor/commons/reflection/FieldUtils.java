package com.melnodor.commons.reflection;

import com.melnodor.commons.data.FieldMapping;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class FieldUtils {
    private static Logger logger = LoggerFactory.getLogger(FieldUtils.class);

    private static final Map<Class<?>, Field[]> arrayCache = new ConcurrentHashMap<Class<?>, Field[]>();
    private static final Map<Class<?>, HashMap<String, Field>> mapCache = new ConcurrentHashMap<Class<?>, HashMap<String, Field>>();
    private static final HashMap<Class<?>, List<String>> fieldMultiplicities = new HashMap<Class<?>, List<String>>();
    private static final HashMap<Class<?>, Field[]> uniqueFields = new HashMap<Class<?>, Field[]>();


    /**
     * LazyMap creates an empty per-class map on first lookup of an annotation type, so the get at
     * 97 never returns null.
     */
    private static final Map<Class<? extends Annotation>, Map<Class<?>, Field[]>> annotatedFields =
            LazyMap.decorate(new HashMap<Class<? extends Annotation>, Map<Class<?>, Field[]>>(), new Factory() {
                @Override
                public Object create() {
                    return new HashMap<Class<?>, Field[]>();
                }
            });

    /**
     * Gets the set of all fields defined for the datatype
     *
     * @param clazz data type
     * @return set of all fields defined for the data type
     */
    public static Field[] getFields(Class<?> clazz) {
        Field[] fieldArray = arrayCache.get(clazz);
        if (fieldArray == null) {
            synchronized (arrayCache) {
                fieldArray = arrayCache.get(clazz);
                if (fieldArray == null) {
                    List<Field> fields = new ArrayList<Field>();
                    HashMap<String, Field> fieldMap = new HashMap<String, Field>();

                    // Walks from the class up through its superclasses, so subclass fields come
                    // first in the array. When names repeat, the superclass field is put into
                    // fieldMap last and wins in getField.
                    for (Class<?> currClass = clazz; currClass != null; currClass = currClass.getSuperclass()) {
                        for (Field field : currClass.getDeclaredFields()) {
                            // Every declared field is made accessible, including ones skipped
                            // below, so the cached fields can be read and written whatever their
                            // modifiers.
                            field.setAccessible(true);
                            // Enum constants are static fields of the enum class, so statics are
                            // kept when the declaring class is an enum.
                            if (Modifier.isStatic(field.getModifiers()) && !currClass.isEnum())
                                continue;

                            if (field.getName().equals("class") || field.getName().equals("TYPE"))
                                continue;

                            fields.add(field);
                            fieldMap.put(field.getName(), field);
                        }
                    }

                    fieldArray = fields.toArray(new Field[fields.size()]);
                    // getField and containsField read mapCache directly once the array is found,
                    // so the map goes in first.
                    FieldUtils.mapCache.put(clazz, fieldMap);
                    arrayCache.put(clazz, fieldArray);
                }
            }
        }
        return fieldArray;
    }

    /**
     * Gets an array containing all the fields annotated with the provided annotation. If more than one type is entered,
     * then it returns the superset of all fields annotated with any of the provided annotations.
     *
     * @param clazz           class to search for the provided annotation
     * @param annotationTypes one or more annotation types
     * @return array of fields with those annotations
     */
    public static Field[] getFieldsWithAnnotation(Class<?> clazz, Class<? extends Annotation>... annotationTypes) {
        List<Field> temp = null;
        for (Class<? extends Annotation> annotationType : annotationTypes) {
            Map<Class<?>, Field[]> cachedFields = annotatedFields.get(annotationType);
            Field[] fields = cachedFields.get(clazz);
            if (fields == null) {
                List<Field> annotatedFields = new ArrayList<Field>();
                fields = getFields(clazz);
                for (Field field : fields) {
                    Annotation annot = field.getAnnotation(annotationType);
                    if (annot != null) {
                        annotatedFields.add(field);
                    }
                }
                fields = annotatedFields.toArray(new Field[annotatedFields.size()]);
                // Empty results are cached too, so a class without the annotation is not scanned
                // again.
                cachedFields.put(clazz, fields);
            }

            if (annotationTypes.length == 1) {
                // With one annotation type the cached array itself is returned and shared by all
                // callers, so its contents must not be changed.
                return fields;
            } else {
                if (temp == null) {
                    temp = new ArrayList<Field>();
                }
                // the union of the fields of every type, each field once
                for (Field field : fields) {
                    if (!temp.contains(field)) {
                        temp.add(field);
                    }
                }
            }
        }

        if (temp == null) {
            // Reached when no annotation types are given.
            return new Field[0];
        }

        return temp.toArray(new Field[temp.size()]);
    }

    /**
     * Retrieves the field with the provided annotation. Since most of the time only a single field will have an annotation
     * of the given class, it throws an exception if more than one fields are annotated.
     *
     * @param clazz          class containing the fields to inspect
     * @param annotationType annotation
     * @param <T>            type of annotation
     * @return field with the appropriate annotation.
     * @throws IllegalArgumentException
     */
    public static <T extends Annotation> Field getFieldWithAnnotation(Class clazz, Class<T> annotationType) throws IllegalArgumentException {
        Field[] annotatedFields = getFieldsWithAnnotation(clazz, annotationType);
        // No matching field yields null, not an exception. Only two or more matches throw.
        switch (annotatedFields.length) {
            case 0:
                return null;
            case 1:
                return annotatedFields[0];
            default:
                throw new IllegalArgumentException("Field has " + annotatedFields.length + " annotations of type "
                        + annotationType.getName());
        }
    }


    /**
     * Gets the field for the data type with the provided name.
     *
     * @param clazz data type
     * @param name  field name to search for
     * @return field with the provided name
     * @throws IllegalArgumentException
     */
    public static Field getField(Class<?> clazz, String name) throws IllegalArgumentException {
        // Called only for its side effect of filling mapCache for this class before the lookup.
        FieldUtils.getFields(clazz);
        Field field = FieldUtils.mapCache.get(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Field does not exist: " + clazz.getName() + "." + name);
        }
        return field;
    }

    /**
     * Checks if the datatype has a field with the provided name
     *
     * @param clazz data type
     * @param name  field name
     * @return true if the field for the data type has the same name
     */
    public static boolean containsField(Class<?> clazz, String name) {
        FieldUtils.getFields(clazz);
        return FieldUtils.mapCache.get(clazz).get(name) != null;
    }

    /**
     * Sets the value of the named field in the object provided
     *
     * @param obj   entity
     * @param name  field name
     * @param value value
     */
    public static void setFieldValue(Object obj, String name, Object value) {
        Field field = FieldUtils.getField(obj.getClass(), name);
        FieldUtils.setFieldValue(obj, field, value);
    }

    public static void setConvertedFieldValue(Object obj, String name, Object value) {
        Field field = FieldUtils.getField(obj.getClass(), name);

        // The value is converted to the declared field type before assignment, unlike
        // setFieldValue, which assigns it as given.
        Object typedValue = ClassUtils.convertToType(value, field.getType());
        try {
            field.set(obj, typedValue);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Field not accessible: " + obj.getClass().getName() + "." + field.getName());
        }
    }

    /**
     * Sets value to the provided object for the field
     *
     * @param obj   entity
     * @param field field of entity class
     * @param value value
     */
    public static void setFieldValue(Object obj, Field field, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Field not accessible: " + obj.getClass().getName() + "." + field.getName());
        }
    }

    /**
     * <p/>
     * Retrieve An Empty Constructor from the provided Class
     * </p>
     *
     * @param clazz
     * @param <T>   Type of Class
     * @return An Empty Constructor with Type T
     * @throws java.lang.NullPointerException when parameter is null
     * @throws java.lang.RuntimeException     when method can not be found for the Class provided
     */
    public static <T> Constructor<T> getDefaultConstructor(Class<T> clazz) {
        if (clazz == null) {
            throw new java.lang.NullPointerException("Class cannot be null");
        }

        // Try to retrieve an empty constructor
        try {
            // A class without a public no-argument constructor ends in the NoSuchMethodException
            // branch.
            Constructor<T> defaultConstructor = clazz.getConstructor();
            if (!Modifier.isPublic(defaultConstructor.getModifiers())) {
                throw new RuntimeException(String.format("Empty constructor for class of type %s is inaccessible",
                        clazz.getName()));
            }
            return defaultConstructor;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(String.format("No empty constructor found for class %s",
                    clazz.getName()));
        }

    }

    /**
     * Checks if there are multi-valued fields such as array or collection within the object class
     *
     * @param entityClass
     * @return
     */
    public static boolean hasMultiValueField(Class entityClass) {
        if (!fieldMultiplicities.containsKey(entityClass)) {
            List<String> fieldNames = getMultiValueFieldNames(entityClass);
            fieldMultiplicities.put(entityClass, fieldNames);
        }
        // The cached list also holds the dotted paths that isMultiValueField appends; only the
        // class's own property names count here.
        for (String fieldName : fieldMultiplicities.get(entityClass)) {
            if (fieldName.indexOf('.') < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets multi-valued field names in the entity class
     *
     * @param entityClass
     * @return
     */
    public static List<String> getMultiValueFieldNames(Class entityClass) {
        List<String> fieldNames = new ArrayList<String>();
        // Works from bean properties found through getters and setters, not from declared fields,
        // so names follow the accessors.
        PropertyDescriptor[] descriptors = BeanUtils.getPropertyDescriptors(entityClass);
        for (PropertyDescriptor descriptor : descriptors) {
            Class<?> propertyType = descriptor.getPropertyType();
            if (propertyType.isArray() ||
                    Collection.class.isAssignableFrom(propertyType) ||
                    Map.class.isAssignableFrom(propertyType)) {
                fieldNames.add(descriptor.getName());
            }
        }
        return fieldNames;
    }

    /**
     * Determines if the provided class is a value type, i.e., primitives and their wrappers, strings, dates and enums
     *
     * @param type
     * @return true if value type
     */
    public static boolean isValueType(Class<?> type) {
        // True for Date and its subclasses such as java.sql.Timestamp. wrapperToPrimitive is
        // non-null only for the primitive wrapper classes.
        return type.isPrimitive() ||
                type.equals(String.class) ||
                Date.class.isAssignableFrom(type) ||
                Enum.class.isAssignableFrom(type) ||
                org.apache.commons.lang.ClassUtils.wrapperToPrimitive(type) != null;
    }

    /**
     * <p/>
     * Creates new Instace
     * </p>
     *
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> T newInstance(Class<T> clazz)
            throws IllegalArgumentException {

        try {
            // InstantiationException covers abstract classes, interfaces and classes with no
            // nullary constructor. IllegalAccessException covers a constructor that is not
            // accessible.
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(
                    "Unable to instantiate class " + clazz.getName());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(
                    "No public default constructor available");
        }
    }

    /**
     * Retrieves the fields marked uniquely identified for the class provided
     *
     * @param type
     * @return
     */
    public static Field[] getIdentifierFieldsForClass(Class<?> type) {
        Field[] mappedFields = uniqueFields.get(type);
        if (mappedFields == null) {
            List<Field> fieldList = new ArrayList<Field>();
            mappedFields = getFieldsWithAnnotation(type, FieldMapping.class);
            for (Field field : mappedFields) {
                FieldMapping mapping = field.getAnnotation(FieldMapping.class);
                if (mapping.identifier()) {
                    // Identifier mappings whose value names a nested path containing '.' are left
                    // out. Mappings with an empty value are kept.
                    if (mapping.value().length() > 0 && mapping.value().indexOf(".") > -1) {
                        //skipping
                    } else {
                        fieldList.add(field);
                    }
                }
            }
            mappedFields = fieldList.toArray(new Field[fieldList.size()]);
            // Cached per type, including empty results.
            uniqueFields.put(type, mappedFields);
        }
        return mappedFields;
    }

    /**
     * Checks whether the field is defined as multi-value entity for a class. A field path can contain multiple segments and
     * can have multi-valued entities within those paths.
     *
     * @param entityClass root class
     * @param fieldPath   field path, segments separated by '.' characters
     * @return
     */
    public static boolean isMultiValueField(Class<?> entityClass, String fieldPath) {
        if (!fieldMultiplicities.containsKey(entityClass)) {
            List<String> fieldNames = getMultiValueFieldNames(entityClass);
            fieldMultiplicities.put(entityClass, fieldNames);
        }

        boolean isMultiple = false;

        Class<?> iterClass = entityClass;
        String[] parts = fieldPath.split("\\.");
        // Only dotted paths are walked. A single-segment name is answered from the bean-property
        // list. Each segment is resolved with getField, which throws for an unknown name.
        if (parts.length > 1) {
            for (String part : parts) {
                Field field = getField(iterClass, part);
                Class<?> fieldType = field.getType();
                if (fieldType.isArray() || Collection.class.isAssignableFrom(fieldType) || Map.class.isAssignableFrom(fieldType)) {
                    isMultiple = true;
                    break;
                }
                iterClass = fieldType;
            }

            if (isMultiple) {
                // Caches the positive answer once, e.g. "orders.total" with orders a List, so the
                // contains check below finds it next time.
                if (!fieldMultiplicities.get(entityClass).contains(fieldPath)) {
                    fieldMultiplicities.get(entityClass).add(fieldPath);
                }
                return true;
            }
        }

        return fieldMultiplicities.get(entityClass).contains(fieldPath);
    }

    /**
     * Traverse the class graph from the root class until the visitor decides to return false or there are no more paths
     * to traverse.
     *
     * @param entityClass root class
     * @param visitor     field type visitor
     * @param filters
     */
    public static void traverseClassGraph(Class<?> entityClass, FieldTypeVisitor visitor, Class<? extends Annotation>... filters) {
        // Each class waiting to be scanned, with the path that reached it
        Stack<String> pathStack = new Stack<String>();
        Stack<Class> entityStack = new Stack<Class>();
        entityStack.push(entityClass);
        pathStack.push("");
        while (!entityStack.isEmpty()) {
            Class<?> iterClass = entityStack.pop();
            String part = pathStack.pop();
            Field[] fields = getFieldsWithAnnotation(iterClass, filters);
            for (Field field : fields) {
                Class<?> fieldType = field.getType();
                NodeType nodeType = getNodeTypeForClass(fieldType);
                Class nestedClass = null;
                switch (nodeType) {
                    case Array:
                        nestedClass = fieldType.getComponentType();
                        break;
                    case Collection:
                        // Requires a parameterized field whose type argument is a Class. A raw
                        // collection or map field, or a wildcard argument, fails the cast.
                        nestedClass = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                        break;
                    case Map:
                        nestedClass = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
                        break;
                    case Object:
                        nestedClass = fieldType;
                        break;
                    case ValueType:
                        break;
                }
                if (!visitor.visit(part, iterClass, nodeType)) {
                    break;
                }

                if (nestedClass != null) {
                    entityStack.push(nestedClass);
                    pathStack.push(part.isEmpty() ? field.getName() : part + "." + field.getName());
                }
            }
        }
    }

    public static void traversePathInClassGraph(Class<?> entityClass, String fieldPath, FieldTypeVisitor visitor) {
        Class<?> iterClass = entityClass;
        String[] parts = fieldPath.split("\\.");
        for (String part : parts) {
            Field field = getField(iterClass, part);
            Class<?> fieldType = field.getType();
            NodeType nodeType = getNodeTypeForClass(fieldType);
            switch (nodeType) {
                case Array:
                    iterClass = fieldType.getComponentType();
                    break;
                case Collection:
                    Type type = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    // A collection declared with a type variable, such as List<T>, uses the
                    // variable's first bound, which is Object when T is unbounded.
                    if (TypeVariable.class.isAssignableFrom(type.getClass())) {
                        iterClass = (Class) ((TypeVariable) type).getBounds()[0];
                    } else {
                        iterClass = (Class) type;
                    }
                    break;
                case Map:
                    iterClass = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
                    break;
                case Object:
                case ValueType:
                    iterClass = fieldType;
            }
            // The visitor receives the class reached after this segment: the element type for
            // arrays, collections and maps, otherwise the field type.
            if (!visitor.visit(part, iterClass, nodeType)) {
                break;
            }
        }
    }

    public static NodeType getNodeTypeForClass(Class<?> clazz) {
        // Order matters: arrays and containers are classified before isValueType is consulted, and
        // anything left over is Object.
        if (clazz.isArray()) {
            return NodeType.Array;
        }

        if (Collection.class.isAssignableFrom(clazz)) {
            return NodeType.Collection;
        }

        if (Map.class.isAssignableFrom(clazz)) {
            return NodeType.Map;
        }

        if (isValueType(clazz)) {
            return NodeType.ValueType;
        }

        return NodeType.Object;
    }

    /**
     * Determines what type of class
     *
     * @param field
     * @return
     */
    public static Class<?> getComponentTypeForField(Field field) {
        Class<?> type = field.getType();
        if (type.isArray()) {
            return type.getComponentType();
        }

        if (Collection.class.isAssignableFrom(type)) {
            // Same precondition as the Collection case: the field must be declared with a concrete
            // type argument. For a Map the value type, argument 1, is returned.
            return (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        }

        if (Map.class.isAssignableFrom(type)) {
            return (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
        }

        return type;
    }

    /**
     * Gets the field values in the order of the fields.
     *
     * @param obj    object
     * @param fields array of fields
     * @return array of field values
     */
    public static Object[] getFieldValues(Object obj, Field[] fields) {
        List list = new ArrayList(fields.length);

        try {
            for (Field field : fields) {
                // Values are returned in the same order as the fields passed in.
                list.add(field.get(obj));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unhandled exception accessing field");
        }
        return list.toArray();
    }

    /**
     * Gets the value of the field for the object.
     *
     * @param obj
     * @param field
     * @return
     */
    public static Object getFieldValue(Object obj, Field field) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unhandled exception accessing field");
        }
    }

    /**
     * <p/>
     * Loads field value by name from the object
     * </p>
     *
     * @param obj       Source Object
     * @param fieldName Field Name which the client desires to extract value from
     * @return
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        Field field = getField(obj.getClass(), fieldName);

        return getFieldValue(obj, field);
    }


    /**
     * Traverse the path in the object graph. It visits each node in the path and then returns.
     *
     * @param rootObject      root object for traversal
     * @param pathToProcess   '.' separated property path
     * @param visitor visitor asked visit each node in the traversed object graph once
     * @throws IllegalArgumentException
     */
    public static void traversePathInObjectGraph(Object rootObject, String pathToProcess, NodeVisitor visitor) {
        // Also rejects null, so a missing path fails before any field is read.
        if (StringUtils.isBlank(pathToProcess))
            throw new IllegalArgumentException("associationPath must not be null or empty");

        //Special case: process the root object
        Object iterObject = rootObject;
        StringBuilder assembledPath = new StringBuilder();

        String[] pathParts = pathToProcess.split("\\.");

        for (int i = 0; i < pathParts.length; i++) {
            String iterProperty = pathParts[i];
            assembledPath.append(i == 0 ? "" : ".").append(iterProperty);

            Field iterField = FieldUtils.getField(iterObject.getClass(), iterProperty);
            Object iterValue = FieldUtils.getFieldValue(iterObject, iterField);
            NodeType nodeType = FieldUtils.getNodeTypeForClass(iterField.getType());
            // Returning false stops only this walk. Sibling elements of an enclosing collection
            // are still walked by their own recursive calls.
            if (!visitor.visit(assembledPath.toString(), iterObject, iterField, iterValue, nodeType)) {
                break;
            }

            // The value is read again after the visit because the visitor may have assigned this
            // field, for example filling in a null, and the walk then continues into the new
            // value.
            iterValue = FieldUtils.getFieldValue(iterObject, iterField);
            if (iterValue == null) {
                // A null value ends the walk; nothing beneath it can be visited.
                break;
            }

            //Multi-valued nodes continue the remaining path on each of their elements
            if (i < pathParts.length - 1) {
                String[] remainingParts = Arrays.copyOfRange(pathParts, i + 1, pathParts.length);
                String remainingPath = StringUtils.join(remainingParts, '.');
                // A value type cannot carry the remaining segments, so the walk ends quietly here.
                if (nodeType == NodeType.ValueType) {
                    return;
                }
                if (nodeType == NodeType.Array) {
                    // Only arrays of references can be walked. Every element, like every
                    // collection element and map value below, becomes the root of a new walk and
                    // must be non-null.
                    List list = Arrays.asList((Object[]) iterValue);
                    for (Object obj : list) {
                        // Each element restarts the walk with only the remaining path. For
                        // "orders.items.sku" with orders a List, the visitor sees "orders" here,
                        // then "items" and "items.sku" for each order, not "orders.items".
                        traversePathInObjectGraph(obj, remainingPath, visitor);
                    }
                    return;
                }

                if (nodeType == NodeType.Collection) {
                    for (Object o : (Collection) iterValue) {
                        traversePathInObjectGraph(o, remainingPath, visitor);
                    }
                    return;
                }

                if (nodeType == NodeType.Map) {
                    // Only map values continue the path; keys are never visited.
                    for (Object o : ((Map) iterValue).values()) {
                        traversePathInObjectGraph(o, remainingPath, visitor);
                    }
                    return;
                }

                if (nodeType == NodeType.Object) {
                    iterObject = iterValue;
                }
            }
        }
    }


    /**
     * Traverse the entire object visiting each node once.
     *
     * @param rootObject
     * @param visitor
     */
    public static void traverseObjectGraph(Object rootObject, NodeVisitor visitor) {
        if (rootObject == null) {
            throw new IllegalArgumentException("Root object for traversal is null");
        }
        // Visited objects are kept in a HashSet, so identity is by equals/hashCode. A distinct but
        // equal object met later is skipped as if it had been seen.
        Map<String, Object> traversalContext = new HashMap<String, Object>();
        traversalContext.put("visitedObjects", new HashSet<Object>());

        traverseObjectGraph(rootObject, "", visitor, traversalContext);
    }

    private static void traverseObjectGraph(Object rootObject, String pathTraversed, NodeVisitor visitor,
                                            Map<String, Object> traversalContext) {

        Object iterObject = rootObject;
        // Strings, wrappers, dates and enums have no fields worth walking, and recursing into them
        // would visit their internals.
        if (FieldUtils.isValueType(iterObject.getClass())) {
            return;
        }

        Field[] fields = FieldUtils.getFields(iterObject.getClass());
        for (Field iterField : fields) {
            String iterProperty = iterField.getName();
            String pathSoFar = pathTraversed.equals("") ? iterProperty : pathTraversed + "." + iterProperty;
            NodeType nodeType = FieldUtils.getNodeTypeForClass(iterField.getType());
            Object iterValue = FieldUtils.getFieldValue(iterObject, iterField);

            if (iterValue != null) {
                Set visitedObjects = (Set) traversalContext.get("visitedObjects");
                // A skipped value gets neither visit nor leaving, so the visit/leaving pairing
                // holds only for nodes actually entered. Values are never skipped: only objects
                // are recorded as visited.
                if (nodeType != NodeType.ValueType && visitedObjects.contains(iterValue)) {
                    logger.debug("Avoiding circular reference by skipping object {}", iterValue);
                } else {
                    if (nodeType == NodeType.ValueType) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Visit %s, type=%s, value=%s", pathSoFar, nodeType, iterValue));
                        }
                        visitor.visit(pathSoFar, iterObject, iterField, iterValue, nodeType);
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Leave %s, type=%s, value=%s", pathSoFar, nodeType, iterValue));
                        }
                        visitor.leaving(pathSoFar, iterObject, iterField, iterValue, nodeType);
                    } else if (nodeType == NodeType.Object) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Visit %s, type=%s, value=%s", pathSoFar, nodeType, iterValue));
                        }
                        boolean shouldContinue = visitor.visit(pathSoFar, iterObject, iterField, iterValue, nodeType);
                        // The object is recorded whether or not the visitor asked to descend, so a
                        // pruned branch is not entered again through another reference. The root
                        // itself is never recorded, so a reference back to it is walked one extra
                        // level.
                        visitedObjects.add(iterValue);
                        if (shouldContinue) {
                            traverseObjectGraph(iterValue, pathSoFar, visitor, traversalContext);
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Leave %s, type=%s, value=%s", pathSoFar, nodeType, iterValue));
                        }
                        visitor.leaving(pathSoFar, iterObject, iterField, iterValue, nodeType);
                    } else {
                        Collection children = null;
                        if (nodeType == NodeType.Array) {
                            children = Arrays.asList((Object[]) iterValue);
                        } else if (nodeType == NodeType.Collection) {
                            children = (Collection) iterValue;
                        } else if (nodeType == NodeType.Map) {
                            children = ((Map) iterValue).values();
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Visit %s, type=%s, value=%s", pathSoFar, nodeType, iterValue));
                        }

                        // If the visitor declines the container, its elements are skipped, but
                        // leaving is still called for the container below, so every visit here is
                        // matched by exactly one leaving.
                        boolean shouldContinue = visitor.visit(pathSoFar, iterObject, iterField, iterValue, nodeType);

                        if (shouldContinue) {
                            // The element node type comes from the declared generic or component
                            // type, not from each element's runtime class. For a Map only the
                            // values are walked, never the keys.
                            Class componentClass = getComponentTypeForField(iterField);
                            NodeType childNodeType = getNodeTypeForClass(componentClass);

                            int index = 0;
                            for (Object child : children) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Visit %s[%d], type=%s, value=%s",
                                            pathSoFar, index, childNodeType, child));
                                }
                                // Element visits pass a null field and the container's path
                                // without an index, so visitors must not assume nodeField is set.
                                shouldContinue = visitor.visit(pathSoFar, iterObject, null, child, childNodeType);

                                if (childNodeType != NodeType.ValueType) {
                                    visitedObjects.add(child);
                                }
                                if (shouldContinue && childNodeType != NodeType.ValueType && child != null) {
                                    traverseObjectGraph(child, pathSoFar, visitor, traversalContext);
                                }

                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Leave %s[%d], type=%s, value=%s",
                                            pathSoFar, index, childNodeType, child));
                                }
                                visitor.leaving(pathSoFar, iterObject, null, child, childNodeType);
                                index++;
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Leave %s, type=%s, value=%s", pathSoFar, nodeType, iterValue));
                        }
                        visitor.leaving(pathSoFar, iterObject, iterField, iterValue, nodeType);
                    }
                }
            }
        }
    }

    /**
     * Visits each node in the object graph
     */
    public static interface NodeVisitor {
        /**
         * Notification that the visitor is about to visit/look upon the field value in the object.
         *
         * @param nodePath  path to reach this node
         * @param nodeObject object containing the property
         * @param nodeField
         * @param nodeValue value of the property
         * @param nodeType  object type
         * @return true to continue processing. false to end traversal
         */
        boolean visit(String nodePath, Object nodeObject, Field nodeField, Object nodeValue, NodeType nodeType);

        /**
         * Called once after the matching visit, after any children have been walked.
         */
        void leaving(String nodePath, Object nodeObject, Field nodeField, Object nodeValue, NodeType nodeType);
    }

    public static interface FieldTypeVisitor {
        /**
         * Notification that the visitor is about to visit/look upon the field value in the object.
         *
         * @param nodePath  path to reach this node
         * @param nodeClass object containing the property
         * @param nodeType  object type
         * @return true to continue processing. false to end traversal
         */
        boolean visit(String nodePath, Class<?> nodeClass, NodeType nodeType);
    }

    public static Map mapBeanData(Object bean) {
        final Map<String, Object> rootMappings = new HashMap<String, Object>();
        rootMappings.put("class", bean.getClass());
        final Stack containerStack = new Stack();
        containerStack.push(rootMappings);
        traverseObjectGraph(bean, new NodeVisitor() {
            @Override
            public boolean visit(String nodePath, Object nodeObject, Field nodeField, Object nodeValue, NodeType nodeType) {
                switch (nodeType) {
                    case Collection:
                    case Array:
                    case Map:
                        Map target = (Map) containerStack.peek();
                        ArrayList beans = new ArrayList();
                        // Container fields become an ArrayList under the field name, and elements
                        // are added to it. Element visits arrive with a null nodeField, so a
                        // container whose elements are themselves containers cannot be handled
                        // here.
                        target.put(nodeField.getName(), beans);
                        containerStack.push(beans);
                        break;
                    case ValueType:
                        Object valueTarget = containerStack.peek();
                        if (valueTarget instanceof Map) {
                            Map map = (Map) valueTarget;
                            map.put(nodeField.getName(), nodeValue);
                        } else if (valueTarget instanceof ArrayList) {
                            ArrayList list = (ArrayList) valueTarget;
                            list.add(nodeValue);
                        }
                        break;
                    case Object:
                        Object beanTarget = containerStack.peek();
                        Map<String, Object> newMap = null;
                        // Every nested map records the runtime class under "class", as the root
                        // does. For a bean with name="a" and tags=["x"] the result is {class=Bean,
                        // name=a, tags=[x]}. A null list element stays null in the copy; it is
                        // pushed all the same, for its leaving call to pop.
                        if (nodeValue != null) {
                            newMap = new HashMap<String, Object>();
                            newMap.put("class", nodeValue.getClass());
                        }
                        if (beanTarget instanceof Map) {
                            Map map = (Map) beanTarget;
                            map.put(nodeField.getName(), newMap);
                            containerStack.push(newMap);
                        } else if (beanTarget instanceof ArrayList) {
                            ArrayList list = (ArrayList) beanTarget;
                            list.add(newMap);
                            containerStack.push(newMap);
                        }
                        break;
                }
                // Always true, so the whole reachable graph is copied.
                return true;

            }

            @Override
            public void leaving(String nodePath, Object nodeObject, Field nodeField, Object nodeValue, NodeType nodeType) {
                // Only object and container visits push onto the stack, so only their leaving
                // calls pop, which keeps the stack balanced.
                if (nodeType != NodeType.ValueType) {
                    containerStack.pop();
                }
            }
        });
        return rootMappings;
    }

}

/*
 * Builds object graphs from flat query rows as a Hibernate ResultTransformer. transformTuple
 * creates one rootClass instance per row. For each alias it walks the alias path through the class
 * graph, creating nested beans, collections, maps and one-slot arrays on the way, and stores the
 * row value at the end. transformList then folds each result whose identifier field values equal
 * those of the previously kept result into that kept result, merging its nested elements through a
 * stack of merge targets that follows the traversal's visit and leaving calls. Only rows that are
 * next to each other are folded, so rows for one root must arrive together. objectRegistry, read
 * and written through getObject and putObject, is per-instance state keyed by class and id.
 */
package com.melnodor.commons.hibernate;

import com.melnodor.commons.data.EntityMapping;
import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.reflection.ClassUtils;
import com.melnodor.commons.reflection.FieldUtils;
import com.melnodor.commons.reflection.NodeType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.ArrayUtils;
import org.hibernate.transform.ResultTransformer;

public class AliasToBeanGraphResultTransformer implements ResultTransformer
{
	/**
	 * Instantiated once per tuple and used as the start of every alias path.
	 */
	private Class<?> rootClass;
	
	public AliasToBeanGraphResultTransformer(Class<?> rootClass)
	{
		this.rootClass = rootClass;
	}
	
	/**
	 * Outer key is a class, inner key an id. putObject keys by the object's runtime class, so
	 * getObject finds it only when given that exact class.
	 */
	private HashMap<Class<? extends Identifiable>, Map<Serializable, Identifiable>> objectRegistry = new HashMap<Class<? extends Identifiable>, Map<Serializable, Identifiable>>();
	
	/**
	 * Returns null both when the class has no entry and when the id is absent. The cast to T is
	 * unchecked.
	 */
	public <T extends Identifiable> T getObject(Class<T> clazz, Serializable identifier)
	{
		Map<Serializable, Identifiable> set = objectRegistry.get(clazz);
		
		if(set == null)
		{
			return null;
		}
		
		return (T) set.get(identifier);
	}
	
	public <T extends Identifiable> void putObject(T object)
	{
		Class clazz = object.getClass();
		
		Map<Serializable, Identifiable> set = objectRegistry.get(clazz);
		
		if(set == null)
		{
			set = new HashMap<Serializable, Identifiable>();
			
			objectRegistry.put(clazz, set);
		}
		
		// A second object with the same class and id replaces the first.
		set.put(object.getId(), object);
	}
	
	/**
	 * A tuple carries one value per alias, so every map this transformer builds keeps its element
	 * under this single key 0.
	 */
	private static final Integer SINGLE_OBJECT_KEY = 0;
	
	/**
	 * aliases[i] is the dotted path for tuple[i], so aliases must be at least as long as tuple.
	 */
	public Object transformTuple(Object[] tuple, String[] aliases)
	{
		final Object entity = ClassUtils.newInstanceOfClass(rootClass);
						
		for (int i = 0; i < tuple.length; i++)
		{
			String alias = aliases[i];
			
			final Object value = tuple[i];		
			
			FieldUtils.traversePathInClassGraph(rootClass, alias, new FieldUtils.FieldTypeVisitor()
			{
				// Cursor of the walk. A new visitor is made per alias, so every path restarts at
				// the root entity and moves down one node each time visit returns true.
				Object targetObject = entity;
				
				@Override
				public boolean visit(String path, Class<?> elementType, NodeType nodeType)
				{
					Field targetField = FieldUtils.getField(targetObject.getClass(), path);
					
					if (nodeType == NodeType.ValueType)
					{	
						// A null headed for a primitive field is skipped, leaving its default.
						// Primitives are always overwritten, while reference fields are set only
						// while still null, so if two aliases reach the same field the first value
						// stays.
						if(!(value == null && targetField.getType().isPrimitive()))
						{
							if(targetField.getType().isPrimitive())
							{
								FieldUtils.setFieldValue(targetObject, targetField, value);	
							}
							else
							{
								Object test = FieldUtils.getFieldValue(targetObject, targetField);
								
								if(test == null)
								{
									FieldUtils.setFieldValue(targetObject, targetField, value);
								}									
							}						
						}
						
						// Leaf reached: returning false ends the walk for this alias.
						return false;
					}
					
					if(nodeType == NodeType.Object)
					{
						Object nestedBean = FieldUtils.getFieldValue(targetObject, targetField);
						
						// A missing nested bean is made only when the field's declared type
						// carries @EntityMapping. It is built from elementType and becomes the new
						// cursor, so later segments of the path fill it.
						if(nestedBean == null)
						{
							EntityMapping mapping = targetField.getType().getAnnotation(EntityMapping.class);
							
							if(mapping == null)
							{
								throw new RuntimeException("Nested element has no entity mapping: " + targetField.getName());
							}
							
							Object newNestedBean = ClassUtils.newInstanceOfClass(elementType);
							
							FieldUtils.setFieldValue(targetObject, targetField, newNestedBean);
								
							targetObject = newNestedBean;
						}
						else
						{	
							targetObject = nestedBean;
						}	
						
						return true;
					}
					
					// Reached only for container nodes (collection, map, array); Object and
					// ValueType nodes returned above.
					Object container = FieldUtils.getFieldValue(targetObject, targetField);
					
					if(container == null)
					{
						switch(nodeType)
						{
							case Collection:
							{
								// Collections and maps are built from the field's declared type,
								// not from elementType.
								container = ClassUtils.newInstanceOfClass(targetField.getType());
								
								FieldUtils.setFieldValue(targetObject, targetField, container);
							}
							break;
							
							case Map:
							{
								container = ClassUtils.newInstanceOfClass(targetField.getType());
								
								FieldUtils.setFieldValue(targetObject, targetField, container);
							}
							break;
							
							case Array:
							{
								// A null value gives a zero-length array, so a later non-null
								// value must grow it (see below).
								Object[] array;
								
								if(value != null)
								{
									array = new Object[1];
								}
								else
								{
									array = new Object[0];
								}
								
								container = array;
								
								FieldUtils.setFieldValue(targetObject, targetField, container);
							}
							break;
						}
					}
					
					boolean isValueType = FieldUtils.isValueType(elementType);
					
					// With a null value the container stays empty and the walk stops at 509, so
					// nothing below this node is created.
					if(value != null)
					{
						Object nestedElement = null;
						
						switch(nodeType)
						{
							case Collection:
							{
								Collection collection = (Collection)container;
								
								if(isValueType)
								{
									collection.add(value);
								}
								else
								{
									// The first existing element is reused, so several aliases of
									// one row fill a single nested object. Example: aliases
									// orders.id and orders.total put both values into one order in
									// the collection.
									if(collection.size() > 0)
									{
										nestedElement = collection.iterator().next();
									}
									else
									{
										nestedElement = ClassUtils.newInstanceOfClass(elementType);
									
										collection.add(nestedElement);
									}											
								}
							}
							break;
							
							case Map:
							{
								Map map = (Map) container;
								
								if(isValueType)
								{
									// Value-type maps hold the value under key 0; a second alias
									// to the same map overwrites it.
									map.put(SINGLE_OBJECT_KEY, value);
								}
								else
								{
									if(map.size() > 0)
									{
										nestedElement = map.get(SINGLE_OBJECT_KEY);
									}
									else
									{
										nestedElement = ClassUtils.newInstanceOfClass(elementType);
										
										map.put(SINGLE_OBJECT_KEY, nestedElement);
									}		
								}		
							}
							break;
							
							case Array:
							{
								Object[] array = (Object[])container;
								
								// An earlier null value of this array left it with no slot
								if(array.length == 0)
								{
									array = new Object[1];
									
									FieldUtils.setFieldValue(targetObject, targetField, array);
								}
								
								if(isValueType)
								{
									array[0] = value;
								}
								else
								{
									nestedElement = ClassUtils.newInstanceOfClass(elementType);
							
									array[0] = nestedElement;
								}		
							}
							break;
						}
						
						// Value types end the walk; otherwise the cursor moves into the nested
						// element so the rest of the path fills it.
						if(isValueType)
						{
							return false;
						}
						else
						{
							targetObject = nestedElement;
							
							return true;
						}
					}
					
					return false;
				}
			});
		}
				
		return entity;
	}
	
	public List transformList(List collection)
	{
		return transformCollection(collection);
	}
		
	/**
	 * Identifier fields are taken from the first element's class, and every later element must
	 * have exactly that class or a RuntimeException is thrown. An empty input returns an empty
	 * list.
	 */
	protected List transformCollection(Collection collection)
	{
		Field[] uniqueFields = null;
		
		ArrayList<Object> uniqueResults = new ArrayList<Object>();

		for (Object currResult : collection)
		{
			if(uniqueFields == null)
			{
				uniqueFields = FieldUtils.getIdentifierFieldsForClass(currResult.getClass());
				
				if(uniqueFields.length == 0)
				{
					throw new RuntimeException("Target entity for transformation has no identifier field mapping defined");
				}
			}
			
			Object lastResult = null;
			
			if(uniqueResults.size() > 0)
			{
				lastResult = uniqueResults.get(uniqueResults.size() - 1);
			}
			
			// Only true for the first element, which is always kept.
			if(lastResult == null)
			{
				uniqueResults.add(currResult);
			}
			else 
			{
				if(!lastResult.getClass().equals(currResult.getClass()))
				{
					throw new RuntimeException(String.format("Unable to process root result elements of different types: %s <> %s", lastResult.getClass().getName(), currResult.getClass().getName()));
				}
				
				Object lastUnique[] = FieldUtils.getFieldValues(lastResult, uniqueFields);
				
				Object currUnique[] = FieldUtils.getFieldValues(currResult, uniqueFields);
						
				// Different ids start a new root. Equal ids merge currResult into lastResult and
				// then drop it. Example: rows for roots 1, 1, 2 give two results, the first
				// holding the nested elements of both rows for root 1.
				if(!ArrayUtils.isEquals(lastUnique, currUnique))
				{
					uniqueResults.add(currResult);
				}
				else
				{	
					// Top of stack is the node in lastResult that matches the node currently
					// visited in currResult. visit pushes for Array nodes, for Object nodes with a
					// field, and for a Collection only when a matching element is found. leaving
					// pops for every type except ValueType and Collection. An Object node with a
					// null nodeField pushes nothing but is still popped on leaving, and that pop
					// is what can balance the push made by a Collection match.
					final Stack targetEntityStack = new Stack();
					
					targetEntityStack.push(lastResult);
					
					//now traverse graph copying in values that are missing
					
					FieldUtils.traverseObjectGraph(currResult, new FieldUtils.NodeVisitor()
					{
						@Override
						public boolean visit(String nodePath, Object nodeObject, Field nodeField, Object nodeValue, NodeType nodeType)
						{	
							Object targetEntity = targetEntityStack.peek();
							
							switch(nodeType)
							{
								case Collection:
								{
									Collection toMerge = (Collection)nodeValue;
									
									// Returning false skips the children, so nothing is pushed for
									// an empty collection.
									if(toMerge.isEmpty())
									{
										return false;
									}
									
									// Only the first element is merged, since a collection built
									// from one row holds its element first.
									Object srcObj = toMerge.iterator().next();
									
									Collection targetCollection = (Collection)FieldUtils.getFieldValue(targetEntity, nodeField);
									
									// Value elements are added only if absent, so the same value
									// from repeated rows appears once.
									if(FieldUtils.isValueType(srcObj.getClass()))
									{
										if(!targetCollection.contains(srcObj))
										{
											targetCollection.add(srcObj);
										}
										
										return false;
									}
									
									// Into an empty target collection the source element is added
									// whole, with no need to descend.
									if(targetCollection.size() == 0)
									{
										targetCollection.add(srcObj);
										
										return false;
									}
									
									boolean found = false;
									
									Field[] idFields = FieldUtils.getIdentifierFieldsForClass(toMerge.iterator().next().getClass());
									
									for(Object destObj : targetCollection)
									{
										Object srcIds[] = FieldUtils.getFieldValues(srcObj, idFields);
										
										Object dstIds[] = FieldUtils.getFieldValues(destObj, idFields);
										
										if(ArrayUtils.isEquals(srcIds, dstIds))
										{
											found = true;
											
											// The matching element becomes the merge target for
											// the children of this node.
											targetEntityStack.push(destObj);
											
											break;
										}
									}
									
									// An element with new ids is added whole, and returning false
									// keeps its children from being merged again.
									if(!found)
									{
										targetCollection.add(srcObj);
										
										return false;
									}
									
								}
								break;
								
								case Array:
								{
									Object[] toMerge = (Object[])nodeValue;
									
									if(toMerge.length > 0)
									{								
										Object srcObj =toMerge[0];
										
										Object targetArray[] = (Object[])FieldUtils.getFieldValue(targetEntity, nodeField);
										
										// An empty target array is replaced by the source array,
										// and srcObj is pushed so its children are visited against
										// itself.
										if(targetArray.length == 0)
										{
											FieldUtils.setFieldValue(targetEntity, nodeField, toMerge);
											
											targetEntityStack.push(srcObj);
											
											break;
										}
										
										boolean found = false;
										
										Field[] idFields = FieldUtils.getIdentifierFieldsForClass(srcObj.getClass());											
										
										for(Object destObj : targetArray)
										{
											Object srcIds[] = FieldUtils.getFieldValues(srcObj, idFields);
											
											Object dstIds[] = FieldUtils.getFieldValues(destObj, idFields);
											
											if(ArrayUtils.isEquals(srcIds, dstIds))
											{
												found = true;
												
												targetEntityStack.push(destObj);
												
												break;
											}											
										}
										
										if(!found)
										{
											// No match: the array is grown by one slot holding
											// srcObj. Example: a target of length 2 becomes length
											// 3 with srcObj last.
											Object newArray[] = new Object[targetArray.length + 1];
											
											System.arraycopy(targetArray, 0, newArray, 0, targetArray.length);
											
											newArray[newArray.length - 1] = srcObj;
											
											FieldUtils.setFieldValue(targetEntity, nodeField, newArray);
											
											//recurse all children for merge
											targetEntityStack.push(srcObj);
										}								
									}
									else
									{
										// Nothing to merge, but leaving pops once for the array
										targetEntityStack.push(targetEntity);
									}
								}
								break;
								
								case Object:
									
									// A node without a field pushes nothing here (see the stack
									// note above).
									if(nodeField != null)
									{
										Object newTarget = FieldUtils.getFieldValue(targetEntity, nodeField);
										
										//push the nested object as the new merge target
										targetEntityStack.push(newTarget);
									}
									
								break;
							}
							
							
							return true;
						}

						@Override
						public void leaving(String nodePath, Object nodeObject, Field nodeField, Object nodeValue, NodeType nodeType)
						{
							// Popping restores the parent's merge target once a subtree is
							// finished.
							if(nodeType != NodeType.ValueType && nodeType != NodeType.Collection)
							{
								targetEntityStack.pop();
							}							
						}						
					});
					
				}
			}
		}

		// Kept roots in their input order.
		return uniqueResults;
	}
}

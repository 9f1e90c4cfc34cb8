/*
 * Copies the values of a bean annotated with EntityMapping and FieldMapping onto a domain entity,
 * creating, loading or updating the entity and the entities it references. createEntity and
 * updateEntity flatten the bean with FieldUtils.mapBeanData, merge the global handlers with the
 * per-call ones, and hand off to _buildEntity. _buildEntity recurses into nested bean maps. For
 * each mapped field, _buildEntity walks the entity's class graph along the mapped path, and a
 * visitor sets plain values, swaps references by ID, or reconciles collections. Every change is
 * reported to each handler. afterPropertiesSet must run before any build so the built-in handlers
 * are registered and every global handler has the entity manager.
 */
package com.melnodor.commons.data;

import com.melnodor.commons.collections.ListUtils;
import com.melnodor.commons.dao.DaoUtils;
import com.melnodor.commons.dao.DataNotFoundException;
import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.dao.Predicate;
import com.melnodor.commons.data.handlers.AuditedEntityHandler;
import com.melnodor.commons.data.handlers.BiDirectionalAssociationHandler;
import com.melnodor.commons.data.handlers.EntityModificationTracker;
import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.reflection.ClassUtils;
import com.melnodor.commons.reflection.FieldUtils;
import com.melnodor.commons.reflection.NodeType;
import com.melnodor.commons.security.ISecurityProvider;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Builder for entities. Applies the values of a mapped bean object to a domain entity.
 */
public class EntityBuilder implements IEntityBuilder, InitializingBean, ApplicationContextAware {

	private Logger logger = LoggerFactory.getLogger(EntityBuilder.class);

	@Autowired
	IEntityManager entityManager;

	/**
	 * Keyed by the FieldMapping.transformer() name. When a name is missing here, _buildEntity
	 * instantiates the transformer by class name on every use and does not store it in this map.
	 */
	Map<String, IFieldValueTransformer> transformers = new HashMap<>();

	/**
	 * Global handlers that run before any per-call handlers. setEntityHandlers appends to this
	 * list and afterPropertiesSet appends two more, so nothing here is ever replaced.
	 */
	List<IEntityHandler> entityHandlers = new ArrayList<>();

	private ApplicationContext applicationContext;

	/**
	 * Getter for field value transformers
	 *
	 * @return map of field transformers
	 */
	public Map<String, IFieldValueTransformer> getTransformers() {
		return transformers;
	}

	/**
	 * Setter for field value transformers. Keys should correspond to available values for $FieldMapping.transformer(), their
	 * values will be applied in place of the passed in value
	 *
	 * @param transformers
	 */
	public void setTransformers(Map<String, IFieldValueTransformer> transformers) {
		this.transformers = transformers;
	}

	/**
	 * Setter for entity handlers. These should be one-off handlers, or handlers that should be applied on a global basis. When
	 * those entity handlers were beans in the bean factory you can use Spring inject them like this: <code>
	 * <p/>
	 * &lt;beans&gt; &lt;util:list id="myEntityHandlers"&gt; &lt;ref bean="myPostSaveService"/&gt; &lt;/util:list&gt;
	 * <p/>
	 * &lt;bean id="myEntityBuilder"
	 * class="x.y.z.MyCustomEntityBuilder"&gt; &lt;property name="entityHandlers" ref="myEntityHandlers" /&gt; &lt;/bean&gt;
	 * &lt;/beans&gt; </code>
	 *
	 * @param entityHandlers
	 */
	public void setEntityHandlers(IEntityHandler[] entityHandlers) {
		// Appends rather than replaces, so calling this twice registers both arrays, and
		// duplicates are kept.
		this.entityHandlers.addAll(Arrays.asList(entityHandlers));
	}

	/**
	 * Relies on the application context having been set first, which Spring does for
	 * ApplicationContextAware beans before calling afterPropertiesSet. getBean fails if no single
	 * ISecurityProvider bean exists.
	 */
	public void afterPropertiesSet() throws Exception {
		ISecurityProvider securityProvider = applicationContext.getBean(ISecurityProvider.class);
		AuditedEntityHandler auditedEntityHandler = new AuditedEntityHandler();
		auditedEntityHandler.setSecurityProvider(securityProvider);
		entityHandlers.add(auditedEntityHandler);
		entityHandlers.add(new BiDirectionalAssociationHandler());
		// Runs after the built-in handlers are added so they also get the entity manager. Handlers
		// passed per call to createEntity or updateEntity never pass through here.
		for (IEntityHandler entityHandler : entityHandlers) {
			entityHandler.setEntityManager(entityManager);
		}
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Builds with no context, so any field restricted to groups is skipped.
	 */
	@Override
	public Identifiable createEntity(Object bean, IEntityHandler... handlers) {
		return createEntity(bean, null, handlers);
	}

	/**
	 * The root entity is created or loaded by _buildEntity depending on whether the bean carries
	 * an ID. Handlers hear entityCreated only after the whole graph, nested entities included, has
	 * been built.
	 */
	@Override
	public Identifiable createEntity(Object bean, String context, IEntityHandler... handlers) {
		@SuppressWarnings({"unchecked"})
		Map<String, Object> valueMap = FieldUtils.mapBeanData(bean);
		List<IEntityHandler> combined = new ArrayList<>();
		combined.addAll(entityHandlers);
		combined.addAll(Arrays.asList(handlers));
		Identifiable entity = _buildEntity(null, valueMap, context, null,
				combined.toArray(new IEntityHandler[combined.size()]));

		for (IEntityHandler handler : combined) {
			handler.entityCreated(entity);
		}

		return entity;
	}

	/**
	 * Applies the bean to an existing entity with no context, so fields restricted to groups are
	 * left untouched.
	 */
	@Override
	public void updateEntity(Identifiable entity, Object bean, IEntityHandler... handlers) {
		updateEntity(entity, bean, null, handlers);
	}

	@Override
	public void updateEntity(Identifiable entity, Object bean, String context, IEntityHandler... handlers) {
		@SuppressWarnings({"unchecked"})
		Map<String, Object> valueMap = FieldUtils.mapBeanData(bean);

		List<IEntityHandler> combined = new ArrayList<>();
		combined.addAll(entityHandlers);
		combined.addAll(Arrays.asList(handlers));

		// The tracker is appended last, so during the build it receives every callback after the
		// other handlers. entityUpdated is sent only when it reports a modification; the tracker
		// itself also receives entityUpdated.
		EntityModificationTracker modificationTracker = new EntityModificationTracker();
		combined.add(modificationTracker);

		_buildEntity(entity, valueMap, context,
				null, combined.toArray(new IEntityHandler[combined.size()]));

		if (modificationTracker.isModificationDetected()) {
			for (IEntityHandler handler : combined) {
				handler.entityUpdated(entity);
			}
		}
	}

	/**
	 * @param entity             entity to build or update
	 * @param valueMap           map of values from bean object representing entity
	 * @param context            build context
	 * @param mappedEntityType   entity mapping override for entity that will be built/updated.
	 * @param handlers
	 * @return built/updated entity instance
	 */
	private Identifiable _buildEntity(Identifiable entity, Map<String, Object> valueMap, final String context,
									  final Class<? extends Identifiable> mappedEntityType, final IEntityHandler... handlers) {

		// Relies on mapBeanData storing the bean's class under the "class" key. Nested bean maps
		// are read the same way further down.
		@SuppressWarnings("unchecked")
		Class<Object> beanClass = (Class<Object>) valueMap.get("class");

		EntityMapping entityMapping = beanClass.getAnnotation(EntityMapping.class);

		if (entityMapping == null) {
			throw new RuntimeException(String.format("No entity mapping available for class %s, can't convert bean data to entity",
					beanClass.getName()));
		}

		// A type passed in from a field-level mappedClass, or from a resolved nested mapping,
		// takes precedence over the class named on the bean's EntityMapping.
		Class<? extends Identifiable> mappedEntityClass;
		if (mappedEntityType != null) {
			logger.debug("Using entity mapping override from field level: {}", mappedEntityType.getName());
			mappedEntityClass = mappedEntityType;
		} else {
			mappedEntityClass = ClassUtils.getClassForNameAndContract(Identifiable.class,
					entityMapping.value());
		}

		Field idField = getIdFieldForMappedBean(beanClass);

		// Stays false for updates and for loaded entities, which is what makes read-only fields
		// apply only to freshly instantiated entities.
		boolean created = false;
		if (entity == null) {
			Serializable id = null;
			if (idField != null) {
				id = (Serializable) valueMap.get(idField.getName());
			}

			// With no ID field or a null ID a new instance is made. Otherwise the entity is loaded
			// and every handler gets entityLoaded. When an entity is passed in, neither happens.
			if (id == null) {
				logger.debug("Creating new instance of {}", mappedEntityClass.getName());
				entity = newEntity(mappedEntityClass);
				created = true;
			} else {
				logger.debug("Loading existing instance of {} with ID {}", mappedEntityClass.getName(), id);
				entity = loadEntity(mappedEntityClass, id);

				for (IEntityHandler handler : handlers) {
					handler.entityLoaded(entity);
				}
			}
		}

		Field[] mappedBeanFields = FieldUtils.getFieldsWithAnnotation(beanClass, FieldMapping.class);

		for (Field mappedField : mappedBeanFields) {
			final FieldMapping beanMapping = mappedField.getAnnotation(FieldMapping.class);

			// we already have the ID, don't apply it
			if (idField != null && idField.equals(mappedField)) {
				continue;
			}

			// if read-only field, then skip it, unless the entity is new
			if (beanMapping.readOnly() && !created) {
				logger.debug("Skipping read-only field {}", mappedField.getName());
				continue;
			}

			// if groups are set, then check context
			if (StringUtils.isNotEmpty(beanMapping.groups()[0]) && !ArrayUtils.contains(beanMapping.groups(), context)) {
				logger.debug("Skipping update of field {}, does not match context {} ", mappedField.getName(), context);
				continue;
			}

			// path to the entity field, defaults to the bean field name
			final String pathToMappedField = StringUtils.isBlank(beanMapping.value()) ? mappedField.getName()
					: beanMapping.value();

			final Object exportedValue = valueMap.get(mappedField.getName());
			final Object valueToApply = exportedValue;
			// Without ignoreNull, a null still reaches the visitor and can clear values,
			// references or collections.
			if (exportedValue == null && beanMapping.ignoreNull()) {
				logger.debug("Ignoring null value for field {}", mappedField.getName());
				continue;
			}

			// Starts with the root entity. The Collection branch pushes a collection of plain IDs,
			// so the identifier branch under ValueType can find the owning entity at size minus 2.
			final Stack<Object> entities = new Stack<Object>();
			entities.push(entity);

			// One-element arrays let the anonymous visitor record, at the Collection node, the
			// element type and field name later read by the ValueType identifier branch.
			final Class[] componentType = new Class[1];
			// The collection field that an id collection is applied to, named to the handlers.
			final String[] collectionPath = new String[1];

			// The visitor returns false once this field has been fully handled at the current
			// node, and true otherwise.
			FieldUtils.traversePathInClassGraph(entity.getClass(), pathToMappedField, new FieldUtils.FieldTypeVisitor() {
				public boolean visit(String path, Class<?> elementType, NodeType nodeType) {
					Object peek = entities.peek();
					switch (nodeType) {
						case ValueType: {
							// Reached after the Collection branch pushed a collection, so peek is
							// that collection and the value is a collection of IDs. The matching
							// entities are loaded with one isIn("id", ids) query. An empty or null
							// ID list yields an empty target, so every current member is
							// unassigned.
							if (beanMapping.identifier()) {
								Collection<Identifiable> currNestedEntities = (Collection<Identifiable>) peek;
								Collection<Serializable> ids = (Collection<Serializable>) valueToApply;
								List<Identifiable> newNestedEntities = null;
								if (CollectionUtils.isNotEmpty(ids)) {
									newNestedEntities = entityManager.findAllByPredicate(componentType[0],
											Predicate.isIn("id", ids));
									for (IEntityHandler handler : handlers) {
										handler.entitiesLoaded(newNestedEntities);
									}
								} else {
									newNestedEntities = Collections.emptyList();
								}

								List<Identifiable> currentList = new ArrayList<Identifiable>(currNestedEntities);
								List<Identifiable> removedEntities = ListUtils.complement(currentList,
										newNestedEntities);
								List<Identifiable> addedEntities = ListUtils.complement(newNestedEntities,
										currentList);

								// No difference means no events and the collection is left as it
								// is.
								if (removedEntities.size() <= 0 && addedEntities.size() <= 0) {
									break;
								}

								if (entities.size() < 2) {
									throw new RuntimeException("Invalid entity stack state: size < 2");
								}

								// The element below the pushed collection is the entity that owns
								// it.
								Object parent = entities.get(entities.size() - 2);
								ClassUtils.assertIsInstanceOf(parent, Identifiable.class, "Parent object is not identifiable");

								// Unassignment is reported while the collection still holds its
								// old members and assignment after it holds the new ones. The
								// collection is refilled in place, so the entity keeps the same
								// collection object.
								if (removedEntities.size() > 0) {
									for (IEntityHandler handler : handlers) {
										handler.entitiesUnassignedFromParent((Identifiable) parent, collectionPath[0],
												removedEntities);
									}
								}

								currNestedEntities.clear();
								currNestedEntities.addAll(newNestedEntities);

								if (addedEntities.size() > 0) {
									for (IEntityHandler handler : handlers) {
										handler.entitiesAssignedToParent((Identifiable) parent, collectionPath[0], addedEntities);
									}
								}
								break;
							}

							Field entityField = FieldUtils.getField(peek.getClass(), path);
							Object finalValue = exportedValue;

							// if a transformer is specified, transform the value
							if (!beanMapping.transformer().equals("")) {
								IFieldValueTransformer transformer = transformers.get(beanMapping.transformer());
								if (transformer == null) {
									logger.warn("Transformer not available: " + beanMapping.transformer());
									@SuppressWarnings({"unchecked"})
									Class<? extends IFieldValueTransformer> transformerType = ClassUtils.getClassForNameAndContract(IFieldValueTransformer.class, beanMapping.transformer());
									transformer = ClassUtils.newInstanceOfClass(transformerType);
								}

								finalValue = transformer.transformFieldValue(exportedValue);
							}

							// assign the value to the entity field
							ClassUtils.assertIsInstanceOf(peek, Identifiable.class,
									"Can't assign value type to non-identifiable parent of type %s");

							// The null-safe comparison means the field is written, and handlers
							// are told with the old and new values, only when the value really
							// changes.
							Object before = FieldUtils.getFieldValue(peek, entityField);
							if (!ObjectUtils.equals(before, finalValue)) {
								FieldUtils.setFieldValue(peek, entityField, finalValue);

								for (IEntityHandler handler : handlers) {
									handler.entityFieldValueApplied((Identifiable) peek, path, before, finalValue);
								}
							}

							break;
						}
						case Object: {
							boolean shouldTraverseField = true;
							// For an identifier mapping the depth decides whether this node is the
							// reference to set. With "owner.id", dotCount is 1 and the stack depth
							// is 1, so 1 < 1 is false and owner is set by ID here.
							if (beanMapping.identifier()) {
								int depth = entities.size();
								int dotCount = StringUtils.countMatches(pathToMappedField, ".");
								shouldTraverseField = (depth < dotCount);
							}

							if (!shouldTraverseField) {
								Identifiable currValue = (Identifiable) FieldUtils.getFieldValue(peek, path);
								// A null ID clears an existing reference. A non-null one triggers
								// a load by ID only when it differs from the current reference's
								// ID.
								if (valueToApply == null) {
									if (currValue != null) {
										FieldUtils.setFieldValue(peek, path, null);

										for (IEntityHandler handler : handlers) {
											handler.entityUnassignedFromParent((Identifiable) peek, path, currValue);
										}
									}
								} else {
									Serializable id = (Serializable) valueToApply;
									if (currValue == null || !currValue.getId().equals(id)) {
										Identifiable newValue = (Identifiable) entityManager.findById(elementType, id);
										FieldUtils.setFieldValue(peek, path, newValue);

										for (IEntityHandler handler : handlers) {
											handler.entityAssignedToParent((Identifiable) peek, path, newValue);
										}
									}
								}
								return false;
							}

							// A null nested bean leaves the current reference in place rather than
							// clearing it.
							if (valueToApply == null) {
								logger.debug("Null input value for nested entity.");
								return false;
							}

							if (!Identifiable.class.isAssignableFrom(peek.getClass())) {
								throw new RuntimeException("Can't assign entity to parent of type " + peek.getClass());
							}

							EntityMapping nestedMapping = null;
							Class<? extends Identifiable> entityClassOverride = null;

							if (StringUtils.isNotBlank(beanMapping.mappedClass())) {
								entityClassOverride = ClassUtils.getClassForNameAndContract(Identifiable.class,
										beanMapping.mappedClass());
							}

							Field idMappingField = null;
							// A nested bean arrives as its own value map, and the ID field and
							// EntityMapping of its class drive the steps below.
							if (Map.class.isAssignableFrom(valueToApply.getClass())) {
								Class beanClass = (Class) ((Map) valueToApply).get("class");
								idMappingField = getIdFieldForMappedBean(beanClass);
								nestedMapping = (EntityMapping) beanClass.getAnnotation(EntityMapping.class);
							}

							Serializable beanId = (Serializable) ((Map) valueToApply).get(idMappingField.getName());
							boolean isEntityMatch = false;

							// Counts as a match only when the current reference and the nested
							// bean have the same non-null ID.
							Identifiable nestedEntity = (Identifiable) FieldUtils.getFieldValue(peek, path);
							if (nestedEntity != null) {
								if (beanId != null) {
									Serializable entityId = nestedEntity.getId();
									isEntityMatch = (entityId != null && entityId.equals(beanId));
								} else {
									isEntityMatch = false;
								}
							}

							// A match is updated in place and is not reassigned. If the field is
							// lazily loaded, handlers also get entityLoaded for it.
							if (isEntityMatch) {
								_buildEntity(nestedEntity, (Map<String, Object>) valueToApply, context, entityClassOverride,
										handlers);
								if (DaoUtils.isFieldLazyLoaded(peek.getClass(), path)) {
									for (IEntityHandler handler : handlers) {
										handler.entityLoaded(nestedEntity);
									}
								}
								break;
							}

							// Without an ID a new entity is built only when autoCreate is set.
							// Otherwise nestedEntity keeps the value already in the field, and
							// that value is written back below.
							if (beanId == null) {
								if (beanMapping.autoCreate()) {
									nestedEntity = _buildEntity(null, (Map<String, Object>) valueToApply, context,
											entityClassOverride, handlers);

									for (IEntityHandler handler : handlers) {
										handler.entityCreated(nestedEntity);
									}
								}
							} else {
								// An ID that differs from the current reference loads that entity
								// and applies the nested values to it. An unknown ID becomes a
								// RuntimeException.
								Class<? extends Identifiable> mappedEntityClass;
								if (entityClassOverride != null) {
									mappedEntityClass = entityClassOverride;
								} else {
									mappedEntityClass = ClassUtils.getClassForNameAndContract(Identifiable.class,
											nestedMapping.value());
								}

								try {
									nestedEntity = entityManager.findById(mappedEntityClass, beanId);
									_buildEntity(nestedEntity, (Map<String, Object>) valueToApply, context, mappedEntityClass,
											handlers);
								} catch (DataNotFoundException e) {
									throw new RuntimeException(String.format("Could not find entity of type %s and id %s",
											mappedEntityClass.getName(), beanId));
								}
							}

							FieldUtils.setFieldValue(peek, path, nestedEntity);

							for (IEntityHandler handler : handlers) {
								handler.entityAssignedToParent((Identifiable) peek, path, nestedEntity);
							}

							break;
						}
						case Collection: {
							// A null value is allowed here and is treated as an empty list further
							// down.
							if (valueToApply != null) {
								ClassUtils.assertIsInstanceOf(valueToApply, Collection.class,
										"Can't apply non-collection values to collection of nested entities: %s", path);
							}

							Field collectionField = FieldUtils.getField(peek.getClass(), path);
							Collection<Identifiable> nestedEntities;
							nestedEntities = (Collection<Identifiable>) FieldUtils.getFieldValue(peek, path);

							// A null collection field is replaced by a new instance of the field's
							// declared type, so later steps always have a collection to change.
							if (nestedEntities == null) {
								Class collectionType = collectionField.getType();
								nestedEntities = ClassUtils.newInstanceOfClass((Class<Collection<Identifiable>>) collectionType);
								FieldUtils.setFieldValue(peek, path, nestedEntities);
							}

							EntityMapping nestedMapping = null;
							Class<? extends Identifiable> entityClassOverride = null;

							if (StringUtils.isNotBlank(beanMapping.mappedClass())) {
								entityClassOverride = ClassUtils.getClassForNameAndContract(Identifiable.class,
										beanMapping.mappedClass());
							}

							Field idMappingField = null;

							// bean metadata is taken from the first element of the collection
							Collection valuesToApply = (Collection) valueToApply;
							if (CollectionUtils.isNotEmpty(valuesToApply)) {
								Object first = valuesToApply.iterator().next();
								if (Map.class.isAssignableFrom(first.getClass())) {
									Map sample = (Map) valuesToApply.iterator().next();
									Class beanClass = (Class) sample.get("class");
									idMappingField = getIdFieldForMappedBean(beanClass);
									nestedMapping = (EntityMapping) beanClass.getAnnotation(EntityMapping.class);
								}
							}

							// Without a mapping or override, the elements are plain values such as
							// IDs. A non-empty list pushes the collection and lets the walk
							// continue to the identifier segment. An empty or null list clears the
							// current members and reports them as unassigned.
							if (nestedMapping == null && entityClassOverride == null) {
								if (CollectionUtils.isNotEmpty(valuesToApply)) {
									entities.push(nestedEntities);
									componentType[0] = elementType;
									collectionPath[0] = path;
									break;
								} else if (!nestedEntities.isEmpty()) {
									List<Identifiable> removedEntities = new ArrayList<>(nestedEntities);
									nestedEntities.clear();
									for (IEntityHandler handler : handlers) {
										handler.entitiesUnassignedFromParent((Identifiable) peek, path, removedEntities);
									}
								}
								return false;
							}

							// Reconciles by ID. With current IDs {1, 2} and incoming [{id 2}, {id
							// 5}, {no id}], 2 is updated in place, 5 is loaded and added, a new
							// entity is built and added, and 1 is removed.
							ArrayList<Identifiable> addedEntities = new ArrayList<Identifiable>();
							ArrayList<Identifiable> removedEntities = new ArrayList<Identifiable>();
							Set<Serializable> idSet = new HashSet<Serializable>();

							// A null incoming list behaves like an empty one, so every current
							// member ends up in removedEntities.
							for (Object nestedBean : valuesToApply == null ? Collections.emptyList() : valuesToApply) {
								Map nestedMap = (Map) nestedBean;

								Serializable beanId = (Serializable) nestedMap.get(idMappingField.getName());
								if (beanId == null) {
									Identifiable nestedEntity = _buildEntity(null, (Map<String, Object>) nestedBean, context,
											entityClassOverride, handlers);
									addedEntities.add(nestedEntity);
								} else {
									// idSet keeps the incoming IDs so the removal pass below can
									// tell which current members survive.
									idSet.add(beanId);

									boolean foundMatch = false;
									for (Identifiable nestedEntity : nestedEntities) {
										if (nestedEntity.getId().equals(beanId)) {
											_buildEntity(nestedEntity, nestedMap, context, entityClassOverride, handlers);
											foundMatch = true;
											break;
										}
									}

									if (!foundMatch) {
										Class<? extends Identifiable> mappedEntityClass;
										if (entityClassOverride != null) {
											mappedEntityClass = entityClassOverride;
										} else {
											mappedEntityClass = ClassUtils.getClassForNameAndContract(Identifiable.class,
													nestedMapping.value());
										}

										try {
											Identifiable addedEntity = entityManager.findById(mappedEntityClass, beanId);
											_buildEntity(addedEntity, nestedMap, context, mappedEntityClass, handlers);
											addedEntities.add(addedEntity);
										} catch (DataNotFoundException e) {
											throw new RuntimeException(String.format(
													"Could not find entity of type %s and id %s", mappedEntityClass.getName(),
													beanId));
										}
									}
								}
							}

							// Runs before the added entities join the collection, so newly built
							// entities without IDs are never counted as removed.
							for (Identifiable nestedEntity : nestedEntities) {
								if (!idSet.contains(nestedEntity.getId())) {
									removedEntities.add(nestedEntity);
								}
							}

							// Additions are applied and reported before removals.
							if (addedEntities.size() > 0) {
								nestedEntities.addAll(addedEntities);
								for (IEntityHandler handler : handlers) {
									handler.entitiesAssignedToParent((Identifiable) peek, path, addedEntities);
								}
							}

							if (removedEntities.size() > 0) {
								nestedEntities.removeAll(removedEntities);
								for (IEntityHandler handler : handlers) {
									handler.entitiesUnassignedFromParent((Identifiable) peek, path, removedEntities);
								}
							}

							break;
						}
					}

					return true;
				}
			});
		}

		// For updates this is the instance that was passed in, changed in place.
		return entity;
	}

	/**
	 * Get the ID field for a mapped bean
	 *
	 * @param beanClass bean to find id mapping for
	 */
	private Field getIdFieldForMappedBean(Class beanClass) {
		// Returns the first identifier field whose mapping value has no dot. Fields such as
		// "owner.id" are references to other entities, not the bean's own ID. Returns null when
		// there is none, so such beans always produce new entities.
		Field[] mappedFields = FieldUtils.getFieldsWithAnnotation(beanClass, FieldMapping.class);
		for (Field mappedBeanField : mappedFields) {
			FieldMapping mapping = mappedBeanField.getAnnotation(FieldMapping.class);
			if (mapping.identifier()) {
				if (mapping.value().indexOf(".") == -1) {
					return mappedBeanField;
				}
			}
		}
		return null;
	}

	/**
	 * Load entity by class and id
	 *
	 * @param entityClass entity type
	 * @param id          entity id
	 * @return loaded entity
	 */
	private Identifiable loadEntity(Class entityClass, Serializable id) {
		// Both failures are rethrown as RuntimeException with a message, and the original
		// exception is not attached as the cause.
		Identifiable entity;
		try {
			entity = (Identifiable) entityManager.findById(entityClass, id);
		} catch (DataNotFoundException e) {
			throw new RuntimeException(String.format("Entity not found: %s(id=%s)", entityClass.getName(), id));
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(String.format("Invalid ID value %s", id));
		}
		return entity;
	}

	/**
	 * Create a new instance using the reflection API's Class#newInstance method.
	 *
	 * @param entityClass entity type
	 * @return new entity
	 */
	private Identifiable newEntity(Class entityClass) {
		// Needs an accessible no-argument constructor. Both reflection failures are wrapped with
		// their cause.
		Identifiable entity;
		try {
			entity = (Identifiable) entityClass.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException("Unable to instantiate mapped entity: " + entityClass.getName(), e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Illegal access to constructor for mapped entity: " + entityClass.getName(), e);
		}
		return entity;
	}
}

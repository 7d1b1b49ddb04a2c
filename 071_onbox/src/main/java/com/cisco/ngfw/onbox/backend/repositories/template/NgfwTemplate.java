package com.cisco.ngfw.onbox.backend.repositories.template;

import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.ogm.context.WriteProtectionTarget;
import org.neo4j.ogm.cypher.Filter;
import org.neo4j.ogm.metadata.ClassInfo;
import org.neo4j.ogm.model.Result;
import org.neo4j.ogm.session.Neo4jSession;
import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.session.SessionFactory;
import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the default neo4j template to override some operations for
 * platform-specific behaviours
 * <p>
 * By overriding the save operation, we can specify a write protection predicate
 * so that only the saved entity itself gets its properties updated.
 */
public class NgfwTemplate extends Neo4jTemplate{

    /**
     * Caps the per-class reflection cache, since field scans are repeated on every save.
     */
    private static final int               CACHE_TO_NESTED_FIELDS_MAX_SIZE     = 1000;

    /**
     * Maps an entity class to its fields typed NestedEntity or Iterable, including inherited ones.
     */
    private static final LoadingCache<Class, Set<Field>> CACHE_CLASS_TO_NESTED_FIELDS = CacheBuilder.newBuilder()
            .maximumSize(CACHE_TO_NESTED_FIELDS_MAX_SIZE).build(CacheLoader.from(type -> getAllNestedFields(type)));

    private static final Logger logger = LoggerFactory.getLogger(NgfwTemplate.class);
    private final Neo4jLabelsProvider neo4jLabelsProvider;

	/**
	 * Leaves the labels provider null, so no method here may rely on it when built this way.
	 */
	public NgfwTemplate() {
        this.neo4jLabelsProvider = null;
    }

	public NgfwTemplate(final SessionFactory sessionFactory, Neo4jLabelsProvider neo4jLabelsProvider) {
		super(sessionFactory);
		this.neo4jLabelsProvider = neo4jLabelsProvider;
	}

	/**
     * Wraps the default spring template save operation with a Write Protection
     * Predicate on the fly.
	 *
	 * @param entity
	 *            An IdEntity managed by neo4j with a valid nodeId, or an entity
	 *            derived from IdEntity which can be saved to the database as a
	 *            new graph of nodes.
	 * @return The entity saved, with the nodeId set (if a new node was created)
	 */
    @Override
    public <T> T save(@NotNull T entity) {
        // New entities get fresh nested nodes; existing ones are saved and then have orphaned
        // nested nodes removed.
        if (entity instanceof Entity) {
            // new entities get all their nested entities persisted as new nodes
            if (((Entity) entity).getNodeId() == null) {
                markAllNestedEntitiesToBeCreated(entity);
                // A depth of -1 saves the whole reachable graph through the OGM merge.
                this.saveWithPredicate(entity, -1);
            } else {
                this.saveWithPredicate(entity, -1);
                cleanUpEntitiesAndClearSession(entity);
            }
        } else {
            // Objects that are not Entity are saved only one relationship deep.
            this.saveWithPredicate(entity, 1);
        }
        // Clears the session so later loads read from the database, not stale cached objects.
        clear();
        return entity;
    }

    private <T> T saveWithPredicate(final T entity, int depth) {
        return execute(new Neo4jCallback<T>() {
            @Override
            public T doInNeo4jOgm(Session session) {
                ((Neo4jSession) session)
                        .addWriteProtection(WriteProtectionTarget.PROPERTIES, object -> {
                            // skip properties of type nested entity. since they'll be saved as nodes explicitly
                            if (object instanceof NestedEntity){
                                // NestedEntity properties are left writable, so nested nodes get
                                // created or updated with the entity.
                                return false;
                            }
                            if (object instanceof IdEntity){
                                // Write protection to prevent updates on any nodes other than self, if they appear nested
                                return !object.equals( entity);
                            }
                            return false;
                });
                // The protection predicate is added on each call and stays on the session.
                session.save(entity, depth);
                return entity;
            }
        });
    }

    /**
     * Overrides the default save operation with a depth specified by the caller.
     * @param entity The entity Collection, Iterable or node to persist
     * @param depth The relationship traversal depth for saving nodes. depth=0 to persist
     *            the entity object only. depth=-1 to save the old way with
     *            neo4j-ogm merge
     * @return The saved entity
     */
    @Override
    public <T> T save(T entity, int depth) {
        // Nested node IDs are cleared before saving, so every nested entity is written as a new
        // node.
        Set<? extends NestedEntity> nestedEntitiesToCreate = markAllNestedEntitiesToBeCreated(entity);
        this.saveWithPredicate(entity, depth);
        // With a bounded depth, nested entities beyond that depth would be missed, so they are
        // saved again at depth 1; depth -1 already reaches them.
        if (depth > -1 && nestedEntitiesToCreate != null && !nestedEntitiesToCreate.isEmpty()) {
            super.save(nestedEntitiesToCreate, 1);
        }
        // New nested nodes replace the old ones, which are orphaned and deleted here.
        cleanUpEntitiesAndClearSession( entity);
        return entity;
    }

    /**
     * Explicitly call the super implementation of the save call to mask
     * multiple overrides in this template. I'm using this method as an
     * explicit way of requesting the default save operation with no leak
     * prevention or Write Protection predicates.
     * @param entity The entity Collection, Iterable or node to persist
     * @return The saved entity
     */
    @SuppressWarnings("unused")
	public <T> T saveSuperImpl(T entity) {
        super.save(entity, 1);
        return entity;
    }

    /**
     * Explicitly call the super implementation of the save call to mask
     * multiple overrides in this template. I'm using this method as an
     * explicit way of requesting the default save operation with no leak
     * prevention or Write Protection predicates.
     * @param entity The entity Collection, Iterable or node to persist
     * @return The saved entity
     */
    @SuppressWarnings("unused")
    public <T> T saveSuperImpl(T entity, int depth) {
        super.save(entity, depth);
        return entity;
    }

    /**
     * Explicitly call the super implementation of the save call to mask
     * multiple overrides in this template. I'm using this method as an
     * explicit way of requesting the default save operation with no leak
     * prevention or Write Protection predicates.
     * @param entity The entity Collection, Iterable or node to persist
     * @return The saved entity
     */
    @SuppressWarnings("unused")
    public <T> T saveSuperImpl(T entity, int depth, boolean clearSession) {
        super.save(entity, depth);
        if(clearSession) {
            clear();
        }
        return entity;
    }

    /**
     * Deletes the specified object or subtree represented by the object from the Graph DB
     * @param other The Collection, Iterable or Node to delete
     */
    @SuppressWarnings("unchecked")
	@Override
    public void delete(Object other) {
        // Only IdEntity objects delete their nested subtree; anything else uses the default
        // delete.
        if (other instanceof IdEntity) {
            IdEntity objToDelete = (IdEntity) other;
            String uuid = ((IdEntity) objToDelete).getUuid();
            // A missing uuid is treated as an invalid object even though the delete itself uses
            // the node ID.
            if (null == uuid) {
                logger.error("No uuid found for object : " + objToDelete.toString());
                throw new ApplicationException("VAL.nullObject");
            }
            // Delete subgraph rooted at this object
            deleteSubGraph( objToDelete.getClass(), objToDelete.getNodeId());
        } else {
            super.delete(other);
        }
    }

    /**
     * Deletes entities of the specified class matching the specified filter(s).
     *
     * @param entityClass the class of the entities to delete
     * @param filters constraints that must be satisfied for entities to be deleted.
     * @param listResults passed through to the session delete call
     */
    public <T extends IdEntity> void delete(final Class<T> entityClass, final Iterable<Filter> filters, final boolean listResults) {
        execute(new Neo4jCallback<T>() {
            @Override
            public T doInNeo4jOgm(Session session) {
                session.delete(entityClass, filters, listResults);
                return null;
            }
        });
        // Clears the session so deleted entities are not served from the cache.
        clear();
    }

    /**
     * Deletes the tree rooted at nodeId using the cisco.entity.deleteNestedTree procedure
     * @param nodeId The neo4j nodeId to delete the tree for
     */
    @SuppressWarnings("WeakerAccess")
    protected <T extends IdEntity> void deleteSubGraph(Class<T> entityClass, Long nodeId) {
        // The procedure removes the nested tree first; DETACH DELETE then removes the root and its
        // relationships.
        final String deleteNested = "MATCH (n) WHERE ID(n)={nodeId} "
                + "CALL cisco.entity.deleteNestedTree(n) YIELD result DETACH DELETE n";
        final Map<String, Object> parameterMap = Collections.singletonMap("nodeId", nodeId);
        query( deleteNested, parameterMap);
        clear();
    }

    /**
     * Explicitly call the super implementation of delete, bypassing the
     * subgraph deletion of this class, and clear the session.
     * @param entity The entity to delete.
     */
    public <T> void deleteSuperImpl(T entity) {
       super.delete(entity);
       clear();
    }

    /**
     * Method that wraps the defined spring neo4j template query method.
     *
     * @param objectType the resulting instances to map results to
     * @param cypher the cypher query, which must return nodes rather than individual properties
     * @param parameters query parameters
     * @return
     */
    public <T> Iterable<T> query(Class<T> objectType, String cypher, Map<String, ?> parameters) {
        final Iterable<T> returnObjects = queryForObjects(objectType, cypher, parameters);
        return returnObjects;
    }

    /**
     * Method that wraps the defined spring neo4j template query method with the session clear
     * if clearNeo4jSession is set to true. If it's false, just query without!
     *
     * @param cypher the cypher query
     * @param parameters query parameters
     * @param clearNeo4jSession - clear session for results consistancy
     * @return
     */
    @Override
    public Result query(String cypher, Map<String, ?> parameters, boolean clearNeo4jSession) {
        if (clearNeo4jSession) {
            clear();
        }
        return super.query(cypher, parameters);
    }

    /**
     * Method that wraps the defined spring neo4j template query method with the session clear
     * if clearNeo4jSession is set to true. If it's false, just query without!
     *
     * @param objectType the resulting instances to map results to
     * @param cypher the cypher query, which must return nodes rather than individual properties
     * @param parameters query parameters
     * @param clearNeo4jSession - clear session for results consistancy
     * @return
     */
    public <T> Iterable<T> query(Class<T> objectType, String cypher, Map<String, ?> parameters, boolean clearNeo4jSession) {
        if (clearNeo4jSession) {
            clear();
        }
        final Iterable<T> returnObjects = queryForObjects(objectType, cypher, parameters);
        return returnObjects;
    }

    /**
     * Method that wraps to the defined spring neo4j template findAll method
     * clears session in order to do the query with the most recent data.
     *
     * @param entityClass the resulting instances to findAll of
     * @return List<T>
     */
    public <T> Collection<T> findAll(Class<T> entityClass) {
        clear();
        final Collection<T> returnObjects = super.loadAll(entityClass);
        return returnObjects;
    }

    /**
     * Loads all nodes of the given type from neo4j with a depth of one
     *
     * @param type The Collection, Iterable or Node to load
     * @param clearSession - clear session for results consistency
     */
    public <T> Collection<T> loadAll(Class<T> type, boolean clearSession) {
        if(clearSession) {
            clear();
        }
        return super.loadAll(type, 1);
    }

    /**
     *
     * @param type
     * @param id
     * @param depth
     * @param clearSession
     * @param <T>
     * @return
     */
    public <T> T load(Class<T> type, Long id, int depth, boolean clearSession) {
        if (clearSession) {
            clear();
        }
        return super.load(type, id, depth);
    }

    /**
     * Gets the class instance stored in neo4j, resolved from the node labels
     * @param entity A node entity passed back from a neo4j-ogm query
     * @return The java class representing the nodes
     */
	public Class<?> getStoredJavaType(Node entity){
        // The labels go into an array because metadata resolve takes label names.
        List<Label> labelList = Lists.newArrayList(entity.getLabels());
        String[] labels = new String[labelList.size()];
        int i = 0;
        for (Label l : labelList) {
        	labels[i] = l.name();
        	++i;
        }
        ClassInfo classInfo =  getSessionFactory().metaData().resolve(labels);
        // This throws NullPointerException when no mapped class matches the labels.
        final Class<?> type = classInfo.getUnderlyingClass();
        return type;
	}

	/**
	 * Delete NestedEntity nodes without a link to any IdEntity(s).
	 * This is an expensive operation so should be called only when deleting IdEntity
	 * entity nodes.
	 *
	 */
	private void cleanupRedundantNestedEntities(){
		// A variable-length pattern scans every path toward an IdEntity, which is expensive on
		// large graphs.
		final String cleanupNestedQueryStr = "MATCH (n:NestedEntity) WHERE NOT (n)<-[*]-(:IdEntity) DETACH DELETE n ";
        final Result entitiesDeleted = query( cleanupNestedQueryStr, Collections.<String, Object>emptyMap());
        if(null!=entitiesDeleted && 0 != entitiesDeleted.queryStatistics().getNodesDeleted()){
            logger.debug( String.format("Deleted %s dangling NestedEntities from the database.", entitiesDeleted.queryStatistics().getNodesDeleted()));
        }
	}

	public <T> void cleanUpEntitiesAndClearSession(T entity){
		// Cleanup only runs for IdEntity saves; other objects leave the session as it is.
		if(entity instanceof IdEntity){
			cleanupRedundantNestedEntities();
			clear();
		}
	}

    public <T> Set<? extends NestedEntity> markAllNestedEntitiesToBeCreated(T entity) {

        final Set<? extends NestedEntity> entitiesToCreate = findNestedEntitiesToCreate(entity);
        // The recursion follows nested entities inside nested entities; a cycle between them would
        // never end.
        for (NestedEntity nestedEntity : entitiesToCreate) {
            nestedEntity.setNodeId( null);
            markAllNestedEntitiesToBeCreated(nestedEntity);
        }
        return entitiesToCreate;
    }

    private static <T> Set<? extends NestedEntity> findNestedEntitiesToCreate(T entity) {
        // The class is looked up in the cache, so reflection runs once per class until evicted.
        final Set<Field> allNestedFields = CACHE_CLASS_TO_NESTED_FIELDS.getUnchecked(entity.getClass());
        final Set<NestedEntity> nestedEntities = new HashSet<>();

        for (Field field : allNestedFields) {
            nestedEntities.addAll(extractNestedEntitiesFromField(entity, field));
        }

        return nestedEntities;
    }

    @SuppressWarnings("unchecked")
    private static <T> Set<NestedEntity> extractNestedEntitiesFromField(T entity, Field field) {
        try {
            // setAccessible is needed to read private fields.
            field.setAccessible(true); // Get field via reflection
            final Object value = field.get(entity);
            if (value == null) {
                return Collections.emptySet();
            }
            return asNestedEntities(value);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Reflection failures are rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Converts field value to nested entity or nested entities (if field value is iterable).
     * @param fieldValue field value as object.
     * @return {@link NestedEntity} instance(s).
     */
    @SuppressWarnings("unchecked")
    private static Set<NestedEntity> asNestedEntities(Object fieldValue){
        Set<NestedEntity> fieldNestedEntities = new HashSet<>();

        // Only a collection whose items are all NestedEntity counts; one other item drops the
        // whole field.
        if (fieldValue instanceof Iterable) {
            final Iterable iterableFieldValue = (Iterable<?>) fieldValue; // NOTE: extracted as iterable
            for (Object item : iterableFieldValue) {
                if (item instanceof NestedEntity) {
                    fieldNestedEntities.add((NestedEntity) item);
                } else {
                    // we assume here that all items must be of the same type,
                    // so if anything differs we ignore the field
                    return Collections.emptySet();
                }
            }
        } else {
            // Reached only for fields of a NestedEntity type, since the field filter admits only
            // those and Iterable types.
            fieldNestedEntities.add((NestedEntity) fieldValue);
        }

        return fieldNestedEntities;
    }

    private static <T> Set<Field> getAllNestedFields(Class<T> entityClass) {
        // filter fields to get fields of type NestedEntity.class or Iterable.class
        Predicate nestedFieldsFilter = Predicates.or(ReflectionUtils.withTypeAssignableTo(NestedEntity.class),
                ReflectionUtils.withTypeAssignableTo(Iterable.class));

        Set<Field> nestedFields = ReflectionUtils.getAllFields(entityClass, nestedFieldsFilter);

        return nestedFields;
    }

}

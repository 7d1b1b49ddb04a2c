package com.cisco.ngfw.onbox.backend.repositories.template;

import com.cisco.ngfw.onbox.backend.repositories.NgfwEntityDbActionListener;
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
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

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
import org.neo4j.ogm.session.event.Event;
import org.neo4j.ogm.session.event.EventListener;
import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * NGFW Template for Neo4j
 */
@Component
public class NgfwTemplate extends Neo4jTemplate
{
    /**
     * Upper bound on how many entity classes keep their reflected nested fields cached; evicted
     * classes are simply reflected again on next use.
     */
    private static final int CACHE_TO_NESTED_FIELDS_MAX_SIZE = 1000;

    /**
     * Size-bounded cache of the nested fields found for each entity class.
     */
    private static final LoadingCache<Class, Set<Field>> CACHE_CLASS_TO_NESTED_FIELDS =
        CacheBuilder.newBuilder() //
            .maximumSize(CACHE_TO_NESTED_FIELDS_MAX_SIZE).build(CacheLoader.from((type) -> getAllNestedFields(type)));

    private static final Logger logger = LoggerFactory.getLogger(NgfwTemplate.class);

    private final Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Empty, never null, when the template is built without listeners.
     */
    private List<NgfwEntityDbActionListener> ngfwEntityDbActionListeners;

    /**
     * Adapter that proxies the events to the supplied list of {@link NgfwEntityDbActionListener}.
     */
    private static final class NgfwNeo4jDbEventListener implements EventListener
    {
        /**
         * Delete events only reach the update-style consumer: uuid-less IdEntities and nested
         * entities are ignored on delete through noop consumers.
         */
        private List<NgfwEntityDbActionListener> dbEventListeners;

        /**
         * - Applies the provided multiple event listeners when processing each entity create, update and delete event.
         * @param dbEventListeners listeners to notify
         */
        private NgfwNeo4jDbEventListener(List<NgfwEntityDbActionListener> dbEventListeners)
        {
            Objects.requireNonNull(dbEventListeners);
            this.dbEventListeners = dbEventListeners;
        }

        private void apply(Event event, Consumer<IdEntity> createConsumer, Consumer<IdEntity> updateConsumer,
                           Consumer<NestedEntity> nestedEntityConsumer)
        {
            Objects.requireNonNull(createConsumer);
            Objects.requireNonNull(updateConsumer);
            Objects.requireNonNull(nestedEntityConsumer);

            // An IdEntity without uuid is treated as a create, one with uuid as an update; objects
            // that are neither kind produce no callback.
            if (event.getObject() instanceof IdEntity)
            {
                IdEntity idEntity = (IdEntity) event.getObject();
                if (idEntity.getUuid() == null)
                    createConsumer.accept(idEntity);
                else
                    updateConsumer.accept(idEntity);
            }
            else if (event.getObject() instanceof NestedEntity)
            {
                NestedEntity nestedEntity = (NestedEntity) event.getObject();
                nestedEntityConsumer.accept(nestedEntity);
            }
        }

        private <T> Consumer<T> noop() { return input -> {}; }

        @Override
        public void onPreSave(Event event)
        {
            dbEventListeners.forEach((l) -> apply(event, l::onPreCreate, l::onPreUpdate, l::onPreSave));
        }

        @Override
        public void onPostSave(Event event)
        {
            dbEventListeners.forEach((l) -> apply(event, l::onPostCreate, l::onPostUpdate, l::onPostSave));
        }

        @Override
        public void onPreDelete(Event event) {
            dbEventListeners.forEach((l)->apply(event, noop(), l::onPreDelete, noop()));
        }

        @Override
        public void onPostDelete(Event event) {
            dbEventListeners.forEach((l) -> apply(event, noop(), l::onPostDelete, noop()));
        }
    }

    /**
     * Creates the template without registering any db event listeners.
     *
     * @param sessionFactory       the {@link SessionFactory} used to obtain the {@link Session}
     * @param neo4jLabelsProvider  provider of Neo4j labels
     */
    @Autowired(required = false)
    public NgfwTemplate(SessionFactory sessionFactory, Neo4jLabelsProvider neo4jLabelsProvider)
    {
        // Both constructors are optional autowire candidates, so Spring picks the one whose
        // arguments it can satisfy, usually the one with the listener list when listeners exist.
        super(sessionFactory);
        logger.info("initializing NGFWTemplate instance WITHOUT registering db event listeners");
        this.neo4jLabelsProvider = neo4jLabelsProvider;

        // Update the event listeners with emptylist as there is no db listeners are provided.
        this.ngfwEntityDbActionListeners = Collections.emptyList();
    }

    /**
     * Creates the template and registers the given {@link NgfwEntityDbActionListener}s as event listeners.
     *
     * @param sessionFactory       the {@link SessionFactory} used to obtain the {@link Session}
     * @param neo4jLabelsProvider  provider of Neo4j labels
     * @param dbEventListeners     listeners notified on entity create, update and delete
     */
    @Autowired(required = false)
    public NgfwTemplate(SessionFactory sessionFactory, Neo4jLabelsProvider neo4jLabelsProvider,
                        List<NgfwEntityDbActionListener> dbEventListeners)
    {
        super(sessionFactory);
        logger.info("initializing NGFWTemplate instance WITH registered db event listeners");
        this.neo4jLabelsProvider = neo4jLabelsProvider;

        this.ngfwEntityDbActionListeners = dbEventListeners;
        /**
         *  register the event listener for Neo4jTemplate, which will forward the event notifications to
         *  ngfwEntityDbActionListeners on any entity crud operation.
        */
        sessionFactory.register(new NgfwNeo4jDbEventListener(this.ngfwEntityDbActionListeners));
    }

    /**
     * Overrides save to handle the cases of:
     * - entity to create
     * - entity to update
     * - non-entity objects
     *
     * @param entity the object to save, create or update
     * @param <T>    the type of the object
     * @return the given object
     */
    @Override
    public <T> T save(@NotNull T entity) {

        // Entities get a full-depth save (-1); any other object is saved only one level deep.
        if (entity instanceof Entity)
        {
            // Create Operation
            if (((Entity) entity).getNodeId() == null)
            {
                // Nested children of a new entity are forced to be created as fresh nodes before
                // the save.
                markAllNestedEntitiesToBeCreated(entity);
                saveWithPredicate(entity, -1);
            }
            // Update Operation
            else
            {
                saveWithPredicate(entity, -1);
                // After an update, nested nodes no longer reachable from any IdEntity are removed;
                // a create cannot leave such orphans behind.
                cleanUpEntitiesAndClearSession(entity);
            }
        }
        else
            saveWithPredicate(entity, 1);

        // The session is always cleared so later loads read the stored state rather than cached
        // objects.
        clear();
        return entity;
    }

    private <T> T saveWithPredicate(T entity, int depth)
    {
        return execute(new Neo4jCallback<T>() {
            @Override
            public T doInNeo4jOgm(Session session) {
                ((Neo4jSession) session).addWriteProtection(WriteProtectionTarget.PROPERTIES,
                    (object) -> {
                        // Write protection decides which objects keep their properties unwritten:
                        // nested entities and non-IdEntity objects are written, but of all
                        // IdEntities reached through the graph only the one being saved gets its
                        // properties updated; the others only contribute relationships.
                        if(object instanceof NestedEntity) {
                            return false;
                        }
                        if(object instanceof IdEntity) {
                            return !object.equals(entity);
                        }
                        return false;
                    });
                session.save(entity, depth);
                return entity;
            }
        });
    }

    /**
     * See {@link #save(Object entity)} , invokes the save operation with the traversal depth of the given tree of entities.
     * 1. Sets all the given nested entities to create operation.
     * 2. Invokes save operation with save-predicate same as save(entity), which results in
     * updating only the given entity's properties among the referenced IdEntities
     * 3. Invokes save operation on the tagged nested children objects
     */
    public <T> T save(T entity, int depth) {
        Set<? extends NestedEntity> nestedEntitiesToCreate = markAllNestedEntitiesToBeCreated(entity);
        saveWithPredicate(entity, depth);
        // Nested children are saved separately at depth 1 only for a bounded depth; with -1 the
        // main save already reached them.
        if(depth > -1 && nestedEntitiesToCreate != null && !nestedEntitiesToCreate.isEmpty()) {
            super.save(nestedEntitiesToCreate, 1);
        }
        cleanUpEntitiesAndClearSession(entity);
        return entity;
    }

    /**
     * See {@link #save(Object)} or {@link Neo4jTemplate#save(Object, int)}
     */
     public <T> T saveSuperImpl(T entity) {
        // Bypasses the nested-entity handling and write protection of save and does not clear the
        // session.
        super.save(entity, 1);
        return entity;
    }

    /**
     * See {@link #save(Object)} or {@link Neo4jTemplate#save(Object, int)}
     */
    public <T> T saveSuperImpl(T entity, int depth) {
        super.save(entity, depth);
        return entity;
    }

    /**
     * See {@link #save(Object)} or {@link Neo4jTemplate#save(Object, int)}
     */
    public <T> T saveSuperImpl(T entity, int depth, boolean clearSession)
    {
        super.save(entity, depth);
        if(clearSession) {
            clear();
        }
        return entity;
    }

    /**
     * An {@link IdEntity} is deleted together with its nested sub graph and must have a uuid;
     * any other object is deleted by the super implementation.
     */
    @Override
    public void delete(Object entity)
    {
        if (entity instanceof IdEntity)
        {
            IdEntity objToDelete = (IdEntity) entity;
            String uuid = objToDelete.getUuid();
            if (null == uuid)
            {
                logger.error("No uuid found for object : " + objToDelete.toString());
                throw new ApplicationException("VAL.nullObject", new String[0]);
            }

            // Deletion goes by node id, so the entity must already be loaded from the graph with
            // its node id set.
            deleteSubGraph(objToDelete.getClass(), objToDelete.getNodeId());
        }
        else
            super.delete(entity);
    }

    /**
     * Deletes all instances of the given entity type which satisfy the given iterable of filters.
     * see {@link org.neo4j.ogm.session.Session#delete(Class, Iterable, boolean)}
     *
     * @param entityClass the {@link Class type} to delete
     * @param filters     an iterable of {@link Filter}
     * @param listResults passed on to the session delete
     * @see Session#delete(Class, Iterable, boolean)
     */
    public <T extends IdEntity> void delete(Class<T> entityClass, final Iterable<Filter> filters,
                                            final boolean listResults)
    {
        execute(new Neo4jCallback<T>() {
            @Override
            public T doInNeo4jOgm(Session session) {
                session.delete(entityClass, filters, listResults);
                return null;
            }
        });
        clear();
    }

    /**
     * Deletes the node with the given id and all its nested sub-graph using the cypher query:
     * <pre>
     * {@code MATCH (n) WHERE ID(n)={nodeId} CALL cisco.entity.deleteNestedTree(n) YIELD result DETACH DELETE n}
     * </pre>
     * where cisco.entity.deleteNestedTree(n) is a Neo4j procedure which deletes the nested entities of the node.
     *
     * @param entityClass class of the entity to delete
     * @param nodeId      node id of the entity to delete
     */
    protected <T extends IdEntity> void deleteSubGraph(Class<T> entityClass, Long nodeId)
    {
        // The custom procedure removes the nested tree first, then DETACH DELETE drops the node
        // together with any remaining relationships.
        String deleteNested = "MATCH (n) WHERE ID(n)={nodeId} CALL cisco.entity.deleteNestedTree(n) "
            + "YIELD result DETACH DELETE n";
        Map<String, Object> parameterMap = Collections.singletonMap("nodeId", nodeId);

        query(deleteNested, parameterMap);

        // Cleared because objects cached in the session may still point at the deleted nodes.
        clear();
    }

    /**
     *  Invokes the delete(T) operation of super class Neo4jTemplate and clears the session
     */
    public <T> void deleteSuperImpl(T entity)
    {
        super.delete(entity);
        clear();
    }

    /**
     * Executes the given cypher and maps the results to the given objectType.
     */
    public <T> Iterable<T> query(Class<T> objectType, String cypher, Map<String, ?> parameters)
    {
        Iterable<T> returnObjects = queryForObjects(objectType, cypher, parameters);
        return returnObjects;
    }

    @Override
    public Result query( String cypher, Map<String, ?> parameters, boolean clearNeo4jSession )
    {
        if ( clearNeo4jSession )
        {
            // Clearing first makes results reflect the database rather than objects still held in
            // the session.
            clear();
        }
        return super.query(cypher, parameters);
    }

    /**
     * Optionally clears the session to get the most up to date values from Neo4j, then executes the given
     * cypher and maps the results to the given objectType.
     */
    public <T> Iterable<T> query(Class<T> objectType, String cypher, Map<String, ?> parameters,
                                 boolean clearNeo4jSession)
    {
        if (clearNeo4jSession)
        {
            clear();
        }
        Iterable<T> returnObjects = queryForObjects(objectType, cypher, parameters);
        return returnObjects;
    }

    /**
     * Clears the session and invokes loadAll with the given class type
     */
    public <T> Collection<T> findAll(Class<T> entityClass)
    {
        clear();
        Collection<T> returnObjects = super.loadAll(entityClass);
        return returnObjects;
    }

    /**
     * Optionally clears the session and loads all entities of the given type with a depth of 1.
     */
    public <T> Collection<T> loadAll(Class<T> type, boolean clearSession) {

        if(clearSession) {
            clear();
        }
        // Loads one level deep only, unlike findAll which uses the default depth.
        return super.loadAll(type, 1);
    }

    /**
     * Loads a single entity including its related ones up to the specified depth
     * @param type Entity Object Class
     * @param id   NodeIdentity
     * @param depth   depth level to load
     * @param clearSession whether to clear the session before loading
     * @return  Object of type T
     */
    public <T> T load(Class<T> type, Long id, int depth, boolean clearSession)
    {
        if(clearSession) {
            clear();
        }
        return super.load(type, id, depth);
    }

    public Class<?> getStoredJavaType(Node entity)
    {
        // All labels are passed to the metadata resolver, so a node carrying several class labels
        // resolves to the matching class in the OGM metadata.
        List<Label> labelList = Lists.newArrayList(entity.getLabels());

        // Get all labels for the entity
        String[] labels = new String[labelList.size()];
        int i = 0;
        for (Label l : labelList)
        {
            labels[i] = l.name();
            i++;
        }

        // Get the ClassInfo object from all labels
        ClassInfo classInfo = getSessionFactory().metaData().resolve(labels);

        // Get the actual class name
        Class<?> type = classInfo.getUnderlyingClass();
        return type;
    }

    /**
     * Deletes all nested entities which are no longer reachable from any IdEntity.
     */
    private void cleanupRedundantNestedEntities()
    {
        // Any path of any length from an IdEntity keeps a nested entity alive; only fully orphaned
        // ones are deleted.
        String cleanupNestedQueryStr = "MATCH (n:NestedEntity) WHERE NOT (n)<-[*]-(:IdEntity) DETACH DELETE n ";
        Result entitiesDeleted = query(cleanupNestedQueryStr, Collections.emptyMap());

        if (null != entitiesDeleted && entitiesDeleted.queryStatistics().getNodesDeleted() != 0)
            logger.debug(String.format("Deleted %s dangling NestedEntities from the database.",
                entitiesDeleted.queryStatistics().getNodesDeleted()));
    }

    /**
     * For an IdEntity, cleans up dangling nested entities and clears the session cache to get the most
     * up-to-date values from Neo4j.
     */
    public <T> void cleanUpEntitiesAndClearSession(T entity)
    {
        if (entity instanceof IdEntity)
        {
            cleanupRedundantNestedEntities();
            clear();
        }
    }

    /**
     * Finds all the {@link NestedEntity}s within the given entity tree and sets
     * 'nodeId' of each nestedEntity to NULL so that they get created anew.
     */
    public <T> Set<? extends NestedEntity> markAllNestedEntitiesToBeCreated(T entity) {
        // Recurses into each nested entity, so every level of the nested tree gets a null node id;
        // the returned set covers only the first level.
        Set<? extends NestedEntity> entitiesToCreate = findNestedEntitiesToCreate(entity);
        for (NestedEntity nestedEntity : entitiesToCreate) {
            nestedEntity.setNodeId(null);
            markAllNestedEntitiesToBeCreated(nestedEntity);
        }
        return entitiesToCreate;
    }

    /**
     * Finds the instances of NestedEntity directly referenced/contained by the fields of the given entity.
     *
     * @param entity A non null param.
     * @param <T>    The type of the entity. Used to find all the fields of the entity.
     * @return A set of all NestedEntity objects found in the entity's fields.
     */
    private static <T> Set<? extends NestedEntity> findNestedEntitiesToCreate(T entity)
    {
        // Field lookup is cached per concrete class, including inherited fields.
        Set<Field> allNestedFields = CACHE_CLASS_TO_NESTED_FIELDS.getUnchecked(entity.getClass());
        Set<NestedEntity> nestedEntities = new HashSet<>();
        for (Field field : allNestedFields)
        {
            nestedEntities.addAll(extractNestedEntitiesFromField(entity, field));
        }
        return nestedEntities;
    }

    /**
     * Extracts all the nested entities related to the parent entity for the specified field. If the field is not
     * set, returns the empty set. If the field holds an iterable with a non-nested item, returns the empty set.
     *
     * @param entity The entity which  the field belongs to. Non null param.
     * @param field  The field which we are interested in, Non null param.
     * @param <T>    The type of the entity.
     * @return A set of all NestedEntity objects which are found for this field.
     */
    private static <T> Set<NestedEntity> extractNestedEntitiesFromField(T entity, Field field)
    {
        try
        {
            // Needed to read private fields; reflection errors are rethrown unchecked.
            field.setAccessible(true);
            Object value = field.get(entity);
            if (value == null)
            {
                return Collections.emptySet();
            }
            return asNestedEntities(value);
        }
        catch (IllegalArgumentException | IllegalAccessException e)
        {
            throw Throwables.propagate(e);
        }
    }

    private static Set<NestedEntity> asNestedEntities(Object fieldValue) {
        Set<NestedEntity> fieldNestedEntities = new HashSet<>();
        // A collection with any non-nested item is ignored entirely, so collections of references
        // or plain values yield nothing; an empty collection also yields the empty set.
        if (fieldValue instanceof Iterable) {
            Iterable<?> iterableFieldValue = (Iterable<?>) fieldValue;
            for (Object item : iterableFieldValue) {
                if (item instanceof NestedEntity) {
                    fieldNestedEntities.add((NestedEntity) item);
                } else {
                    return Collections.emptySet();
                }
            }
        } else {
            // Fields were selected as NestedEntity or Iterable, so a non-iterable value here is a
            // NestedEntity.
            fieldNestedEntities.add((NestedEntity) fieldValue);
        }
        return fieldNestedEntities;
    }

    private static <T> Set<Field> getAllNestedFields(Class<T> entityClass) {
        // Every Iterable field matches, whatever its element type, and is filtered later by
        // asNestedEntities.
        Predicate nestedFieldsFilter = Predicates.or(
            ReflectionUtils.withTypeAssignableTo(NestedEntity.class),
            ReflectionUtils.withTypeAssignableTo(Iterable.class));
        Set<Field> nestedFields = ReflectionUtils.getAllFields(entityClass, nestedFieldsFilter);
        return nestedFields;
    }

    /**
     * Method to dump out all transactions along with their full info.
     * Only active transactions will show up with different state like Running, Closing etc
     */
    public void logActiveTransactions()
    {
        logger.info("Fetching active transaction data....");
        String query = "CALL dbms.listTransactions() ";
        Result result = query(query, Collections.emptyMap());
        StringBuilder resultString;
        // Each active transaction is logged as one line of key:value pairs under a separator.
        for (Map<String, Object> row : result)
        {
            resultString = new StringBuilder("=================================\n");
            for (String key : row.keySet())
            {
                resultString.append(key).append(":").append(row.get(key)).append(", ");
            }
            logger.info(resultString.toString());
        }
    }

}

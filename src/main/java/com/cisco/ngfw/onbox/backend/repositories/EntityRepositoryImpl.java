/*
 * Gives Neo4j-backed data access for entity objects: reads, writes and relationship queries, all
 * run through the injected NgfwTemplate. Most read queries are Cypher format strings whose %s is
 * filled with the label string from Neo4jLabelsProvider. They keep only current nodes, meaning
 * nodes with no incoming PREDECESSOR relationship and no outgoing PREDECESSOR marked DEL.
 * Referenced nodes are then loaded by the cisco.entity.populate procedure, to the depth taken from
 * RepositoryParam. Filtered listings get their query text from a FilterProcessor and are run by
 * CypherQueryHelper, while writes stamp a fresh version and reuse node ids looked up by UUID.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterProcessor;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterProcessorFactory;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DbEntityReference;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.neo4j.ogm.model.Result;
import org.neo4j.ogm.response.model.RelationshipModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link EntityRepository} using {@link NgfwTemplate}. <br/>
 * Provides data access functions to database {@link #template}. <br/>
 * Use {@link EntityRepository} via {@link org.springframework.beans.factory.annotation.Autowired @Autowired} for data
 * access in spring container.
 */

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EntityRepositoryImpl implements EntityRepository {

    /**
     * Timeout value shared by every ReadLock and WriteLock annotation in this class, so changing
     * it changes all of them at once.
     */
    protected static final long DEFAULT_LOCK_TIMEOUT = 30000;
    /**
     * Query parameter name under which each populate-based query receives param.getNumRefLevels(),
     * the depth to which references are loaded.
     */
    public static final String DEPTH_PARAM_KEY = "depth";
    /**
     * Parameter name carrying the entity's simple class name; getAll and getAllObjects add it only
     * on their full-text-search path.
     */
    public static final String ENTITY_CLASS_PARAM_KEY = "entityClassName";
    /**
     * The -1 sentinels here, and the null sort below, are passed to CypherQueryHelper by the short
     * overloads of getAll and getAllObjects and by getCount to ask for no skipping, no limit and
     * no ordering.
     */
    public static final long NO_SKIP = -1;
    public static final long NO_LIMIT = -1;
    public static final Collection<String> NO_SORT = null;

    private static Logger logger = LoggerFactory.getLogger(EntityRepositoryImpl.class);

    @Autowired
    protected NgfwTemplate template;

    @Autowired
    private FilterProcessorFactory filterProcessorFactory;

    @Autowired
    private CypherQueryHelper cypherQueryHelper;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Only delegates to the template, which logs its active transactions.
     */
    public void logTransactionData() {
        template.logActiveTransactions();
    }

    /**
     * Shallow bean-property copy through Spring BeanUtils that leaves the target's version, uuid
     * and nodeId untouched, so the target keeps its own identity. A null source or target makes it
     * a no-op, and a BeansException is logged rather than thrown, possibly after only some
     * properties were copied.
     */
    public void copyToTarget(final IdEntity sourceEntity, final IdEntity targetEntity) {
        try {
            if (null == sourceEntity || null == targetEntity) {
                return;
            }
            BeanUtils.copyProperties(sourceEntity, targetEntity, "version", "uuid", "nodeId");
        }
        catch (BeansException ex) {
            logger.error("Error duplicating bean:" + sourceEntity + " " + ex.getMessage());
        }
    }

    /**
     * Copies just the three identity values (node id, UUID, version) and nothing else, the
     * complement of copyToTarget; a null on either side makes it a no-op.
     */
    public void copyIdsToTarget(final IdEntity sourceEntity, final IdEntity targetEntity) {
        if (null == sourceEntity || null == targetEntity) {
            return;
        }
        targetEntity.setNodeId(sourceEntity.getNodeId());
        targetEntity.setUuid(sourceEntity.getUuid());
        targetEntity.setVersion(sourceEntity.getVersion());
    }

    /**
     * Copies declared fields by reflection, walking from the source's runtime class up through
     * every superclass, and writes each through the same Field onto the target, so the target must
     * be of the source's class or a subclass. There is no null check here, unlike the other copy
     * methods. Fields holding entities, DbEntityReference values or collections of them are left
     * as they are on the target.
     */
    public void copyAllAttributesToTarget(final IdEntity sourceEntity, final IdEntity targetEntity) {
        Class<?> cls = sourceEntity.getClass();
        do {
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                try {
                    // Access is opened before the filtering checks so the later get and set calls
                    // also work on private fields.
                    field.setAccessible(true);

                    Class<?> fieldType = field.getType();
                    // Synthetic and final fields are skipped, so final values on the target keep
                    // whatever they were initialised to.
                    if (field.isSynthetic() || Modifier.isFinal(field.getModifiers())) {
                        continue;
                    }
                    else if (Entity.class.isAssignableFrom(fieldType)
                            || DbEntityReference.class.isAssignableFrom(fieldType)) {
                        // A field typed as an entity or DbEntityReference is not copied, so the
                        // target's links to other nodes stay as they were.
                        continue;
                    }
                    else if (Collection.class.isAssignableFrom(fieldType)) {
                        // Only collections declared with a type argument are inspected; a raw
                        // collection field falls through and its reference is assigned unchanged.
                        Type genericType = field.getGenericType();
                        if (genericType instanceof ParameterizedType) {
                            Collection<Object> set = (Collection<Object>) field.get(sourceEntity);
                            if (null == set) {
                                // A null source collection becomes a fresh empty collection on the
                                // target, chosen from the declared field type; for a declared type
                                // createCollection does not cover, the target gets null.
                                field.set(targetEntity, createCollection(fieldType, 0));
                                continue;
                            }
                            else if (0 == set.size()) {
                                // An empty source collection gives no element to test, so the same
                                // instance is assigned and source and target then share it.
                                field.set(targetEntity, field.get(sourceEntity));
                                continue;
                            }
                            // Element type is judged from the first element only: a Set whose
                            // first element is an Entity is skipped as a whole, while a List of
                            // strings is shared by reference below.
                            Object setObject = set.iterator().next();
                            Class<?> parameterType = setObject.getClass();
                            if (Entity.class.isAssignableFrom(parameterType)
                                    || DbEntityReference.class.isAssignableFrom(parameterType)) {
                                continue;
                            }
                        }
                    }
                    // Plain values and collections of non-entity elements are copied by reference
                    // assignment, so mutable objects end up shared between source and target.
                    field.set(targetEntity, field.get(sourceEntity));

                }
                catch (IllegalAccessException ex) {
                    // An access failure skips only this field; the loop carries on with the rest.
                    logger.error("Unable to process object in request:" + field.getName() + " " + ex.getMessage());
                }
            }
            // Climbing to the superclass lets the loop reach inherited private fields, which
            // getDeclaredFields on the subclass does not return.
            cls = cls.getSuperclass();
        }
        while (null != cls);
    }

    /**
     * Create a {@link Collection} from the given {@link Class} and size
     *
     * @param parameterType
     * @param size
     * @return created {@link Collection}
     */
    private Collection createCollection(Class<?> parameterType, Integer size) {
        // Checks run from most to least specific: Vector before List because a Vector is a List,
        // and SortedSet before Set. So a field declared as TreeSet gets a TreeSet and one declared
        // as Set gets a HashSet; size is only a capacity hint and is ignored for TreeSet.
        if (Vector.class.isAssignableFrom(parameterType)) {
            return new Vector(size);
        }
        else if (List.class.isAssignableFrom(parameterType)) {
            return new ArrayList(size);
        }
        else if (SortedSet.class.isAssignableFrom(parameterType)) {
            return new TreeSet();
        }
        else if (Set.class.isAssignableFrom(parameterType)) {
            return new HashSet(size);
        }
        // Any other declared type, such as Collection itself or a Queue, yields null.
        return null;
    }

    /**
     * Like copyToTarget but also copies version, uuid and nodeId, so afterwards the target carries
     * the source's identity as well.
     */
    public void copyAllToTarget(final IdEntity sourceEntity, final IdEntity targetEntity) {
        try {
            if (null == sourceEntity || null == targetEntity) {
                return;
            }
            BeanUtils.copyProperties(sourceEntity, targetEntity);
        }
        catch (BeansException ex) {
            logger.error("Error duplicating bean:" + sourceEntity + " " + ex.getMessage());
        }
    }

    /**
     * Lookup of one node by UUID that must have no incoming PREDECESSOR and no outgoing
     * PREDECESSOR with action DEL; the populate procedure then loads referenced nodes to the given
     * depth. %s receives the label string.
     */
    protected String getObjectByUuidQueryFmt =
            "MATCH (n:%s) WHERE (n.uuid = {uuid}) AND ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->())) "
            + "CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";

    /**
     * Selects a node whose objectState is COMMITTED and which has an outgoing PREDECESSOR with
     * action DEL or DEL_CONTAINED. Its columns are named nodes and rels instead of x and y, but
     * only column n is read.
     */
    protected String getDeletedObjectByUuidQueryFmt =
            "MATCH (n:%s { objectState: 'COMMITTED', uuid: {uuid} }) "
            + "WHERE ((n)-[:PREDECESSOR {action:'DEL'}]->() OR (n)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->()) "
            + "CALL cisco.entity.populate(n, {depth}) YIELD nodes, rels RETURN n, nodes, rels";
    
    @Transactional(readOnly = true)
    @Override
    public <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
      // Uses the current-node query; the private overload below reads the result.
      return getObjectByUuid(entityClass, uuid, param, getObjectByUuidQueryFmt);
    }
    
    /**
     * Get a committed deleted object by UUID.
     *
     * @param <T> object type
     * @param entityClass entity class
     * @param uuid UUID
     * @param param repository parameter
     *
     * @return {@code ConfigEntity} or {@code null} if not found
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends ConfigEntity> T getDeletedObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
       // Same lookup with the deleted-node query, so a node with an outgoing DEL PREDECESSOR,
       // which getObjectByUuid excludes, can be found here.
       return getObjectByUuid(entityClass, uuid, param, getDeletedObjectByUuidQueryFmt);
    }
    
   
    /**
     * Shared body of both UUID lookups; queryFmt decides which nodes qualify. A null uuid returns
     * null without querying, and param must be non-null since depth and the session flag are read
     * from it.
     */
    private <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param,
            String queryFmt) {
        if (null == uuid) {
            return null;
        }

        // Capacity is only a hint; the map holds two entries.
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("uuid", uuid);
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

        String query = String.format(queryFmt, queryLabels);

        // Only this lookup passes the param's clear-session flag to the template; the name and id
        // lookups use the two-argument query.
        Result result = template.query(query, parameterMap, param.getClearNeo4jSession());
        if ((null != result) && result.iterator().hasNext()) {
            // Only the first row's n is returned; if several nodes share the UUID and labels, the
            // rest are ignored in whatever order the database gives.
            T entity = (T) result.iterator().next().get("n");
            return entity;
        }

        return null;
    }

    /**
     * Name match is case-insensitive: TOLOWER on the stored name is compared with a parameter the
     * callers lowercase in Java, so a stored "Outside" matches a request for "OUTSIDE". The same
     * current-node conditions as the UUID query apply.
     */
    protected String getObjectByNameQueryFmt =
            "MATCH (n:%s) WHERE TOLOWER(n.name) = {name} AND NOT (n)<-[:PREDECESSOR]-() AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() "
            + "CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";

    @Transactional(readOnly = true)
    @Override
    public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, RepositoryParam param) {
        // A null name returns null without querying.
        if (null == name) {
            return null;
        }

        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("name", name.toLowerCase());
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

        String query = String.format(getObjectByNameQueryFmt, queryLabels);

        Result result = template.query(query, parameterMap);
        if ((null != result) && result.iterator().hasNext()) {
            // The first row wins; getObjectsByName returns every match when names may repeat.
            T entity = (T) result.iterator().next().get("n");
            return entity;
        }

        return null;
    }

    /**
     * Looks for multiple objects with the same name.
     *
     * @param <T>
     * @param entityClass
     * @param name
     * @param param : Specify depth to return.
     * @return an empty list if no object found with specified name else list of
     * type.
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends IdEntity> Collection<T> getObjectsByName(Class<T> entityClass, String name, RepositoryParam param) {
        // Never returns null: a null name and an empty result both give an empty list.
        List<T> returnList = new ArrayList<>(1);
        if (null == name) {
            return returnList;
        }

        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("name", name.toLowerCase());
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

        String query = String.format(getObjectByNameQueryFmt, queryLabels);

        Result result = template.query(query, parameterMap);
        if ((null != result) && result.iterator().hasNext()) {
            // One entry per row's n, in database order; the hasNext check only picks which of two
            // identical returns is taken.
            for (Map<String, Object> row : result) {
                returnList.add((T) row.get("n"));
            }
            return returnList;
        }

        return returnList;
    }

    /**
     * Loads each distinct value with template.loadAllByProperty, one call per value, and
     * concatenates the results in the order of propertyValues; values [a, b, a] run two loads, for
     * a then b. Returns null for null inputs, if any value matches nothing, or on any exception
     * (which is logged), so the result alone cannot tell a missing value from a failure.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Collection<T> getAllByPropertyValues(Class<T> entityClass, String propertyName,
            Object[] propertyValues, RepositoryParam param) {
        if ((null == propertyName) || (null == propertyValues)) {
            return null;
        }

        List<T> allEntities = new ArrayList<>();
        Set<Object> values = new HashSet<>();

        try {
            // TODO : change this to a Neo4j query instead of individual
            // requests to the database
            // TODO: Revisit populating depth for nested objects.
            for (Object value : propertyValues) {
                // The set skips repeated values so their entities are not added twice.
                if (!values.contains(value)) {
                    Collection<T> list = template.loadAllByProperty(entityClass, propertyName, value);
                    // If one entry of the list is not found return null
                    if ((null == list) || list.isEmpty()) {
                        // All or nothing: one unmatched value discards everything gathered so far.
                        return null;
                    }

                    // Push individual objects
                    for (T entity : list) {
                        allEntities.add(entity);
                    }

                    values.add(value);
                }
            }
        }
        catch (Exception ex) {
            logger.error("Attempt to retrieve invalid attribute:" + propertyName + " " + ex.getMessage());
            return null;
        }

        return allEntities;
    }

    /**
     * see {@link #template}
     *
     * @param entityClass
     * @param newObject
     * @param repositoryParam
     * @param <T> return type
     * @return
     */
    public <T extends IdEntity> T create(Class<T> entityClass, final T newObject, RepositoryParam<?> repositoryParam) {
        // A new version is stamped before save, then the saved instance's node id and UUID are
        // copied back. The caller's object is what gets returned, carrying the identifiers the
        // save assigned.
        newObject.setVersion(UUIDUtils.generateVersion());
        T savedObject = template.save(newObject);
        newObject.setNodeId(savedObject.getNodeId());
        newObject.setUuid(savedObject.getUuid());
        return newObject;
    }


    /**
     * see {@link #template}
     *
     * @param entityClass
     * @param updatedObject
     * @param repositoryParam
     * @param <T> return type
     * @return
     */
    public <T extends IdEntity> T update(Class<T> entityClass, T updatedObject, RepositoryParam<?> repositoryParam) {
        // Finds the current node with this UUID and uses only its node id, so the save writes over
        // that node rather than creating one. With no such node, including for a null UUID, it
        // throws ValidationException VAL.invalidUuid.
        T originalObject = getObjectByUuid(entityClass, updatedObject.getUuid(), repositoryParam);
        if (originalObject == null) {
            logger.error("Unable to update object:" + updatedObject.getNodeId() + ", UUID not found");
            throw new ValidationException("VAL.invalidUuid", new String[] { updatedObject.getUuid() });
        }
        updatedObject.setNodeId(originalObject.getNodeId());
        // Every successful update gets a fresh version.
        updatedObject.setVersion(UUIDUtils.generateVersion());
        template.save(updatedObject);
        return updatedObject;
    }

    /**
     * see {@link #template}
     *
     * @param entityClass
     * @param uuid
     * @param repositoryParam
     * @param <T>             entity type
     */
    public <T extends IdEntity> void delete(Class<T> entityClass, String uuid, RepositoryParam<?> repositoryParam) {
        // Deletes only a current node found by UUID; a missing or null UUID raises the same
        // VAL.invalidUuid error as update. The depth in repositoryParam also sets how much is
        // loaded before the delete.
        T existingObject = getObjectByUuid(entityClass, uuid, repositoryParam);
        if (existingObject == null) {
            logger.error("Unable to delete object, UUID not found");
            throw new ValidationException("VAL.invalidUuid", new String[] { uuid });
        }
        template.delete(existingObject);
    }

    /**
     * see {@link #template}
     *
     * @param entityClass
     * @param newObject
     * @param repositoryParam
     * @param <T>             generic type
     * @return
     */
    @Override
    public <T extends IdEntity> T persist(Class<T> entityClass, T newObject, RepositoryParam<?> repositoryParam) {
        // Requests marked as coming from REST_CLIENT are refused with a generic error. Other
        // sources save the object as given, with no version stamping or UUID check.
        if (repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
            logger.error("Cannot use persist function from external sources");
            throw new ApplicationException("GENERAL.unknownError", new String[] { });
        }
        return template.save(newObject);
    }

    /**
     * Plain lookup by internal node id with no label or PREDECESSOR filter and no populate call;
     * the template maps each returned node to entityClass.
     */
    protected String getObjectByIdsQueryFmt =  "MATCH (n) WHERE ID(n) IN {objids} RETURN n;";
    /**
     * Id-list variant that also loads references to the requested depth. Like the UUID-list query
     * below it has no label or PREDECESSOR filter, so any node with a matching id or UUID is
     * returned.
     */
    protected static final String getObjsAndRefsByIdsQueryFmt =
          "MATCH (n) WHERE ID(n) IN {objids} " +
          "CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";

    protected static final String getObjsAndRefsByUuidsQueryFmt =
          "MATCH (n) WHERE n.uuid IN {uuids} " +
          "CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";

    /**
     * Gets objects by IDs.
     *
     * @param <T> The type of class to return
     *
     * @param entityClass the class of objects to return
     * @param objIds the Ids of the objects
     * @param param the repository parameter
     * @return a collection containing Entities of the type of <i>entityClass</i>, empty if none found
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends Entity> Collection<T> getObjsByIds(Class<T> entityClass, Iterable<Long> objIds, RepositoryParam param) {
        // Only objids is bound, since this query has no depth placeholder; the template's results
        // are copied into a new list.
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);

        return Lists.newArrayList(template.query(entityClass, getObjectByIdsQueryFmt, parameterMap));
    }

    /**
     * Gets objects and their warm references given a list of IDs. The IDs in the returned objects are kept identical to
     * those specified in the objIds list.
     *
     * @param <T> The type of class to return
     *
     * @param entityClass the class of objects to return
     * @param objIds the Ids of the objects
     * @param param the repository parameter
     * @return a collection containing Entities of the type of <i>entityClass</i> and <i>EMPTY ARRAY LIST</i> if none found
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends IdEntity> List<T> getObjsAndRefsByIds(Class<T> entityClass, List<Long> objIds, RepositoryParam param) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("objids", objIds);
        map.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        Result result = template.query(getObjsAndRefsByIdsQueryFmt, map);
        List<T> entities = new ArrayList<>(objIds.size());
        if (result != null) {
            // Because it is possible result is a different order, the new entities list may not have the same order as
            // the objIds list - realign between the two
            Map<Long, T> entityMap  = new HashMap<>(objIds.size());
            for (Map<String, Object> m : result) {
                T e = (T) m.get("n");
                entityMap.put(e.getNodeId(), e);
            }


            for (Long nodeId : objIds) {
                T e = entityMap.get(nodeId);
                if (e != null) {
                    entities.add(e);
                }
            }
        }
        return entities;
    }

    /**
     * Get objects by UUIDs including all of its referenced.
     *
     * @param <T> the entity type
     * @param entityClass the entity class
     * @param uuids a list of UUIDs
     * @param param the repository parameter
     *
     * @return a collection containing Entities, which may have zero or more of the type <i>entityClass</i> and
     * <i>EMPTY ARRAY LIST</i> if none are found
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends IdEntity> List<T> getObjsAndRefsByUuids(Class<T> entityClass, List<String> uuids,
            RepositoryParam param) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("uuids", uuids);
        map.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        Result result = template.query(getObjsAndRefsByUuidsQueryFmt, map);
        List<T> entities = new ArrayList<>();
        if (result != null) {
            // Grouped into lists rather than single entries because the query does not restrict to
            // current nodes, so several nodes can carry one UUID and all of them are kept.
            Map<String, List<T>> entityMap  = new HashMap<>(uuids.size());
            for (Map<String, Object> m : result) {
                T entity = (T) m.get("n");
                List<T> thisList = entityMap.get(entity.getUuid());
                if (thisList == null) {
                    thisList = new ArrayList<>(2);
                    entityMap.put(entity.getUuid(), thisList);
                }
                thisList.add(entity);
            }

            // Output follows the order of uuids, with each UUID's nodes in row order; uuids [b,
            // a], where a has two nodes, gives [b, a1, a2]. Unknown UUIDs add nothing, and a UUID
            // listed twice repeats its nodes.
            for (String uuid : uuids) {
                List<T> thisList = entityMap.get(uuid);
                if (thisList != null) {
                    entities.addAll(thisList);
                }
            }
        }
        return entities;
    }

    /**
     * Single-node form of the populate query by internal id, again without label or PREDECESSOR
     * filtering.
     */
    protected String getObjectByIdQueryFmt = "MATCH (n) WHERE ID(n) = {objid} "
            + "CALL cisco.entity.populate(n, {depth}) YIELD nodes as x, rels as y RETURN n, x, y";

    /**
     * Gets object by ID.
     *
     * @param <T> the entity type
     * @param entityClass the entity to return
     * @param objId the Id of the object
     * @param param the repository parameter
     *
     * @return the entity by ID
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends Entity> T getObjById(Class<T> entityClass, Long objId, RepositoryParam param) {
        Map<String, Object> parameterMap = new HashMap<>(2);
        parameterMap.put("objid", objId);
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        Result result = template.query(getObjectByIdQueryFmt, parameterMap);
        if (result == null) {
            return null;
        }

        T entity = null;

        // Takes n from the first row that has that column, or leaves null if none does.
        for (Map<String, Object> row : result) {
            if (row.containsKey("n")) {
                entity = (T) row.get("n");
                break;
            }
        }

        return entity;
    }

    /**
     * Matches every node carrying the labels, with no PREDECESSOR filter, so nodes that getAll
     * would exclude are returned too.
     */
    protected String getAllObjectsOfTypeQueryFmt = "MATCH (n:%s) "
            + "CALL cisco.entity.populate(n, {depth}) YIELD nodes as x, rels as y RETURN n, x, y";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends Entity> Collection<T> getAllObjectsOfType(Class<T> entityClass, RepositoryParam param) {
        Collection<T> relList = new ArrayList<>();
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

        String query = String.format(getAllObjectsOfTypeQueryFmt, queryLabels);

        Result result = template.query(query, parameterMap);
        // Null only when the template returns no Result; an empty Result gives an empty
        // collection.
        if (result == null) {
            return null;
        }
        result.forEach(resMap -> {
            if (resMap.get("n") != null) {
                relList.add((T) resMap.get("n"));
            }
        });

        return relList;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> EntityList<T> getAll(Class<T> entityClass, RepositoryParam param) {
        // Shorthand for the full getAll with no sorting, skipping or limit.
        return getAll(entityClass, NO_SORT, NO_SKIP, NO_LIMIT, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Collection<T> getAllObjects(Class<T> entityClass, RepositoryParam param) {
        // Shorthand for the full getAllObjects with the same no-op sort, skip and limit.
        return getAllObjects(entityClass, NO_SORT, NO_SKIP, NO_LIMIT, param);
    }

    /**
     * MATCH and WHERE fragment for unfiltered listings that keeps only current nodes. It has no
     * RETURN clause and is handed to CypherQueryHelper inside an EntityQueryParam together with
     * sort, skip and limit.
     */
    protected String getAllUnfilteredMatchWhereQueryFmt = "MATCH (n:%s) "
            + "WHERE ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()))";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends IdEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy,
            Long skip, Long limit, RepositoryParam param) {
        boolean isDistinct = false;
        boolean isFTSSearch = false;
        String query;
        Map<String, Object> parameterMap = new HashMap<>(2);

        // With filter criteria, the query text and its parameters come from a FilterProcessor
        // picked by the entity's simple name. The processor's map replaces the local one, so depth
        // and the class-name parameter are added to it. A full-text criterion, if found, alone
        // produces the query; otherwise all criteria go to setFilterConstraints. Either way
        // results are marked distinct.
        if ((null != param) && (param.getFilterCriterias() != null) && !param.getFilterCriterias().isEmpty()) {
            FilterProcessor filterProcessor
                    = cypherQueryHelper.getFilterProcessor(entityClass.getSimpleName(), filterProcessorFactory);
            // The entity class is set on the processor before its map and query are taken.
            filterProcessor.setEntityClass(entityClass);
            parameterMap = filterProcessor.getParameterMap();

            FilterCriteria ftsCriteria = filterProcessor.getFTSCriteria(param.getFilterCriterias());
            if (ftsCriteria != null) {
                FilterConstraint ftsConstraint = filterProcessor.setFTSConstraint(ftsCriteria);
                isFTSSearch = true;

                query = filterProcessor.getFTSQuery(ftsConstraint);
                parameterMap.put(ENTITY_CLASS_PARAM_KEY, entityClass.getSimpleName());
            } else {
                filterProcessor.setFilterConstraints(param.getFilterCriterias());
                query = filterProcessor.getCypherQuery();
            }
            isDistinct = true;
        } else {
            // Without criteria the current-node fragment is used and the result is not marked
            // distinct.
            String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

            query = String.format(getAllUnfilteredMatchWhereQueryFmt, queryLabels);
        }

        EntityQueryParam queryParam = new EntityQueryParam(query, isDistinct, sortBy, skip, limit, isFTSSearch);
        // Needs param to be non-null at this point, even though the filter check above tolerates
        // null.
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        // The helper builds an EntityList from the query text, flags and parameters.
        EntityList<T> entityList = cypherQueryHelper.getAllEntities(entityClass, queryParam, parameterMap, template);

        return entityList;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Collection<T> getAllObjects(Class<T> entityClass, Collection<String> sortBy,
            Long skip, Long limit, RepositoryParam param) {
        boolean isDistinct = false;
        boolean isFTS = false;
        String formattedQuery;
        Map<String, Object> parameterMap = new HashMap<>(2);

        if ((null != param) && (param.getFilterCriterias() != null) && !param.getFilterCriterias().isEmpty()) {
            FilterProcessor filterProcessor
                    = cypherQueryHelper.getFilterProcessor(entityClass.getSimpleName(), filterProcessorFactory);
            filterProcessor.setEntityClass(entityClass);
            parameterMap = filterProcessor.getParameterMap();

            FilterCriteria ftsCriteria = filterProcessor.getFTSCriteria(param.getFilterCriterias());
            if (ftsCriteria != null) {
                FilterConstraint ftsConstraint = filterProcessor.setFTSConstraint(ftsCriteria);
                isFTS = true;

                formattedQuery = filterProcessor.getFTSQuery(ftsConstraint);
                parameterMap.put(ENTITY_CLASS_PARAM_KEY, entityClass.getSimpleName());
            } else {
                filterProcessor.setFilterConstraints(param.getFilterCriterias());
                formattedQuery = filterProcessor.getCypherQuery();
            }
            isDistinct = true;
        } else {
            String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

            formattedQuery = String.format(getAllUnfilteredMatchWhereQueryFmt, queryLabels);
        }

        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());
        // Unlike getAll, this constructor also receives entityClass, and the helper's getAll
        // returns a plain collection instead of an EntityList.
        EntityQueryParam queryParam = new EntityQueryParam(entityClass, formattedQuery, isDistinct, sortBy,
                skip, limit, isFTS);

        return cypherQueryHelper.getAll(entityClass, queryParam, parameterMap, template);
    }

    /**
     * Counts with the same current-node or filter selection as getAll, but filter criteria always
     * go through setFilterConstraints with no full-text branch, and sorting, skipping and limiting
     * are disabled.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> long getCount(Class<T> entityClass, RepositoryParam param) {
        boolean isDistinct = false;
        boolean isFTS = false;
        String formattedQuery;
        Map<String, Object> parameterMap = new HashMap<>(2);

        if ((null != param) && (param.getFilterCriterias() != null) && !param.getFilterCriterias().isEmpty()) {
            FilterProcessor filterProcessor
                    = cypherQueryHelper.getFilterProcessor(entityClass.getSimpleName(), filterProcessorFactory);
            filterProcessor.setFilterConstraints(param.getFilterCriterias());
            filterProcessor.setEntityClass(entityClass);
            formattedQuery = filterProcessor.getCypherQuery();
            parameterMap = filterProcessor.getParameterMap();
            isDistinct = true;
        } else {
            String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

            formattedQuery = String.format(getAllUnfilteredMatchWhereQueryFmt, queryLabels);
        }

        EntityQueryParam queryParam = new EntityQueryParam(entityClass, formattedQuery, isDistinct, NO_SORT,
                NO_SKIP, NO_LIMIT, isFTS);

        if (isFTS) {
            parameterMap.put(ENTITY_CLASS_PARAM_KEY, entityClass.getSimpleName());
        }
        return cypherQueryHelper.getCount(queryParam, parameterMap, template);
    }

    /**
     * Finds the current node x with the UUID and calls relations.get.incoming on it, one row per
     * result with its endNode as n and lastRel as r.
     */
    protected String getAllIncomingQueryFmt = "MATCH (x:%s) WHERE (x.uuid = {uuid}) "
            + "AND ((NOT (x)<-[:PREDECESSOR]-()) AND (NOT (x)-[:PREDECESSOR {action:'DEL'}]->())) "
            + "CALL relations.get.incoming(x) YIELD endNode as n, lastRel as r RETURN n, r, x";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends IdEntity> Collection<IdEntity> getAllIncomingRelationships(Class<T> entityClass, String uuid,
            RepositoryParam param) {
        // A null uuid gives an empty list, and rows without n are skipped. There is no
        // deduplication, so a node returned in several rows appears once per row.
        List<IdEntity> relList = new ArrayList<>();
        if (null == uuid) {
            return relList;
        }

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

        String getAllIncomingRelsQuery = String.format(getAllIncomingQueryFmt, queryLabels);

        Map<String, Object> parameterMap = Collections.singletonMap("uuid", uuid);
        Result result = template.query(getAllIncomingRelsQuery, parameterMap);
        result.forEach(resMap -> {
            if(resMap.get("n") != null) {
                relList.add((IdEntity)resMap.get("n"));
            }
        });

        return relList;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Map<String, List<IdEntity>> getIncomingEntities(Class<T> entityClass, String uuid,
            RepositoryParam param) {
        // Groups the same rows by the type of r, so rows (A, n1), (A, n2), (B, n3) give {A: [n1,
        // n2], B: [n3]}. A null uuid or no rows, including a UUID with no current node, give null
        // rather than an empty map.
        if (null == uuid) {
            return null;
        }

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

        String getAllIncomingQuery = String.format(getAllIncomingQueryFmt, queryLabels);

        Map<String, Object> parameterMap = Collections.singletonMap("uuid", uuid);
        Result result = template.query(getAllIncomingQuery, parameterMap);

        if ((null != result) && result.iterator().hasNext()) {
            Map<String, List<IdEntity>> resultMap = new HashMap<>(1);
            for (Map<String, Object> row : result) {
                String relType = ((RelationshipModel) row.get("r")).getType();
                T dep = (T) row.get("n");
                resultMap.computeIfAbsent(relType, s -> Lists.newArrayList()).add(dep);
            }
            return resultMap;
        }

        // UUID is not located in the database
        logger.debug("UUID " + uuid + " not found in database.");
        return null;
    }

    /**
     * Get all the dependent objects of the given type that depend on the given object.  Consider
     * using
     * {@link #getAllIncomingRelationshipSourcesForTargets(Class, Iterable, RepositoryParam) }
     * instead, which provides the relationship that creates the dependency.
     *
     * @param <T> the entity type
     * @param entityClass the entity class
     * @param nodeIds the node IDs
     * @param param the repository parameter
     *
     * @return a collection of dependent objects
     */
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends Entity> Collection<T> getAllDependentObjects(
            Class<T> entityClass, Iterable<Long> nodeIds, RepositoryParam param) {

        // A null nodeIds returns the shared immutable empty list, so callers must not add to it.
        if (null == nodeIds) {
            return Collections.EMPTY_LIST;
        }

        Map<String, Object> parameterMap = new HashMap<>();

        // The procedure receives the type names to find, here only the simple class name, and
        // relationship types to ignore, here PREDECESSOR, so PREDECESSOR links are not followed as
        // dependencies. The template maps the returned nodes to entityClass.
        String queryStr =
                "MATCH (n) WHERE ID(n) IN {nodeIds} "
                + "CALL cisco.dependencies.incoming.findByType(n, {findTypes}, {ignoreRels}) "
                + "YIELD nodes, rels RETURN nodes, rels ";
        parameterMap.put("nodeIds", nodeIds);
        parameterMap.put("findTypes", Lists.newArrayList(entityClass.getSimpleName()));
        parameterMap.put("ignoreRels", Lists.newArrayList(Predecessor.REL_TYPE.name()));

        return Lists.newArrayList(template.query(entityClass, queryStr, parameterMap));
    }

    /**
     * Opening of the dependency query; the label test built in getAllDependingObjectsOfType goes
     * between this part and the next.
     */
    @Deprecated
    protected String getAllDependingObjectsOfTypeByQueryFmt1 = "MATCH (m)-[r*]->(n) WHERE ";
    /**
     * m must be the current node with the UUID, n must have no incoming DEL PREDECESSOR, and no
     * relationship on the path of any length may be a PREDECESSOR. Each matching path gives a row
     * of n's uuid, name and node, with no DISTINCT, so a node reached by several paths repeats.
     */
    protected String getAllDependingObjectsOfTypeByQueryFmt2 = "(m.uuid = {uuid}) "
            + "AND (NOT (m)<-[:PREDECESSOR]-()) AND (NOT (m)-[:PREDECESSOR {action:'DEL'}]->()) "
            + "AND (NOT ()-[:PREDECESSOR {action:'DEL'}]->(n)) AND NONE(x IN r WHERE TYPE(x)='PREDECESSOR') "
            + "RETURN n.uuid AS uuid, n.name AS name, n AS obj";

    /**
     * Retrieves the objects of the specified types that are reachable from the object with the given UUID.
     *
     * @param entityClass    The class of the entity
     * @param uuid           The UUID of the entity
     * @param targetClasses  A list of type labels the returned objects may have; empty for any type.
     * @param param the repository type
     * @return A collection containing maps of (UUID,Name,Object) of the matching objects.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends IdEntity> Collection<Map<String, Object>> getAllDependingObjectsOfType(
            Class<T> entityClass, String uuid, List<String> targetClasses, RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("uuid", uuid);

        StringBuilder sb = new StringBuilder(getAllDependingObjectsOfTypeByQueryFmt1);
        // targetClasses must be non-null; an empty list adds no label test, so n may have any
        // label.
        int len = targetClasses.size();

        // Builds a disjunction of label tests: [A, B] gives " ( (n:A)OR (n:B)) AND " ahead of the
        // conditions. len counts down so OR goes between entries and not after the last one.
        if (0 < len) {
            sb.append(" (");

            for (String cn : targetClasses) {
                sb.append(" (n:");
                sb.append(cn);
                sb.append(")");

                if (--len > 0) {
                    sb.append("OR");
                }
            }

            sb.append(") AND ");
        }

        sb.append(getAllDependingObjectsOfTypeByQueryFmt2);

        return Lists.newArrayList(template.query(sb.toString(), parameterMap));
    }

    /**
     * Deletes every relationship of any type that ends at the node with objId, PREDECESSOR ones
     * included; relationships starting at that node are left alone.
     */
    protected String dropAllOutgoingRelationshipsQueryFmt =
            "MATCH (n)<-[r]-() WHERE ID(n) = {objId} DELETE r";

    /**
     * Deletes all relationships into object (n) represented by objId.
     *
     * @param <T>         entity type
     * @param entityClass entity class
     * @param objId       Object Id
     * @param param       repository parameter
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends Entity> void dropAllIncomingRelationships(Class<T> entityClass, Long objId,
            RepositoryParam param) {
        // A null id is a no-op. This is the only method here that runs in a writable transaction
        // under the write lock.
        if (null == objId) {
            return;
        }

        Map<String, Object> parameterMap = Collections.singletonMap("objId", objId);
        template.query(dropAllOutgoingRelationshipsQueryFmt, parameterMap);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public  <T extends IdEntity> Collection<Map<String,Object>> getAllOutgoingRelationshipTargetsForSources(
      Class<T> targetEntityClass, Iterable<Long> objIds, RepositoryParam param) {
      
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("objids", objIds);
      
        // Resolves relationships of any length.
        String neo4jQuery = String.format("MATCH (s)-[r*1..]->(t:%s) WHERE (ID(s) IN {objids}) AND (NOT (s)-[:PREDECESSOR]->(t)) RETURN ID(t) AS t,ID(s) AS s;",targetEntityClass.getSimpleName());
        
        return Lists.newArrayList(template.query(neo4jQuery, parameterMap));
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public  <T extends IdEntity> 
        Collection<Map<String,Object>> getAllIncomingRelationshipSourcesForTargets(Class<T> sourceEntityClass, Iterable<Long> objIds, RepositoryParam param) {

      // Mirror of the method above: sources are labelled with the given class's simple name and
      // targets are chosen by id, with the same path and PREDECESSOR rules.
      Map<String, Object> parameterMap = new HashMap<>(1);
      parameterMap.put("objids", objIds);

      // Resolves relationships of any length.
      String neo4jQuery = String.format("MATCH (s:%s)-[r*1..]->(t) WHERE (ID(t) IN {objids}) AND (NOT (s)-[:PREDECESSOR]->(t)) RETURN ID(t) AS t,ID(s) AS s;",sourceEntityClass.getSimpleName());
        
      return Lists.newArrayList(template.query(neo4jQuery, parameterMap));
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends Entity> T populateAny(T entity) {
      // Loads the node by id through cisco.entity.populateAny, which receives no depth parameter.
      String query = "MATCH (n) WHERE ID(n)={nodeId} "
              + "CALL cisco.entity.populateAny(n) YIELD nodes, rels RETURN n, nodes, rels";
      // An entity without a node id is logged and null returned; a node id matching no node also
      // gives null.
      if( null != entity && null != entity.getNodeId() ) {
        Map<String,Object> parameterMap = Collections.singletonMap("nodeId", entity.getNodeId());
        
        Result result = template.query(query,parameterMap);
        if ((null != result) && result.iterator().hasNext()) {
          // Returns the object read from the first row, not necessarily the instance passed in.
          entity = (T) result.iterator().next().get("n");
          return entity;
        }
        
      }
      else {
        logger.error("Entity must have nodeId to exist in the database");
      }
      return null;
    }

    /**
     * Direct neighbours only: nodes labelled Entity with a relationship into one of the given
     * nodes, leaving out sources that are in the set themselves or are not current. DISTINCT makes
     * each source appear once.
     */
    final static String getAllIncomingEntityQueryFmt = 
"MATCH (m:Entity)-[]->(n:%s) WHERE (ID(n) IN {nodeIds}) AND (NOT (ID(m) IN {nodeIds})) AND " +
"(NOT (m)<-[:PREDECESSOR]-()) AND (NOT (m)-[:PREDECESSOR {action:'DEL'}]->()) " +
"RETURN DISTINCT m";

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends Entity> List<Entity> getAllIncomingEntities(Class<T> entityClass, Iterable<Long> nodeIds) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String query = String.format(getAllIncomingEntityQueryFmt, queryLabels);
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("nodeIds", nodeIds);
        // Rows are read through queryResults, each contributing its column m.
        Iterable<Map<String, Object>> resultMap = template.query(query, parameterMap).queryResults();
        List<Entity> returnObjects = new ArrayList<>();
        resultMap.forEach((r) -> {
            returnObjects.add((Entity) r.get("m"));
        });
        return returnObjects;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends Entity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityClass,
            String... fieldNames) {
        // At least one field name is required; otherwise IllegalArgumentException is thrown before
        // any query runs.
        if ((fieldNames == null) || (fieldNames.length == 0)) {
            throw new IllegalArgumentException("Invalid input: fieldNames cannot be null or empty!");
        }

        // The label is the class's simple name, not the provider's label string, and only current
        // nodes are read.
        StringBuilder sb = new StringBuilder().append("MATCH (n:").append(entityClass.getSimpleName()).append(") ")
                .append("WHERE ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->())) ")
                .append("RETURN ");

        // i counts fields so a separator goes before every field after the first; ("name", "uuid")
        // ends the query with "RETURN n.name AS name, n.uuid AS uuid", giving rows keyed by field
        // name.
        int i = -1;
        for (String fieldName : fieldNames) {
            ++i;
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("n.").append(fieldName).append(" AS ").append(fieldName);
        }

        logger.info("Executing query: {}", sb.toString());

        // The query carries no parameters; each row map is copied into the returned list.
        Iterable<Map<String, Object>> resultMaps = template
                .query(sb.toString(), new HashMap(0))
                .queryResults();

        Collection<Map<String, Object>> coll = new ArrayList<>();
        for (Map<String, Object> map : resultMaps) {
            coll.add(map);
        }

        return coll;
    }

    /**
     * The first %s takes the target label string and the second the referencing class's simple
     * name. It counts relationships of any type from m to x where both nodes are current.
     */
    protected String getIncomingRefCountByType = "MATCH (x:%s) <-[r]- (m:%s) "
                                          + "WHERE NOT (x)<-[:PREDECESSOR]-() AND NOT (m)<-[:PREDECESSOR]-() "
                                               + "AND NOT (x)-[:PREDECESSOR {action:'DEL'}]->() "
                                                 + "AND NOT (m)-[:PREDECESSOR {action:'DEL'}]->() "
                                          + "RETURN COUNT(m) AS c";

    /**
     * Gets count of incoming relationships by source and target types. This method counts the relationships
     * from current objects of type <i>referencingClass</i> to current objects of type <i>targetClass</i>.
     *
     * @param targetClass      the target entity class
     * @param referencingClass the source entity type
     * @param param the repository parameter
     *
     * @return the incoming relationship count, or 0 if none
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> long getIncomingRelationshipsCountFromSourceTypeToTargetType(Class<T> targetClass,
        Class<?> referencingClass, RepositoryParam param)
    {
         String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(targetClass);
         String getAllIncomingRelsQuery = String.format(getIncomingRefCountByType, queryLabels,
                                                                 referencingClass.getSimpleName());
         // COUNT yields a single row, which getOnlyElement expects and would reject if there were
         // none or several; a null count becomes 0.
         Long count = Iterables.getOnlyElement(
               template.query(Long.class, getAllIncomingRelsQuery, Collections.<String, Object>emptyMap() ));
         return Optional.ofNullable(count).orElse(0L);
    }
}

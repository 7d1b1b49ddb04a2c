/*
 * Implements the generic graph-database repository for IdEntity and Entity objects by building
 * Cypher text from string templates and the entity class's labels, then running it through the
 * injected NgfwTemplate. Most lookups keep only nodes that have no incoming PREDECESSOR
 * relationship and no outgoing PREDECESSOR with action 'DEL'. They expand each match with the
 * cisco.entity.populate procedure to the depth given by RepositoryParam. Listing and counting hand
 * a query to CypherQueryHelper: either an unfiltered label query or one built by a
 * FilterProcessor, including a full-text variant. create and update assign a fresh version; update
 * and delete first fetch the object by uuid and throw ValidationException when it is absent. Copy
 * helpers move state between entity instances, either as bean properties or by reflection over the
 * class hierarchy.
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
import com.cisco.ngfw.onbox.models.DbEntityReference;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.utils.UUIDUtils;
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
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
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
 * Registered as a Spring bean behind a class-based proxy. The transaction annotations on its
 * methods take effect only for calls that arrive through that proxy, not for calls one method here
 * makes to another on the same instance.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EntityRepositoryImpl implements EntityRepository {

    /**
     * Timeout handed to every ReadLock and WriteLock annotation in this class.
     */
    protected static final long DEFAULT_LOCK_TIMEOUT = 30000L;
    /**
     * Parameter name bound to the {depth} placeholder of the populate procedure; queries that
     * expand references put RepositoryParam.getNumRefLevels() under this name.
     */
    public static final String DEPTH_PARAM_KEY = "depth";
    /**
     * Extra parameter added for the full-text search query, carrying the entity class's simple
     * name.
     */
    public static final String ENTITY_CLASS_PARAM_KEY = "entityClassName";
    /**
     * The -1 sentinels for skip and limit, and null for sort, are used by the two-argument getAll
     * and getAllObjects and by getCount to ask for every row, unsorted.
     */
    public static final long NO_SKIP = -1;
    public static final long NO_LIMIT = -1;
    public static final Collection<String> NO_SORT = null;


    private static Logger logger = LoggerFactory.getLogger(EntityRepositoryImpl.class);

    /**
     * Executes all queries, loads, saves and deletes; every data access in this class goes through
     * it.
     */
    @Autowired
    protected NgfwTemplate template;

    @Autowired
    private FilterProcessorFactory filterProcessorFactory;

    /**
     * Supplies filter processors (built with the factory above) and runs the paged list and count
     * queries.
     */
    @Autowired
    private CypherQueryHelper cypherQueryHelper;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Copies bean properties while leaving the target's version, uuid and nodeId untouched, so the
     * target keeps its identity. A null on either side returns without effect. A BeansException is
     * logged and swallowed, so properties copied before the failure stay on the target.
     */
    @Override
    public void copyToTarget(IdEntity sourceEntity, IdEntity targetEntity) {
        try {
            if (null == sourceEntity || null == targetEntity) {
                return;
            }
            BeanUtils.copyProperties(sourceEntity, targetEntity, new String[]{ "version", "uuid", "nodeId" });
        } catch (BeansException ex) {
            logger.error("Error duplicating bean:"+sourceEntity+" "+ex.getMessage());
            BeansException copyException = null;
        }

    }

    /**
     * Copies only the three identity values: node id, uuid and version. A null on either side
     * makes it a no-op.
     */
    @Override
    public void copyIdsToTarget(IdEntity sourceEntity, IdEntity targetEntity) {
        if ( null != sourceEntity && null != targetEntity) {
            targetEntity.setNodeId(sourceEntity.getNodeId());
            targetEntity.setUuid(sourceEntity.getUuid());
            targetEntity.setVersion(sourceEntity.getVersion());
        }

    }

    /**
     * Copies field values by reflection, walking from the source's runtime class up through each
     * superclass. Each Field is applied to the target, so the target must be an instance of the
     * source's class; otherwise Field.set throws an unchecked IllegalArgumentException that is not
     * caught here. Synthetic and final fields and fields typed as Entity or DbEntityReference are
     * skipped, so references to other entities are not copied this way.
     */
    @Override
    public void copyAllAttributesToTarget(IdEntity sourceEntity, IdEntity targetEntity) {
        Class cls = sourceEntity.getClass();
        while (null != cls) {
            java.lang.reflect.Field[] fields = cls.getDeclaredFields();
            for (java.lang.reflect.Field field : fields) {
                try {
                    // Needed to read and write private and protected fields. Any
                    // IllegalAccessException still raised is logged for that field and the walk
                    // continues.
                    field.setAccessible(true);
                    Class fieldType = field.getType();
                    if (field.isSynthetic() || Modifier.isFinal(field.getModifiers()) || Entity.class.isAssignableFrom(fieldType) ||  DbEntityReference.class.isAssignableFrom(fieldType)) {
                        continue;
                    }
                    if (Collection.class.isAssignableFrom(fieldType)) {
                        Type fType = field.getGenericType();
                        if (fType instanceof java.lang.reflect.ParameterizedType) {
                            // collection type
                            Collection set = (Collection) field.get(sourceEntity); // entity field collection
                            // A null source collection becomes a new empty collection of matching
                            // kind on the target; for example, a List field gets an empty
                            // ArrayList. For kinds createCollection does not handle, null is
                            // stored.
                            if (null == set) {
                                field.set(targetEntity, createCollection(fieldType,0)); // same type
                                continue;
                            }
                            // An empty source collection is assigned by reference, so source and
                            // target share the same instance afterwards.
                            if (0 == set.size()) {
                                field.set(targetEntity, field.get(sourceEntity));
                                continue;
                            }
                            Object setObject = set.iterator().next();
                            Class elementCls = setObject.getClass();
                            if (!Entity.class.isAssignableFrom(fieldType) && !DbEntityReference.class.isAssignableFrom(fieldType)) {
                                // a non-entity collection
                                field.set(targetEntity, field.get(sourceEntity));
                            }
                            // skip entity
                            continue;
                        }
                        // a raw collection; fall through
                    }

                    // Non-collection fields and raw (unparameterized) collections are copied by
                    // reference, without cloning.
                    field.set(targetEntity, field.get(sourceEntity));
                } catch (IllegalAccessException ex) {
                    logger.error("Unable to process object in request:"+field.getName()+" "+ex.getMessage());
                }
            }
            cls = cls.getSuperclass();
        }

    }

    /**
     * Picks a concrete collection for a declared field type. Vector is tested before List and
     * SortedSet before Set because each is a subtype of the next; a TreeSet or SortedSet field
     * gets a TreeSet, which ignores size. Any other type, such as a Queue or a plain Collection,
     * yields null.
     */
    private Collection createCollection(Class parameterType, Integer size) {
        if (Vector.class.isAssignableFrom(parameterType)) {
            return new Vector(size);
        }
        if (List.class.isAssignableFrom(parameterType)) {
            return new ArrayList(size);
        }
        if (SortedSet.class.isAssignableFrom(parameterType)) {
            return new TreeSet();
        }
        if (Set.class.isAssignableFrom(parameterType)) {
            return new HashSet(size);
        }
        return null;
    }

    /**
     * Like copyToTarget but copies every bean property, including version, uuid and nodeId, so the
     * target also takes on the source's identity. Null arguments and BeansException are handled
     * the same way.
     */
    @Override
    public void copyAllToTarget(IdEntity sourceEntity, IdEntity targetEntity) {
        try {
            if (null == sourceEntity || null == targetEntity) {
                return;
            }
            BeanUtils.copyProperties(sourceEntity, targetEntity);
        } catch (BeansException ex) {
            logger.error("Error duplicating bean:"+sourceEntity+" "+ex.getMessage());
            BeansException copyException = null;
        }

    }

    /**
     * The %s receives the entity class's labels. The WHERE clause applies the PREDECESSOR filter,
     * and populate expands the single match to the requested depth.
     */
    protected String getObjectByUuidQueryFmt  = "MATCH (n:%s) WHERE (n.uuid = {uuid}) AND ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->())) " +
            "CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y " +
            "RETURN n, x, y";
    /**
     * Returns null for a null uuid or when no node matches; otherwise it returns the first row's
     * n. param must be non-null, and its clear-session flag is passed to the template along with
     * the query.
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
        if (null == uuid) {
            return null;
        }
        Map<String,Object> parameterMap = new HashMap<String, Object>(1);
        parameterMap.put("uuid", uuid);
        // depth for the populate procedure
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        // get info on all labels associated with this entity class
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        // now construct the query
        String query = String.format(getObjectByUuidQueryFmt, queryLabels);

        Result result = template.query(query, parameterMap, param.getClearNeo4jSession());

        if (null != result) {
            if (result.iterator().hasNext()) {
                Map<String,Object> result1 = result.iterator().next();
                T entity = (T) result1.get("n");
                return entity;
            }
        }
        return null;
    }

    /**
     * Compares the lower-cased stored name with the parameter, which the method also lower-cases,
     * so the lookup is case-insensitive: "Inside" and "INSIDE" both match a node named "inside".
     */
    protected String getObjectByNameQueryFmt  = "MATCH (n:%s) "
            +"WHERE TOLOWER(n.name) = {name} AND NOT (n)<-[:PREDECESSOR]-() AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() "
            +"CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";
    /**
     * Unlike getObjectByUuid, this runs the query without the clear-session flag. If several nodes
     * match, only the first row returned is used.
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, RepositoryParam param) {
        if (null == name) {
            return null;
        }
        Map<String,Object> parameterMap = new HashMap<String, Object>(1);
        parameterMap.put("name", name.toLowerCase());
        // depth for the populate procedure
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        // get info on all labels associated with this entity class
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        // now construct the query
        String query = String.format(getObjectByNameQueryFmt, queryLabels);
        Result result = template.query(query, parameterMap);

        if (null != result) {
            if (result.iterator().hasNext()) {
                Map<String,Object> result1 = result.iterator().next();
                T entity = (T) result1.get("n");
                return entity;
            }
        }
        return null;
    }

    /**
     * Loads entities whose property equals any of the given values; returns null if either
     * argument is null.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends IdEntity> Collection<T> getAllByPropertyValues(Class<T> entityClass, String propertyName, Object[] propertyValues, RepositoryParam param) {
        if (null == propertyName || null == propertyValues) {
            return null;
        }

        List<T> allEntities  = new ArrayList<>();
        Set<Object> values = new HashSet<Object>();
        try {
            // uniquefy the values
            for (Object value : propertyValues) {
                if (values.contains(value)) {
                    continue;
                }
                Collection<T> list = template.loadAllByProperty(entityClass, propertyName, value);
                if (null == list ||  list.isEmpty()) {
                    return null;
                }
                for (T item  : list) {
                    allEntities.add(item);
                }
                values.add(value);
            }
            return allEntities;
        } catch (Exception ex) {
            logger.error("Attempt to retrieve invalid attribute:"+propertyName+" "+ex.getMessage());
            return null;
        }
    }

    /**
     * Assigns a new version before saving. It then copies node id and uuid from the object the
     * template returns onto the caller's object, and returns the caller's object.
     */
    @Override
    public <T extends IdEntity> T create(Class<T> entityClass, T newObject, RepositoryParam<?> repositoryParam) {
        newObject.setVersion(UUIDUtils.generateVersion());
        T savedObject = (T) template.save(newObject);
        // set UUID and node id for newly created entity to the object given
        newObject.setNodeId(savedObject.getNodeId());
        newObject.setUuid(savedObject.getUuid());
        return newObject;
    }

    /**
     * Fetches the current object through getObjectByUuid with the same param. A uuid hidden by the
     * PREDECESSOR filter therefore counts as not found and raises ValidationException with key
     * VAL.invalidUuid. The stored node id is carried onto the updated object, and a fresh version
     * is generated before the save.
     */
    @Override
    public <T extends IdEntity> T update(Class<T> entityClass, T updatedObject, RepositoryParam<?> repositoryParam) {

        T originalObject = getObjectByUuid(entityClass, updatedObject.getUuid(), repositoryParam);
        if(originalObject == null) {
            logger.error("Unable to update object:"+updatedObject.getNodeId()+", UUID not found");
            throw new ValidationException("VAL.invalidUuid", new String[]{updatedObject.getUuid()});
        }
        updatedObject.setNodeId(originalObject.getNodeId());
        updatedObject.setVersion(UUIDUtils.generateVersion());
        template.save(updatedObject);
        return updatedObject;
    }

    /**
     * Deletes the object found through getObjectByUuid. It throws the same VAL.invalidUuid
     * ValidationException when nothing is found, including for a null uuid, which getObjectByUuid
     * answers with null.
     */
    @Override
    public <T extends IdEntity> void delete(Class<T> entityClass, String uuid, RepositoryParam<?> repositoryParam) {
        T existingObject = getObjectByUuid(entityClass, uuid, repositoryParam);
        if (existingObject == null) {
            logger.error("Unable to delete object, UUID not found");
            throw new ValidationException("VAL.invalidUuid", new String[]{uuid});
        } else {
            template.delete(existingObject);
        }
    }

    /**
     * Saves the object as given, without assigning a version or checking its uuid. Calls flagged
     * as coming from a client request are rejected with an ApplicationException before anything is
     * saved.
     */
    @Override
    public <T extends IdEntity> T persist(Class<T> entityClass, T newObject, RepositoryParam<?> repositoryParam) {
        if(repositoryParam.isFromClientRequest()) {
            logger.error("Cannot use persist function from external sources");
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }
        return (T) template.save(newObject);
    }



    /**
     * These three queries match by internal node id or uuid with no label or PREDECESSOR
     * filtering. Only the first skips populate, so its results carry no expanded references.
     */
    protected String getObjectByIdsQueryFmt = "MATCH (n) WHERE ID(n) IN {objids} RETURN n;";
    protected final static String getObjsAndRefsByIdsQueryFmt = "MATCH (n) WHERE ID(n) IN {objids} CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";
    protected final static String getObjsAndRefsByUuidsQueryFmt = "MATCH (n) WHERE n.uuid IN {uuids} CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";

    /**
     * Returns the query results mapped to entityClass in the order the database yields them; param
     * is not used.
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends Entity> Collection<T> getObjsByIds(Class<T> entityClass, Iterable<Long> objIds, RepositoryParam param) {
        Map<String,Object> parameterMap = Collections.singletonMap("objids", objIds);
        return (Collection<T>) Lists.newArrayList(template.query(entityClass, getObjectByIdsQueryFmt, parameterMap));
    }

    /**
     * Results are reordered to follow objIds, and ids with no node are dropped: for objIds [7, 3,
     * 9] with nodes 9 and 7 found, the list is [7, 9]. A null result gives an empty list.
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends IdEntity> List<T> getObjsAndRefsByIds(Class<T> entityClass, List<Long> objIds, RepositoryParam param) {
        Map<String,Object> map = new HashMap<>(2);
        map.put("objids", objIds);
        map.put("depth", param.getNumRefLevels());
        Result result = template.query(getObjsAndRefsByIdsQueryFmt, map);

        List<T> entities = new ArrayList<>(objIds.size());

        if (result != null) {

            // Keyed by node id, so when several rows carry the same node only the last is kept. An
            // id repeated in objIds adds that entity again.
            Map<Long, T> entityMap = new HashMap<>(objIds.size());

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

    @Override
    @Transactional(readOnly = true)
    public <T extends IdEntity> List<T> getObjsAndRefsByUuids(Class<T> entityClass, List<String> uuids, RepositoryParam param) {
        Map<String,Object> map = new HashMap<>(2);
        map.put("uuids", uuids);
        map.put("depth", param.getNumRefLevels());
        Result result = template.query(getObjsAndRefsByUuidsQueryFmt, map);

        List<T> entities = new ArrayList<>();

        if (result != null) {

            // Build map
            Map<String, List<T>> entityMap = new HashMap<>(uuids.size());
            for (Map<String, Object> m : result) {
                T entity = (T) m.get("n");
                List<T> thisList = entityMap.get(entity.getUuid());
                if (thisList == null) {
                    thisList = new ArrayList<>(2);
                    entityMap.put(entity.getUuid(), thisList);
                }
                thisList.add(entity);
            }

            for (String uuid : uuids) {
                List<T> thisList = entityMap.get(uuid);
                if (thisList != null) {
                    entities.addAll(thisList);
                }
            }
        }

        return entities;
    }

    protected String getObjectByIdQueryFmt = "MATCH (n) WHERE ID(n) = {objid} CALL cisco.entity.populate(n, {depth}) YIELD nodes as x, rels as y RETURN n, x, y";
    /**
     * Returns the n of the first row that has one, or null when the result is null or has no such
     * row.
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends Entity> T getObjById(Class<T> entityClass, Long objId, RepositoryParam param) {
        Map<String,Object> parameterMap = new HashMap<>(2);
        parameterMap.put("objid", objId);
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());
        Result result = template.query(getObjectByIdQueryFmt, parameterMap);
        if (result == null) {
            return null;
        }
        T entity = null;
        for (Map<String,Object> row : result) {
            if (row.containsKey("n")) {
                entity = (T) row.get("n");
                break;
            }
        }
        return entity;
    }

    protected String getAllObjectsOfTypeQueryFmt = "MATCH (n:%s) RETURN n";
    /**
     * Loads every entity of the class through template.loadAll to the requested depth, without the
     * PREDECESSOR filtering that getAll applies.
     */
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends Entity> Collection<T> getAllObjectsOfType(Class<T> entityClass, RepositoryParam param) {
        String query =  String.format(getAllObjectsOfTypeQueryFmt, entityClass.getSimpleName());
        return template.loadAll(entityClass, param.getNumRefLevels());
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> EntityList<T> getAll(Class<T> entityClass, RepositoryParam param) {
        // Delegates with the no-sort, no-skip, no-limit sentinels. Because this is a call on the
        // same instance, it runs inside this method's transaction.
        return getAll(entityClass, NO_SORT, NO_SKIP, NO_LIMIT, param);
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Collection<T> getAllObjects(Class<T> entityClass, RepositoryParam param) {
        return getAllObjects(entityClass, NO_SORT, NO_SKIP, NO_LIMIT, param);
    }

    /**
     * Unfiltered base query, with %s taking the class's labels. It has no RETURN clause of its own
     * and is passed to CypherQueryHelper together with sort, skip and limit.
     */
    protected String getAllUnfilteredMatchWhereQueryFmt = "MATCH (n:%s) WHERE ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()))";
    /**
     * When param carries filter criteria, a FilterProcessor chosen by the class's simple name
     * builds the query and supplies the parameter map. A full-text criterion takes precedence and
     * switches to the FTS query; otherwise all criteria become filter constraints. Filtered
     * queries are flagged distinct. Without criteria the unfiltered base query is used. param must
     * be non-null, since the depth is always read from it.
     */
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, RepositoryParam param) {
        boolean isDistinct = false;
        boolean isFTSSearch = false;
        String query;
        Map<String, Object> parameterMap = new HashMap<String, Object>(2);

        if (null != param && param.getFilterCriterias() != null && !param.getFilterCriterias().isEmpty()) {
            FilterProcessor filterProcessor = cypherQueryHelper.getFilterProcessor(entityClass.getSimpleName(), filterProcessorFactory);
            filterProcessor.setEntityClass(entityClass);
            // From here on parameterMap is the processor's own map, so the depth and class-name
            // entries below are added into it.
            parameterMap = filterProcessor.getParameterMap();

            //FTS search
            FilterCriteria ftsCriteria = filterProcessor.getFTSCriteria(param.getFilterCriterias());
            if(ftsCriteria != null) {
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
            // get info on all labels associated with this entity class
            String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
            // now construct the query
            query = String.format(getAllUnfilteredMatchWhereQueryFmt, queryLabels);
        }

        EntityQueryParam queryParam = new EntityQueryParam(query, isDistinct, sortBy, skip, limit, isFTSSearch);
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        // This returns an EntityList from getAllEntities. getAllObjects below also passes the
        // class into EntityQueryParam and returns a plain collection from the helper's getAll.
        EntityList<T> entityList = cypherQueryHelper.getAllEntities(entityClass, queryParam, parameterMap, template);
        return entityList;
    }


    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Collection<T> getAllObjects(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, RepositoryParam param) {
        boolean isDistinct = false;
        boolean isFTS = false;
        Map<String, Object> parameterMap = new HashMap<String, Object>(2);

        String formattedQuery;
        if (null != param && param.getFilterCriterias() != null && !param.getFilterCriterias().isEmpty()) {
            FilterProcessor filterProcessor = cypherQueryHelper.getFilterProcessor(entityClass.getSimpleName(), filterProcessorFactory);
            filterProcessor.setEntityClass(entityClass);
            parameterMap = filterProcessor.getParameterMap();

            //FTS search
            FilterCriteria ftsCriteria = filterProcessor.getFTSCriteria(param.getFilterCriterias());
            if(ftsCriteria != null) {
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
            // get info on all labels associated with this entity class
            String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
            // now construct the query
            formattedQuery = String.format(getAllUnfilteredMatchWhereQueryFmt, queryLabels);
        }
        parameterMap.put(DEPTH_PARAM_KEY, param.getNumRefLevels());

        EntityQueryParam queryParam = new EntityQueryParam(entityClass, formattedQuery, isDistinct, sortBy, skip, limit, isFTS);
        return cypherQueryHelper.getAll(entityClass, queryParam, parameterMap, template);
    }

    /**
     * Counts with the same base query as getAll, or with a filtered one, always without sort, skip
     * or limit. In the filtered branch every criterion is applied as a plain constraint; the
     * full-text criterion is not looked up here.
     */
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> long getCount(Class<T> entityClass, RepositoryParam param) {
        boolean isDistinct = false;
        boolean isFTS = false;
        Map<String, Object> parameterMap = new HashMap<String, Object>(2);

        String formattedQuery;
        if (null != param && param.getFilterCriterias() != null && !param.getFilterCriterias().isEmpty()) {
            FilterProcessor filterProcessor = cypherQueryHelper.getFilterProcessor(entityClass.getSimpleName(), filterProcessorFactory);
            filterProcessor.setFilterConstraints(param.getFilterCriterias());
            filterProcessor.setEntityClass(entityClass);
            formattedQuery = filterProcessor.getCypherQuery();
            parameterMap = filterProcessor.getParameterMap();
            isDistinct = true;
        } else {
            // get info on all labels associated with this entity class
            String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
            // now construct the query
            formattedQuery = String.format(getAllUnfilteredMatchWhereQueryFmt, queryLabels);
        }

        EntityQueryParam queryParam = new EntityQueryParam(entityClass, formattedQuery, isDistinct, EntityRepositoryImpl.NO_SORT, EntityRepositoryImpl.NO_SKIP, EntityRepositoryImpl.NO_LIMIT, isFTS);

        // Set entity class name in parameter map for further FTS processing
        if (isFTS) {
            parameterMap.put(ENTITY_CLASS_PARAM_KEY, entityClass.getSimpleName());
        }

        return cypherQueryHelper.getCount(queryParam, parameterMap, template);
    }

    /**
     * Shared prefix for the two incoming-relationship lookups. Each caller appends its own YIELD
     * and RETURN before formatting the labels into %s. relations.get.incoming runs on the node
     * with the uuid that passes the PREDECESSOR filter.
     */
    protected String getAllIncomingQueryFmt = "MATCH (x:%s) WHERE (x.uuid = {uuid}) AND ((NOT (x)<-[:PREDECESSOR]-()) AND (NOT (x)-[:PREDECESSOR {action:'DEL'}]->())) "
            +"CALL relations.get.incoming(x) ";

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Collection<Relationship> getAllIncomingRelationships(Class<T> entityClass, String uuid, RepositoryParam param) {
        if (null == uuid) {
            return null;
        }
        String getAllIncomingRelsQuery =  getAllIncomingQueryFmt+"YIELD path as p RETURN p";
        // get info on all labels associated with this entity class
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
         // now construct the query
        getAllIncomingRelsQuery = String.format(getAllIncomingRelsQuery, queryLabels);

        Map<String,Object> parameterMap = Collections.singletonMap("uuid", uuid);

        List<Relationship> relList = new ArrayList<>(8);
        Result result = template.query(getAllIncomingRelsQuery, parameterMap);

        if (null != result) {
            if (result.iterator().hasNext()) {
                for (Map<String, Object> row: result) {
                    Path p = (Path) row.get("p");
                    Relationship rel = p.lastRelationship();
                    relList.add(rel);
                }
                return relList;
            }
        }
        logger.debug("No incoming relations found for uuid  "+uuid);
        return Collections.emptyList();
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Map<String, T> getIncomingEntities(Class<T> entityClass, String uuid, RepositoryParam param) {
        if (null == uuid) {
            return null;
        }
        String getAllIncomingQuery =  getAllIncomingQueryFmt+"YIELD endNode as n, lastRel as r RETURN n, r, x";
        // get info on all labels associated with this entity class
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
         // now construct the query
        getAllIncomingQuery = String.format(getAllIncomingQuery, queryLabels);

        Map<String,Object> parameterMap = Collections.singletonMap("uuid", uuid);

        Result result = template.query(getAllIncomingQuery, parameterMap);

        if (null != result) {
            if (result.iterator().hasNext()) {
                Map<String, T> resultMap = new HashMap<>(1);
                // keyed by relationship type
                for (Map<String, Object> row: result) {
                    RelationshipModel relModel = (RelationshipModel) row.get("r");
                    String relType = relModel.getType();
                    T dep = (T) row.get("n");
                    resultMap.put(relType, dep);
                }
                return resultMap;
            }
        }
        logger.debug("UUID "+uuid+" not found in database.");
        return null;
    }


    /**
     * Finds distinct nodes with the class's labels that reach any given node over one or more
     * relationships, none of type PREDECESSOR. The given nodes themselves and nodes removed by the
     * PREDECESSOR filter are excluded.
     */
    protected String getAllDependentObjectsQueryFmt  = "MATCH (n)<-[r*]-(m:%s) WHERE (ID(n) IN {nodeIds}) AND (NOT (ID(m) IN {nodeIds})) AND (NOT (m)<-[:PREDECESSOR]-()) AND (NOT (m)-[:PREDECESSOR {action:'DEL'}]->()) AND NONE(x IN r WHERE TYPE(x)='PREDECESSOR') RETURN DISTINCT m";
    protected String getAllDependentObjectsQueryLimit = " LIMIT %d;";
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends Entity> Collection<T> getAllDependentObjects(Class<T> entityClass, Iterable<Long> nodeIds, Long limit, RepositoryParam param) {
        if (null == nodeIds) {
            return null;
        }
        Map<String,Object> parameterMap = Collections.singletonMap("nodeIds", nodeIds);

        // get info on all labels associated with this entity class
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);

        // now construct the query
        String query = "";
        // A positive limit appends a LIMIT clause, so limit 50 adds " LIMIT 50;". A null, zero or
        // negative limit leaves the result unbounded.
        if (limit != null && limit > 0) {
            query = String.format(getAllDependentObjectsQueryFmt + getAllDependentObjectsQueryLimit, queryLabels, limit);
        } else {
            query = String.format(getAllDependentObjectsQueryFmt, queryLabels);
        }

        Collection<T> entities = (Collection<T>) Lists.newArrayList(template.query(entityClass, query, parameterMap));

        return entities;
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends Entity> Collection<T> getAllDependentObjects(Class<T> entityClass, Iterable<Long> nodeIds, RepositoryParam param) {
        // Same lookup with no limit.
        return getAllDependentObjects(entityClass, nodeIds, null, param);
    }


    /**
     * The query is kept in two parts so that an optional label test on n can be inserted between
     * them.
     */
    protected String getAllDependingObjectsOfTypeByQueryFmt1 = "MATCH (m)-[r*]->(n) WHERE ";
    protected String getAllDependingObjectsOfTypeByQueryFmt2 = "(m.uuid = {uuid}) AND (NOT (m)<-[:PREDECESSOR]-()) AND (NOT (m)-[:PREDECESSOR {action:'DEL'}]->()) "
            + "AND (NOT ()-[:PREDECESSOR {action:'DEL'}]->(n)) AND NONE(x IN r WHERE TYPE(x)='PREDECESSOR') RETURN n.uuid AS uuid, n.name AS name, n AS obj";
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends IdEntity> Collection<Map<String, Object>> getAllDependingObjectsOfType (Class<T> entityClass, String uuid, List<String> targetClasses, RepositoryParam param) {
        Map<String,Object> parameterMap = Collections.singletonMap("uuid", uuid);
        StringBuilder sb = new StringBuilder(getAllDependingObjectsOfTypeByQueryFmt1);
        int len = targetClasses.size();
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
        return (Collection<Map<String, Object>>) Lists.newArrayList(template.query(sb.toString(), parameterMap));
    }

    /**
     * Deletes every relationship that points into the node with id objId; relationships going out
     * of it are kept.
     */
    protected String dropAllOutgoingRelationshipsQueryFmt= "MATCH (n)<-[r]-() WHERE ID(n) = {objId} DELETE r";
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends  Entity> void dropAllIncomingRelationships(Class<T> entityClass, Long objId, RepositoryParam param) {
        if (null == objId) {
            return;
        }
        Map<String,Object> parameterMap = Collections.singletonMap("objId", objId);

        template.query(dropAllOutgoingRelationshipsQueryFmt, parameterMap);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends IdEntity> Collection<Map<String, Object>> getAllOutgoingRelationshipTargetsForSources(Class<T> targetEntityClass, Iterable<Long> objIds, RepositoryParam param) {
        Map<String,Object> parameterMap = new HashMap<>(1);
        parameterMap.put("objids", objIds);

        String neo4jQuery= "MATCH (s)-[r*1..]->(t:"+targetEntityClass.getSimpleName()+") WHERE (ID(s) IN {objids}) AND (NOT (s)-[:PREDECESSOR]->(t)) RETURN ID(t) AS t,ID(s) AS s;";
        Collection<Map<String,Object>> resultSet = Lists.newArrayList(template.query(neo4jQuery, parameterMap));
        return resultSet;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends IdEntity> Collection<Map<String, Object>> getAllIncomingRelationshipSourcesForTargets(Class<T> sourceEntityClass, Iterable<Long> objIds, RepositoryParam param) {
        Map<String,Object> parameterMap = new HashMap<>(1);
        parameterMap.put("objids", objIds);

        String query= String.format("MATCH (s:%s)-[r*1..]->(t) WHERE (ID(t) IN {objids}) AND (NOT (s)-[:PREDECESSOR]->(t)) RETURN ID(t) AS t,ID(s) AS s;", sourceEntityClass.getSimpleName());
        Collection<Map<String, Object>> resultSet = Lists.newArrayList(template.query(query, parameterMap));
        return resultSet;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Override
    public <T extends Entity> T populateAny(T entity) {
        String query = "MATCH (n) WHERE ID(n)={nodeId} CALL cisco.entity.populateAny(n) YIELD nodes, rels RETURN n, nodes, rels";
        if ( null != entity && null != entity.getNodeId()) {
            Map<String,Object> parameterMap = Collections.singletonMap("nodeId", entity.getNodeId());
            Result result = template.query(query, parameterMap);
            if (null != result) {
                if (result.iterator().hasNext()) {
                    Map<String,Object> result1 = result.iterator().next();
                    entity = (T) result1.get("n");
                    return entity;
                }
            }
            return null;
        } else {
            logger.error("Entity must have nodeId to exist in the database") ;
        }

        return null;
    }

    @Override
    public void clearSession() {
        template.clear();
    }

}

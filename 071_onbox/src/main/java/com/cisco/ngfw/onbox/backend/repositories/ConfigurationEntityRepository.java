/*
 * Reads and writes versioned configuration entities in a Neo4j graph. Each public method wraps a
 * lower-level EntityRepository or a Cypher query run through the template in a Spring transaction,
 * usually with a read or write lock. Edits and deletes of DEPLOYED or DEPLOYING nodes leave the
 * node untouched and save a new COMMITTED node that points back to it by a PREDECESSOR
 * relationship. COMMITTED nodes are changed in place. Many reads pass their results through the
 * after-read event handlers, and create, update and delete run the before-write handler before
 * saving and the after-write handler at the end. Counting helpers combine into a pending-change
 * total that subtracts committed management users.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandlers;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.neo4j.graphdb.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS) @Primary
public class ConfigurationEntityRepository {

    private static final long DEFAULT_LOCK_TIMEOUT = 30000; // ms

    /**
     * Sentinel meaning "skip nothing"; getAll(Class, param) passes it to EntityRepository.getAll.
     */
    public static final long NO_SKIP = -1;
    /**
     * Sentinel meaning "no row limit", passed along with NO_SKIP.
     */
    public static final long NO_LIMIT = -1;
    public static final Collection<String> NO_SORT = EntityRepository.NO_SORT;
    /**
     * Space-padded Cypher fragments; AND and COMMA are spliced into the WHERE clause built by
     * getCountByStateIncludingObjects, which also searches for COMMA to trim the trailing
     * separator.
     */
    public static final String AND = " AND ";
    public static final String OR = " OR ";
    public static final String COMMA = " , ";
    private static Logger logger = LoggerFactory.getLogger(ConfigurationEntityRepository.class);
    /**
     * Types whose labels are always left out of the state counts; only read in this class, and it
     * holds NotDeployable.
     */
    private List<Class<?>> defaultSkipList = Lists.newArrayList(NotDeployable.class);

    @Autowired
    protected NgfwTemplate template;

    @Autowired
    private EntityRepository entityRepository;

    @Autowired
    private ConfigEntityDbEventHandlers configEntityDbEventHandlers;

    @Autowired
    private DiskFileObjectProcessor diskFileObjectProcessor;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * The %s is the entity's simple class name, used as a second label beside ConfigEntity;
     * {depth} is the reference depth handed to the custom populate procedure, whose yielded nodes
     * and relationships are returned with each match.
     */
    private static final String getAllDeployedObjectsOfTypeQueryFmt = "MATCH (n:ConfigEntity:%s) "
        + "WHERE (n.objectState='DEPLOYED') "
        + "CALL cisco.entity.populate(n, {depth}) "
        + "YIELD nodes, rels "
        + "RETURN n, nodes, rels;";

    /**
     * Matches on the IdEntity label plus the type label and returns only the node itself, with no
     * populated references.
     */
    static final String getDeployedObjectByUuidQueryFmt = "MATCH (n:IdEntity:%s) "
        + "WHERE ((n.objectState = 'DEPLOYED') AND (n.uuid = {uuid})) "
        + "RETURN n";

    /**
     * Returns the head of each version chain for the given root ids: nodes whose rootNodeId is in
     * the list, or root nodes (rootNodeId null) whose own id is listed, minus any node that has a
     * successor. Example: root 10 and edit 20 with rootNodeId 10 and 20-[:PREDECESSOR]->10; objids
     * [10] matches both, but 10 has an incoming PREDECESSOR, so only 20 is returned.
     */
    private static final String getObjectByRootIdsQueryFmt = "MATCH (n:%s) "
        + "WHERE (((n.rootNodeId IN {objids}) OR ((n.rootNodeId IS NULL) AND (ID(n) IN {objids}))) AND (NOT (n)<-[:PREDECESSOR]-())) "
        + "RETURN n;";

    /**
     * Finds the live head of a chain: the node with this id or this rootNodeId that has no
     * successor and is not itself a DEL marker, so a deleted object yields no row.
     */
    private static final String getLatestObjectByIdQueryFmt = "MATCH (n:%s) "
        + "WHERE ((ID(n)={objid}) OR (n.rootNodeId={objid})) AND (NOT (()-[:PREDECESSOR]->(n) OR (n)-[:PREDECESSOR {action:'DEL'} ]->())) "
        + "RETURN n";

    /**
     * The state is matched through an inline property map bound to the {objectstate} parameter.
     */
    private static final String getObjsByStateQueryFmt = "MATCH (n:ConfigEntity:%s {objectState:{objectstate}}) "
        + "RETURN n;";

    /**
     * The second %s is a parenthesised OR of label tests built from defaultSkipList, such as
     * "(n:NotDeployable)", so matching nodes carrying those labels are not counted.
     */
    static final String getCountByStateQueryFmt = "MATCH (n:%s {objectState:{objectstate}}) "
        + "WHERE NOT %s "
        + "RETURN COUNT(n) AS c;";

    /**
     * The second %s is a complete WHERE clause, built by getCountByStateExcludingObjects.
     */
    static final String getCountByStateExcludeSkipQueryFmt = "MATCH (n:%s {objectState:{objectstate}}) %s "
        + "RETURN COUNT(n) AS c;";

    /**
     * The first %s is a whole node pattern such as "n:Host", so the caller supplies the variable
     * n; the second %s is the bare WHERE condition.
     */
    static final String getCountByStateIncludeObjectQueryFmt = "MATCH (%s {objectState:{objectstate}}) "
            +"WHERE %s "
            +"RETURN COUNT(n) AS c;";

    /**
     * Both labels are the same type; the rows are the PREDECESSOR relationships that point at node
     * objid, one per successor node.
     */
    private static final String getIncomingPredecessorQryFmt = "MATCH (s:%s)-[r:PREDECESSOR]->(t:%s) "
        + "WHERE (ID(t)={objid}) "
        + "RETURN s,r,t";

    /**
     * The target label list comes from Neo4jLabelsProvider; PREDECESSOR links are left out so that
     * version links are not reported as references.
     */
    private static final String getOutgoingRelationshipsTargetsForSourceQueryFmt = "MATCH (s:%s)-[r]->(t:%s)  "
        + "WHERE (ID(s)={objid})  AND (NOT(TYPE(r) = 'PREDECESSOR'))  "
        + "RETURN ID(t)";

    /**
     * Delegates the lookup and, only when a node is found, runs the after-read handlers with
     * READ_SINGLE; a missing uuid gives null. updateImpl and delete both load the stored node
     * through this method.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T getObjectByUuid(final @NotNull Class<T> entityClass,
                                                      final @NotNull String uuid,
                                                      final @NotNull RepositoryParam param) {
        T obj = entityRepository.getObjectByUuid(entityClass, uuid, param);
        if (null == obj) {
            return null;
        }

        postDbReadCallback(obj, new DbEventParams(DbEventParams.DbEventType.READ_SINGLE), param);

        return obj;
    }

    /**
     * Wraps one entity in a one-element list so that every read goes through the collection
     * overload; a null entity is a no-op, so callers can pass a lookup result straight through.
     */
    protected <T extends ConfigEntity> void postDbReadCallback(final T configEntity, final DbEventParams dbEventParams,
                                                               final RepositoryParam param) {
        if (configEntity == null) {
            return;
        }
        final List<T> list = new ArrayList<>(1);
        list.add(configEntity);
        postDbReadCallback(list, dbEventParams, param);
    }

    /**
     * Every read callback in this class ends here, so the handlers receive the whole result
     * collection and the event type in one call.
     */
    protected <T extends ConfigEntity> void postDbReadCallback(final Collection<T> configEntities, final DbEventParams dbEventParams,
                                                               final RepositoryParam param) {
        configEntityDbEventHandlers.afterDbReadEvent(configEntities, dbEventParams, param);
    }

    /**
     * Same flow as getObjectByUuid, but the handlers are told READ rather than READ_SINGLE.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T getObjectByName(final @NotNull Class<T> entityClass,
                                                      final @NotNull String name,
                                                      final @NotNull RepositoryParam param) {

        T obj = entityRepository.getObjectByName(entityClass, name, param);
        if (null == obj) {
            return null;
        }
        postDbReadCallback(obj, new DbEventParams(DbEventParams.DbEventType.READ), param);
        return obj;
    }

    /**
     * Overload without a row cap; it passes a null limit to the four-argument form.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<T> getAllDependingObjectsOfType(final @NotNull Class<T> entityClass,
                                                                               final @NotEmpty Iterable<Long> rootNodeIds,
                                                                               final @NotNull RepositoryParam param) {
        return getAllDependingObjectsOfType(entityClass, rootNodeIds, param, null);
    }

    /**
     * The handlers run once over the whole dependent collection, which EntityRepository may cap at
     * limit.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<T> getAllDependingObjectsOfType(final @NotNull Class<T> entityClass,
                                                                               final @NotEmpty Iterable<Long> rootNodeIds,
                                                                               final @NotNull RepositoryParam param,
                                                                               Long limit) {
        final Collection<T> list = entityRepository.getAllDependentObjects(entityClass, rootNodeIds, limit, param);
        postDbReadCallback(list, new DbEventParams(DbEventParams.DbEventType.READ), param);
        return list;
    }

    /**
     * Nested entities are returned as EntityRepository gives them, with no read handlers and no
     * transaction or lock annotation on this method.
     */
    public <T extends NestedEntity> Collection<T> getAllDependingNestedObjectsOfType(final @NotNull Class<T> entityClass,
                                                                                     final @NotEmpty Iterable<Long> rootNodeIds,
                                                                                     final @NotNull RepositoryParam param) {
        return entityRepository.getAllDependentObjects(entityClass, rootNodeIds, param);
    }

    /**
     * Loads DEPLOYED nodes of the type, populated to param.getNumRefLevels() levels, and copies
     * them into a new list; no read handlers run here.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<T> getAllDeployedObjectsOfType(final @NotNull Class<T> entityClass,
                                                                              final @NotNull RepositoryParam param) {
        String query = String.format(getAllDeployedObjectsOfTypeQueryFmt, entityClass.getSimpleName());
        final Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("depth", param.getNumRefLevels());
        final Collection<T> returnObjects = Lists.newArrayList(template.query(entityClass, query, parameterMap));
        return returnObjects;
    }

    /**
     * A null uuid returns null without querying. Guava's getOnlyElement with a default gives null
     * for no match and throws IllegalArgumentException if more than one DEPLOYED node shares the
     * uuid. No read handlers run.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T getDeployedObjectByUuid(final @NotNull Class<T> entityClass, final String uuid,
                                                              final @NotNull RepositoryParam param) {
        if (null == uuid) {
            return null;
        }
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("uuid", uuid);
        }};
        final String query = String.format(getDeployedObjectByUuidQueryFmt, entityClass.getSimpleName());
        return Iterables.getOnlyElement(template.query(entityClass, query, parameterMap), null);
    }

    /**
     * Plain delegation with no lock and no read handlers; cleanupOrphanUploadedFiles uses it to
     * list DiskFileObject nodes.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> Collection<T> getAllObjectsOfType(final @NotNull Class<T> entityClass,
                                                                      final @NotNull RepositoryParam param) {
        final Collection<T> returnObjects = entityRepository.getAllObjectsOfType(entityClass, param);
        return returnObjects;
    }

    /**
     * Returns EntityRepository's raw row maps for dependents of the given target classes, without
     * read handlers.
     */
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllDependingObjectsOfType(
                                                                        final @NotNull Class<T> entityClass,
                                                                        final @NotEmpty String uuid,
                                                                        final @NotEmpty List<String> targetClasses,
                                                                        final @NotNull RepositoryParam param) {
        final Collection<Map<String, Object>> returnObjects = entityRepository.getAllDependingObjectsOfType(entityClass, uuid, targetClasses, param);
        return returnObjects;
    }

    /**
     * Validation by the before-write handler runs before any field is touched, so a rejected
     * object is neither changed nor saved.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T create(final @NotNull Class<T> entityClass, final @NotNull T newObject, final @NotNull RepositoryParam param) {
        configEntityDbEventHandlers.beforeDbWriteEvent(newObject, new DbEventParams(DbEventParams.DbEventType.CREATE), param); // do field based validation before persisting anything
        // Any state, root id or version the caller set is overwritten: a new object always starts
        // as COMMITTED, as the root of its own chain, with a fresh version.
        newObject.setObjectState(ObjectState.COMMITTED);
        newObject.setRootNodeId(null);
        newObject.setVersion(UUIDUtils.generateVersion());

        template.save(newObject);
        // The after-write handler runs only after the save, so it sees the object as stored.
        configEntityDbEventHandlers.afterDbWriteEvent(newObject, new DbEventParams(DbEventParams.DbEventType.CREATE), param);

        return newObject;
    }

    /**
     * Creates each non-null element through the single-object create, so each one is validated and
     * handled on its own; a null iterable or null elements yield no entries, and the result keeps
     * input order.
     */
    public <T extends ConfigEntity> Iterable<T> create(final @NotNull Class<T> entityClass, final @NotNull Iterable<T> newObjects, final @NotNull RepositoryParam param) {
        ArrayList<T> list = new ArrayList<>();

        if (null != newObjects) {
            for (T obj : newObjects) {
                if (null != obj) {
                    T savedObject = create(entityClass, obj, param);      // individual validations
                    list.add(savedObject);
                }
            }
        }
        return list;
    }

    /**
     * Public entry point that adds the transaction and write lock; the version logic is in
     * updateImpl.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T update(final @NotNull Class<T> entityClass, final @NotNull T updateObject, final @NotNull RepositoryParam param) {
        return updateImpl(entityClass, updateObject, param);
    }

    /**
     * Applies an edit according to the stored node's state. A DEPLOYED or DEPLOYING node is kept,
     * and the edit is saved as a new COMMITTED node linked back to it with EDIT. In any other
     * state the stored node is overwritten in place. The caller's object is returned, carrying the
     * saved node id and version.
     */
    private <T extends ConfigEntity> T updateImpl(Class<T> entityClass, T incomingObject, RepositoryParam param) {

        configEntityDbEventHandlers.beforeDbWriteEvent(incomingObject, new DbEventParams(DbEventParams.DbEventType.EDIT), param); // do field based validation before persisting anything

        // Reloads the stored version with one reference level; an unknown uuid raises
        // ValidationException with key VAL.invalidUuid, after the before-write validation has
        // already run.
        T objOrig = getObjectByUuid(entityClass, incomingObject.getUuid(), param.numRefLevels(1));
        if (null == objOrig) {
            throw new ValidationException("VAL.invalidUuid", incomingObject.getUuid());
        }

        // All versions of one object share the root id of the first node. Example: a DEPLOYED
        // original 10 without predecessor is not COMMITTED, so the edit gets rootNodeId 10; an
        // original that is already edit 20 with rootNodeId 10 passes 10 on. A COMMITTED original
        // without predecessor leaves the caller's rootNodeId as it is.
        if (null != objOrig.getPredecessor()) {
            // If original is draft add or edit, copy the rootNodeId for committed object.
            incomingObject.setRootNodeId(objOrig.getRootNodeId());
        } else if (objOrig.getObjectState() != ObjectState.COMMITTED) {
            // If original object of type add or edit is not committed then reactivate the committed object.
            incomingObject.setRootNodeId(objOrig.getNodeId());
        }

        // A deployed or deploying node must stay as it is, so the edit becomes a separate node
        // instead of overwriting it.
        if (objOrig.getObjectState() == ObjectState.DEPLOYED || objOrig.getObjectState() == ObjectState.DEPLOYING) {
            /**
             * Saving incomingObject as new object of type edit and redirect all incoming relations to it.
             */

            // set nodeid to nowhere
            incomingObject.setNodeId(null);
            incomingObject.setPredecessor(null); // explicitly clear

            // The new node gets its own version and always starts as COMMITTED, whatever state the
            // caller sent.
            incomingObject.setVersion(UUIDUtils.generateVersion());
            incomingObject.setObjectState(ObjectState.COMMITTED);

            // Links the new node to the original with an EDIT PREDECESSOR relationship, which
            // marks the original as superseded for queries that filter on incoming PREDECESSOR.
            Predecessor predecessor = incomingObject.createPredecessorRel(objOrig, ActionType.EDIT);
            incomingObject.setPredecessor(predecessor);   // setup predecessor chain

            template.save(incomingObject);    // first save new object so relationships can be redirected

            // Moves references that pointed at the original onto the new node. The redirect query
            // skips any source node that has a PREDECESSOR link to the original, so the link just
            // created is not moved.
            redirectIncomingRelationships(entityClass, objOrig, incomingObject, param);

        } else {
            // to handle set of edits in uncommitted state
            Predecessor predecessorRel = objOrig.getPredecessor();
            // When the stored node is already a successor, its link is kept, and whatever action
            // it had is replaced by EDIT.
            if (null != predecessorRel) {
                predecessorRel.setAction(ActionType.EDIT);
                incomingObject.setPredecessor(predecessorRel);
            }

            // apply
            incomingObject.copyToTarget(objOrig);
            objOrig.setVersion(UUIDUtils.generateVersion());
            template.save(objOrig);

            // Copies the stored node id and the new version back so the returned object matches
            // what was saved.
            incomingObject.setNodeId(objOrig.getNodeId());
            incomingObject.setVersion(objOrig.getVersion());
        }

        // Uploaded-file cleanup runs after the save, so the objects it lists include this change.
        if (incomingObject instanceof DiskFileObject) {
            cleanupOrphanUploadedFiles();
        }

        // The after-write handler receives the incoming object, which now holds the saved node id
        // and version.
        configEntityDbEventHandlers.afterDbWriteEvent(incomingObject, new DbEventParams(DbEventParams.DbEventType.EDIT), param);

        return incomingObject;

    }

    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T persist(final @NotNull Class<T> entityClass, final @NotNull T nwObject, final @NotNull RepositoryParam param) {
        // The event type follows the predecessor's action by enum name: no predecessor gives
        // CREATE and an EDIT action gives EDIT. valueOf throws IllegalArgumentException if
        // DbEventType has no constant of that name.
        ActionType objAction = nwObject.getPredecessor() == null ? null : nwObject.getPredecessor().getAction();
        DbEventParams.DbEventType dbEventType = objAction == null ? DbEventParams.DbEventType.CREATE : DbEventParams.DbEventType.valueOf(objAction.name());
        configEntityDbEventHandlers.beforeDbWriteEvent(nwObject, new DbEventParams(dbEventType), param);

        // Only the before-write handler runs here; saving and anything after it are left to
        // EntityRepository.persist.
        return entityRepository.persist(entityClass, nwObject, param);
    }

    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T delete(final @NotNull Class<T> entityClass, final @NotNull String uuidToDelete,
                                             final @NotNull RepositoryParam param) {

        // Loads the stored version with one reference level; an unknown uuid raises
        // ValidationException with key VAL.invalidUuid.
        T objToBeDeleted = getObjectByUuid(entityClass, uuidToDelete, param.numRefLevels(1));
        if (null == objToBeDeleted) {
            throw new ValidationException("VAL.invalidUuid", uuidToDelete);
        }

        // A deployed or deploying node is not removed. A new COMMITTED marker node with a DEL link
        // to it records the deletion, so the deployed node stays in place.
        if (objToBeDeleted.getObjectState() == ObjectState.DEPLOYED || objToBeDeleted.getObjectState() == ObjectState.DEPLOYING) {
            // mark committed copy, delete the original
            T newCommittedObj = null;
            // The marker is built by reflection through the no-argument constructor of the runtime
            // class; if that fails, the error is logged and null is returned before anything is
            // written.
            try {
                // Only an empty shell of the same type is created; just uuid and name are copied into it below
                newCommittedObj = (T) objToBeDeleted.getClass().newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                logger.error("failed to instantiate new copy of object type " + entityClass.getSimpleName());
                return newCommittedObj;
            }

            // Copy required fields.
            newCommittedObj.setUuid(objToBeDeleted.getUuid());
            newCommittedObj.setName(objToBeDeleted.getName());

            // The before-write handler sees only the shell with uuid and name, not the full
            // deployed object.
            configEntityDbEventHandlers.beforeDbWriteEvent(newCommittedObj, new DbEventParams(DbEventParams.DbEventType.DEL), param);

            // The marker is a new node that shares the deleted node's root id, gets a fresh
            // version and always starts as COMMITTED.
            newCommittedObj.setNodeId(null);
            newCommittedObj.setRootNodeId(objToBeDeleted.getRootNodeId());
            newCommittedObj.setPredecessor(null); // explicitly clear
            newCommittedObj.setVersion(UUIDUtils.generateVersion());
            newCommittedObj.setObjectState(ObjectState.COMMITTED);

            Predecessor predecessorRel = null;
            try {
                // A second shell that holds only the deployed node's id and uuid becomes the DEL
                // target, so the relationship points at the existing node without carrying the
                // rest of its fields.
                T newPredObj = (T) objToBeDeleted.getClass().newInstance();
                newPredObj.setNodeId(objToBeDeleted.getNodeId());
                // the predecessor shell carries the uuid as well
                newPredObj.setUuid(objToBeDeleted.getUuid());
                predecessorRel = newCommittedObj.createPredecessorRel(newPredObj, ActionType.DEL);
                // detach newPredObj from template
                template.clear();
            } catch (IllegalAccessException | InstantiationException e) {
                // Fallback when the shell cannot be built: the fully loaded original becomes the
                // DEL target.
                logger.error("failed to instantiate new copy of predecessor for object type " + entityClass.getSimpleName() + ", saving original obj as predecessor instead of using shell object");
                predecessorRel = newCommittedObj.createPredecessorRel(objToBeDeleted, ActionType.DEL);
            }


            newCommittedObj.setPredecessor(predecessorRel);
            template.save(newCommittedObj);

            // From here on, the cleanup check, the after-write handler and the return value all
            // see the marker, not the deployed node.
            objToBeDeleted = newCommittedObj;
        } else {
            // A COMMITTED node without a predecessor is removed outright. One with a predecessor
            // is kept, with a new version and its link action set to DEL, so the chain records
            // that the deployed version was deleted.
            if (objToBeDeleted.getObjectState() == ObjectState.COMMITTED) {
                configEntityDbEventHandlers.beforeDbWriteEvent(objToBeDeleted, new DbEventParams(DbEventParams.DbEventType.DEL), param);
                Predecessor predecessorRel = objToBeDeleted.getPredecessor();
                if (null == predecessorRel) {
                    template.delete(objToBeDeleted);
                } else {
                    objToBeDeleted.setVersion(UUIDUtils.generateVersion());
                    predecessorRel.setAction(ActionType.DEL);
                    objToBeDeleted.setPredecessor(predecessorRel);
                    template.save(objToBeDeleted);
                }
            } else {
                // draft mode not supported in committed mode
                logger.error("draft mode not supported");
            }
        }

        // The marker is built from the runtime class of the deleted object, so this check matches
        // in both branches.
        if (objToBeDeleted instanceof DiskFileObject) {
            cleanupOrphanUploadedFiles();
        }

        configEntityDbEventHandlers.afterDbWriteEvent(objToBeDeleted, new DbEventParams(DbEventParams.DbEventType.DEL), param);

        return objToBeDeleted;

    }

    /**
     * Returns every entity of the type, with no sorting, skipping or limit.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> EntityList<T> getAll(final @NotNull Class<T> entityClass, final @NotNull RepositoryParam<?> param) {
        EntityList<T> returnObjects = getAll(entityClass, NO_SORT, NO_SKIP, NO_LIMIT, param);
        return returnObjects;
    }

    /**
     * Sorting, skip and limit are done by EntityRepository; the handlers then receive the page's
     * entities with READ_ALL.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> EntityList<T> getAll(final @NotNull Class<T> entityClass, final Collection<String> sortBy, final Long skip,
                                                         final Long limit, final @NotNull RepositoryParam param) {

        EntityList<T> entityList = entityRepository.getAll(entityClass, sortBy, skip, limit, param);

        configEntityDbEventHandlers.afterDbReadEvent(entityList.getEntities(), new DbEventParams(DbEventParams.DbEventType.READ_ALL), param);

        return entityList;
    }

    /**
     * Returns raw Neo4j relationships with no read handlers and no lock annotation.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> Collection<Relationship> getAllIncomingRelationships(final @NotNull Class<T> entityClass, final @NotEmpty String uuid, final @NotNull RepositoryParam param) {
        final Collection<Relationship> returnObjects = entityRepository.getAllIncomingRelationships(entityClass, uuid, param);
        return returnObjects;
    }

    /**
     * Delegates the id lookup, then runs READ handlers on the whole result.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> Collection<T> getObjsByIds(final @NotNull Class<T> entityClass, final Iterable<Long> objIds, final @NotNull RepositoryParam param) {

        final Collection<T> list = entityRepository.getObjsByIds(entityClass, objIds, param);
        postDbReadCallback(list, new DbEventParams(DbEventParams.DbEventType.READ), param);
        return list;

    }

    /**
     * Same flow as getObjsByIds, but it returns a List from EntityRepository's references-aware
     * lookup.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> List<T> getObjsAndRefsByIds(final @NotNull Class<T> entityClass, List<Long> objIds, final @NotNull RepositoryParam<?> param) {

        final List<T> list = entityRepository.getObjsAndRefsByIds(entityClass, objIds, param);
        postDbReadCallback(list, new DbEventParams(DbEventParams.DbEventType.READ), param);
        return list;

    }

    /**
     * The uuid-keyed counterpart of getObjsAndRefsByIds, with the same READ callback.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> List<T> getObjsAndRefsByUuids(Class<T> entityClass, List<String> uuids, RepositoryParam<?> param) {

        final List<T> list = entityRepository.getObjsAndRefsByUuids(entityClass, uuids, param);
        postDbReadCallback(list, new DbEventParams(DbEventParams.DbEventType.READ), param);
        return list;

    }

    /**
     * Returns the newest node of each listed chain, following the selection rules of
     * getObjectByRootIdsQueryFmt, and runs READ handlers on a copied list.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<T> getObjsByRootIds(final @NotNull Class<T> entityClass, final Iterable<Long> objIds, final @NotNull RepositoryParam param) {

        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objids", objIds);
        }};

        final String query = String.format(getObjectByRootIdsQueryFmt, entityClass.getSimpleName());
        final Collection<T> objs = (ArrayList) template.query(entityClass, query, parameterMap);

        List<T> list = new ArrayList<>(objs);
        postDbReadCallback(list, new DbEventParams(DbEventParams.DbEventType.READ), param);
        return list;

    }

    /**
     * A missing id flows through as null, because the single-entity callback ignores null.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> T getObjById(final @NotNull Class<T> entityClass, final Long objId, final @NotNull RepositoryParam param) {

        T obj = entityRepository.getObjById(entityClass, objId, param);

        postDbReadCallback(obj, new DbEventParams(DbEventParams.DbEventType.READ), param);

        return obj;
    }

    /**
     * objId is meant as a root id. Example: root 10 with edit 20: objId 10 skips 10, which has a
     * successor, and returns 20; if 20 were a DEL marker, null comes back. Guava's getOnlyElement
     * throws if more than one head matches.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T getLatestObjectById(final @NotNull Class<T> entityClass, final Long objId, final @NotNull RepositoryParam param) {

        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objid", objId);
        }};

        final String query = String.format(getLatestObjectByIdQueryFmt, entityClass.getSimpleName());
        T obj = (T) Iterables.getOnlyElement(template.query(entityClass, query, parameterMap), null);

        postDbReadCallback(obj, new DbEventParams(DbEventParams.DbEventType.READ), param);

        return obj;
    }

    /**
     * Returns every ConfigEntity node of the type in the given state, then runs READ handlers.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<T> getObjsByState(final @NotNull Class<T> entityClass, final ObjectState objectState, final @NotNull RepositoryParam param) {

        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objectstate", objectState);
        }};

        final String query = String.format(getObjsByStateQueryFmt, entityClass.getSimpleName());
        final List<T> list = Lists.newArrayList(template.query(entityClass, query, parameterMap));

        postDbReadCallback(list, new DbEventParams(DbEventParams.DbEventType.READ), param);

        return list;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByState(final @NotNull Class<T> entityClass,
                                                         final ObjectState objState,
                                                         final @NotNull RepositoryParam param) {
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objectstate", objState);
        }};
        // With the default list this gives "(n:NotDeployable)", so the query becomes WHERE NOT
        // (n:NotDeployable).
        String skipLabels = defaultSkipList.stream()
                .map(clz -> String.format("n:%s", clz.getSimpleName()))
                .collect(Collectors.joining(" OR ", "(", ")"));
        final String query = String.format(getCountByStateQueryFmt, entityClass.getSimpleName(), skipLabels);

        // The count row is a map keyed by the alias c; with no row, the count is 0.
        Map<String, Object> result = Iterables.getOnlyElement(template.query(query, parameterMap), null);
        final long returnValue;

        if (null != result) {
            returnValue = (long) result.get("c");
        } else {
            returnValue = 0L;
        }

        return returnValue;
    }

    /**
     *  Method to get the count of concrete nodes of given <code>entityClass</code> with matching <code>objectState</code>, excluding the
     *  set of <code>objectToSkip<code>, defaults and repository specific nodes, using Neo4j effectively.
     * @param entityClass Type of the entity
     * @param objectState Type of the Objectstate
     * @param objectTypesToSkip Set of objects that needs to be excluded from the result
     * @param param Repository param
     * @param <T> Type of the entity.
     * @return Count of objects
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByStateExcludingObjects(final @NotNull Class<T> entityClass,
                                                         final ObjectState objectState,
                                                         final @NotNull Set<Class<? extends ConfigEntity>>
                                                                 objectTypesToSkip,
                                                         final RepositoryParam param) {
        // The state is the only parameter, so an immutable singleton map is enough.
        final Map<String, Object> parameterMap =
                Collections.singletonMap("objectstate", objectState);

        // Merges the caller's types with the default skip list as quoted simple names; example:
        // {Foo} gives "\"Foo\", \"NotDeployable\"". With an empty caller set, only the default
        // list is used.
        String skipClassLabels = Stream.of(objectTypesToSkip, defaultSkipList)
                .flatMap(Collection::stream)
                .map(clz -> String.format("\"%s\"", clz.getSimpleName()))
                .collect(Collectors.joining(", "));
        // NONE over labels(n) drops a node that carries any listed label, including superclass
        // labels, not just its concrete type.
        String whereClause = String.format("WHERE NONE (lbl in labels(n) " + "where lbl in [ %s ])",
                skipClassLabels);

        final String query = String.format(getCountByStateExcludeSkipQueryFmt, entityClass.getSimpleName(),
                whereClause);

        Long result = Iterables.getOnlyElement(template.query(Long.class, query,
                parameterMap));

        // A null count is reported as 0.
        return Objects.isNull(result) ? 0 : result;
    }

    /**
     *  Method to get the count of concrete nodes of given <code>entityClass</code> with matching <code>objectState</code>, restricted to the
     *  set of <code>objectTypesToInclude</code> (if any) and excluding the default skip list.
     * @param entityClass Type of the entity
     * @param objectState Type of the Objectstate
     * @param objectTypesToInclude Set of objects that needs to be included in the result
     * @param param Repository param
     * @param <T> Type of the entity.
     * @return Count of objects
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByStateIncludingObjects(final Class<T> entityClass,
                                                                         final ObjectState objectState,
                                                                         final Set<Class<? extends ConfigEntity>>
                                                                                 objectTypesToInclude,
                                                                         final RepositoryParam param) {
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objectstate", objectState);
        }};

        String objectsToDeployString = null;
        StringBuffer objectTypesToIncludeStBug = new StringBuffer();
        // The inclusion test is built only for a non-empty set, and it filters on the concreteType
        // property rather than on labels. Example: {A, B} builds ` n.concreteType IN [ "A" ,  "B"
        // , `, and cutting at the last COMMA and adding "] " gives ` n.concreteType IN [ "A" ,
        // "B"] `.
        if(null != objectTypesToInclude && objectTypesToInclude.size() != 0) {
            objectTypesToIncludeStBug.append(" n.concreteType IN [");

            for (Class<? extends ConfigEntity> ce : objectTypesToInclude) {
                objectTypesToIncludeStBug.append(" \"" + ce.getSimpleName() + "\"" + COMMA);
            }
            objectsToDeployString = objectTypesToIncludeStBug.substring(0, objectTypesToIncludeStBug.lastIndexOf(COMMA)) + "] ";
        }

        // Gives " NOT (n:NotDeployable)" with the default list; it is always part of the
        // condition.
        String skipLabels = " NOT " + defaultSkipList.stream()
            .map(clz -> String.format("n:%s", clz.getSimpleName()))
            .collect(Collectors.joining(" OR ", "(", ")"));

        // With no inclusion set, only the skip test remains; otherwise the two tests are joined
        // with AND.
        String whereClause = StringUtils.isBlank(objectsToDeployString) ?
                skipLabels : objectsToDeployString + AND + skipLabels;

        // "n:" plus the simple name fills the node pattern, which binds the n used in the WHERE
        // clause.
        final String query = String.format(getCountByStateIncludeObjectQueryFmt, "n:" + entityClass.getSimpleName(),
                whereClause);

        Long result = Iterables.getOnlyElement(template.query(Long.class, query,
                parameterMap), null);

        // No row means nothing matched, so 0 is returned.
        if(null == result) {
            return 0;
        }

        return result;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Predecessor> getIncomingPredecessors(final Class<T> entityClass, final long objId, final RepositoryParam param) {
        // The same type label is used for both ends of the PREDECESSOR relationship.
        String query = String.format(getIncomingPredecessorQryFmt, entityClass.getSimpleName(), entityClass.getSimpleName());
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objid", objId);
        }};

        Collection<Predecessor> results = new ArrayList<>();

        final Iterable<Map<String, Object>> pathMap = template.query(query, parameterMap);
        for (Map<String, Object> row : pathMap) {
            // Each row's r column is cast to the mapped Predecessor relationship type.
            results.add((Predecessor) (row.get("r")));
        }

        // No successors yields null rather than an empty collection, so callers must check for
        // null.
        if (results.isEmpty()) {
            results = null;
        }
        return results;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Long> getOutgoingRelationshipsTargetsForSource(final Class<T> entityClass,
                                                                                              final long objId,
                                                                                              final RepositoryParam param) {
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objid", objId);
        }};
        // Targets are limited to the labels that the provider reports as relevant for
        // ConfigEntity.
        String configEntityQueryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        final String query = String.format(getOutgoingRelationshipsTargetsForSourceQueryFmt, entityClass.getSimpleName(), configEntityQueryLabels);
        // The result has one id per matching relationship, so a target referenced twice appears
        // twice.
        final Collection<Long> returnObjects = Lists.newArrayList(template.query(Long.class, query, parameterMap));
        return returnObjects;
    }

    /**
     * Base query that getOutgoingRelationshipsTargetsForSources extends; version links
     * (PREDECESSOR) and NEXT relationships are not followed.
     */
    static String getOutgoingRelationshipsTargetsForSourcesQuery = "MATCH (s)-[r]->(t) "
        + "WHERE (ID(s) IN {objids}) "
        + "AND NOT((TYPE(r) IN ['PREDECESSOR', 'NEXT'])) ";

    /**
     * Appended once for each label to exclude from the targets.
     */
    static final String ADDITIONAL_WHERE_NOT_CLAUSE = " AND (NOT(t:%s)) ";
    // Also returns the predecessor of committed targets
    static final String OPTIONAL_MATCH_PREDECESSOR_CLAUSE = "OPTIONAL MATCH (t {objectState: 'COMMITTED'})-[:PREDECESSOR]->(u) ";
    /**
     * u is null for targets that have no COMMITTED predecessor, because the match is OPTIONAL.
     */
    static final String RETURN_CLAUSE = " RETURN ID(t) AS t,ID(s) AS s, ID(u) AS u;";

    /**
     * Calls the custom dependency procedure on each source with the include and exclude label
     * lists; UNWIND produces one row per dependency, holding source id s and target id t.
     */
    static final String getAllOutgoingRelationshipsForTypesQuery = "MATCH (s:%s) " +
        "WHERE ID(s) in {objids} " +
        "CALL cisco.dependencies.findDependencies(s, {includeTypes}, {excludeTypes}) " +
        "YIELD nodes as t " +
        "UNWIND t as tt " +
        "RETURN ID(s) as s, ID(tt) as t;";

    /**
     * Lists every non-version reference into the given targets, as rows of target id t and source
     * id s.
     */
    static final String getIncomingRelationshipsSourcesForTargetsQueryFmt = "MATCH (s)-[r]->(t) "
        + "WHERE (ID(t) IN {objids}) "
        + "AND (NOT (TYPE(r) IN ['PREDECESSOR', 'NEXT'])) "
        + "RETURN ID(t) AS t,ID(s) AS s;";

    /**
     * Single-target form that returns only the ids of the referencing nodes.
     */
    private static final String getIncomingRelationshipsSourcesForTargetQueryFmt = "MATCH (s)-[r]->(t) "
        + "WHERE (ID(t)={objid}) "
        + "AND (NOT (TYPE(r) IN ['PREDECESSOR', 'NEXT'])) "
        + "RETURN ID(s);";

    /**
     * Matches by internal id only, with no label filter.
     */
    private static final String getObjectsQueryFmt = "MATCH (n) "
        + "WHERE (ID(n) IN {objids}) "
        + "RETURN n;";

    /**
     * Finds referencing nodes m that carry one of the given labels, are outside the input set, are
     * not superseded and are not DEL markers; each is populated to {maxLevel} levels, and DISTINCT
     * removes repeated rows.
     */
    static final String getIncomingConfigEntitiesQueryFmt = "MATCH (m)-[]->(n:%s) WITH m, n, FILTER(x IN LABELS(m) WHERE x IN {incomingEntities}) AS y "
        + "WHERE y <> [] AND (ID(n) IN {nodeIds}) AND (NOT (ID(m) IN {nodeIds})) AND (NOT (m)<-[:PREDECESSOR]-()) AND (NOT (m)-[:PREDECESSOR {action:'DEL'}]->()) "
        + "CALL cisco.entity.populate(m, {maxLevel}) "
        + "YIELD nodes, rels "
        + "RETURN DISTINCT m, nodes, rels";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Iterable<Map<String, Object>> getOutgoingRelationshipsTargetsForSources(final Iterable<Long> objIds, Class<? extends ConfigEntity>[] skipEntitiesList) {
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objids", objIds);
        }};

        // The WHERE fragments must all be appended before the OPTIONAL MATCH and RETURN clauses.
        // Example: skip [Foo] gives "... AND (NOT(t:Foo))  AND (NOT(t:NestedEntity)) OPTIONAL
        // MATCH ... RETURN ...". A null skip array adds nothing.
        String neo4jQuery = getOutgoingRelationshipsTargetsForSourcesQuery;
        if (null != skipEntitiesList) {
            for (int i = 0; i < skipEntitiesList.length; i++) {
                neo4jQuery += String.format(ADDITIONAL_WHERE_NOT_CLAUSE, skipEntitiesList[i].getSimpleName());
            }
        }

        // ignore all nested entity relations.
        neo4jQuery += String.format(ADDITIONAL_WHERE_NOT_CLAUSE, NestedEntity.class.getSimpleName());

        neo4jQuery += OPTIONAL_MATCH_PREDECESSOR_CLAUSE;

        neo4jQuery += RETURN_CLAUSE;

        // Rows hold target t, source s and optional predecessor u.
        final Iterable<Map<String, Object>> results = template.query(neo4jQuery, parameterMap).queryResults();

        return results;
    }

    /**
     * Has no transaction or lock annotation. A null find list searches all ConfigEntity labels, a
     * null exclude list excludes nothing, and sources must carry the ConfigEntity label.
     */
    public Iterable<Map<String, Object>> getAllOutgoingRelationshipsTargetsOfTypesForSource(final Iterable<Long> objIds,
                                                                                            Collection<Class<? extends ConfigEntity>> entitiesToFind,
                                                                                            Collection<Class<? extends ConfigEntity>> entitiesToExclude) {

        final Map<String, Object> parameterMap = new HashMap<String, Object>(3) {{
            put("objids", objIds);
        }};

        List<String> labelsToFind = new ArrayList<>();
        List<String> labelsToExclude = new ArrayList<>();

        if (null != entitiesToFind) {
            for (Class clz:entitiesToFind) {
                labelsToFind.add(clz.getSimpleName());
            }
        } else {
            labelsToFind.add(ConfigEntity.class.getSimpleName());
        }

        if (null != entitiesToExclude) {
            for (Class clz:entitiesToExclude) {
                labelsToExclude.add(clz.getSimpleName());
            }
        }

        parameterMap.put("includeTypes", labelsToFind);
        parameterMap.put("excludeTypes", labelsToExclude);

        String query = String.format(getAllOutgoingRelationshipsForTypesQuery, ConfigEntity.class.getSimpleName());

        final Iterable<Map<String, Object>> results = template.query(query, parameterMap).queryResults();
        return results;
    }

    @Transactional(readOnly = true)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllOutgoingRelationshipsTargetsForSources(final Class<T> targetEntityClass,
                                                                                                                 final Iterable<Long> objIds,
                                                                                                                 final RepositoryParam param) {
        // Delegates to EntityRepository, with no read handlers.
        return entityRepository.getAllOutgoingRelationshipTargetsForSources(targetEntityClass, objIds, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getIncomingRelationshipsSourcesForTargets(
        final @NotNull Class<T> entityClass,
        final Iterable<Long> objIds,
        final @NotNull RepositoryParam param) {
        // entityClass does not appear in the query, which matches any source over any non-version
        // relationship.
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objids", objIds);
        }};

        final Collection<Map<String, Object>> returnObjects = Lists.newArrayList(template.query(getIncomingRelationshipsSourcesForTargetsQueryFmt, parameterMap));
        return returnObjects;
    }

    @Transactional(readOnly = true)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllIncomingRelationshipsSourcesForTargets(Class<T> sourceEntityClass, Iterable<Long> objIds, RepositoryParam param) {
        // Delegates to EntityRepository, with no read handlers.
        return entityRepository.getAllIncomingRelationshipSourcesForTargets(sourceEntityClass, objIds, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Long> getIncomingRelationshipsSourcesForTarget(final Class<T> entityClass, final long objId, final RepositoryParam param) {
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objid", objId);
        }};

        // One row per referencing relationship, so a source that links twice appears twice.
        final Collection<Long> returnObjects = Lists.newArrayList(template.query(Long.class, getIncomingRelationshipsSourcesForTargetQueryFmt, parameterMap));
        return returnObjects;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<T> getObjects(final Class<T> entityClass, final Iterable<Long> objIds, final RepositoryParam param) {
        // Nodes are looked up only by id and mapped to entityClass; READ handlers run on the list.
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {{
            put("objids", objIds);
        }};

        final String query = String.format(getObjectsQueryFmt);
        final List<T> results = Lists.newArrayList(template.query(entityClass, query, parameterMap));

        postDbReadCallback(results, new DbEventParams(DbEventParams.DbEventType.READ), param);

        return results;
    }

    /*
     * API provides the incoming connected ConfigEntities of a given set of nodeIds.
     * The incomingEntityClassList is a list of super classes/interfaces of entities to find.
     * For this reason, the entity label list is passed separate, while finding input set of nodeIds
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<ConfigEntity> getIncomingConfigEntities(final Class<T> entityClass,
                                                                                       final Iterable<Long> nodeIds,
                                                                                       final List<Class<? extends ConfigEntity>> incomingEntityClassList,
                                                                                       final RepositoryParam repositoryParam) {
        // Simple names are matched against labels, so a superclass or interface name finds every
        // entity that carries that label.
        List<String> incomingEntities = new ArrayList<String>();
        for (Class<?> configEntityClass : incomingEntityClassList) {
            incomingEntities.add(configEntityClass.getSimpleName());
        }

        final Map<String, Object> parameterMap = new HashMap<String, Object>(3) {{
            put("nodeIds", nodeIds);
            put("incomingEntities", incomingEntities);
            put("maxLevel", repositoryParam.getNumRefLevels());
        }};

        // The label set for the target nodes comes from the labels provider for entityClass.
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        final String query = String.format(getIncomingConfigEntitiesQueryFmt, queryLabels);

        final Iterable<Map<String, Object>> resultMap = template.query(query, parameterMap).queryResults();
        final List<ConfigEntity> returnObjects = new ArrayList<>();
        // Only the m column is kept; no read handlers run on the results.
        resultMap.forEach(r -> returnObjects.add((ConfigEntity) (r.get("m"))));
        return returnObjects;
    }


    /**
     * A null or empty class collection returns an empty list without running a query.
     */
    public <T extends Entity> List<T> findAnyWithLabels(Collection<Class<?>> classesToFind) {
        final Iterator<Class<?>> itr;
        if (null != classesToFind && classesToFind.iterator().hasNext()) {
            itr = classesToFind.iterator();
        } else {
            logger.debug("No labels found to build cypher query");
            return new ArrayList<>(0);
        }

        // The first label opens the grouped test and each later one is appended with OR. Example:
        // [A, B] gives "MATCH (n) WHERE ((n:A) OR (n:B) ) AND NOT ... RETURN n".
        final String query = String.format("MATCH (n) WHERE ((n:%s) ", itr.next().getSimpleName());
        final StringBuilder stringBuilder = new StringBuilder(query);

        while (itr.hasNext()) {
            stringBuilder.append(String.format("OR (n:%s) ", itr.next().getSimpleName()));
        }
        // The label tests are grouped in parentheses, so the DEL-predecessor filter applies to
        // every label test, as Cypher binds AND tighter than OR.
        stringBuilder.append(") AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() RETURN n");
        // Results are mapped as the base Entity type and run without parameters, transaction, lock
        // or read handlers.
        final List<T> results = Lists.newArrayList(template.query(Entity.class, stringBuilder.toString(), Collections.EMPTY_MAP));
        return results;
    }


    // redirect all existing incoming relationships for moveFrom to moveTo object. Don't redirect if an incoming relationship comes from predecessor
    @Transactional
    public <T extends ConfigEntity> void redirectIncomingRelationships(final Class<T> entityClass, final T moveFrom, final T moveTo, final RepositoryParam param) {

        // Both nodes are found by internal id, so moveTo must already be saved; updateImpl saves
        // the new node before calling this. The redirect procedure re-points each matched
        // relationship b to end at moveTo.
        String relRefactorQryFmt = "MATCH (n)-[b]->(moveFrom) " +
            "WHERE ID(moveFrom)={moveFromId} AND NOT (n)-[:PREDECESSOR]->(moveFrom) " +
            "WITH n,b,moveFrom " +
            "MATCH (moveTo) " +
            "WHERE ID(moveTo)={moveToId} " +
            "CALL relations.redirect.to(b, moveTo) " +
            "YIELD output " +
            "RETURN output, moveTo  ";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String relRefactorQry = String.format(relRefactorQryFmt, queryLabels, queryLabels);

        Map<String, Object> paramMap = new HashMap<String, Object>(1);
		// The ids come from the entities' node ids, so neither argument may be an unsaved object.
		paramMap.put("moveFromId", moveFrom.getNodeId());
		paramMap.put("moveToId", moveTo.getNodeId());
		template.query(relRefactorQry, paramMap);
    }

    @Transactional
    public void cleanupOrphanUploadedFiles(){

        // Gives the processor a way to list every DiskFileObject: not in draft mode, with an empty
        // user name and zero reference levels, so only the file objects themselves are loaded.
        final DiskFileObjectProcessor.DiskFileObjectQuerier dbQuerier = new DiskFileObjectProcessor.DiskFileObjectQuerier() {

            public Collection<DiskFileObject> getAllDiskFileObjectsIgnoreState() {
                final RepositoryParam param = new RepositoryParam<>().asDraft(false).userName("").numRefLevels(0);
                return getAllObjectsOfType(DiskFileObject.class, param);

            }
        };

        diskFileObjectProcessor.removeOrphanDiskFiles(dbQuerier);
    }

    /**
     * Clears the template's session; delete also clears the template after building its
     * predecessor shell.
     */
    public void clearSession() {
        template.clear();
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByObjectStateAndUserServiceType(final Class<T> entityClass,
                                                                                 final ObjectState objectState,
                                                                                 final UserServiceType userServiceType) {


        // Counts users in the given state whose userServiceTypes list contains the requested
        // service type.
        final String userCountByServiceType = "MATCH(u:%s {objectState:{objectstate}}) "
            +"WHERE {userServiceType} IN u.userServiceTypes "
            +"RETURN COUNT(u) AS c";

        final Map<String, Object> parameterMap = ImmutableMap.of(
            "objectstate", objectState,
            "userServiceType", userServiceType);

        final String query = String.format(userCountByServiceType, entityClass.getSimpleName());

        // The count query always returns one row, and a null count is mapped to 0.
        Long result = Iterables.getOnlyElement(template.query(Long.class, query, parameterMap));

        return Objects.isNull(result) ? 0 : result;
    }

    /**
     * Find the committed count excluding the classes passed in the set.
     * @param param Repo params
     * @param typesToSkip Set of classes needs to be excluded from the total committed count calculated
     * @return Total count after excluding set of classes
     */
    public long calculateCountOfPendingChanges(RepositoryParam<?> param,
                                               Set<Class<? extends ConfigEntity>> typesToSkip) {
        // To skip execution for empty skip list
        if(null != typesToSkip && typesToSkip.size() > 0) {
            // Adds the types to a static set on DeploymentDataRepository; nothing here removes
            // them, so they stay excluded in later calls too.
            DeploymentDataRepository.objectsToSkip.addAll(typesToSkip);
        }

        // Counts committed config entities of any type outside the shared skip set and the default
        // skip list.
        long committedConfigEntitiesCount = getCountByStateExcludingObjects(ConfigEntity.class,
                ObjectState.COMMITTED, DeploymentDataRepository.objectsToSkip, param);

        long committedMgmtUsersCount = getCountByObjectStateAndUserServiceType(User.class, ObjectState.COMMITTED,
            UserServiceType.MGMT);

        // Subtracts committed management users from the committed total; example: 12 committed
        // entities and 3 committed MGMT users give 9.
        return committedConfigEntitiesCount - committedMgmtUsersCount;
    }
}

/*
 * Reads and writes versioned configuration entities in a Neo4j graph through NgfwTemplate, handing
 * many lookups to EntityRepository unchanged and building Cypher text for the rest. Edits and
 * deletes of DEPLOYED or DEPLOYING nodes leave the original node in place and save a new COMMITTED
 * node linked to it by a PREDECESSOR relationship tagged EDIT or DEL, carrying the rootNodeId of
 * the first node in that chain; COMMITTED nodes are changed in place. Most public methods carry
 * transaction, lock and Advice annotations naming a DbEventType, while persist calls
 * ConfigEntityDbEventHandlers itself before and after the write. Entity simple names are formatted
 * into query templates as node labels, and most values go in as query parameters.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.Advice;
import com.cisco.ngfw.onbox.backend.repositories.annotations.AdvisedEntity;
import com.cisco.ngfw.onbox.backend.repositories.annotations.AdvisedType;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandlers;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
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
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * repository for configuration entities that uses AOP capable interface for advanced functionality
 */
@Component
public class ConfigurationEntityRepositoryImpl implements ConfigurationEntityRepository {
    /**
     * Shared by every ReadLock and WriteLock annotation in this class, so changing it changes the
     * timeout of all of them at once.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 30000;
    private static Logger logger = LoggerFactory.getLogger(ConfigurationEntityRepositoryImpl.class);

    /**
     * Labels that the three count methods always exclude: each one turns this list into a NOT or
     * NONE label test, so NotDeployable nodes are never counted by them. The list is only read
     * here.
     */
    private List<Class<?>> defaultSkipList = Lists.newArrayList(NotDeployable.class);

    /**
     * All Cypher queries, saves, deletes and session clears in this class go through this
     * template.
     */
    @Autowired
    private NgfwTemplate template;

    /**
     * Generic repository that most read methods, persist and the field-value lookup delegate to
     * without changing arguments.
     */
    @Autowired
    private EntityRepository entityRepository;

    /**
     * Supplies the label text placed in MATCH patterns where a query must match the relevant
     * labels of a class rather than a single simple name.
     */
    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Called only by persist, once before and once after the write; the other write methods rely
     * on their Advice annotations instead.
     */
    @Autowired
    private ConfigEntityDbEventHandlers configEntityDbEventHandlers;

    /**
     * The single %s is the entity's simple name, used as a label next to ConfigEntity; depth comes
     * from RepositoryParam.getNumRefLevels and sets how far cisco.entity.populate loads related
     * nodes.
     */
    private static final String getAllDeployedObjectsOfTypeQueryFmt
            = "MATCH (n:ConfigEntity:%s) WHERE (n.objectState='DEPLOYED') CALL cisco.entity.populate(n, {depth}) YIELD nodes, rels RETURN n, nodes, rels;";

    /**
     * Yields one row per dependent entity with its level, type, id and uuid, sorted by level; read
     * by getAllIncomingRelationships(Long, RepositoryParam).
     */
    private static final String getDependentsMetadataQueryFmt
            = "MATCH (n:ConfigEntity) WHERE ID(n) = {id} CALL cisco.dependencies.incoming.getEntityMetadata(n) YIELD level, type, id, uuid RETURN level, type, id, uuid ORDER BY level;";

    /**
     * Keeps nodes whose rootNodeId is in the list, or that have no rootNodeId and whose own ID is
     * in it, and only if no newer node points at them with PREDECESSOR. Example: deployed node 10
     * edited into committed node 20 with rootNodeId 10; objids [10] matches both, but 10 is a
     * PREDECESSOR target, so only 20 is returned.
     */
    private static final String getObjectByRootIdsQueryFmt
            = "MATCH (n:%s) " +
              "WHERE (((n.rootNodeId IN {objids}) OR ((n.rootNodeId IS NULL) AND (ID(n) IN {objids}))) AND (NOT (n)<-[:PREDECESSOR]-())) " +
              "RETURN n;";

    /**
     * Same head-of-chain test as the root-id query for a single id, and also drops a node that
     * itself has an outgoing DEL predecessor, so an object with a pending deletion gives no
     * result.
     */
    private static final String getLatestObjectByIdQueryFmt =
            "MATCH (n:%s) WHERE ((ID(n)={objid}) OR (n.rootNodeId={objid})) AND (NOT (()-[:PREDECESSOR]->(n) OR (n)-[:PREDECESSOR {action:'DEL'} ]->())) RETURN n";

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass,
                                                      @NotNull String uuid,
                                                      @NotNull RepositoryParam param) {
        // Delegates unchanged; the read transaction, read lock and READ_SINGLE advice come from
        // the annotations on this method.
        return entityRepository.getObjectByUuid(entityClass, uuid, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> T getDeletedObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param) {
        return entityRepository.getDeletedObjectByUuid(entityClass, uuid, param);
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass,
                                                      @NotNull String name,
                                                      @NotNull RepositoryParam param) {
        return entityRepository.getObjectByName(entityClass, name, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> Collection<T> getObjectsByName(@NotNull Class<T> entityClass,
                                                      @NotNull String name,
                                                      @NotNull RepositoryParam param) {
        return entityRepository.getObjectsByName(entityClass, name, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getAllDependingObjectsOfType(@NotNull Class<T> entityClass,
    										@NotEmpty Iterable<Long> rootNodeIds,
    										@NotNull RepositoryParam param) {
    	return entityRepository.getAllDependentObjects(entityClass, rootNodeIds, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getAllDeployedObjectsOfType(final @NotNull Class<T> entityClass,
																				@NotNull RepositoryParam param) {
    	// The class name fills the label, and the depth parameter controls population; the query
    	// also returns nodes and rels, but only the n value of each row is collected below.
    	String query = String.format(getAllDeployedObjectsOfTypeQueryFmt, entityClass.getSimpleName());
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("depth", param.getNumRefLevels());
        Result res = template.query(query, parameterMap);
        Iterator<Map<String, Object>> iter = res.queryResults().iterator();
        Collection<T> returnedResult = new ArrayList<>();
        while(iter.hasNext()) {
            // The (T) cast is unchecked because of erasure, so a wrongly typed node is only
            // detected where the caller uses it.
            returnedResult.add((T)iter.next().get("n"));
        }
        return returnedResult;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> T getDeployedObjectByUuid(@NotNull Class<T> entityClass,
                                                              String uuid,
                                                              @NotNull RepositoryParam param) {
        // A null uuid returns null without running a query.
        if (null == uuid) {
            return null;
        }
        // false selects the DEPLOYED state in getObjectByUuidAndState.
        return getObjectByUuidAndState(entityClass, uuid, param, false);
    }

    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_SINGLE)
    @Transactional(readOnly=true)
    public <T extends ConfigEntity> T getDeployingObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
        if (null == uuid) {
            return null;
        }
        // true selects the DEPLOYING state in getObjectByUuidAndState.
        return getObjectByUuidAndState(entityClass, uuid, param, true);
    }


    /**
     * Matches the relevant ConfigEntity labels with the given uuid and objectState, populates to
     * the requested depth and returns the n of the first row, or null. entityClass is used in the
     * debug message only, not in the match.
     */
    private <T extends ConfigEntity> T getObjectByUuidAndState(Class<T> entityClass, String uuid,
                                                               RepositoryParam param, boolean isForDeploying) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        // The state comes from the ObjectState enum and is written into the query text as a
        // literal; uuid and depth are passed as parameters.
        String objectState = isForDeploying ? ObjectState.DEPLOYING.toString() : ObjectState.DEPLOYED.toString();
        String queryGetByUuidAndState =
                new StringBuilder(String.format("MATCH (n:%s {uuid:{uuid}, objectState:'%s'}) ",
                        queryLabels, objectState))
                        .append("CALL cisco.entity.populate(n, {depth}) ")
                        .append("YIELD nodes, rels RETURN n, nodes, rels").toString();

        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("uuid", uuid);
        parameterMap.put("depth", param.getNumRefLevels());
        Result objects = template.query(queryGetByUuidAndState, parameterMap);
        Iterator<Map<String, Object>> iter = objects.queryResults().iterator();
        // When several nodes match, only the first row is returned and the rest are ignored.
        if (iter.hasNext()) {
            return (T)iter.next().get("n");
        }

        logger.debug("No entity found matching : {} / {} / {}", entityClass.getSimpleName(), uuid, objectState);
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getAllObjectsOfType(@NotNull Class<T> entityClazz,
                                                                      @NotNull RepositoryParam param) {
       return entityRepository.getAllObjectsOfType(entityClazz, param);
    }

    @Transactional(readOnly = true)
    public <T extends ConfigEntity> List<T> getAllDeletedObjects(Class<T> entityClass, RepositoryParam params) {
    	// Selects COMMITTED nodes of the class label that have an outgoing DEL predecessor, which
    	// is what delete() leaves for DEPLOYED or DEPLOYING objects and for COMMITTED objects
    	// whose predecessor it retags; each is populated one level deep whatever params asks for.
    	String queryTemplate = "MATCH (n:%s {objectState:'COMMITTED'}) " +
    			"WHERE ((n)-[:PREDECESSOR {action:'DEL'}]->()) " +
    			"CALL cisco.entity.populate(n, 1) " +
    			"YIELD nodes, rels " +
    			"RETURN n, nodes, rels;";
    	String query = String.format(queryTemplate, entityClass.getSimpleName());
    	// The depth is fixed at 1 in the text, so the parameter map is empty.
    	Result result = template.query(query, new HashMap<>());
    	List<T> deletingObjects = new ArrayList<>();
    	// Only the n column of each row is kept, cast unchecked to T.
    	result.forEach(row -> deletingObjects.add((T)row.get("n")));
    	return deletingObjects;
    }

    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllDependingObjectsOfType(@NotNull Class<T> entityClass,
                                                                                                 @NotEmpty String uuid,
                                                                                                 @NotEmpty List<String> targetClasses,
                                                                                                 @NotNull RepositoryParam param) {
        return entityRepository.getAllDependingObjectsOfType(entityClass, uuid, targetClasses, param);
    }


    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.CREATE)
    public <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, 
    											@NotNull T newObject,
    											@NotNull RepositoryParam param) {
        // A new object always starts COMMITTED with no rootNodeId, which the root-id queries treat
        // as the first node of its own chain, and gets a fresh version before the save.
        newObject.setObjectState(ObjectState.COMMITTED);
        newObject.setRootNodeId(null);
        newObject.setVersion(UUIDUtils.generateVersion());
        template.save(newObject);
        // The instance passed in is returned after template.save, not a reloaded copy.
        return newObject;
    }

    @Advice(action = DbEventParams.DbEventType.CREATE)
    public <T extends ConfigEntity> Collection<T> create(@NotNull Class<T> entityClass,
                                                         @NotNull @AdvisedEntity(isCollection = true) Collection<T> newObjects,
                                          @NotNull RepositoryParam param) {

        // A null collection and null elements are skipped, giving a shorter or empty list; every
        // other element goes through the single-object create in iteration order and is saved on
        // its own.
        ArrayList<T> list = new ArrayList<>();
        if (null != newObjects) {
            for (T obj : newObjects) {
                if (null != obj) {
                    T savedObject = create(entityClass, obj, param);
                    list.add(savedObject);
                }
            }
        }
        return list;
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.EDIT)
    public <T extends ConfigEntity> T update(@NotNull Class<T> entityClass,
    									 		@NotNull T updateObject,
    									 		@NotNull RepositoryParam param) {
    	return updateImpl(entityClass, updateObject, param);
    }


    /**
     * Loads the stored object by uuid and either overwrites it in place or chains a new COMMITTED
     * version onto it, depending on its state. The result is always the incoming instance,
     * carrying the node id and version that were written.
     */
    private <T extends ConfigEntity> T updateImpl(Class<T> entityClass, T incomingObject, RepositoryParam param) {
        // The lookup uses the RepositoryParam returned by numRefLevels(1), so the original is read
        // with one reference level.
        T objOrig = getObjectByUuid(entityClass, incomingObject.getUuid(), param.numRefLevels(1));
        if (null == objOrig) {
            // An unknown uuid is rejected with VAL.invalidUuid before anything is written.
            throw new ValidationException("VAL.invalidUuid", incomingObject.getUuid());
        }
        // rootNodeId names the first node of a version chain: an original that is already a newer
        // version hands its own root on, a non-COMMITTED original without a predecessor becomes
        // the root itself, and a COMMITTED original without a predecessor leaves the incoming
        // value as the caller set it.
        if(null != objOrig.getPredecessor()) {
            incomingObject.setRootNodeId(objOrig.getRootNodeId());
        } else {
            if (objOrig.getObjectState() != ObjectState.COMMITTED) {
                incomingObject.setRootNodeId(objOrig.getNodeId());
            }
        }

        // if the retrieved object is neither deployed nor deploying, modify it in place (without creating a predecessor)
        if (((objOrig.getObjectState() != ObjectState.DEPLOYED) && (objOrig.getObjectState() != ObjectState.DEPLOYING))) {
            // retrieved object is a committed object, lets go back and modify this
            Predecessor predecessorRel = objOrig.getPredecessor();
            // Reusing the existing link keeps the chain back to the deployed node; whatever action
            // it had before, including DEL written by delete(), is replaced by EDIT.
            if (null != predecessorRel) {
                predecessorRel.setAction(ActionType.EDIT);
                incomingObject.setPredecessor(predecessorRel);
            }

            // Field values flow from the incoming object into the stored one, so the saved node
            // keeps its node id; that id and the new version are then copied back so the caller
            // sees what was written.
            incomingObject.copyToTarget(objOrig);
            objOrig.setVersion(UUIDUtils.generateVersion());
            template.save(objOrig);
            incomingObject.setNodeId(objOrig.getNodeId());
            incomingObject.setVersion(objOrig.getVersion());
        } else {
            // retrieved a deployed object, create new object and save it using a predecessor
            incomingObject.setNodeId(null);
            // Clearing nodeId and predecessor makes the save create a new node instead of
            // overwriting the deployed one, and drops any link the caller may have set.
            incomingObject.setPredecessor(null);
            incomingObject.setVersion(UUIDUtils.generateVersion());
            incomingObject.setObjectState(ObjectState.COMMITTED);
            // The new node points at the deployed original with an EDIT relationship; the original
            // keeps its state and data.
            Predecessor predecessor = incomingObject.createPredecessorRel(objOrig, ActionType.EDIT);
            incomingObject.setPredecessor(predecessor);
            template.save(incomingObject);

            // point the relationships coming into the original object to the new object
            redirectIncomingRelationships(entityClass, objOrig, incomingObject, param);
        }

        return incomingObject;
    }

    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T persist(@NotNull Class<T> entityClass,
                                                     @NotNull T nwObject,
                                                     @NotNull RepositoryParam param) {
        // The event type follows the predecessor's action by enum name, so EDIT and DEL map to the
        // DbEventType constants of the same name and no predecessor means CREATE; an action name
        // with no matching constant makes valueOf throw IllegalArgumentException before any
        // handler runs or anything is written.
        ActionType objAction = nwObject.getPredecessor() == null ? null : nwObject.getPredecessor().getAction();
        DbEventParams.DbEventType dbEventType =
                objAction == null ? DbEventParams.DbEventType.CREATE
                                    : DbEventParams.DbEventType.valueOf(objAction.name());

        // before db event
        configEntityDbEventHandlers.beforeDbWriteEvent(nwObject, new DbEventParams(dbEventType), param);

        // db write
        T persistedEntity = entityRepository.persist(entityClass, nwObject, param);

        // after db event
        configEntityDbEventHandlers.afterDbWriteEvent(persistedEntity, new DbEventParams(dbEventType), param);
        return persistedEntity;
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.DEL, redirect = true,
        redirectionParams = {Class.class, ConfigEntity.class, RepositoryParam.class})
    public <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass,
                                             @NotNull @AdvisedEntity(isUuid = true, resolveToObject = true) String uuidToDelete,
                                             @NotNull RepositoryParam param) {
        // The uuid is resolved one reference level deep; an unknown uuid fails with
        // VAL.invalidUuid, otherwise the object overload decides how the deletion is recorded.
        T objToBeDeleted = getObjectByUuid(entityClass, uuidToDelete, param.numRefLevels(1));
        if (null == objToBeDeleted) {
            throw new ValidationException("VAL.invalidUuid", uuidToDelete);
        }
        return delete(entityClass, objToBeDeleted, param);
    }

    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.DEL)
    public <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass,
                                             @NotNull T entityToDelete,
                                             @NotNull RepositoryParam param) {

        // DEPLOYED and DEPLOYING objects are not removed: a COMMITTED copy is saved with a DEL
        // predecessor to the original and that copy is returned. Example: deleting deployed node
        // 10 with no rootNodeId saves node 20 with the same uuid and no rootNodeId, linked
        // 20-[:PREDECESSOR {action:'DEL'}]->10.
        T objToBeDeleted = entityToDelete;
        if ((objToBeDeleted.getObjectState() == ObjectState.DEPLOYED)
                || (objToBeDeleted.getObjectState() == ObjectState.DEPLOYING)) {
            try {
                // The copy is built by reflective no-argument instantiation plus copyToTarget;
                // uuid is then set again and node id and predecessor cleared so the save creates a
                // new node.
                T newCommittedObj = (T)objToBeDeleted.getClass().newInstance();
                objToBeDeleted.copyToTarget(newCommittedObj);
                newCommittedObj.setUuid(objToBeDeleted.getUuid());
                newCommittedObj.setNodeId(null);
                newCommittedObj.setRootNodeId(objToBeDeleted.getRootNodeId());
                newCommittedObj.setPredecessor(null);   // explicity set to null
                newCommittedObj.setVersion(UUIDUtils.generateVersion());
                newCommittedObj.setObjectState(ObjectState.COMMITTED);
                Predecessor predecessorRel = null;
                try {
                    // create a shell predecessor
                    T newPredObj = (T)objToBeDeleted.getClass().newInstance();
                    // The shell carries only the original's node id and uuid, so the relationship
                    // targets the existing node without attaching a full second copy of its data.
                    newPredObj.setNodeId(objToBeDeleted.getNodeId());
                    newPredObj.setUuid(objToBeDeleted.getUuid());
                    predecessorRel = newCommittedObj.createPredecessorRel(newPredObj, ActionType.DEL);
                    template.clear();
                } catch (IllegalAccessException | InstantiationException e) {
                    // If the shell cannot be built, the loaded original becomes the predecessor
                    // target instead, and the session is not cleared on this path.
                    logger.error("failed to instantiate new copy of predecessor for object type "
                            + entityClass.getSimpleName() + ", saving original obj as predecessor instead of using shell object");
                    predecessorRel =  newCommittedObj.createPredecessorRel(objToBeDeleted, ActionType.DEL);
                }

                newCommittedObj.setPredecessor(predecessorRel);
                template.save(newCommittedObj);
                objToBeDeleted = newCommittedObj;   // set this as the object to be deleted
            } catch (IllegalAccessException | InstantiationException e) {
                logger.error("failed to instantiate new copy of object type " + entityClass.getSimpleName());
                throw new ApplicationException("GENERAL.unknownError");
            }

        } else if (objToBeDeleted.getObjectState() == ObjectState.COMMITTED) {
            // if already had a predecessor, then set predecessor delete action and save
            Predecessor predecessorRel = objToBeDeleted.getPredecessor();
            // With no predecessor, nothing links this object to an earlier version, so its node is
            // deleted from the graph.
            if (null == predecessorRel) {
                // no predecessor so can delete this
                template.delete(objToBeDeleted);
            } else {
                // Otherwise the object stays the head of its chain with a new version and its link
                // retagged DEL, so the earlier node it points to stays in the graph and the
                // pending change becomes a deletion.
                objToBeDeleted.setVersion(UUIDUtils.generateVersion());
                predecessorRel.setAction(ActionType.DEL);
                objToBeDeleted.setPredecessor(predecessorRel);
                template.save(objToBeDeleted);
            }
        } else {
            // draft mode
            logger.error("draft mode not supported");
        }

        // Callers get the new COMMITTED DEL copy for deployed input and the input object
        // otherwise, including when its node was deleted.
        return objToBeDeleted;
    }

    @Override
    @Advice(action = DbEventParams.DbEventType.READ_ALL)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull RepositoryParam<?> param)
    {
        // Passes NO_SORT and -1 for both skip and limit to the paged overload.
        return getAll(entityClass, NO_SORT, -1L, -1L, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ_ALL)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, @NotNull RepositoryParam param)
    {
        return entityRepository.getAll(entityClass, sortBy, skip, limit, param);
    }


    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
	public <T extends ConfigEntity> Collection<ConfigEntity> getAllIncomingRelationships(@NotNull Class<T> entityClass,
                                                                                 @NotEmpty String uuid,
                                                                                 @NotNull RepositoryParam params) {
        // Every IdEntity returned is cast to ConfigEntity, so an entity of another type would
        // raise ClassCastException here.
        Collection<IdEntity> incomingRelationships = entityRepository.getAllIncomingRelationships(entityClass, uuid, params);
        List<ConfigEntity> entities = new ArrayList<>();
        incomingRelationships.forEach(idEntity -> entities.add((ConfigEntity) idEntity));
        return entities;
    }

    public List<IncomingEntityMetadata> getAllIncomingRelationships(Long id, RepositoryParam params) {
        // The id is a graph node id; params is not used. Rows arrive sorted by level and that
        // order is kept in the returned list.
        Result results = template.query(getDependentsMetadataQueryFmt, ImmutableMap.of("id", id));
        List<IncomingEntityMetadata> dependentsMetadata = new ArrayList<>();

        for (Map<String, Object> result : results) {
            // Numeric columns are read as Number and narrowed with intValue and longValue, so
            // either integer width returned by the driver works.
            Number level = (Number) result.get("level");
            String type = (String) result.get("type");
            Number dependentId = (Number) result.get("id");
            String dependentUuid = (String) result.get("uuid");
            dependentsMetadata.add(new IncomingEntityMetadata(level.intValue(), type, dependentId.longValue(), dependentUuid));
        }

        return dependentsMetadata;
    }

    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getObjsByIds(@NotNull Class<T> entityClass,
                                                               Iterable<Long> objIds,
                                                               @NotNull RepositoryParam param) {
    	return entityRepository.getObjsByIds(entityClass, objIds, param);
    }

    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityClass,
                                                                List<Long> objIds, @NotNull RepositoryParam<?> param) {
        return entityRepository.getObjsAndRefsByIds(entityClass, objIds, param);
    }

    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> List<T> getObjsAndRefsByUuids(Class<T> entityClass,
    		List<String> uuids, RepositoryParam<?> param) {
    	return entityRepository.getObjsAndRefsByUuids(entityClass, uuids, param);
    }

    private static final String getObjsNamesByUuidsAndStateQueryFmt =
            "MATCH (n:%s {objectState:{objectstate}}) WHERE n.uuid IN {uuids} RETURN n.uuid AS uuid, n.name AS name";

    @Transactional(readOnly = true)
    public <T extends ConfigEntity> Map<String, String> getObjsNamesByUuidsAndState(Class<T> entityClass,
            List<String> uuids, ObjectState state, RepositoryParam<?> param) {
        // Builds a uuid-to-name map for nodes of the type in the given state; uuids with no such
        // node are simply absent, and a uuid matched more than once keeps the last name seen.
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("objectstate", state.name());
        parameterMap.put("uuids", uuids);
        Map<String, String> names = new HashMap<>();
        template.query(String.format(getObjsNamesByUuidsAndStateQueryFmt, entityClass.getSimpleName()), parameterMap)
                .forEach(row -> names.put((String) row.get("uuid"), (String) row.get("name")));
        return names;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getObjsByRootIds(@NotNull Class<T> entityClass,
                                                              Iterable<Long> objIds,
                                                              @NotNull RepositoryParam param) {
        // Returns the current head of each version chain named by a root id, as described on the
        // query; the result is copied into a new ArrayList.
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);
        String query = String.format(getObjectByRootIdsQueryFmt, entityClass.getSimpleName());
        Collection<T> objs = (ArrayList)template.query(entityClass, query, parameterMap);
        return new ArrayList<>(objs);
    }

    @Override
    @Transactional(readOnly = true)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> T getObjById(@NotNull Class<T> entityClass,
                                                 Long objId, @NotNull RepositoryParam param) {
        return entityRepository.getObjById(entityClass, objId, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> T getLatestObjectById(@NotNull Class<T> entityClass,
    										 Long objId, @NotNull RepositoryParam param) {
    	Map<String, Object> parameterMap = Collections.singletonMap("objid", objId);
    	String query = String.format(getLatestObjectByIdQueryFmt, entityClass.getSimpleName());
    	// getOnlyElement with a null default returns null when nothing matches and throws
    	// IllegalArgumentException when more than one node matches.
    	return Iterables.getOnlyElement(template.query(entityClass, query, parameterMap), null);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getObjsByState(@NotNull Class<T> entityClass,
                                                            ObjectState objectState, @NotNull RepositoryParam param) {
    	Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objectState);
        // No skip labels apply here, unlike the count methods, so NotDeployable nodes of the type
        // are returned too.
        String query = String.format(getObjsByStateQueryFmt, entityClass.getSimpleName());
        return Lists.newArrayList(template.query(entityClass, query, parameterMap));
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByState(@NotNull Class<T> entityClass,
            										ObjectState objState,
            										@NotNull RepositoryParam param) {
    	Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objState);
        // Builds a parenthesised OR of labels from defaultSkipList, placed after WHERE NOT. With
        // the default list and type X the query is MATCH (n:X {objectState:{objectstate}}) WHERE
        // NOT (n:NotDeployable) RETURN COUNT(n) AS c.
        String skipLabels = defaultSkipList.stream()
                .map(aClass -> String.format("n:%s", aClass.getSimpleName()))
                .collect(Collectors.joining(" OR ", "(", ")"));
    	String query = String.format(getCountByStateQueryFmt, entityClass.getSimpleName(), skipLabels);
    	Map<String, Object> result = Iterables.getOnlyElement(template.query(query, parameterMap), null);
    	// A missing row yields 0; otherwise the c column is cast to Long.
    	return Optional.ofNullable(result).map(r -> (Long)r.get("c")).orElse(0L);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByStateExcludingObjects(@NotNull Class<T> entityClass,
                                                                         ObjectState objectState,
                                                                         @NotNull Set<Class<? extends ConfigEntity>> objectTypesToSkip,
                                                                         RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objectState);
        // Merges the caller's skip types with defaultSkipList into a quoted, comma-separated list,
        // for example "A", "NotDeployable", and excludes any node carrying one of those labels
        // through NONE over labels(n). A type named in both lists is harmless because the test is
        // membership.
        String skipClassLabels = Stream.of(objectTypesToSkip, defaultSkipList)
                .flatMap(Collection::stream)
                .map(aClass -> String.format("\"%s\"", aClass.getSimpleName()))
                .collect(Collectors.joining(", "));
        String whereClause = String.format("WHERE NONE (lbl in labels(n) where lbl in [ %s ])", skipClassLabels);
        String query = String.format(getCountByStateExcludeSkipQueryFmt, entityClass.getSimpleName(), whereClause);
        Long result = Iterables.getOnlyElement(template.query(Long.class, query, parameterMap));
        // A null count is reported as 0.
        return Objects.isNull(result) ? 0 : result;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByStateIncludingObjects(Class<T> entityClass,
                                                                                                 ObjectState objectState,
                                                                                                 Set<Class<? extends ConfigEntity>> objectTypesToInclude,
                                                                                                 RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objectState);

        String objectsToDeployString = null;
        StringBuffer objectTypesToIncludeStBug = new StringBuffer();
        // With include types, nodes are limited by their concreteType property to those simple
        // names; the trailing separator is cut with lastIndexOf. Example: {A, B} in iteration
        // order gives n.concreteType IN [ "A" ,  "B"] with its surrounding spaces.
        if(null != objectTypesToInclude && objectTypesToInclude.size() != 0) {
            objectTypesToIncludeStBug.append(" n.concreteType IN [");
            for(Class<? extends ConfigEntity>  ce : objectTypesToInclude) {
                objectTypesToIncludeStBug.append(" \"" + ce.getSimpleName() + "\"" + " , ");
            }
            objectsToDeployString = objectTypesToIncludeStBug.substring(0, objectTypesToIncludeStBug.lastIndexOf(" , ")) + "] ";
        }

        String skipLabels = " NOT " +
                defaultSkipList.stream()
                        .map(aClass -> String.format("n:%s", aClass.getSimpleName()))
                        .collect(Collectors.joining(" OR ", "(", ")"));

        // A null or empty include set leaves only the skip test, so every node of the type in that
        // state is counted except those with a skipped label.
        String whereClause = StringUtils.isBlank(objectsToDeployString)
                ? skipLabels : objectsToDeployString + " AND " + skipLabels;
        // This template has no variable in its pattern, so the caller supplies n: together with
        // the type name.
        String query = String.format(getCountByStateIncludeObjectQueryFmt, "n:" + entityClass.getSimpleName(), whereClause);
        Long result = Iterables.getOnlyElement(template.query(Long.class, query, parameterMap), null);
        return Optional.ofNullable(result).orElse(0L);
    }

    /**
     * Filled by getCountByState: first the type label, then the parenthesised skip labels.
     */
    static final String getCountByStateQueryFmt = "MATCH (n:%s {objectState:{objectstate}}) WHERE NOT %s RETURN COUNT(n) AS c;";
    /**
     * Filled by getCountByStateExcludingObjects, whose second argument is a complete WHERE clause.
     */
    static final String getCountByStateExcludeSkipQueryFmt = "MATCH (n:%s {objectState:{objectstate}}) %s RETURN COUNT(n) AS c;";
    /**
     * Filled by getCountByStateIncludingObjects, whose first argument already includes the n:
     * prefix.
     */
    static final String getCountByStateIncludeObjectQueryFmt = "MATCH (%s {objectState:{objectstate}}) WHERE %s RETURN COUNT(n) AS c;";

    /**
     * Used by getObjsByState; nodes need the ConfigEntity label as well as the type label.
     */
    private static final String getObjsByStateQueryFmt = "MATCH (n:ConfigEntity:%s {objectState:{objectstate}}) RETURN n;";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Predecessor> getIncomingPredecessors(Class<T> entityClass,
    																long objId,
    																RepositoryParam params) {
    	// The type name fills both source and target labels, and only PREDECESSOR relationships
    	// into node objId are read; each row's r is collected. An empty result returns null rather
    	// than an empty collection.
    	String query = String.format(getIncomingPredecessorQryFmt, entityClass.getSimpleName(), entityClass.getSimpleName());
    	Map<String, Object> parameterMap = Collections.singletonMap("objid", objId);
        Collection<Predecessor> results = new ArrayList<>();
        Iterable<Map<String, Object>> pathMap = template.query(query, parameterMap);
        for(Map<String, Object> row : pathMap) {
            results.add((Predecessor)row.get("r"));
        }
        return results.isEmpty() ? null: results;
    }

    private static final String getIncomingPredecessorQryFmt
            = "MATCH (s:%s)-[r:PREDECESSOR]->(t:%s) WHERE (ID(t)={objid}) RETURN s,r,t";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Long> getOutgoingRelationshipsTargetsForSource(Class<T> entityClass,
            long objId,
            RepositoryParam params) {
        // Returns the node ids of every target reached from objId by any relationship except
        // PREDECESSOR, with targets limited to the relevant ConfigEntity labels.
        Map<String, Object> parameterMap = Collections.singletonMap("objid", objId);
        String configEntityQueryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(getOutgoingRelationshipsTargetsForSourceQueryFmt, entityClass.getSimpleName(),
        		                                                                       configEntityQueryLabels);
        return Lists.newArrayList(template.query(Long.class, query, parameterMap));
    }

    private static final String getOutgoingRelationshipsTargetsForSourceQueryFmt
            = "MATCH (s:%s)-[r]->(t:%s)"
            + "  WHERE (ID(s)={objid}) "
            + " AND (NOT(TYPE(r) = 'PREDECESSOR')) "
            + " RETURN ID(t)";

    /**
     * Base of the query assembled in getOutgoingRelationshipsTargetsForSources; the constants
     * below are appended to it in order, and the source node has no label filter.
     */
    static String getOutgoingRelationshipsTargetsForSourcesQuery =
                "MATCH (s)-[r]->(t) "
                + "WHERE (ID(s) IN {objids}) "
                + "AND NOT((TYPE(r) IN ['PREDECESSOR', 'NEXT'])) ";

    /**
     * Appended once per excluded class, with that class's simple name as the label.
     */
    static final String ADDITIONAL_WHERE_NOT_CLAUSE =
            " AND (NOT(t:%s)) ";

    /**
     * For a COMMITTED target, u is the node its PREDECESSOR points to; for other targets u is
     * null.
     */
    static final String OPTIONAL_MATCH_PREDECESSOR_CLAUSE =
            "OPTIONAL MATCH (t {objectState: 'COMMITTED'})-[:PREDECESSOR]->(u) ";

    /**
     * Each row gives the target, source and predecessor ids under the columns t, s and u.
     */
    static final String RETURN_CLAUSE =
            " RETURN ID(t) AS t,ID(s) AS s, ID(u) AS u;";


    /**
     * Both procedure templates take the map built by configFindDependenciesQueryParameterMap, and
     * their callers here always fill %s with the ConfigEntity label.
     */
    static final String getAllOutgoingRelationshipsForTypesQuery =
            "MATCH (s:%s) " + // note: source is always the same type
                    "WHERE ID(s) in {objids} " +
                    "CALL cisco.dependencies.outgoing.findDependencies(s, {includeTypes}, {excludeTypes}) " +
                    "YIELD nodes as t " +
                    "UNWIND t as tt " +
                    "RETURN ID(s) as s, ID(tt) as t;";

    /**
     * Returns only target uuids, one row per source-target pair, so a target reached from several
     * sources can appear more than once.
     */
    static final String getAllOutgoingIdsForTypesQuery =
            "MATCH (s:%s) " + // note: source is always the same type
                    "WHERE ID(s) in {objids} " +
                    "CALL cisco.dependencies.outgoing.findDependencies(s, {includeTypes}, {excludeTypes}) " +
                    "YIELD nodes as t " +
                    "UNWIND t as tt " +
                    "RETURN tt.uuid;";


    /**
     * One row per relationship, so a source linked to several targets, or linked twice to one,
     * appears repeatedly.
     */
    static final String getIncomingRelationshipsSourcesForTargetsQueryFmt
            = "MATCH (s)-[r]->(t) WHERE (ID(t) IN {objids}) " + "AND (NOT (TYPE(r) IN ['PREDECESSOR', 'NEXT'])) " + "RETURN ID(t) AS t,ID(s) AS s;";

    /**
     * Same filter for a single target; returns bare source ids.
     */
    private static final String getIncomingRelationshipsSourcesForTargetQueryFmt
            = "MATCH (s)-[r]->(t) WHERE (ID(t)={objid}) AND (NOT (TYPE(r) IN ['PREDECESSOR', 'NEXT'])) RETURN ID(s);";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Iterable<Map<String, Object>> getOutgoingRelationshipsTargetsForSources(Iterable<Long> objIds,
                                                                                  Class<? extends ConfigEntity>[] skipEntitiesList) {
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);

        // Assembled as base, then one NOT label test per skip class, then NOT NestedEntity, then
        // the optional predecessor match and the return. Example with skip [A]: ... AND (NOT(t:A))
        // AND (NOT(t:NestedEntity)) OPTIONAL MATCH ... RETURN ID(t) AS t, ID(s) AS s, ID(u) AS u.
        // A null array just omits the per-class tests.
        StringBuilder neo4jQuery = new StringBuilder(getOutgoingRelationshipsTargetsForSourcesQuery);
        if (null != skipEntitiesList) {
            for (Class<? extends ConfigEntity> aSkipEntitiesList: skipEntitiesList) {
                neo4jQuery.append(String.format(ADDITIONAL_WHERE_NOT_CLAUSE, aSkipEntitiesList.getSimpleName()));
            }
        }

        // remove optional nested entities from the deployable tree
        neo4jQuery.append(String.format(ADDITIONAL_WHERE_NOT_CLAUSE, NestedEntity.class.getSimpleName()));

        // for committed targets also fetch their predecessor
        neo4jQuery.append(OPTIONAL_MATCH_PREDECESSOR_CLAUSE);
        neo4jQuery.append(RETURN_CLAUSE);
        return template.query(neo4jQuery.toString(), parameterMap).queryResults();
    }

    /**
     * Calls cisco.dependencies.outgoing.findDependencies for the given sources, filtered by the given types,
     * and returns the source and target ids.
     */
    public Iterable<Map<String, Object>> getAllOutgoingRelationshipsTargetsOfTypesForSource(Iterable<Long> objIds,
                                                                                        Collection<Class<? extends ConfigEntity>> entitiesToFind,
                                                                                        Collection<Class<? extends ConfigEntity>> entitiesToExclude) {
        // Rows carry s and t as node ids; a target reached from several sources yields one row for
        // each pair.
        Map<String, Object> parameterMap = configFindDependenciesQueryParameterMap(objIds, entitiesToFind, entitiesToExclude);
        String query = String.format(getAllOutgoingRelationshipsForTypesQuery, ConfigEntity.class.getSimpleName());
        return template.query(query, parameterMap).queryResults();
    }

    /**
     * Calls cisco.dependencies.outgoing.findDependencies for the given sources, filtered by the given types,
     * and returns the uuids of the targets.
     */
    public Iterable<String> getAllOutgoingEntityUuids(Iterable<Long> objIds,
                                                      Collection<Class<? extends ConfigEntity>> entitiesToFind,
                                                      Collection<Class<? extends ConfigEntity>> entitiesToExclude) {
        Map<String, Object> parameterMap = configFindDependenciesQueryParameterMap(objIds, entitiesToFind, entitiesToExclude);
        String query = String.format(getAllOutgoingIdsForTypesQuery, ConfigEntity.class.getSimpleName());
        // The iterable from template.query is returned as is, without copying into a list.
        Iterable<String> uuids = template.query(String.class, query, parameterMap);
        return uuids;
    }

    /**
     * Turns classes into label names. A null find collection falls back to the ConfigEntity label
     * so any ConfigEntity dependency is sought, an empty one stays empty, and a null exclude
     * collection becomes an empty list.
     */
    private Map<String, Object> configFindDependenciesQueryParameterMap(Iterable<Long> objIds,
                                                                        Collection<Class<? extends ConfigEntity>> entitiesToFind,
                                                                        Collection<Class<? extends ConfigEntity>> entitiesToExclude) {
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("objids", objIds);
        List<String> labelsToFind = new ArrayList<>();
        List<String> labelsToExclude = new ArrayList<>();
        if (null != entitiesToFind) {
            for (Class clz : entitiesToFind) {
                labelsToFind.add(clz.getSimpleName());
            }
        } else {
            labelsToFind.add(ConfigEntity.class.getSimpleName());
        }
        if (null != entitiesToExclude) {
            for (Class clz : entitiesToExclude) {
                labelsToExclude.add(clz.getSimpleName());
            }
        }
        parameterMap.put("includeTypes", labelsToFind);
        parameterMap.put("excludeTypes", labelsToExclude);
        return parameterMap;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllOutgoingRelationshipsTargetsForSources(Class<T> targetEntityClass,
                                                                                                                 Iterable<Long> objIds,
                                                                                                                 RepositoryParam params) {
        return entityRepository.getAllOutgoingRelationshipTargetsForSources(targetEntityClass, objIds, params);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getIncomingRelationshipsSourcesForTargets(@NotNull Class<T> entityClass,
                                                                                                              Iterable<Long> objIds,
                                                                                                              @NotNull RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);
        // entityClass is not used: every non-PREDECESSOR, non-NEXT source of the given targets is
        // returned as t and s id pairs.
        return Lists.newArrayList(template.query(getIncomingRelationshipsSourcesForTargetsQueryFmt, parameterMap));
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllIncomingRelationshipsSourcesForTargets(Class<T> sourceEntityClass,
                                                                                                                 Iterable<Long> objIds,
                                                                                                                 RepositoryParam param) {
        return entityRepository.getAllIncomingRelationshipSourcesForTargets(sourceEntityClass, objIds, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Long> getIncomingRelationshipsSourcesForTarget(Class<T> entityClass,
                                                                                              long objId,
                                                                                              RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objid", objId);
        // Returns the source node ids for one target; entityClass and param are not used.
        return Lists.newArrayList(template.query(Long.class, getIncomingRelationshipsSourcesForTargetQueryFmt, parameterMap));
    }


    /**
     * Matches by node id only, with no label; the template maps the nodes to the requested class.
     */
    private static final String getObjectsQueryFmt
            = "MATCH (n) WHERE (ID(n) IN {objids}) RETURN n;";

    /**
     * Finds nodes m pointing at any given node n where m has at least one label from
     * incomingEntities, is not one of the given nodes, heads its version chain and has no DEL
     * predecessor; each m is populated to maxLevel, and DISTINCT drops repeats of an m reached
     * through several targets.
     */
    static final String getIncomingConfigEntitiesQueryFmt =
        "MATCH (m)-[]->(n:%s) WITH m, n, " +
            "FILTER(x IN LABELS(m) WHERE x IN {incomingEntities}) AS y" +
            " WHERE y <> []" +
            " AND (ID(n) IN {nodeIds})" +
            " AND (NOT (ID(m) IN {nodeIds}))" +
            " AND (NOT (m)<-[:PREDECESSOR]-())" +
            " AND (NOT (m)-[:PREDECESSOR {action:'DEL'}]->())" +
            " CALL cisco.entity.populate(m, {maxLevel}) YIELD nodes, rels" +
            " RETURN DISTINCT m, nodes, rels";

    /**
     * The procedure yields a boolean value; isUsedByAnyOf reads only the first row.
     */
    private static final String isUsedByAnyOfFmt
            = "MATCH (n:%s) WHERE ID(n) = {id} CALL cisco.dependencies.incoming.checkIfNodeIsUsedByAnyOf(n, {incomingTypes}) YIELD value RETURN DISTINCT(value) as r";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getObjects(final Class<T> entityClass,
                                                             Iterable<Long> objIds,
                                                             final RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);
        // The query matches ids without a label, so the ids themselves decide which nodes come
        // back.
        return Lists.newArrayList(template.query(entityClass, getObjectsQueryFmt, parameterMap));
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<ConfigEntity> getIncomingConfigEntities(final Class<T> entityClass,
                                                                                       Iterable<Long> nodeIds,
                 @AdvisedType(isCollection = true) List<Class<? extends ConfigEntity>> incomingEntityClassList,
                                                                              RepositoryParam repositoryParam) {

        // Classes become label names for the FILTER test in the query; an empty list makes y
        // always empty, so no rows are returned.
        final List<String> incomingEntities = new ArrayList<>();
        for(Class<?> configEntityClass : incomingEntityClassList) {
            incomingEntities.add(configEntityClass.getSimpleName());
        }
        // The anonymous HashMap subclass initializer captures nodeIds, incomingEntities and
        // repositoryParam, which must stay effectively final for it to compile.
        Map<String, Object> parameterMap = new HashMap<String, Object>() {
            {
                put("nodeIds", nodeIds);
                put("incomingEntities", incomingEntities);
                put("maxLevel", repositoryParam.getNumRefLevels());
            }
        };

        // Labels for the referenced nodes n come from entityClass; the incoming nodes m are chosen
        // by the label list instead.
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String query = String.format(getIncomingConfigEntitiesQueryFmt, queryLabels);
        Iterable<Map<String, Object>> resultMap = template.query(query, parameterMap).queryResults();

        List<T> returnObjects = new ArrayList();
        // Because of erasure the (T) cast is not checked at runtime; the values are finally
        // exposed to the caller as ConfigEntity.
        resultMap.forEach(r -> returnObjects.add((T)r.get("m")));
        return returnObjects.stream().map(ConfigEntity.class::cast).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventParams.DbEventType.READ)
    public <T extends ConfigEntity> Collection<String> getAllIncomingConfigEntityUuids(final Class<T> entityClass,
                                                                                       Iterable<Long> nodeIds,
                                                                               RepositoryParam repositoryParam) {
        // Walks incoming references level by level: ConfigEntity sources add their uuids, and
        // NestedEntity sources become the next nodes to search, so an entity reaching the nodes
        // only through nested entities is still found. Example: node 5 referenced by nested N1 and
        // config C1; round one adds C1's uuid and queues N1, round two adds C2 above N1 and stops
        // when no nested entity remains. The TreeSet removes duplicate uuids and sorts them.
        Set<String> configEntityUuids = new TreeSet<>();

        List<Entity> entities = entityRepository.getAllIncomingEntities(entityClass, nodeIds);
        while (true) {
            configEntityUuids.addAll(entities.stream()
                    .filter(e -> e instanceof ConfigEntity)
                    .map(e -> ((ConfigEntity) e).getUuid())
                    .collect(Collectors.toList()));

            List<Long> nestedEntityNodeIds = entities.stream()
                    .filter(e -> e instanceof NestedEntity)
                    .map(Entity::getNodeId)
                    .collect(Collectors.toList());

            if (nestedEntityNodeIds.isEmpty()) {
                break;
            } else {
                entities = entityRepository.getAllIncomingEntities(NestedEntity.class, nestedEntityNodeIds);
            }
        }

        return configEntityUuids;
    }

    public <T extends Entity> List<T> findAnyWithLabels(Collection<Class<?>>classesToFind) {

        // Null or empty input returns an empty list without querying. Example: [A, B] builds MATCH
        // (n) WHERE ((n:A) OR (n:B) ) AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() RETURN n.
        if (null != classesToFind && classesToFind.iterator().hasNext()) {
            Iterator itr = classesToFind.iterator();

            // The label tests are joined with OR, grouped in parentheses and then followed by
            // AND NOT, so the DEL filter applies to every label.
            String query = String.format("MATCH (n) WHERE ((n:%s) ", ((Class) itr.next()).getSimpleName());
            StringBuilder stringBuilder = new StringBuilder(query);
            while (itr.hasNext()) {
                stringBuilder.append(String.format("OR (n:%s) ", ((Class) itr.next()).getSimpleName()));
            }

            stringBuilder.append(") AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() RETURN n");
            return Lists.newArrayList(this.template.query(Entity.class, stringBuilder.toString(), Collections.EMPTY_MAP));
        } else {
            logger.debug("No labels found to build cypher query");
            return new ArrayList();
        }
    }

    @Override
    @Transactional
    public <T extends ConfigEntity> void redirectIncomingRelationships(Class<T> entityClass,
    											T moveFrom, T moveTo, RepositoryParam param) {
        // redirect all non-predecessor relationships coming into moveFrom to moveTo
    	 String relRefactorQryFmt = "MATCH (n)-[b]->(moveFrom) WHERE ID(moveFrom)={moveFromId} AND "
    			 					+ "NOT (n)-[:PREDECESSOR]->(moveFrom) WITH n,b,moveFrom "
             						+ "MATCH (moveTo) WHERE ID(moveTo)={moveToId} "
             						+ "CALL relations.redirect.to(b, moveTo) YIELD output RETURN output, moveTo  ";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String relRefactorQry = String.format(relRefactorQryFmt, queryLabels, queryLabels);
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("moveFromId", moveFrom.getNodeId());
        paramMap.put("moveToId", moveTo.getNodeId());
        // The query result is not read; the call is made for its effect on the graph.
        template.query(relRefactorQry, paramMap);
    }

    public <T extends ConfigEntity> boolean isUsedByAnyOf(Class<T> entityClass, Long id, Set<String> incomingTypes) {
        Map<String, Object> queryMap = new HashMap<>(2);
        queryMap.put("id", id);
        queryMap.put("incomingTypes", incomingTypes);
        Result result = template.query(String.format(isUsedByAnyOfFmt, entityClass.getSimpleName()), queryMap);
        // A null result or no rows gives false; otherwise the r value of the first row decides.
        if (result==null) {
            return false;
        }
        Iterator<Map<String, Object>> iterator = result.iterator();
        return iterator.hasNext() && (Boolean)iterator.next().get("r");
    }

    public void clearSession()
    {
        // Empties the template's session, the same clear that delete() performs after building a
        // shell predecessor.
        template.clear();
    }

    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityClass, String... fieldNames) {

        // Delegates unchanged to EntityRepository with the given field names.
        return entityRepository.getAllFieldValues(entityClass, fieldNames);

    }

    /**
     * Type name and state name are both written into the text; extractUuids reads the unaliased
     * n.uuid column this query returns.
     */
    private static final String getAllObjectUuidsByState =
            "MATCH (n:%s {objectState:'%s'}) RETURN n.uuid";

    public <T extends ConfigEntity> Collection<String> getAllObjectUuidsByState(Class<T> entityClass, ObjectState objectState) {
        Result result = template.query(String.format(getAllObjectUuidsByState, entityClass.getSimpleName(), objectState.name()), new HashMap<>());
        return extractUuids(result);
    }

    private static final String getUuidsMatchedByStateFieldValue =
            "MATCH (n:%s {objectState:'%s'}) WHERE (n.%s = {value}) RETURN n.uuid";

    public <T extends ConfigEntity> Collection<String> getUuidsMatchedByStateKeyValue(Class<T> entityClass,
                                                                                      ObjectState state,
                                                                                      String fieldName,
                                                                                      String value) {
        // fieldName goes into the query text as a property name while value is a parameter; an
        // empty or null value for either throws IllegalArgumentException before any query runs.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fieldName), "fieldName cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value) , "value cannot be null or empty");

        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("value", value);
        Result result = template.query(String.format(getUuidsMatchedByStateFieldValue,
                                        entityClass.getSimpleName(),
                                        state.name(),
                                        fieldName), parameterMap);
        return extractUuids(result);
    }

    /**
     * Reads the n.uuid column, the name given to the unaliased RETURN n.uuid, so every query fed
     * here must keep that form. A null result yields an empty list.
     */
    private Collection<String> extractUuids(Result result) {
        if (result == null) {
            return Collections.emptyList();
        }

        ArrayList<String> returnList = new ArrayList<>();
        for (Map<String, Object> row : result) {
            returnList.add((String)row.get("n.uuid"));
        }
        return returnList;
    }
}

/*
 * Stores and reads configuration entities in a Neo4j graph. Reads either go to EntityRepository or
 * build Cypher strings with String.format and run them through NgfwTemplate. Each entity carries
 * an object state (COMMITTED, DEPLOYING, DEPLOYED), and its revisions form a chain linked by
 * PREDECESSOR relationships tagged EDIT or DEL. Editing or deleting a DEPLOYED or DEPLOYING object
 * leaves that node untouched and saves a new COMMITTED node pointing back to it; a COMMITTED
 * object is changed in place. Most public methods carry transaction, lock and advice annotations,
 * all using the same lock timeout, and persist also calls the db event handlers itself before and
 * after the write.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.Advice;
import com.cisco.ngfw.onbox.backend.repositories.annotations.AdvisedEntity;
import com.cisco.ngfw.onbox.backend.repositories.annotations.AdvisedType;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandlers;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType;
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
 * Spring component implementing ConfigurationEntityRepository; its only state is the injected
 * collaborators and the skip list, so all persistent state lives in the graph and in the
 * template's session.
 */
@Component
public class ConfigurationEntityRepositoryImpl implements ConfigurationEntityRepository {

    /**
     * Timeout passed to every ReadLock and WriteLock annotation in this class, so all reads and
     * writes wait the same amount for their lock.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 30000;

    private static Logger logger = LoggerFactory.getLogger(ConfigurationEntityRepositoryImpl.class);

    /**
     * Classes whose simple names are excluded as labels from every count query below; it holds
     * NotDeployable and is only read here.
     */
    private List<Class<?>> defaultSkipList = Lists.newArrayList(NotDeployable.class);

    /**
     * Runs the Cypher queries and the save, delete and clear calls; delete and clearSession both
     * empty its session.
     */
    @Autowired
    private NgfwTemplate template;

    /**
     * Target of most read methods and of persist, which this class wraps with event handling.
     */
    @Autowired
    private EntityRepository entityRepository;

    /**
     * Turns a class into the label string inserted into a MATCH pattern, used where a query must
     * match a whole entity hierarchy rather than one simple class name.
     */
    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Called only from persist; the other write methods rely on their Advice annotations instead.
     */
    @Autowired
    private ConfigEntityDbEventHandlers configEntityDbEventHandlers;

    /**
     * The %s is the entity's simple class name, added as a second label beside ConfigEntity; the
     * depth parameter controls how far the populate procedure loads referenced nodes. There is no
     * trailing semicolon because ORDER BY, SKIP and LIMIT may be appended.
     */
    private static final String getAllDeployedObjectsOfTypeQueryFmt = "MATCH (n:ConfigEntity:%s) WHERE (n.objectState='DEPLOYED') CALL cisco.entity.populate(n, {depth}) YIELD nodes, rels RETURN n, nodes, rels";

    /**
     * Rows come back ordered by level, so the metadata list built from them keeps the dependents
     * grouped from the nearest level outward.
     */
    private static final String getDependentsMetadataQueryFmt = "MATCH (n:ConfigEntity) WHERE ID(n) = {id} CALL cisco.dependencies.incoming.getEntityMetadata(n) YIELD level, type, id, uuid RETURN level, type, id, uuid ORDER BY level;";
    
    /**
     * Matches revisions whose rootNodeId is in the list, and original nodes with no rootNodeId
     * whose own id is in it. The NOT clause keeps only nodes that no other node points to with
     * PREDECESSOR, which is the newest node of each chain.
     */
    private static final String getObjectByRootIdsQueryFmt = "MATCH (n:%s) WHERE (((n.rootNodeId IN {objids}) OR ((n.rootNodeId IS NULL) AND (ID(n) IN {objids}))) AND (NOT (n)<-[:PREDECESSOR]-())) RETURN n;";

    /**
     * Matches the node with the given id or any revision rooted at it, then drops nodes that a
     * newer revision points to and nodes whose predecessor link is a DEL. A chain whose newest
     * node is a deletion therefore yields no row.
     */
    private static final String getLatestObjectByIdQueryFmt = "MATCH (n:%s) WHERE ((ID(n)={objid}) OR (n.rootNodeId={objid})) AND (NOT (()-[:PREDECESSOR]->(n) OR (n)-[:PREDECESSOR {action:'DEL'} ]->())) RETURN n";

    private static final String getObjsByStateQueryFmt = "MATCH (n:ConfigEntity:%s {objectState:{objectstate}}) RETURN n;";

    /**
     * The second %s must be a label test such as (n:NotDeployable), so nodes matching it are not
     * counted.
     */
    static final String getCountByStateQueryFmt =  "MATCH (n:%s {objectState:{objectstate}}) WHERE NOT %s RETURN COUNT(n) AS c;";
    
    /**
     * The second %s is a whole WHERE clause rather than an expression, so the caller supplies the
     * WHERE keyword.
     */
    static final String getCountByStateExcludeSkipQueryFmt = "MATCH (n:%s {objectState:{objectstate}}) %s RETURN COUNT(n) AS c;";
    
    /**
     * The first %s is the full node pattern including the variable, for example n:Rule, because
     * COUNT(n) relies on the variable being named n.
     */
    static final String getCountByStateIncludeObjectQueryFmt = "MATCH (%s {objectState:{objectstate}}) WHERE %s RETURN COUNT(n) AS c;";

    /**
     * Both labels take the same class name, so only PREDECESSOR links between nodes of one type
     * are returned; r is the column the caller reads.
     */
    private static final String getIncomingPredecessorQryFmt = "MATCH (s:%s)-[r:PREDECESSOR]->(t:%s) WHERE (ID(t)={objid}) RETURN s,r,t";

    /**
     * Ids of every non-PREDECESSOR target of one source node; the target label set is supplied
     * separately from the source label.
     */
    private static final String getOutgoingRelationshipsTargetsForSourceQueryFmt = "MATCH (s:%s)-[r]->(t:%s)  WHERE (ID(s)={objid})  AND (NOT(TYPE(r) = 'PREDECESSOR'))  RETURN ID(t)";

    /**
     * Delegates to EntityRepository under a read-only transaction and read lock; the class
     * parameter fixes the returned type.
     */
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param) {
        return entityRepository.getObjectByUuid(entityClass, uuid, param);
    }

    /**
     * Same lookup as getObjectByUuid, but EntityRepository is asked for the deleted form of the
     * object.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> T getDeletedObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param) {
        return entityRepository.getDeletedObjectByUuid(entityClass, uuid, param);
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam param) {
        return entityRepository.getObjectByName(entityClass, name, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> Collection<T> getObjectsByName(@NotNull Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam param) {
        return entityRepository.getObjectsByName(entityClass, name, param);
    }

    /**
     * Despite the name, it asks EntityRepository for dependent objects of the given type for the
     * listed root node ids.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getAllDependingObjectsOfType(@NotNull Class<T> entityClass, @NotEmpty Iterable<Long> rootNodeIds, @NotNull RepositoryParam param) {
        return entityRepository.getAllDependentObjects(entityClass, rootNodeIds, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getAllDeployedObjectsOfType(@NotNull Class<T> entityClass, @NotNull RepositoryParam param) {
        // NO_SORT and the two -1 values are sentinels that tell the full overload to add no ORDER
        // BY, SKIP or LIMIT.
        return getAllDeployedObjectsOfType(entityClass, NO_SORT, -1L, -1L, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getAllDeployedObjectsOfType(@NotNull Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, @NotNull RepositoryParam param) {
        Objects.requireNonNull(entityClass);
        Objects.requireNonNull(param);
        // The class's simple name becomes the Cypher label, so only that exact label matches, not
        // subclasses under other labels.
        StringBuilder queryBuilder = new StringBuilder(String.format(getAllDeployedObjectsOfTypeQueryFmt, entityClass.getSimpleName()));
        // NO_SORT is compared by identity. An empty collection that is not that instance also adds
        // nothing, because the loop never runs.
        if (ConfigurationEntityRepository.NO_SORT != sortBy) {
        	String separator = " ORDER BY ";
        	for (String sortByElement : sortBy) {
                // The first field opens the ORDER BY clause; further fields are appended to it,
                // separated by commas.
                queryBuilder.append(String.format("%sn.%s", separator, quotePropertyName(sortByElement)));
                separator = ", ";
			}
        }

        // For example skip 20 and limit 10 append " SKIP 20 LIMIT 10" before the closing
        // semicolon; either one stays out when it is -1.
        if (-1L != skip) {
            queryBuilder.append(String.format(" SKIP %d", skip));
        }

        if (-1L != limit) {
            queryBuilder.append(String.format(" LIMIT %d", limit));
        }
        queryBuilder.append(";");
        Map<String, Object> parameterMap = new HashMap<>();
        // Number of reference levels from the caller, used as the populate depth, so referenced
        // objects are loaded to that depth with each deployed node.
        parameterMap.put("depth", param.getNumRefLevels());
        Result res = template.query(queryBuilder.toString(), parameterMap);
        Iterator<Map<String, Object>> iter = res.queryResults().iterator();
        Collection<T> returnedResult = new ArrayList<>();

        while (iter.hasNext()) {
            // Only column n is read from each row, with an unchecked cast to the caller's type.
            returnedResult.add((T) iter.next().get("n"));
        }

        return returnedResult;
    }

    /**
     * Walks every deployed object of the type in pages of ten ordered by uuid, running one paged
     * query per page. The first page is loaded when the iterator is created, at call time.
     */
    public <T extends ConfigEntity> Iterator<T> getAllDeployedObjectsOfTypeIterator(@NotNull Class<T> entityClass, @NotNull RepositoryParam param) {
    	return new Iterator<T>() {
    		// Pages are ordered by uuid so that consecutive SKIP/LIMIT queries walk one
    		// stable order; without ORDER BY the database may return rows in a different order per
    		// page.
    		private final Collection<String> sortBy = new TreeSet(Collections.singletonList("uuid"));
    		// Page size. curIndex counts items handed out so far, starting at -1, and curPage is
    		// the number of the page held in curLoadedObjects.
    		private final long limit = 10;
    		private long curIndex = -1;
    		private long curPage = 0;
    		private ArrayList<T> curLoadedObjects = new ArrayList<>(getAllDeployedObjectsOfType(entityClass, sortBy, curPage*limit, limit, param));

    		@Override
    		public boolean hasNext() {
    			// Loads the next page once the following index falls past the current page. With
    			// limit 10, after ten next() calls curIndex is 9, so 10 >= 10 loads the rows at
    			// skip 10 and curPage becomes 1.
    			if (curIndex+1 >= (curPage+1)*limit) {
    				curLoadedObjects = new ArrayList<>(getAllDeployedObjectsOfType(entityClass, sortBy, (curPage+1)*limit, limit, param));
    				curPage++;
    			}
    			// The position within the page must lie inside what the page holds. For a last
    			// page of 3 rows, indexes 10 to 12 pass, and at curIndex 12 the test 3 < 3 fails.
    			// An empty first page gives 0 < 0, so iteration ends at once.
    			return (curIndex+1)%limit < curLoadedObjects.size();
    		}
    		
    		@Override
    		public T next() {
    			// next() never loads a page, so hasNext() must be called before each next(), as a
    			// for-each loop does; the index modulo the page size picks the row within the
    			// page.
    			curIndex++;
    			return curLoadedObjects.get((int)(curIndex%limit));
    		}
        };
    }

    
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ_SINGLE)
    public <T extends ConfigEntity> T getDeployedObjectByUuid(@NotNull Class<T> entityClass, String uuid, @NotNull RepositoryParam param) {
        // A null uuid returns null without running a query, the same result as no match.
        if (null == uuid) {
            return null;
        }

        // false picks the DEPLOYED state; getDeployingObjectByUuid passes true for DEPLOYING.
        return getObjectByUuidAndState(entityClass, uuid, param, false);
    }

    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ_SINGLE)
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> T getDeployingObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
        if (null == uuid) {
            return null;
        }

        return getObjectByUuidAndState(entityClass, uuid, param, true);
    }

    /**
     * The labels come from ConfigEntity, not entityClass, so a node of any configuration type with
     * that uuid and state matches; entityClass is used only in the debug message. The state is
     * written into the text as a literal, while uuid and depth are passed as parameters.
     */
    private <T extends ConfigEntity> T getObjectByUuidAndState(Class<T> entityClass, String uuid, RepositoryParam param, boolean isForDeploying) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String objectState = isForDeploying ? ObjectState.DEPLOYING.toString() : ObjectState.DEPLOYED.toString();
        String queryGetByUuidAndState = new StringBuilder(String.format("MATCH (n:%s {uuid:{uuid}, objectState:'%s'}) ", queryLabels, objectState))
        .append("CALL cisco.entity.populate(n, {depth}) ")
        .append("YIELD nodes, rels RETURN n, nodes, rels").toString();

        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("depth", param.getNumRefLevels());
        parameterMap.put("uuid", uuid);
        Result objects = template.query(queryGetByUuidAndState, parameterMap);
        Iterator<Map<String, Object>> iter = objects.queryResults().iterator();
        if (iter.hasNext()) {
            // Only the first row is returned; any further row with the same uuid and state is
            // ignored.
            return (T) iter.next().get("n");
        }

        logger.debug("No entity found matching : {} / {} / {}", entityClass.getSimpleName(), uuid, objectState);
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getAllObjectsOfType(@NotNull Class<T> entityClass, @NotNull RepositoryParam param) {
        return entityRepository.getAllObjectsOfType(entityClass, param);
    }

    /**
     * Returns COMMITTED nodes that have an outgoing DEL predecessor link, which both delete
     * branches leave behind: the copy made from a deployed object, and a committed revision marked
     * deleted. Referenced nodes are populated one level deep whatever params holds.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> List<T> getAllDeletedObjects(Class<T> entityClass, RepositoryParam params) {
    	String queryTemplate = "MATCH (n:%s {objectState:'COMMITTED'}) WHERE ((n)-[:PREDECESSOR {action:'DEL'}]->()) CALL cisco.entity.populate(n, 1) YIELD nodes, rels RETURN n, nodes, rels;";
    	
    	String query = String.format(queryTemplate, entityClass.getSimpleName());
    	Result result = template.query(query, new HashMap<>());
        List<T> deletingObjects = new ArrayList<>();
        // The Result is iterated directly, one row per matched node, and each row's n is cast to
        // the caller's type.
        result.forEach(row -> deletingObjects.add((T) row.get("n")));
        return deletingObjects;
    }
    
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllDependingObjectsOfType(@NotNull Class<T> entityClass, @NotEmpty String uuid, @NotEmpty List<String> targetClasses, @NotNull RepositoryParam param) {
        return entityRepository.getAllDependingObjectsOfType(entityClass, uuid, targetClasses, param);
    }

    /**
     * A new object starts its own revision chain: its state is forced to COMMITTED, any rootNodeId
     * it carried is cleared and it gets a fresh version before being saved.
     */
    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.CREATE)
    public <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject, @NotNull RepositoryParam param) {
        newObject.setObjectState(ObjectState.COMMITTED);
        newObject.setRootNodeId(null);
        newObject.setVersion(UUIDUtils.generateVersion());
        template.save(newObject);
        return newObject;
    }

    /**
     * Creates each element through the single-object create and returns the results in order. Null
     * elements are skipped and a null collection gives an empty list.
     */
    @Advice(action = DbEventType.CREATE)
    public <T extends ConfigEntity> Collection<T> create(@NotNull Class<T> entityClass, @NotNull @AdvisedEntity(isCollection=true) Collection<T> newObjects, @NotNull RepositoryParam param) {
        ArrayList<T> list = new ArrayList<T>();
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
    @Advice(action = DbEventType.EDIT)
    public <T extends ConfigEntity> T update(@NotNull Class<T> entityClass, @NotNull T updateObject, @NotNull RepositoryParam param) {
        // The edit logic lives in updateImpl so the public method stays a thin annotated entry
        // point.
        return updateImpl(entityClass, updateObject, param);
    }

    /**
     * Loads the stored object by the incoming uuid with one reference level and fails with
     * VAL.invalidUuid if none exists. Deployed and deploying objects get a new COMMITTED revision
     * node; committed objects are overwritten in place. The incoming object is returned with its
     * node id and version set to match what was saved.
     */
    private <T extends ConfigEntity> T updateImpl(Class<T> entityClass, T incomingObject, RepositoryParam param) {
        // The stored copy, not the incoming one, decides the branch below, so the caller's state
        // and predecessor fields have no effect here.
        T objOrig = getObjectByUuid(entityClass, incomingObject.getUuid(), param.numRefLevels(1));
        if (null == objOrig) {
            throw new ValidationException("VAL.invalidUuid", new String[] { incomingObject.getUuid() });
        }

        // When the stored object is COMMITTED with no predecessor, neither branch applies and
        // rootNodeId keeps whatever the incoming object carried.
        if (null != objOrig.getPredecessor()) { // already a revision, keep its root node id
            incomingObject.setRootNodeId(objOrig.getRootNodeId());
        } else if (objOrig.getObjectState() != ObjectState.COMMITTED) { // first revision of this item, the original node becomes the root
            incomingObject.setRootNodeId(objOrig.getNodeId());
        }

        // Example: editing a DEPLOYED node 5 with no predecessor gives rootNodeId 5 above, then a
        // new node with a fresh id, state COMMITTED and an EDIT link to node 5.
        if ((objOrig.getObjectState() == ObjectState.DEPLOYED) || (objOrig.getObjectState() == ObjectState.DEPLOYING)) {
            incomingObject.setNodeId(null); //the revision is saved as a new node
            incomingObject.setPredecessor(null);
            incomingObject.setVersion(UUIDUtils.generateVersion());
            incomingObject.setObjectState(ObjectState.COMMITTED);

            // Link from the new revision back to the deployed node, tagged EDIT, so the chain
            // records what the revision replaced.
            Predecessor predecessor = incomingObject.createPredecessorRel(objOrig, ActionType.EDIT);
            incomingObject.setPredecessor(predecessor);
            // The save must come before the redirect, because redirectIncomingRelationships needs
            // the new node's id as its target.
            template.save(incomingObject);
            redirectIncomingRelationships(entityClass, objOrig, incomingObject, param);
            //references pointing to the original object now point to the revision
        } else {
            // Committed objects are edited in place. Any existing predecessor link is retagged
            // EDIT, whatever its action was, and attached to the incoming object before its fields
            // are copied.
            Predecessor predecessorRel = objOrig.getPredecessor();

            if (null != predecessorRel) {
                predecessorRel.setAction(ActionType.EDIT);
                incomingObject.setPredecessor(predecessorRel);
            }

            // Copying onto the loaded node keeps that node's id, so the save overwrites the
            // existing node instead of adding one; the version is renewed on every edit.
            incomingObject.copyToTarget(objOrig);
            objOrig.setVersion(UUIDUtils.generateVersion());
            template.save(objOrig);

            //ensure updated values are updated in the original incoming object
            incomingObject.setNodeId(objOrig.getNodeId());
            incomingObject.setVersion(objOrig.getVersion());
        }

        return incomingObject;
    }

    /**
     * Has no Advice annotation, so it raises the events itself around EntityRepository.persist.
     * The event type follows the predecessor action: no predecessor gives CREATE, and EDIT or DEL
     * map to the DbEventType of the same name.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> T persist(@NotNull Class<T> entityClass, @NotNull T nwObject, @NotNull RepositoryParam param) {
        DbEventType dbEventType;
        ActionType objAction = nwObject.getPredecessor() == null ? null : nwObject.getPredecessor().getAction();

        // valueOf throws IllegalArgumentException if an ActionType name has no matching
        // DbEventType.
        dbEventType = objAction == null ? DbEventType.CREATE : DbEventType.valueOf(objAction.name());

        // The before handler sees the object as passed in and the after handler sees what persist
        // returned; if persist throws, the after handler is not called.
        configEntityDbEventHandlers.beforeDbWriteEvent(nwObject, new DbEventParams(dbEventType), param);
        T persistedEntity = entityRepository.persist(entityClass, nwObject, param);
        configEntityDbEventHandlers.afterDbWriteEvent(persistedEntity, new DbEventParams(dbEventType), param);
        return persistedEntity;
    }

    /**
     * Resolves the uuid to the stored object with one reference level, fails with VAL.invalidUuid
     * when none exists, and hands it to the object-based delete.
     */
    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.DEL, redirect = true, redirectionParams = {Class.class, ConfigEntity.class, RepositoryParam.class})
    public <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass, @NotNull @AdvisedEntity(isUuid = true, resolveToObject = true) String uuidToDelete, @NotNull RepositoryParam param) {
        T objToBeDeleted = getObjectByUuid(entityClass, uuidToDelete, param.numRefLevels(1));
        if (null == objToBeDeleted) {
            throw new ValidationException("VAL.invalidUuid", new String[] { uuidToDelete });
        }

        return delete(entityClass, objToBeDeleted, param);
    }

    /**
     * The result depends on the object's state. A deployed or deploying object gets a new
     * COMMITTED copy linked to it by a DEL predecessor, and that copy is returned. A committed
     * object is either removed or has its predecessor link retagged DEL. Any other state only logs
     * an error.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.DEL)
    public <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass, @NotNull T entityToDelete, @NotNull RepositoryParam param) {
        T objToBeDeleted = entityToDelete;

        if ((objToBeDeleted.getObjectState() == ObjectState.DEPLOYED) || (objToBeDeleted.getObjectState() == ObjectState.DEPLOYING)) { //case 1 - deployed
            try {
                // Reflection needs a public no-argument constructor on the concrete class; if it
                // fails, the outer catch raises GENERAL.unknownError and nothing is saved.
                T newCommittedObj = (T) objToBeDeleted.getClass().newInstance();
                objToBeDeleted.copyToTarget(newCommittedObj);
                // The copy keeps the uuid, so a uuid lookup reaches the pending deletion, while a
                // null node id makes the save create a new node.
                newCommittedObj.setUuid(objToBeDeleted.getUuid());
                newCommittedObj.setNodeId(null);
                newCommittedObj.setRootNodeId(objToBeDeleted.getRootNodeId()); // this keeps its original rootNodeId
                newCommittedObj.setPredecessor(null);
                newCommittedObj.setVersion(UUIDUtils.generateVersion());
                newCommittedObj.setObjectState(ObjectState.COMMITTED);

                Predecessor predecessorRel = null;

                try {
                    // shell object standing for the original node
                    T newPredObj = (T) objToBeDeleted.getClass().newInstance();
                    newPredObj.setNodeId(objToBeDeleted.getNodeId());
                    newPredObj.setUuid(objToBeDeleted.getUuid());

                    predecessorRel = newCommittedObj.createPredecessorRel(newPredObj, ActionType.DEL);

                    //Clear the session before the new object is saved
                    template.clear();
                } catch (IllegalAccessException | InstantiationException e) {
                    // Fallback used only when the shell cannot be built: the loaded original
                    // itself becomes the far end of the DEL link.
                    logger.error("failed to instantiate new copy of predecessor for object type {}, saving original obj as predecessor instead of using shell object", entityClass.getSimpleName());
                    predecessorRel = newCommittedObj.createPredecessorRel(objToBeDeleted, ActionType.DEL);
                }

                newCommittedObj.setPredecessor(predecessorRel);

                //The new COMMITTED object points to the original object through a DEL predecessor
                //and is returned to the caller
                template.save(newCommittedObj);
                // From here on the method refers to the new COMMITTED copy, so the caller gets
                // that copy rather than the deployed node, which stays unchanged.
                objToBeDeleted = newCommittedObj;
            } catch (IllegalAccessException | InstantiationException e) {
                logger.error("failed to instantiate new copy of object type " + entityClass.getSimpleName());
                throw new ApplicationException("GENERAL.unknownError", new String[0]);
            }
        } else if (objToBeDeleted.getObjectState() == ObjectState.COMMITTED) { //case 2 - committed. With a predecessor relation the object is marked as deleted in that chain.
            //without a predecessor relation the object is removed from the db directly

            Predecessor predecessorRel = objToBeDeleted.getPredecessor();
            if (null == predecessorRel) {
                // A committed object with no predecessor link has no deployed version behind it,
                // so its node is removed from the graph.
                template.delete(objToBeDeleted);
            } else {
                // A committed revision of a deployed object stays as a node: its existing link is
                // retagged DEL and the version renewed, so the chain records a pending deletion.
                objToBeDeleted.setVersion(UUIDUtils.generateVersion());
                predecessorRel.setAction(ActionType.DEL);
                objToBeDeleted.setPredecessor(predecessorRel);
                template.save(objToBeDeleted);
            }
        } else {
            // In any state other than DEPLOYED, DEPLOYING or COMMITTED nothing is written and the
            // object is returned as it came in.
            logger.error("draft mode not supported");
        }

        return objToBeDeleted;
    }
    
    @Override
    @Advice(action = DbEventType.READ_ALL)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull RepositoryParam<?> param) {
        // This overload carries no transaction or lock annotation itself; it forwards NO_SORT and
        // -1 sentinels to the paged overload.
        return getAll(entityClass, NO_SORT, -1L, -1L, param);
    }
    
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ_ALL)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, @NotNull RepositoryParam param) {
        return entityRepository.getAll(entityClass, sortBy, skip, limit, param);
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<ConfigEntity> getAllIncomingRelationships(@NotNull Class<T> entityClass, @NotEmpty String uuid, @NotNull RepositoryParam param) {
    	// Each element is cast to ConfigEntity, so an element of another IdEntity type throws
    	// ClassCastException.
    	Collection<IdEntity> incomingRelationships = entityRepository.getAllIncomingRelationships(entityClass, uuid, param);
    	List<ConfigEntity> entities = new ArrayList<ConfigEntity>();
    	incomingRelationships.forEach(idEntity -> entities.add((ConfigEntity) idEntity));
        return entities;
    }
    
    /**
     * Runs the dependents metadata query for one node id and turns each row into an
     * IncomingEntityMetadata. Rows stay in the order the query gives, sorted by level.
     */
    public List<IncomingEntityMetadata> getAllIncomingRelationships(Long id, RepositoryParam param) {
    	Result results = template.query(getDependentsMetadataQueryFmt, ImmutableMap.of("id", id));
    	List<IncomingEntityMetadata> dependentsMetadata = new ArrayList<>();
    	
    	for (Map<String, Object> result : results) {
    		// Level and id are read as Number and then narrowed or widened, so the mapping works
    		// whichever integer width the driver returns.
    		Number level = (Number)result.get("level");
    		String type = (String)result.get("type");
    		Number dependentId = (Number)result.get("id");
    		String dependentUuid = (String)result.get("uuid");
    		dependentsMetadata.add(new IncomingEntityMetadata(level.intValue(), type, dependentId.longValue(), dependentUuid));
		}
    	
    	return dependentsMetadata;
    }

    @Transactional(readOnly = true)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getObjsByIds(@NotNull Class<T> entityClass, Iterable<Long> objIds, @NotNull RepositoryParam param) {
        return entityRepository.getObjsByIds(entityClass, objIds, param);
    }

    @Transactional(readOnly = true)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityClass, List<Long> objIds, @NotNull RepositoryParam<?> param) {
        return entityRepository.getObjsAndRefsByIds(entityClass, objIds, param);
    }

    @Transactional(readOnly = true)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> List<T> getObjsAndRefsByUuids(Class<T> entityClass, List<String> uuids, RepositoryParam<?> param){
        return entityRepository.getObjsAndRefsByUuids(entityClass, uuids, param);
    }

    /**
     * Unlike its neighbours it has no transaction or lock annotation and simply forwards to
     * EntityRepository.
     */
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Map<String, String> getObjsNamesByUuidsAndState(Class<T> entityClass, List<String> uuids, ObjectState state, RepositoryParam<?> param){
        return entityRepository.getObjsIdAndNamesByUuidsAndState(entityClass, uuids, state, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getObjsByRootIds(@NotNull Class<T> entityClass, Iterable<Long> objIds, @NotNull RepositoryParam param) {
        // Root ids are passed as a parameter list; each id matches either revisions rooted at it
        // or the original node itself, and only the newest node of each chain is returned.
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);
        String query = String.format(getObjectByRootIdsQueryFmt, entityClass.getSimpleName());
        // The query result is cast to ArrayList and then copied, so the caller gets a list of its
        // own.
        Collection<T> objs = (ArrayList<T>) template.query(entityClass, query, parameterMap);

        return new ArrayList<>(objs);
    }

    @Override
    @Transactional(readOnly = true)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> T getObjById(@NotNull Class<T> entityClass, Long objId, @NotNull RepositoryParam param) {
        return entityRepository.getObjById(entityClass, objId, param);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> T getLatestObjectById(@NotNull Class<T> entityClass, Long objId, @NotNull RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objid", objId);
        String query = String.format(getLatestObjectByIdQueryFmt, entityClass.getSimpleName());
        // Zero rows give null. Guava's getOnlyElement throws IllegalArgumentException if the query
        // returns more than one node.
        return Iterables.getOnlyElement(template.query(entityClass, query, parameterMap), null);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getObjsByState(@NotNull Class<T> entityClass, ObjectState objectState, @NotNull RepositoryParam param) {
        // The state enum is passed as a query parameter rather than written into the text, and
        // only nodes that also carry the ConfigEntity label match.
        Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objectState);
        String query = String.format(getObjsByStateQueryFmt, entityClass.getSimpleName());
        return Lists.newArrayList(template.query(entityClass, query, parameterMap));
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByState(@NotNull Class<T> entityClass, ObjectState objState, @NotNull RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objState);
        // Joined skip labels, for example "(n:NotDeployable)". With entity Rule the query reads
        // MATCH (n:Rule {objectState:{objectstate}}) WHERE NOT (n:NotDeployable) RETURN COUNT(n)
        // AS c;
        String skipLabels = defaultSkipList.stream().map(aClass -> String.format("n:%s", aClass.getSimpleName()))
                .collect(Collectors.joining(" OR ", "(", ")"));
        String query = String.format(getCountByStateQueryFmt, entityClass.getSimpleName(), skipLabels);
        Map<String, Object> result = Iterables.getOnlyElement(template.query(query, parameterMap), null);

        // A missing row gives 0; otherwise column c is cast to Long.
        return Optional.ofNullable(result)
                .map(r -> (Long)r.get("c"))
                .orElse(0L);
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByStateExcludingObjects(@NotNull Class<T> entityClass, ObjectState objectState, @NotNull Set<Class<? extends ConfigEntity>> objectTypesToSkip, RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objectState);

        // Merges the caller's skip types with the default list into quoted names. With {Rule} the
        // result is "Rule", "NotDeployable", and nodes carrying any of those labels are not
        // counted.
        String skipClassLabels = Stream.of(objectTypesToSkip, defaultSkipList)
                .flatMap(Collection::stream)
                .map(aClass -> String.format("\"%s\"", aClass.getSimpleName()))
                .collect(Collectors.joining(", "));

        String whereClause =  String.format("WHERE NONE (lbl in labels(n) where lbl in [ %s ])", skipClassLabels);
        String query = String.format(getCountByStateExcludeSkipQueryFmt, entityClass.getSimpleName(), whereClause);
        // Read as a single Long; getOnlyElement without a default throws if the query returns no
        // row or more than one, and a null count becomes 0.
        Long result = Iterables.getOnlyElement(template.query(Long.class, query, parameterMap));
        return Objects.isNull(result) ? 0L : result.longValue();
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getCountByStateIncludingObjects(Class<T> entityClass, ObjectState objectState, Set<Class<? extends ConfigEntity>> objectTypesToInclude, RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objectState);
        String objectsToDeployString = null;

        StringBuffer objectTypesToIncludeStBug = new StringBuffer();
        // Filters on the concreteType property rather than on labels. With {Rule} the buffer holds
        // " n.concreteType IN [ \"Rule\" , " and the substring up to the last " , " plus "] "
        // closes the list.
        if (null != objectTypesToInclude && objectTypesToInclude.size() != 0) {
            objectTypesToIncludeStBug.append(" n.concreteType IN [");
            for (Class<? extends ConfigEntity> ce: objectTypesToInclude) {
                objectTypesToIncludeStBug.append(" \"" + ce.getSimpleName()+"\""+" , ");
            }
            objectsToDeployString = objectTypesToIncludeStBug.substring(0, objectTypesToIncludeStBug.lastIndexOf(" , "))+"] ";
         }

        String skipLabels = " NOT " + (defaultSkipList.stream().map(aClass -> String.format("n:%s", aClass.getSimpleName()))
                .collect(Collectors.joining(" OR ", "(", ")")));

        // A null or empty include set leaves only the NOT skip-label test. Otherwise both tests
        // are joined with AND, for example n.concreteType IN [ "Rule"]  AND  NOT
        // (n:NotDeployable).
        String whereClause = StringUtils.isBlank(objectsToDeployString) ? skipLabels : objectsToDeployString +" AND "+ skipLabels ;
        String match = "n:".concat(entityClass.getSimpleName());
        String query = String.format(getCountByStateIncludeObjectQueryFmt, match, whereClause);
        Long result = Iterables.getOnlyElement(template.query(Long.class, query, parameterMap), null);

        // No row gives 0; a present count is returned as is.
        return Optional.ofNullable(result).orElse(0L);
    }


    /**
     * Returns the PREDECESSOR relationships that point at the given node from nodes of the same
     * type. An empty result comes back as null, not an empty collection, so callers must check for
     * null.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Predecessor> getIncomingPredecessors(Class<T> entityClass, long objId, RepositoryParam param) {
        String query = String.format(getIncomingPredecessorQryFmt, entityClass.getSimpleName(), entityClass.getSimpleName());
        Map<String, Object> parameterMap = Collections.singletonMap("objid", objId);
        Collection<Predecessor> results = new ArrayList<>();
        Iterable<Map<String, Object>> pathMap = template.query(query, parameterMap);
        for (Map<String, Object> row : pathMap) {
            results.add((Predecessor)row.get("r"));
        }

        return results.isEmpty() ? null : results;
    }

    /**
     * The source is matched by its simple class name and the targets by the full ConfigEntity
     * label string; one Long per target id is returned.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Long> getOutgoingRelationshipsTargetsForSource(Class<T> entityClass, long objId, RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objid", objId);
        String configEntityQueryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(getOutgoingRelationshipsTargetsForSourceQueryFmt, entityClass.getSimpleName(), configEntityQueryLabels);
        return Lists.newArrayList(template.query(Long.class, query, parameterMap));
    }

    /**
     * Base pattern for many sources, skipping PREDECESSOR and NEXT edges. The method then appends
     * the extra NOT tests, the OPTIONAL MATCH and the RETURN clause, in that order.
     */
    static String getOutgoingRelationshipsTargetsForSourcesQuery = "MATCH (s)-[r]->(t) WHERE (ID(s) IN {objids}) AND NOT((TYPE(r) IN ['PREDECESSOR', 'NEXT'])) ";
    /**
     * Each use adds one more AND that rules out targets carrying the given label.
     */
    static final String ADDITIONAL_WHERE_NOT_CLAUSE = " AND (NOT(t:%s)) ";
    /**
     * For a target in COMMITTED state with a predecessor, u is that predecessor; for any other
     * target u is null and the row is still returned.
     */
    static final String OPTIONAL_MATCH_PREDECESSOR_CLAUSE = "OPTIONAL MATCH (t {objectState: 'COMMITTED'})-[:PREDECESSOR]->(u) ";
    static final String RETURN_CLAUSE = " RETURN ID(t) AS t,ID(s) AS s, ID(u) AS u;";

    /**
     * The dependency procedure is given the source and the include and exclude label lists, and
     * yields lists of nodes. UNWIND turns each list into one row per source and target pair, with
     * both ids returned.
     */
    static final String getAllOutgoingRelationshipsForTypesQuery = "MATCH (s:%s) WHERE ID(s) in {objids} " +
            "CALL cisco.dependencies.outgoing.findDependencies(s, {includeTypes}, {excludeTypes}) YIELD nodes as t " +
            "UNWIND t as tt " +
        "RETURN ID(s) as s, ID(tt) as t;";
    
    /**
     * Same traversal as the previous query, but each row returns only the found node's uuid.
     */
    static final String getAllOutgoingIdsForTypesQuery = "MATCH (s:%s) WHERE ID(s) in {objids} " +
            "CALL cisco.dependencies.outgoing.findDependencies(s, {includeTypes}, {excludeTypes}) YIELD nodes as t " +
            "UNWIND t as tt " +
        "RETURN tt.uuid;";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Iterable<Map<String, Object>> getOutgoingRelationshipsTargetsForSources(Iterable<Long> objIds, Class<? extends ConfigEntity>[] skipEntitiesList) {
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);
        StringBuilder neo4jQuery = new StringBuilder(getOutgoingRelationshipsTargetsForSourcesQuery);

        if (null != skipEntitiesList) {
            for (Class<? extends ConfigEntity> aSkipEntitiesList : skipEntitiesList) {
                neo4jQuery.append(String.format(ADDITIONAL_WHERE_NOT_CLAUSE, aSkipEntitiesList.getSimpleName()));
            }
        }

        neo4jQuery.append(String.format(ADDITIONAL_WHERE_NOT_CLAUSE, NestedEntity.class.getSimpleName()));
        neo4jQuery.append(OPTIONAL_MATCH_PREDECESSOR_CLAUSE);
        neo4jQuery.append(RETURN_CLAUSE);
        return template.query(neo4jQuery.toString(), parameterMap).queryResults();
    }
    
    /**
     * Returns rows of source id s and target id t for the found dependencies; sources are matched
     * on the ConfigEntity label.
     */
    public Iterable<Map<String, Object>> getAllOutgoingRelationshipsTargetsOfTypesForSource(
    		Iterable<Long> objIds, 
    		Collection<Class<? extends ConfigEntity>> entitiesToFind, 
    		Collection<Class<? extends ConfigEntity>> entitiesToExclude) {
    	Map<String, Object> parameterMap = configFindDependenciesQueryParameterMap(objIds, entitiesToFind, entitiesToExclude);
    	String query = String.format(getAllOutgoingRelationshipsForTypesQuery, ConfigEntity.class.getSimpleName());
        return template.query(query, parameterMap).queryResults();
    }
    
    /**
     * Same traversal as the method above, but returns only the uuids of the found nodes as
     * strings.
     */
    public Iterable<String> getAllOutgoingEntityUuids(Iterable<Long> objIds,
    		Collection<Class<? extends ConfigEntity>> entitiesToFind, 
    		Collection<Class<? extends ConfigEntity>> entitiesToExclude) {
    	Map<String, Object> parameterMap = configFindDependenciesQueryParameterMap(objIds, entitiesToFind, entitiesToExclude);
    	String query = String.format(getAllOutgoingIdsForTypesQuery, ConfigEntity.class.getSimpleName());
        return template.query(String.class, query, parameterMap);
    }
    
    /**
     * Builds the objids, includeTypes and excludeTypes parameters from simple class names. A null
     * find collection becomes ["ConfigEntity"] and a null exclude collection an empty list; an
     * empty but non-null find collection stays empty.
     */
    private Map<String, Object> configFindDependenciesQueryParameterMap(Iterable<Long> objIds, 
    		Collection<Class<? extends ConfigEntity>> entitiesToFind, 
    		Collection<Class<? extends ConfigEntity>> entitiesToExclude) {
    	Map<String, Object> parameterMap = new HashMap<String, Object>();
    	parameterMap.put("objids", objIds);
    	
    	List<String> labelsToFind = new ArrayList<>();
    	List<String> labelsToExclude = new ArrayList<>();
    	
    	if (null != entitiesToFind) {
    		for (Class<?> clz : entitiesToFind) {
    			labelsToFind.add(clz.getSimpleName());
    		}
    	} else {
    		labelsToFind.add(ConfigEntity.class.getSimpleName());
    	}
    	
    	if (null != entitiesToExclude) {
    		for (Class<?> clz : entitiesToExclude) {
    			labelsToExclude.add(clz.getSimpleName());
    		}
    	}
    	
		parameterMap.put("includeTypes", labelsToFind);
		parameterMap.put("excludeTypes", labelsToExclude);
    	return parameterMap;
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllOutgoingRelationshipsTargetsForSources(
            Class<T> targetEntityClass, Iterable<Long> objIds, RepositoryParam param) {
        return entityRepository.getAllOutgoingRelationshipTargetsForSources(targetEntityClass, objIds, param);
    }

    /**
     * The pattern has no labels, so sources of any type are returned; each row holds target id t
     * and source id s, with PREDECESSOR and NEXT edges left out.
     */
    static final String getIncomingRelationshipsSourcesForTargetsQueryFmt =
            "MATCH (s)-[r]->(t) WHERE (ID(t) IN {objids}) AND (NOT (TYPE(r) IN ['PREDECESSOR', 'NEXT'])) RETURN ID(t) AS t,ID(s) AS s;";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getIncomingRelationshipsSourcesForTargets(@NotNull Class<T> entityClass, Iterable<Long> objIds, @NotNull RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);
        return Lists.newArrayList(template.query(getIncomingRelationshipsSourcesForTargetsQueryFmt, parameterMap));
    }

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllIncomingRelationshipsSourcesForTargets(Class<T> sourceEntityClass, Iterable<Long> objIds, RepositoryParam param) {
        return entityRepository.getAllIncomingRelationshipSourcesForTargets(sourceEntityClass, objIds, param);
    }

    /**
     * Single-target form returning only the source ids, with the same PREDECESSOR and NEXT filter.
     */
    private static final String getIncomingRelationshipsSourcesForTargetQueryFmt =
        "MATCH (s)-[r]->(t) WHERE (ID(t)={objid}) AND (NOT (TYPE(r) IN ['PREDECESSOR', 'NEXT'])) RETURN ID(s);";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Long> getIncomingRelationshipsSourcesForTarget(Class<T> entityClass, long objId, RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objid", objId);
        return Lists.newArrayList(template.query(Long.class, getIncomingRelationshipsSourcesForTargetQueryFmt, parameterMap));
    }

    /**
     * Matches nodes of any label by id; the template maps them to the requested class.
     */
    private static final String getObjectsQueryFmt = "MATCH (n) WHERE (ID(n) IN {objids}) RETURN n;";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<T> getObjects(Class<T> entityClass, Iterable<Long> objIds, RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objids", objIds);
        return Lists.newArrayList(template.query(entityClass, getObjectsQueryFmt, parameterMap));
    }

    /**
     * The FILTER keeps m only if one of its labels is in incomingEntities. m must point at one of
     * the given nodes without being one of them, must be the newest revision and must not be a DEL
     * revision. DISTINCT removes repeats when m points at several of the nodes.
     */
    static final String getIncomingConfigEntitiesQueryFmt = "MATCH (m)-[]->(n:%s) " +
        "WITH m, n, " +
        "FILTER(x IN LABELS(m) WHERE x IN {incomingEntities}) AS y " +
        "WHERE y <> [] AND (ID(n) IN {nodeIds}) AND (NOT (ID(m) IN {nodeIds})) AND (NOT (m)<-[:PREDECESSOR]-()) AND (NOT (m)-[:PREDECESSOR {action:'DEL'}]->()) " +
        "CALL cisco.entity.populate(m, {maxLevel}) YIELD nodes, rels RETURN DISTINCT m, nodes, rels";


    @SuppressWarnings({"rawtypes", "unchecked"})
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<ConfigEntity> getIncomingConfigEntities(Class<T> entityClass, Iterable<Long> nodeIds,
                                                                                       @AdvisedType(isCollection = true) List<Class<? extends ConfigEntity>> incomingEntityClassList,
                                                                                       RepositoryParam repositoryParam) {
        // Simple names of the wanted source types, matched against the source node's labels inside
        // the query.
        List<String> incomingEntities = new ArrayList<>();
        for (Class<?> configEntityClass: incomingEntityClassList) {
            incomingEntities.add(configEntityClass.getSimpleName());
        }

        Map<String, Object> parameterMap = new HashMap<String, Object>() {{
            put("nodeIds", nodeIds);
            put("incomingEntities", incomingEntities);
            put("maxLevel", repositoryParam.getNumRefLevels());
        }};
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String query = String.format(getIncomingConfigEntitiesQueryFmt, queryLabels);
        Iterable<Map<String, Object>> resultMap = template.query(query, parameterMap).queryResults();
        List<T> returnObjects = new ArrayList<>();
        // Column m is cast to the caller's type and then to ConfigEntity for the returned list.
        resultMap.forEach(r -> returnObjects.add((T)r.get("m")));
        return returnObjects.stream().map(ConfigEntity.class::cast).collect(Collectors.toList());
    }
    
	/**
	 * Collects the uuids of configuration entities that point at the given nodes. Sources that are
	 * NestedEntity nodes are followed upward round by round until a round finds none. For example,
	 * a rule that holds nested node N, which points at X, is found in the second round through N.
	 */
	@Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Advice(action = DbEventType.READ)
    public <T extends ConfigEntity> Collection<String> getAllIncomingConfigEntityUuids(Class<T> entityClass,
            Iterable<Long> nodeIds, RepositoryParam repositoryParam) {
    	// The TreeSet drops uuids found in more than one round and returns them sorted.
    	Set<String> configEntityUuids = new TreeSet<String>();
    	List<Entity> entities = entityRepository.getAllIncomingEntities(entityClass, nodeIds);
    	while (true) {
    		configEntityUuids.addAll(entities
    			.stream()
    			.filter(e -> e instanceof ConfigEntity)
    			.map(e -> ((ConfigEntity)e).getUuid())
    			.collect(Collectors.toList()));
    		List<Long> nestedEntityNodeIds = entities
    			.stream()
    			.filter(e -> e instanceof NestedEntity)
    			.map(Entity::getNodeId)
    			.collect(Collectors.toList());
    		
    		// The loop ends only when a round finds no NestedEntity sources; the next round starts
    		// from the nested nodes found in this one.
    		if (nestedEntityNodeIds.isEmpty()) {
    			return configEntityUuids;
    		} else {
    			entities = entityRepository.getAllIncomingEntities(NestedEntity.class, nestedEntityNodeIds);
    		}
    	}
    }

    /**
     * Counts are grouped by concreteType, so each row pairs a count c with a type name returned in
     * a column named n.
     */
    static final String getDistinctObjectTypesAndCountByStateQueryFmt = "MATCH (n:%s {objectState:{objectstate}}) WHERE NOT %s " +
            "RETURN DISTINCT COUNT(n) AS c, n.concreteType AS n;";

    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Collection<Map<String, Object>> getDistinctObjectTypesAndCountByState(@NotNull Class<T> entityClass, ObjectState objState, @NotNull RepositoryParam param) {
        Map<String, Object> parameterMap = Collections.singletonMap("objectstate", objState);
        String skipLabels = defaultSkipList.stream().map(aClass -> String.format("n:%s", aClass.getSimpleName()))
                .collect(Collectors.joining(" OR ", "(", ")"));
        String query = String.format(getDistinctObjectTypesAndCountByStateQueryFmt, entityClass.getSimpleName(), skipLabels);

        return Lists.newArrayList(template.query(query, parameterMap));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T extends Entity> List<T> findAnyWithLabels(Collection<Class<?>> classesToFind) {
        // A null or empty collection returns an empty list without querying.
        if (null == classesToFind || !classesToFind.iterator().hasNext()) {
            logger.debug("No labels found to build cypher query");
            return new ArrayList<>();
        }

        Iterator<Class<?>> itr = classesToFind.iterator();

        //Build query
        String query = String.format("MATCH (n) WHERE ((n:%s) ", itr.next().getSimpleName());
        StringBuilder stringBuilder = new StringBuilder(query);
        while (itr.hasNext()) {
            stringBuilder.append(String.format("OR (n:%s) ", itr.next().getSimpleName()));
        }
        // The label tests are grouped in parentheses, so the DEL predecessor filter applies to
        // every label.
        stringBuilder.append(") AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() RETURN n");
        query = stringBuilder.toString();
        return Lists.newArrayList(template.query(Entity.class, query, Collections.EMPTY_MAP));
    }

    @Override
    @Transactional
    public <T extends ConfigEntity> void redirectIncomingRelationships(Class<T> entityClass, T moveFrom, T moveTo, RepositoryParam param) {
        String relRefactorQryFmt = "MATCH (n)-[b]->(moveFrom) WHERE " +
                "ID(moveFrom)={moveFromId} AND NOT (n)-[:PREDECESSOR]->(moveFrom) " +
                "WITH n,b,moveFrom " +
                "MATCH (moveTo) WHERE ID(moveTo)={moveToId} " +
                "CALL relations.redirect.to(b, moveTo) YIELD output " +
                "RETURN output, moveTo  ";

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String relRefactorQry = String.format(relRefactorQryFmt, queryLabels, queryLabels);

        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("moveFromId", moveFrom.getNodeId());
        paramMap.put("moveToId", moveTo.getNodeId());

        template.query(relRefactorQry, paramMap);
    }
    
    private static final String isUsedByAnyOfFmt =
    		"MATCH (n:%s) WHERE ID(n) = {id} " +
    		"CALL cisco.dependencies.incoming.checkIfNodeIsUsedByAnyOf(n, {incomingTypes}) " +
    		"YIELD value " +
    		"RETURN DISTINCT(value) as r";

    /**
     * Asks the incoming-dependency procedure whether any node of the listed types uses the given
     * node. A null result or no rows give false; otherwise the first row's boolean r is returned.
     */
    public <T extends ConfigEntity> boolean isUsedByAnyOf(Class<T> entityClass, Long id, Set<String> incomingTypes) {
    	Map<String, Object> queryMap = new HashMap<>(2);
    	queryMap.put("id", id);
    	queryMap.put("incomingTypes", incomingTypes);
        Result result = template.query(String.format(isUsedByAnyOfFmt, entityClass.getSimpleName()), queryMap);
    	if (result == null) {
    		return false;
    	}
    	
    	Iterator<Map<String, Object>> iterator = result.iterator();
    	return iterator.hasNext() && (Boolean)iterator.next().get("r");
    }

    /**
     * Empties the template's session, the same call that delete makes before saving a copy.
     */
    public void clearSession() {
        template.clear();
    }
    /**
     * Pass-through to EntityRepository for the named fields' values on every node of the type; the
     * overload below adds the latest-nodes-only flag.
     */
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityClass, String ... fieldNames)
    {
    	return entityRepository.getAllFieldValues(entityClass, fieldNames);
    }
    
    public <T extends ConfigEntity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityClass, boolean latestNodesOnly, String ... fieldNames) {
    	return entityRepository.getAllFieldValues(entityClass, latestNodesOnly, fieldNames);
    }

    /**
     * The state name is written into the text; the unaliased return column is named n.uuid, which
     * is the key extractUuids reads.
     */
    private static final String getAllObjectUuidsByState = "MATCH (n:%s {objectState:'%s'}) RETURN n.uuid";
    public <T extends ConfigEntity> Collection<String> getAllObjectUuidsByState(Class<T> entityClass, ObjectState objectState) {
        Result result = template.query(String.format(getAllObjectUuidsByState, entityClass.getSimpleName(), objectState.name()), new HashMap<>());
        return extractUuids(result);
    }

    private static final String getUuidsMatchedByStateFieldValue = "MATCH (n:%s {objectState:'%s'}) WHERE (n.%s = {value}) RETURN n.uuid";
    /**
     * Both fieldName and value must be non-empty, otherwise IllegalArgumentException is thrown.
     * The field name is backtick-quoted into the text, while the value is passed as a parameter.
     */
    public <T extends ConfigEntity> Collection<String> getUuidsMatchedByStateKeyValue(Class<T> entityClass, ObjectState objectState, String fieldName, String value){
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fieldName), "fieldName cannot be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value cannot be null or empty");
        Map<String, Object> parameterMap = Collections.singletonMap("value", value);
        Result result = template.query(String.format(getUuidsMatchedByStateFieldValue, entityClass.getSimpleName(), objectState.name(), quotePropertyName(fieldName)), parameterMap);
        return extractUuids(result);
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so the text is read as one
     * property name; for example a`b becomes `a``b`.
     */
    private static String quotePropertyName(String propertyName) {
        return "`" + propertyName.replace("`", "``") + "`";
    }

    /**
     * A null result gives an empty list. Each row must carry the column n.uuid, so the queries
     * feeding this method return n.uuid without an alias.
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

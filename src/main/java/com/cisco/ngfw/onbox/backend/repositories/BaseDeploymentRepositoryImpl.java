/*
 * Moves configuration entities in the graph database through deployment states and keeps
 * deployment status records. Bulk methods build Cypher text by filling a label list or WHERE
 * clause into a template, run it through the template, and read back a single count. Per-instance
 * methods first check the entity's in-memory state and then change one node by id. Status records
 * are read through the template and written through the management entity repository. Adding a
 * record triggers a purge of older ones, and updating a record merges message history, description
 * and state from the stored copy; every public method carries a ReadLock or WriteLock annotation.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.DatabaseException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository implementation for deployment related database operations:
 * object state changes during deployment and deployment status records.
 *
 */
@Component
public class BaseDeploymentRepositoryImpl implements BaseDeploymentRepository {
    private static final Logger logger = LoggerFactory.getLogger(BaseDeploymentRepositoryImpl.class);

    /**
     * Runs the Cypher queries, either mapping rows to a given class or returning a raw result for
     * the completion and abort counts.
     */
    @Autowired
    NgfwTemplate template;
    /**
     * Supplies the label expression for a class that is substituted into the %s placeholder of the
     * completion, abort and by-uuid queries.
     */
    @Autowired
    Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Performs every create, update, delete and by-uuid lookup of DeploymentStatus records, so
     * those writes go through its handling rather than raw Cypher.
     */
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    static final String OR =  " OR ";
    /**
     * The %s slot takes a whole clause, such as a WHERE NOT filter, or a blank when nothing is
     * filtered.
     */
    static final String CHANGE_STATE_FROM_COMMITTED_TO_DEPLOYING_EXCLUDING_OBJECT_TYPES = "MATCH (n:ConfigEntity {objectState:'COMMITTED'}) %s "
            + "SET n.objectState='DEPLOYING' "
            + "RETURN COUNT(n) AS c";

    // Move committed objects of the given types to deploying
    private Integer markDeployingEntities(Set<Class<? extends ConfigEntity>> objectsToDeploy){
        // The %s slot receives a label disjunction, so a node matches if it has any one of the
        // listed labels.
        String query ="MATCH (n {objectState:'COMMITTED'}) WHERE %s "
                + "SET n.objectState='DEPLOYING' "
                + "RETURN COUNT(n) AS c";
        
        // A null or empty set falls through to the else branch, which matches every node labelled
        // with the ConfigEntity simple name.
        if (null != objectsToDeploy && !objectsToDeploy.isEmpty()) {
            String objectsToDeployString = null;
            StringBuffer stBuf = new StringBuffer();
            Iterator<Class<? extends ConfigEntity>> ceIter = objectsToDeploy.iterator();
            // Appends " OR " only while another element follows, so no trailing OR is left. For a
            // set iterating as A then B this yields "n:A OR n:B", and the query reads "WHERE n:A
            // OR n:B"; the order follows the set's iterator.
            while(ceIter.hasNext()) {
                Class<? extends ConfigEntity> ce = ceIter.next();
                if(ceIter.hasNext()) {
                    stBuf.append("n:" + ce.getSimpleName() + " OR ");    
                } else {
                    stBuf.append("n:" + ce.getSimpleName());
                }                
            }            
            if(stBuf.toString().trim().length() > 0) {
                objectsToDeployString = stBuf.toString();
            }            
            query = String.format(query, objectsToDeployString);
            
        } else {
            // Deploy all object types
            // No labels specified, select any labels that fall within this category
            query = String.format(query, "n:" + ConfigEntity.class.getSimpleName());
        }
        // The query returns one count row; the null default covers an empty result, and Guava's
        // getOnlyElement throws if more than one row comes back.
        Integer results = Iterables.getOnlyElement(template.query(
                Integer.class,query,new HashMap<>()),null);
        
        // A missing row is reported as zero objects changed.
        if (null == results) {
            results = 0;
        }
        return results;
    }

    @Transactional
    @WriteLock(timeout = 1800000)
    public int markObjectsForDeployment() {
        // Null selects the branch that marks every COMMITTED ConfigEntity as DEPLOYING.
        return markDeployingEntities(null);
    }
    
    @Transactional
    @WriteLock(timeout = 1800000)
    public int markObjectsForDeployment(Set<Class<? extends ConfigEntity>> objectsToDeploy) {
        return markDeployingEntities(objectsToDeploy);
    }
    
    // Move committed objects to deploying, except those of the given types
    private Integer markObjectsForDeploymentExcludingObjectTypes(@NotNull Set<Class<? extends ConfigEntity>> objectTypesToExclude){
    	// Unlike the inclusion query, the ConfigEntity label is fixed here and the %s slot holds
    	// an optional WHERE NOT clause that removes the excluded types.
    	String query ="MATCH (n:ConfigEntity {objectState:'COMMITTED'}) %s "
                + "SET n.objectState='DEPLOYING' "
                + "RETURN COUNT(n) AS c";
                
        if (null != objectTypesToExclude && !objectTypesToExclude.isEmpty()) {
        	String OR =  " OR ";
            String objectsToExcludeString = null;
            StringBuffer stBuf = new StringBuffer();
            // Each type is written followed by " OR ", so a non-empty set always leaves that
            // suffix, which the check below strips before closing the parenthesis. For {A, B} the
            // clause becomes " WHERE NOT (n:A OR n:B)".
            stBuf.append(" WHERE NOT (");
            for(Class<? extends ConfigEntity> ce : objectTypesToExclude) {                   
                stBuf.append("n:" + ce.getSimpleName() + " OR ");    
            }            
            if(stBuf.substring(stBuf.length()-OR.length()).equals(OR)) {
            	objectsToExcludeString = stBuf.substring(0,stBuf.length()-OR.length());
            }
            objectsToExcludeString = objectsToExcludeString + ")";            
            // An empty or null set skips this and fills the slot with a blank, so every COMMITTED
            // ConfigEntity node is moved to DEPLOYING.
            query = String.format(query, objectsToExcludeString);
            
        } else {
            // Deploy all object types
            query = String.format(query, " ");
        }        
        // Same single-count read as the inclusion variant: no row gives zero, and several rows
        // make getOnlyElement throw.
        Integer results = Iterables.getOnlyElement(template.query(
                Integer.class,query,new HashMap<>()),null);        
        if (null == results) {
            results = 0;
        }
        return results;
    }
    
    @Transactional
    @WriteLock(timeout = 1800000)
    public int markObjectsForDeploymentWhileExcludingTypes(Set<Class<? extends ConfigEntity>> objectTypesToExclude) {
        return markObjectsForDeploymentExcludingObjectTypes(objectTypesToExclude);
    }
    
    @WriteLock(timeout = 1800000)
    public int markObjectsForDeploymentCompleted() {
        // A limit of zero means no LIMIT clause, so all DEPLOYING nodes are completed in one
        // query.
        return changeObjectStatesForDeploymentCompleted(0);
    }
    
    @WriteLock(timeout = 1800000)
    public int markObjectsForDeploymentCompleted(int limitToChange) {
        return changeObjectStatesForDeploymentCompleted(limitToChange);
    }
    
    @Transactional
    protected int  changeObjectStatesForDeploymentCompleted(int limitToChange) {
        logger.info("Marking object for deployment completed.");
        // When limitToChange is positive a LIMIT is inserted after WITH n; for 5 the middle reads
        // "WITH n LIMIT 5 CALL cisco.deployment.markCompleted(n)". Zero or a negative value leaves
        // the match unbounded.
        String queryTemplate= 
                // find the objects with these labels in DEPLOYING STATE
                 "MATCH (n:%s {objectState:'DEPLOYING'}) "  
                // mark them completed
                + "WITH n " + ((limitToChange > 0) ? (String.format("LIMIT %d ", limitToChange)) : ("")) 
                + "CALL cisco.deployment.markCompleted(n) "
                // return the number of entities marked
                + "RETURN COUNT(n) as num";
       
        
        // The label expression fills the %s in MATCH (n:%s), restricting the match to the labels
        // the provider returns for ConfigEntity.
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Result result = template.query(query, new HashMap(0));
        Long numEntities = 0L;
        // With a result present, only the first row's num column is read, as a Long; a null result
        // leaves the count at zero.
        if(null != result) {
            // result is of type (num), only one result and one field in result.
            numEntities = (Long) result.iterator().next().get("num");
        }
        logger.info("total entities marked for deployment completed - " + numEntities);
        return numEntities.intValue();
    }
    
    @Transactional
    @WriteLock(timeout = 1800000)
    @Override
    public <T extends ConfigEntity> int markInstanceDeploying(T configEntity, RepositoryParam param) {
        // The node id and new state are passed as parameters rather than spliced into the text,
        // unlike the bulk queries.
        String changeToDeployingQuery = "MATCH (n:ConfigEntity) WHERE ID(n)={tgt} " + 
                                        "SET n.objectState={state} " +
                                        "RETURN COUNT(n) AS c";
        Map<String, Object> paramMap = new HashMap<>(2);
        Integer numChanged = 0;
        // Only an entity whose in-memory state is COMMITTED is changed; any other state is logged
        // and the method returns 0 without querying. The check uses the object passed in, not the
        // stored node.
        if(ObjectState.COMMITTED.equals(configEntity.getObjectState())) {
            paramMap.put("tgt",configEntity.getNodeId());
            paramMap.put("state", ObjectState.DEPLOYING);
            // getOnlyElement without a default throws if the query returns no row, and a count
            // other than 1 is only logged, not rejected.
            numChanged = Iterables.getOnlyElement(
                    template.query(Integer.class,changeToDeployingQuery,paramMap));
            if(1 != numChanged) {
                logger.error("Expected exactly 1 object with uuid {} to change state. Actual {} ", configEntity.getUuid(), numChanged);
            }
        } else {
            logger.error("Instance should be COMMITTED before moving to DEPLOYING state {}", configEntity.toString() );
        }
        
        return numChanged;
    }
    
    @Transactional
    @WriteLock(timeout = 1800000)
    @Override
    public <T extends ConfigEntity> int markInstanceDeployed(T configEntity, RepositoryParam param) {
        Integer numChanged = 0;
        // Completion is allowed only from DEPLOYING in the caller's copy; the stored procedure
        // markCompleted does the actual state change on the node with that id.
        if(ObjectState.DEPLOYING.equals(configEntity.getObjectState())) {
            String changeToDeployedQuery = "MATCH(n:ConfigEntity) WHERE ID(n)={tgt} " + 
                                           "CALL cisco.deployment.markCompleted(n) " +
                                           "RETURN COUNT(n) AS c";

            numChanged = Iterables.getOnlyElement(
                    template.query(Integer.class,changeToDeployedQuery,Collections.singletonMap("tgt",configEntity.getNodeId())));
            if(1 != numChanged) {
                logger.error("Expected exactly 1 object with uuid {} to change state. Actual {} ", configEntity.getUuid(), numChanged);
            }
        } else {
            logger.error("Instance should be DEPLOYING before moving to DEPLOYED state {}", configEntity.toString() );
        }
        
        return numChanged;
    }
    
    @WriteLock(timeout = 1800000)
    public int markObjectsForDeploymentAborted() {
        // Zero again means no LIMIT, so every match of the abort query is processed.
        return changeObjectStatesForDeploymentAborted(0);
    }
    
    @WriteLock(timeout = 1800000)
    public int markObjectsForDeploymentAborted(int limitToChange) {
        return changeObjectStatesForDeploymentAborted(limitToChange);
    }
    
    @Transactional
    protected int changeObjectStatesForDeploymentAborted(int limitToChange) {
        logger.info("Marking objects for deployment aborted.");
        // A node matches if it is DEPLOYING with no incoming PREDECESSOR edge, or if it is
        // COMMITTED and has a PREDECESSOR edge to a DEPLOYING node. The optional LIMIT caps how
        // many of those are passed to markAborted in this call.
        String queryTemplate = 
                // Either the deploying things that do not have predecessors
                "MATCH (n:%s) WHERE (n.objectState = 'DEPLOYING' AND NOT ()-[:PREDECESSOR]->(n)) " 
                // OR committed things that have deploying successors
                + "OR (n {objectState: 'COMMITTED'})-[:PREDECESSOR]->({objectState: 'DEPLOYING'}) "
                // Operate on a limited set if necessary
                + "WITH n " + ((limitToChange > 0) ? (String.format("LIMIT %d ", limitToChange)) : ("")) 
                // mark all matches as aborted while doing some housekeeping for composites etc
                + "CALL cisco.deployment.markAborted(n) "
                + "RETURN COUNT(n) AS num ";
       
        
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Result result = template.query(query, new HashMap(0));
        Long numEntities = 0L;
        // The count is read from the first row's num column exactly as in the completion path; a
        // null result yields zero.
        if(null != result) {
            // result is of type (num), only one result and one field in result.
            numEntities = (Long) result.iterator().next().get("num");
        }
        return numEntities.intValue();
    }

    /**
     * Looks up by internal node id, and LIMIT 1 keeps at most one row for getOnlyElement.
     */
    static final String getDeploymentStatusQueryFmt = "MATCH (n:DeploymentStatus) "
    		+ "WHERE ID(n) = {statusNodeId} "
    		+ "RETURN n LIMIT 1;";
    
    @ReadLock(timeout = 1800000)
    @Transactional
    public DeploymentStatus getDeploymentStatus(long statusNodeId)
    {
        // Returns null when no DeploymentStatus node has that id.
        Map<String, Object> parameterMap = Collections.singletonMap("statusNodeId", statusNodeId);

        return Iterables.getOnlyElement(template.query(
                DeploymentStatus.class, getDeploymentStatusQueryFmt, parameterMap),null);
    }

    @ReadLock(timeout = 1800000)
    @Transactional
    public DeploymentStatus getDeploymentStatusByUuid(@NotEmpty String uuid) {
    	// The label comes from the provider for DeploymentStatus, so the match may span more than
    	// one label if the provider returns several.
    	String getDeploymentStatusByUuidQueryFmt = "MATCH (n:%s) "
    			+ "WHERE (n.uuid = {uuid}) "
    			+ "RETURN n LIMIT 1;";

    	Map<String, Object> parameterMap = Collections.singletonMap("uuid", uuid);

    	String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(DeploymentStatus.class);
        String query = String.format(getDeploymentStatusByUuidQueryFmt, queryLabels);

        DeploymentStatus deploymentStatus =
        		Iterables.getOnlyElement(template.query(
        				DeploymentStatus.class, query, parameterMap),null);

        // A missing record is logged at error level but still returned as null rather than thrown.
        if (null != deploymentStatus) {
        	logger.debug("Retrieving deploymentStatus:" + uuid +
        			" " + deploymentStatus.getState());
        } else {
        	logger.error("Unable to retrieve deploymentStatus:" + uuid);
        }

        return deploymentStatus;
    }

    /**
     * Rows are sorted ascending by deploymentId; the purge relies on this order to decide which
     * records it meets first.
     */
    static final String getDeploymentStatusesQueryFmt = "MATCH (n:DeploymentStatus) "
    		+ "RETURN n ORDER BY n.deploymentId";

    @ReadLock(timeout = 1800000)
    @Transactional
    public Collection<DeploymentStatus> getAllDeploymentStatuses()
    {
    	// The query result is copied into a new list, so callers may modify the returned
    	// collection.
    	Collection<DeploymentStatus> deploymentStatusList = Lists.newArrayList(template.query(
    			DeploymentStatus.class, getDeploymentStatusesQueryFmt, Collections.<String, Object>emptyMap()));

    	if (null != deploymentStatusList) {
        	logger.debug("getAllDeploymentStatuses:" + deploymentStatusList.size());
        } else {
        	logger.info("getAllDeploymentStatuses - no record found");
        }

    	return deploymentStatusList;
    }

    static final String getDeploymentStatusesByStatusQueryFmt =
    		"MATCH (n:DeploymentStatus) "
    		+ "WHERE (n.state = {state}) "
			+ "RETURN n ORDER BY n.deploymentId";

    @ReadLock(timeout = 1800000)
    @Transactional
    public Collection<DeploymentStatus> getAllDeploymentStatuses(DeploymentStatus.DeploymentState state)
    {
    	// The enum is matched by its toString form against the stored state property, so the
    	// stored values must use the same spelling.
    	Map<String, Object> parameterMap = Collections.singletonMap("state", state.toString());

    	logger.debug("getAllDeploymentStatuses(" + state.toString() + ")");
    	return Lists.newArrayList(template.query(
    			DeploymentStatus.class, getDeploymentStatusesByStatusQueryFmt, parameterMap));
    }

    static final String getDeploymentStatusByDeploymentIdQueryFmt = "MATCH (n:DeploymentStatus) "
    		+ "WHERE (n.deploymentId = {deploymentId}) "
    		+ "RETURN n LIMIT 1";
    
    @Transactional
    @ReadLock(timeout = 1800000)
    public DeploymentStatus getDeploymentStatusByDeploymentId(long deploymentId)
    {
    	Map<String, Object> parameterMap = Collections.singletonMap("deploymentId", deploymentId);

    	// LIMIT 1 means that if several records share a deploymentId, one of them is returned
    	// rather than getOnlyElement throwing.
    	return Iterables.getOnlyElement(template.query(
    			DeploymentStatus.class, getDeploymentStatusByDeploymentIdQueryFmt, parameterMap),null);

    }

    @Transactional
    @WriteLock(timeout = 1800000)
    public <T extends DeploymentStatus> T addDeploymentStatus(Class<T> entityClass, T entity)
    {
        // A null entity is returned as null with nothing saved and no purge.
        if (null != entity) {
        	RepositoryParam param = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

			// The create is marked as an internal request with an empty user name, and the
			// returned instance replaces the argument so the caller receives the stored copy.
			entity = managementEntityRepository.create(entityClass, entity, param);

			// The purge runs after the create, so the new record counts toward the total being
			// trimmed.
			purgeDeploymentHistory();

			logger.info("Saved DeploymentStatus:"
        			+ entity.getNodeId() + ' ' + entity.getUuid() + ' ' + entity.getState());
        }

        return entity;
    }

    /**
     * Upper bound on stored DeploymentStatus records after a purge, not counting QUEUED ones that
     * cannot be removed.
     */
    static final int RECORDS_TO_PRESERVE = 50;

    private void purgeDeploymentHistory()
    {
        // Walks records in ascending deploymentId order, so lower ids are deleted first.
        Collection<DeploymentStatus> deploymentStatusList = getAllDeploymentStatuses();

    	// With 53 records this gives 3, and the loop deletes the first three non-QUEUED records it
    	// meets. If fewer than three are non-QUEUED, fewer are removed and more than 50 remain.
    	int entriesToDelete = deploymentStatusList.size() - RECORDS_TO_PRESERVE;
    	if (0 < entriesToDelete)
    	{
    		RepositoryParam param = new RepositoryParam().userName("");
    		logger.info("Purging DeploymentStatus:" + entriesToDelete);
    		for (DeploymentStatus obj : deploymentStatusList)
    		{
    			//  We can still allow deploy to continue by deleting records we no longer need
    			//  This way we can just tip over older entries and not back up the deploy request
    			if (DeploymentStatus.DeploymentState.QUEUED != obj.getState())
    			{
    				managementEntityRepository.delete(DeploymentStatus.class, obj.getUuid(), param);
    				logger.info("purgeDeploymentHistory deleted old not-queued deployment status:"
    						+ obj.getNodeId() + '/' + obj.getUuid() + ' ' + obj.getState());

    				// The counter drops only on a real delete, so skipped QUEUED records do not
    				// use up the quota.
    				if (0 >= --entriesToDelete)
    				{
    					break;
    				}
    			}
    		}
    	}
    }

    @Transactional
    @WriteLock(timeout = 1800000)
    @Override
    public void removeDeploymentStatusByUuid(String uuid)
    {
    	RepositoryParam param = new RepositoryParam().userName("");
    	// Looks the record up first so the two failure cases can be told apart.
    	DeploymentStatus deploymentStatus =
    			managementEntityRepository.getObjectByUuid(DeploymentStatus.class, uuid, param);
    	if (null != deploymentStatus)
    	{
    		// A record in DEPLOYING state cannot be deleted; the caller gets a DatabaseException
    		// keyed VAL.deleteDepStatusObj with the uuid.
    		if (DeploymentStatus.DeploymentState.DEPLOYING != deploymentStatus.getState())
    		{
    			managementEntityRepository.delete(DeploymentStatus.class, uuid, param);
    		}
    		else
    		{
    			logger.error("Unable to delete DeploymentStatus (Deploying):" + deploymentStatus);
    			throw new DatabaseException(new MessageData("VAL.deleteDepStatusObj", new String[]{uuid}));
    		}
    	}
    	else
    	{
    		logger.error("Unable to delete DeploymentStatus (invalid uuid)");
			// An unknown uuid is reported as VAL.invalidUuid instead of being ignored.
			throw new DatabaseException(
					new MessageData("VAL.invalidUuid", new String[]{uuid}));
    	}
    }

    @Transactional
    @ReadLock(timeout = 1800000)
    public Collection<DeploymentStatus> getIncompleteDeploymentStatuses()
    {
        Collection<DeploymentStatus> deploymentStatusList = getAllDeploymentStatuses();

    	// Returns null only if the list is null; otherwise it returns the possibly empty list of
    	// records whose isDeploymentInProgress is true, in deploymentId order.
    	if (null != deploymentStatusList)
    	{
            ArrayList<DeploymentStatus> statuses = new ArrayList<>(2);
            for (DeploymentStatus deploymentStatus : deploymentStatusList) {
            	logger.debug("Checking DeploymentStatus:" + deploymentStatus.getDeploymentId() +
            			' ' + deploymentStatus.getState());

            	if (deploymentStatus.isDeploymentInProgress()) {
            		statuses.add(deploymentStatus);
            		logger.info("Incomplete DeploymentStatus:" + deploymentStatus.getUuid() +
            				' ' + deploymentStatus.getState());
				}
			}

    		return statuses;
    	}

    	return null;
    }

    // NOTE: This needs to be executed in a writelock + transactional
    @WriteLock(timeout = 1800000)
    @Transactional
    public DeploymentStatus updateDeploymentStatus(DeploymentStatus deploymentStatus)
    {
    	// The incoming object is matched to its stored copy by node id, so it must carry a node id
    	// of an existing record.
    	logger.info("Updating deploymentStatus:" + deploymentStatus.getNodeId() +
    			' ' + deploymentStatus.getState());

    	//  Look up the stored status by its node id
    	DeploymentStatus origDeploymentStatus = getDeploymentStatus(deploymentStatus.getNodeId());
    	// A missing stored record raises VAL.invalidNodeId instead of creating a new one.
    	if (null == origDeploymentStatus)
    	{
    		logger.error("Invalid NodeId in DeploymentStatus:" + deploymentStatus);
    		throw new DatabaseException(
    				new MessageData("VAL.invalidNodeId",new String[] {deploymentStatus.getNodeId().toString()}));
    	}

    	//  Preserve history of status messages
    	deploymentStatus.retrieveEncodedDeploymentStatusMessages().
    		addAll(origDeploymentStatus.retrieveEncodedDeploymentStatusMessages());

    	//  If the state change is not allowed, keep the old state
		checkDeploymentStatusStateChange(deploymentStatus,origDeploymentStatus);

		//  Complete the pass through save of the description
		if (null == deploymentStatus.getDescription() &&
    			null != origDeploymentStatus.getDescription())
		{
			// A null description means it was not supplied, so the stored one is kept; a non-null
			// value, even empty, replaces it.
			deploymentStatus.setDescription(origDeploymentStatus.getDescription());
		}

    	RepositoryParam param = new RepositoryParam().userName("");
    	// The returned instance replaces the argument, so the caller receives what the repository
    	// saved.
    	deploymentStatus = managementEntityRepository.update(DeploymentStatus.class, deploymentStatus, param);
    	logger.info("Updated DeploymentStatus:"
    			+ deploymentStatus.getNodeId() + ' ' + deploymentStatus.getUuid() +
    			' ' + deploymentStatus.getState());

    	return deploymentStatus;
    }

    @WriteLock(timeout = 1800000)
    @Transactional
    public DeploymentStatus addMessageToDeploymentStatus(DeploymentStatusMessage msg, Long deploymentStatusId) {
    	// Loads the stored record so the message is added to its full existing list rather than to
    	// a partial copy.
    	DeploymentStatus origDeploymentStatus = getDeploymentStatus(deploymentStatusId);
    	if (null == origDeploymentStatus)
    	{
    		// An unknown id raises VAL.invalidNodeId, matching updateDeploymentStatus.
    		throw new DatabaseException(
    				new MessageData("VAL.invalidNodeId",new String[] {deploymentStatusId.toString()}));
    	}
    	origDeploymentStatus.retrieveEncodedDeploymentStatusMessages().add(msg);
    	RepositoryParam param = new RepositoryParam().userName("");
    	origDeploymentStatus = managementEntityRepository.update(DeploymentStatus.class, origDeploymentStatus, param);
    	return origDeploymentStatus;
    }

    /**
     * Resets statusToSave's state to the old one when the requested change is not allowed, and
     * does nothing when the states match or the old state is null.
     */
    private void checkDeploymentStatusStateChange(DeploymentStatus statusToSave, DeploymentStatus oldStatus)
	{
		// A missing new state means no change was requested, so the stored state is copied in.
		if (null == statusToSave.getState())
		{
			if (null != oldStatus.getState())
			{
				statusToSave.setState(oldStatus.getState());
			}
		}
		else if (!statusToSave.getState().equals(oldStatus.getState()) &&
				null != oldStatus.getState())
		{
			if (null == statusToSave.getState())
			{
				statusToSave.setState(oldStatus.getState());
			}
			else
			{
				DeploymentStatus.DeploymentState newState = statusToSave.getState();
				DeploymentStatus.DeploymentState oldState = oldStatus.getState();
				// Only QUEUED, DEPLOYING and DEPLOYED targets are restricted; every other target
				// state is accepted from any old state.
				switch (newState)
				{
					case QUEUED:
					case DEPLOYING:
						// Moving to QUEUED or DEPLOYING is allowed only from QUEUED. With old
						// DEPLOYED and new DEPLOYING the saved state stays DEPLOYED, while old
						// QUEUED to new DEPLOYING goes through.
						if (!DeploymentStatus.DeploymentState.QUEUED.equals(oldState))
						{
							statusToSave.setState(oldState);
						}

						break;

					case DEPLOYED:
						// A deployment that already ended as DEPLOY_FAILED or DEPLOY_TIMEOUT
						// cannot be turned into DEPLOYED; for example, old DEPLOY_FAILED with new
						// DEPLOYED saves DEPLOY_FAILED.
						if ((DeploymentStatus.DeploymentState.DEPLOY_FAILED.equals(oldState))
								|| (DeploymentStatus.DeploymentState.DEPLOY_TIMEOUT.equals(oldState)))
						{
							statusToSave.setState(oldState);
						}

						break;

					default:
						break;
				}
			}
		}
	}
}

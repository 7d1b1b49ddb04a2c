/*
 * Runs the Neo4j side of configuration deployment and keeps its bookkeeping. COMMITTED config
 * nodes are switched to DEPLOYING; deployment code then reads DEPLOYING and DEPLOYED nodes in full
 * or delta form; the run finishes through the completed or aborted procedures, which act on those
 * DEPLOYING nodes. Pending COMMITTED changes can also be listed, counted, mapped for sync or
 * discarded. The same repository keeps the DeploymentStatus history, capped in size, and the
 * single DeploymentInfo node. Cypher text is built with String.format from labels given by
 * Neo4jLabelsProvider and run through NgfwTemplate, and most public methods hold a read or write
 * lock for the length of their transaction.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.NestedEntityOrderProcessor;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.DatabaseException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksumType;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DeploymentRepository {

    private static final long DEFAULT_LOCK_TIMEOUT = 1800000L; // 30 mins
    /**
     * Upper bound on stored DeploymentStatus nodes; purgeDeploymentHistory trims older entries
     * past this count.
     */
    private static final int TOTAL_DEPLOYMENT_HISTORY = 50;
    
    /**
     * Appended after a MATCH on n so each row carries n together with the nodes and relationships
     * the populate procedure loads one level out, which lets the template map n as a full entity.
     */
    private static final String CALLPOPULATORCLAUSE = " CALL cisco.entity.populate(n, 1) YIELD nodes, rels RETURN nodes, rels, n";
    private static final String ORDERBYUUIDCLAUSE = " ORDER BY n.uuid";
    /**
     * Filled with %d; a Long argument formats as a plain integer, for example 100 gives " SKIP
     * 100".
     */
    private static final String SKIPCLAUSE = " SKIP %d";
    private static final String LIMITCLAUSE = " LIMIT %d";

    /**
     * Fixed uuid of the single DeploymentInfo node; the get, create and update methods for
     * DeploymentInfo all look it up or force it.
     */
    private static final String DEPLOYMENT_INFO_UUID = "00000002-0000-0000-0000-000000000001";
    /**
     * Fixed uuid under which resetHAConfiguration looks up the HA configuration and recreates it.
     */
    private static final String HA_CONFIG_UUID = "76ha83ga-c872-11f2-8be8-8e45bb1943c0";

    @Autowired
    NgfwTemplate template;

    @Autowired
    NGFWCache cache;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ContainerEntityRepository containerEntityRepository;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;
    
    /**
     * Holds the deployed-config checksum entity that the marking methods update before they switch
     * states.
     */
    @Autowired
    DeployedConfigChecksumRepository deployedConfigChecksumRepository;

    private static final Logger logger = LoggerFactory.getLogger(DeploymentRepository.class);

    /**
     * The %s receives a Cypher label test on n, such as "n:A OR n:B OR n:DeployedConfigChecksum",
     * so only COMMITTED nodes with one of those labels change state; the single returned count is
     * read as an Integer.
     */
    public static final String CHANGE_STATE_FROM_COMMITTED_TO_DEPLOYING = "MATCH (n {objectState:'COMMITTED'}) WHERE %s SET n.objectState='DEPLOYING' RETURN COUNT(n) AS c";
    static final String OR = " OR ";
    /**
     * The %s receives either " WHERE NOT (n:A OR n:B)" or a blank, so every COMMITTED ConfigEntity
     * except the excluded labels turns DEPLOYING.
     */
    static final String CHANGE_STATE_FROM_COMMITTED_TO_DEPLOYING_EXCLUDING_OBJECT_TYPES = "MATCH (n:ConfigEntity {objectState:'COMMITTED'}) %s SET n.objectState='DEPLOYING' RETURN COUNT(n) AS c";
    /**
     * Same node selection that getAllDeployingOrDeployed builds inline: DEPLOYING or DEPLOYED
     * nodes with no PREDECESSOR link to a DEPLOYING node; the %s takes the label set.
     */
    static final String qetAllDeployingOrDeployedQuery = "MATCH (dd:%s) WHERE (dd.objectState = 'DEPLOYING' OR dd.objectState = 'DEPLOYED') AND NOT (dd)<-[:PREDECESSOR]->({objectState:'DEPLOYING'}) ";
    /**
     * Appended once per skipped entity type, adding one more AND NOT label test to the WHERE
     * clause already open on dd.
     */
    static final String ADDITIONAL_WHERE_CLAUSE = " AND (NOT(dd:%s)) ";
    /**
     * Closes the query by populating each matched dd and returning the node list as d, whose first
     * element is the matched entity.
     */
    static final String RETURN_CLAUSE = " CALL cisco.entity.populate(dd, -1) YIELD nodes, rels RETURN nodes AS d, rels AS r;";
    /**
     * First %s is the label set, second is the state name, giving for example "MATCH (n:...
     * {objectState:'DEPLOYED'})".
     */
    private static final String getAllUuidsQueryFmt = "MATCH (n:%s {objectState:'%s'})";
    /**
     * Optional filter that drops nodes whose concreteType is in the skipLabels parameter; callers
     * add it only when they have a skip list.
     */
    private static final String getAllUuidsQueryExclude = " WHERE NOT n.concreteType IN {skipLabels}";
    private static final String getAllUuidsQueryReturn = " RETURN n.uuid AS u;";
    /**
     * Takes uuid and depth as parameters; depth comes from RepositoryParam.getNumRefLevels and
     * sets how far the populate procedure loads references.
     */
    private static final String getObjectWithUuidAndState = "MATCH (n:%s {uuid:{uuid}, objectState:'%s'}) CALL cisco.entity.populate(n, {depth}) YIELD nodes, rels RETURN n, nodes, rels";
    /**
     * Looks a status up by internal Neo4j node id rather than uuid; updateDeploymentStatus and
     * addMessageToDeploymentStatus rely on this with the node id they hold.
     */
    static final String getDeploymentStatusQueryFmt = "MATCH (n:DeploymentStatus) WHERE ID(n) = {statusNodeId} RETURN n LIMIT 1;";
    private static final String getDeploymentStatusByUuidQueryFmt = "MATCH (n:%s) WHERE (n.uuid = {uuid}) RETURN n LIMIT 1;";
    /**
     * Ascending deploymentId order is what lets purgeDeploymentHistory delete oldest entries
     * first.
     */
    static final String getDeploymentStatusesQueryFmt = "MATCH (n:DeploymentStatus) RETURN n ORDER BY n.deploymentId";
    /**
     * The state parameter is the enum name, so it must match the stored string exactly.
     */
    static final String getDeploymentStatusesByStatusQueryFmt = "MATCH (n:DeploymentStatus) WHERE (n.state = {state}) RETURN n ORDER BY n.deploymentId";
    static final String getDeploymentStatusByDeploymentIdQueryFmt = "MATCH (n:DeploymentStatus) WHERE (n.deploymentId = {deploymentId}) RETURN n LIMIT 1";

    /**
     * Moves COMMITTED nodes into DEPLOYING, either every ConfigEntity or only the given types, and
     * returns how many moved; 0 stands in when the query yields no row.
     */
    private Integer markDeployingEntities(Set<Class<? extends ConfigEntity>> objectsToDeploy, boolean skipDeployedConfigChecksum) {
    	// Unless told to skip, the checksum node is first tagged as updated by a local deployment,
    	// and its label is later added to the state change so it is deployed with the rest.
    	if (!skipDeployedConfigChecksum) {
    		RepositoryParam param = new RepositoryParam<>().fromClientRequest(false);
        	// The checksum is read by a fixed uuid; when no node exists the tagging step does
        	// nothing and marking still proceeds.
        	DeployedConfigChecksum checksum= deployedConfigChecksumRepository.getObjectByUuid(DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);
        	if(checksum != null) {
        		checksum.setUpdatedFrom(DeployedConfigChecksumType.DEPLOYED_LOCALLY);
        		deployedConfigChecksumRepository.update(DeployedConfigChecksum.class, checksum, param);	
        	}
    	}
        String query = CHANGE_STATE_FROM_COMMITTED_TO_DEPLOYING;
        
        // A null or empty type set falls through to the else branch and marks every ConfigEntity.
        if(null != objectsToDeploy && !objectsToDeploy.isEmpty()) {
            String objectsToDeployString = null;
            StringBuffer stBuf = new StringBuffer();
            // Every entry leaves a trailing " OR ", for example {Host, NetworkObject} gives
            // "n:Host OR n:NetworkObject OR ".
            for(Class<? extends ConfigEntity> ce : objectsToDeploy) {
                stBuf.append("n:" + ce.getSimpleName() + " OR ");
            }
            if(stBuf.toString().trim().length() > 0) {
                objectsToDeployString = stBuf.toString();
            } 
            // The trailing " OR " is completed either by the checksum label or cut off below, so
            // the WHERE clause never ends in a dangling OR.
            if (!skipDeployedConfigChecksum) {
            	objectsToDeployString += "n:" + DeployedConfigChecksum.class.getSimpleName();
            } else {
            	// Cuts at the last " OR ", turning "n:Host OR n:NetworkObject OR " into "n:Host OR
            	// n:NetworkObject".
            	objectsToDeployString = objectsToDeployString.substring(0, objectsToDeployString.lastIndexOf(OR));
            }
            query = String.format(query, objectsToDeployString);
        } else {
            // With no type filter only the ConfigEntity label is tested.
            query = String.format(query, "n:ConfigEntity");
        }

        //NOTE : The first parameter is a class used to deserialize the neo4j response. If you've got a better idea to make that work, feel free to change this
        Integer results = Iterables.getOnlyElement(template.query(Integer.class, query, new HashMap()), null);
        // getOnlyElement returns the null default when the result is empty; that case is reported
        // as zero nodes marked.
        if (null == results) {
            results = 0;
        }
        return results;
    }
    
    /**
     * Marks objects not of the type specified in the parameter for deployment (ie. making object state to be "DEPLOYING";
     * 
     * @param objectTypesToExclude : Set of object java class (TYPES) to exclude;
     * 
     * @return number of objects marked as DEPLOYING;
     * 
     * */
    public Integer markObjectsForDeploymentExcludingObjectTypes(@NotNull Set<Class<? extends ConfigEntity>> objectTypesToExclude) {
        // Unlike markDeployingEntities, this path always tags the checksum and never adds its
        // label to the state change, because this query matches ConfigEntity nodes only.
        String query = CHANGE_STATE_FROM_COMMITTED_TO_DEPLOYING_EXCLUDING_OBJECT_TYPES;
        
        //Mark the deployed config checksum as updated by a local deployment;
        RepositoryParam param = new RepositoryParam<>().fromClientRequest(false);
        DeployedConfigChecksum checksum= deployedConfigChecksumRepository.getObjectByUuid(DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);
        if(checksum != null) {
            checksum.setUpdatedFrom(DeployedConfigChecksumType.DEPLOYED_LOCALLY);
            deployedConfigChecksumRepository.update(DeployedConfigChecksum.class, checksum, param); 
        }

        // A null or empty exclusion set formats the template with a blank, so every COMMITTED
        // ConfigEntity is marked.
        if(null != objectTypesToExclude && !objectTypesToExclude.isEmpty()) {
            String OR = " OR ";
            String objectsToExcludeString = null;
            StringBuffer stBuf = new StringBuffer();
            // Opens a negated group; for {Host, NetworkObject} the loop builds " WHERE NOT (n:Host
            // OR n:NetworkObject OR ", the suffix is trimmed and ")" closes it.
            stBuf.append(" WHERE NOT (");
            for(Class<? extends ConfigEntity> ce : objectTypesToExclude) {
                stBuf.append("n:" + ce.getSimpleName() + " OR ");
            }
            // The loop always ends with " OR " for a non-empty set, so this test holds and removes
            // exactly that suffix.
            if (stBuf.substring(stBuf.length()-OR.length()).equals(OR)){
                objectsToExcludeString = stBuf.substring(0, stBuf.length()-OR.length());
            }
            objectsToExcludeString += ")";
            query = String.format(query, objectsToExcludeString);
        } else {
            query = String.format(query, " ");
        }

        //NOTE : The first parameter is a class used to deserialize the neo4j response. If you've got a better idea to make that work, feel free to change this
        Integer results = Iterables.getOnlyElement(template.query(Integer.class, query, new HashMap()), null);
        if (null == results) {
            results = 0;
        }
        return results;
    }

    /**
     * Sets DEPLOYING nodes back to COMMITTED when no COMMITTED node points to them through
     * PREDECESSOR, and returns the count, 0 on an empty result.
     */
    private Integer revertDeployingWithNoCommitted() {
        String queryTemplate = "MATCH (n:%s {objectState:'DEPLOYING'}) WHERE NOT((n)<-[:PREDECESSOR]-({objectState:'COMMITTED'})) SET n.objectState='COMMITTED' RETURN COUNT(n)";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Integer c = Iterables.getOnlyElement(template.query(Integer.class, query, new HashMap()), null);
        if (null == c) {
            c = 0;
        }
        return c;
    }

    /**
     * Promotes DEPLOYING nodes that point to no predecessor straight to DEPLOYED and returns the
     * count; 0 is returned when the query gives no row.
     */
    protected Integer setDeployingWithNoPredecessorToDeployed() {
        // A DEPLOYING node without an outgoing PREDECESSOR has no earlier DEPLOYED copy to
        // replace, which is why it can simply be relabelled.
        String queryTemplate = "MATCH (n:%s {objectState:'DEPLOYING'}) WHERE NOT((n)-[:PREDECESSOR]->()) SET n.objectState='DEPLOYED' RETURN COUNT(n)";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Integer c = Iterables.getOnlyElement(template.query(Integer.class, query, new HashMap()), null);
        if (null == c) {
            c = 0;
        }
        return c;
    }

    /**
     * Pairs each DEPLOYING node c with its DEPLOYED predecessor d when one exists; populate
     * returns lists, so each row is reduced to their first elements.
     */
    @Deprecated
    private Iterable<Map<String, Object>> getAllDeployingAndDeployed() {
        String queryTemplate
                = "MATCH (cc:%s {objectState:'DEPLOYING'}) "
                + "OPTIONAL MATCH (cc)-[r:PREDECESSOR]->(dd {objectState:'DEPLOYED'}) "
                + "CALL cisco.entity.populate(cc, -1) YIELD nodes AS c, rels AS r1 "
                + "CALL cisco.entity.populate(dd, -1) YIELD nodes AS d, rels AS r2 "
                + "RETURN c,r1,d,r2;";

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Iterable<Map<String, Object>> results = template.query(query, Collections.EMPTY_MAP).queryResults();
        List<Map<String, Object>> fixedResults = new ArrayList<>();

        // Every row gives a map with "c"; "d" is added only when the optional match found a
        // DEPLOYED node, so callers must handle its absence for newly created objects.
        for (Map<String, Object> result : results) {
            List<Object> cResult = (List<Object>) result.get("c");
            Map<String, Object> fixedResult = new HashMap<>();
            fixedResult.put("c", cResult.get(0));
            List<Object> dResult = (List<Object>) result.get("d");            
            if(null != dResult && !dResult.isEmpty()) {
                fixedResult.put("d", dResult.get(0));
            }
            fixedResults.add(fixedResult);
        }
        return fixedResults;
    }

    /**
     * Gets objects which represents objects have been provisioned as
     * intermediate state and those in the active state after provisioning.
     * After a provisioning, there are two nodes of the same objects -- the hidden one marked as DEPLOYING and the active one marked as DEPLOYED.
     * The DEPLOYING object should always point to the DEPLOYED object via the PREDECESSOR relationship.
     * However, an newly-added object by a provisioning operation should only have one node labeled as DEPLOYING.
     *
     * @param skipEntitiesList entity types to leave out of the result, may be null
     * @return the DEPLOYING objects and the DEPLOYED objects with no DEPLOYING counterpart
     */
    private Iterable<ConfigEntity> getAllDeployingOrDeployed(Class<? extends ConfigEntity>[] skipEntitiesList) {
        // The label set comes from ConfigEntity; each skipped type is then added as an extra AND
        // NOT clause before the return clause.
        String neo4jQuery
                = "MATCH (dd:%s) "
                + "WHERE (dd.objectState = 'DEPLOYING' OR dd.objectState = 'DEPLOYED') AND NOT (dd)<-[:PREDECESSOR]->({objectState:'DEPLOYING'}) ";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        neo4jQuery = String.format(neo4jQuery, queryLabels);

        // A null skip list adds no clause, and an empty array adds none either because the loop
        // does not run.
        if (null != skipEntitiesList) {
            for (int i = 0; i < skipEntitiesList.length; i++) {
                neo4jQuery += String.format(ADDITIONAL_WHERE_CLAUSE, skipEntitiesList[i].getSimpleName());
            }
        }

        neo4jQuery += RETURN_CLAUSE;
        Result result = this.template.query(neo4jQuery, Collections.EMPTY_MAP);
        List<ConfigEntity> deployingOrDeployedObjects = new ArrayList<>();
        // Each row's d list is the populated set for one node; its first element is taken as the
        // entity and rows with an empty list are dropped.
        for (Map<String, Object> row : result) {
            List<ConfigEntity> nodes = (List<ConfigEntity>) row.get("d");
            if (!nodes.isEmpty()) {
                deployingOrDeployedObjects.add(nodes.get(0));
            }
        }
        return deployingOrDeployedObjects;
    }
    
    /**
     * Gets all DEPLOYED objects' UUIDs.
     * 
     * @param skipEntitiesList : List of entity types to not consider.
     * 
     * @return Set of UUIDs of DEPLOYED objects;
     * 
     * */
    public Set<String> getAllDeployedUuids(Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedUuids(false, skipEntitiesList);
    }

    /**
     * Gets all DEPLOYING objects' UUIDs.
     * 
     * @param skipEntitiesList : List of entity types to not consider.
     * 
     * @return Set of UUIDs of DEPLOYING objects;
     * 
     * */
    public Set<String> getAllDeployingUuids(Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedUuids(true, skipEntitiesList);
    }

    /**
     * Shared by the two public uuid getters; the flag chooses DEPLOYING or DEPLOYED, and the
     * result is a HashSet, so duplicate uuids from the query collapse into one entry.
     */
    private Set<String> getDeployingOrDeployedUuids(boolean isForDeploying, Class<? extends ConfigEntity>[] skipEntitiesList) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String objectState = isForDeploying ? ObjectState.DEPLOYING.toString() : ObjectState.DEPLOYED.toString();
        String neo4jQuery = String.format(getAllUuidsQueryFmt, queryLabels, objectState);

        Map<String, Object> parameterMap = new HashMap<>(1);
        List<String> skipLabels = null;
        // The concreteType filter and its parameter are added only when a skip list is given; for
        // example {Host} yields "WHERE NOT n.concreteType IN {skipLabels}" with skipLabels
        // ["Host"].
        if (null != skipEntitiesList) {
            skipLabels = new ArrayList<>(skipEntitiesList.length);
            for (int i = 0; i < skipEntitiesList.length; i++) {
                skipLabels.add(skipEntitiesList[i].getSimpleName());
            }
            neo4jQuery += getAllUuidsQueryExclude;
            parameterMap.put("skipLabels", skipLabels);
        }

        neo4jQuery += getAllUuidsQueryReturn;

        // Each row holds one string column u, mapped straight to String by the template.
        Iterable<String> deployedUuids = template.query(String.class, neo4jQuery, parameterMap);
        Set<String> uuidSet = Sets.newHashSet(deployedUuids);
        return uuidSet;
    }

    /**
     * Returns a raw row iterator with uuid, nodeId, objectState and n for nodes of the given type
     * that are DEPLOYING, or DEPLOYED and not shadowed by a DEPLOYING successor.
     */
    public Iterator<Map<String, Object>> getInfoOnObjectsOfType(Class<? extends ConfigEntity> entityClass) {
        // The second condition skips a DEPLOYED node that already has a DEPLOYING node pointing at
        // it, so each object appears at most once, in its newest form.
        String queryTemplate
                = "MATCH (n:%s) WHERE (n.objectState='DEPLOYING')"
                + " OR (n.objectState='DEPLOYED' AND NOT ((n)<-[:PREDECESSOR]-({objectState:'DEPLOYING'}))) "
                + "RETURN n.uuid as uuid, ID(n) as nodeId, n.objectState as objectState, n;";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String query = String.format(queryTemplate, queryLabels);

        Result result = template.query(query, Collections.EMPTY_MAP);
        Map<String, ConfigEntity> returnPair = new HashMap<>();

        return result.iterator();
    }
    
    /**
     * DEPLOYED nodes, sorted by uuid, one page at a time; skip and limit apply only when positive.
     */
    public List<ConfigEntity> getDeployedNodes(Long skip, Long limit, Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedNodes(skip, limit, false, true, skipEntitiesList);
    }
    
    /**
     * DEPLOYING nodes sorted by uuid; a stable order is what keeps SKIP and LIMIT pages from
     * overlapping between calls.
     */
    public List<ConfigEntity> getDeployingNodes(Long skip, Long limit, Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedNodes(skip, limit, true, true, skipEntitiesList);
    }
    
    /**
     * DEPLOYING nodes with no ORDER BY, so pages taken with skip and limit may not line up across
     * calls.
     */
    public List<ConfigEntity> getDeployingNodesUnsorted(Long skip, Long limit, Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedNodes(skip, limit, true, false, skipEntitiesList);
    }

    /**
     * Builds one MATCH on the state and optional skipped types, populates each node one level and
     * returns the n column cast to ConfigEntity.
     */
    private List<ConfigEntity> getDeployingOrDeployedNodes(Long skip, Long limit, boolean isForDeploying, boolean sortByUuid, Class<? extends ConfigEntity>[] skipEntitiesList) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String objectState = isForDeploying ? ObjectState.DEPLOYING.toString() : ObjectState.DEPLOYED.toString();
        String neo4jQuery = String.format(getAllUuidsQueryFmt, queryLabels, objectState);

        Map<String, Object> parameterMap = new HashMap<>(1);
        List<String> skipLabels = null;
        if (null != skipEntitiesList) {
            skipLabels = new ArrayList<>(skipEntitiesList.length);
            for (int i = 0; i < skipEntitiesList.length; i++) {
                skipLabels.add(skipEntitiesList[i].getSimpleName());
            }
            neo4jQuery += getAllUuidsQueryExclude;
            parameterMap.put("skipLabels", skipLabels);
        }

        // Populate must come before ORDER BY, SKIP and LIMIT because those clauses attach to its
        // RETURN.
        neo4jQuery += CALLPOPULATORCLAUSE;
        if (sortByUuid) {
            neo4jQuery += ORDERBYUUIDCLAUSE;            
        }
        // Null, zero and negative values leave the clause out; skip=100 with limit=50 gives " SKIP
        // 100 LIMIT 50".
        if (null != skip && skip > 0) {
            neo4jQuery += String.format(SKIPCLAUSE, skip);
        }
        if (null != limit && limit > 0) {
            neo4jQuery += String.format(LIMITCLAUSE, limit);
        }
        neo4jQuery += ";";
        Result result = template.query(neo4jQuery, parameterMap);
        List<ConfigEntity> newList = new ArrayList<>();
        for (Map<String, Object> row : result) {
            newList.add((ConfigEntity) row.get("n"));
        }
        return newList;
    }

    /**
     * Retrieves an object by its node ID.
     *
     * @param <T> The wanted entity class.
     * @param entityClass The wanted entity class.
     * @param objId The node ID of the wanted object.
     * @param param The repository param specifies to retrieve connected nodes.
     * The number of referenced levels determines the depth it will traverse.
     * @return The entity object.
     */
    public <T extends ConfigEntity> T getObjById(Class<T> entityClass, Long objId, RepositoryParam param) {
        return (T) configurationEntityRepository.getObjById(entityClass, objId, param);
    }

    public <T extends ConfigEntity> T getDeployedObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
        return getObjectByUuidAndState(entityClass, uuid, param, false);
    }

    public <T extends ConfigEntity> T getDeployingObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
        return getObjectByUuidAndState(entityClass, uuid, param, true);
    }

    /**
     * Matches by uuid and state across all ConfigEntity labels; entityClass only drives how the
     * row is mapped, and the first mapped object or null is returned.
     */
    private <T extends ConfigEntity> T getObjectByUuidAndState(Class<T> entityClass, String uuid, RepositoryParam param, boolean isForDeploying) {      
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String objectState = isForDeploying ? ObjectState.DEPLOYING.toString() : ObjectState.DEPLOYED.toString();

        String query = String.format(getObjectWithUuidAndState, queryLabels, objectState);
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("uuid", uuid);
        parameterMap.put("depth", param.getNumRefLevels());
        // The template maps each row into entityClass; only the first is used even if more than
        // one node shares the uuid and state.
        Iterable<T> objects = template.query(entityClass, query, parameterMap);
        Iterator<T> objectIter = objects.iterator();
        if (objectIter.hasNext()) {
            return objectIter.next();
        }
        return null;
    }

    /**
     * Retrieves the set of contained objects of the provided class that are located in a graphlist of the provided container.
     * @param <T> the type of the contained objects
     * @param containedClass the primary class of contained objects (i.e. AccessPolicyRule, and not AccessPolicyBlankRule)
     * @param containerUuid UUID of the container
     * @param containedHeadUuid UUID of the head node of the graphlist of contained objects.
     * @return a list of UUIDs of the contained objects that are located in the graphlist placed in the container
     */
    public <T extends ConfigEntity> List<String> getUuidsOfContainedObjectsInContainer(Class<T> containedClass, String containerUuid, String containedHeadUuid) {
        List<String> uuidSet = new ArrayList<>();
        // Any null argument returns the empty list without touching the database.
        if (null == containedClass || null == containerUuid || null == containedHeadUuid) {
            logger.debug("Received null argument, will not execute query");
            return uuidSet;
        }

        String getAllContainedUuidsQuery =
            "MATCH (n:%s {uuid:{headUuid}}) " +
            "WHERE NOT (n)<-[:PREDECESSOR]-() AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() " +
            "CALL cisco.graphList.getAllUuids(n, {containerUuid}) " +
            "YIELD result " +
            "RETURN result AS r";

        String formattedQuery = String.format(getAllContainedUuidsQuery, containedClass.getSimpleName());
        Map<String, Object> queryParams = new HashMap<>(2);
        queryParams.put("headUuid", containedHeadUuid);
        queryParams.put("containerUuid", containerUuid);
        Iterable<?> result = template.query(String.class, formattedQuery, queryParams);
        // The procedure yields one list per head node; the first row's value is cast to
        // List<String> and becomes the result, while no rows leaves an empty list and logs an
        // error.
        if (result.iterator().hasNext()) {
            uuidSet = (List<String>) result.iterator().next();
        } else {
            logger.error("No UUIDs to return from graphList");
        }

        return uuidSet;
    }

    /**
     * Finds COMMITTED nodes that point via PREDECESSOR to a DEPLOYING node, populated one level,
     * and returns the c column as entities.
     */
    private Iterable<ConfigEntity> getAllCommittedWithDeploying() {
        String queryTemplate = "MATCH (c:%s {objectState:'COMMITTED'}) "
                + "WHERE ((c)-[:PREDECESSOR]->({objectState:'DEPLOYING'})) "
                + "CALL cisco.entity.populate(c, 1) YIELD nodes, rels RETURN c, nodes, rels;";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Result result = template.query(query, Collections.EMPTY_MAP);
        List<ConfigEntity> newList = new ArrayList<>();
        for (Map<String, Object> row : result) {
            newList.add((ConfigEntity) row.get("c"));
        }
        return newList;
    }

    /**
     * Loads the nodes whose internal ids are in objIds, populated to param's reference depth, in
     * the order the query returns them.
     */
    @Transactional
    public List<ConfigEntity> getHydratedObjectsByIds(Iterable<Long> objIds, RepositoryParam param) {
        String queryTemplate = "MATCH (n:%s) WHERE ID(n) IN {objids} "
                + "CALL cisco.entity.populate(n, {depth}) YIELD nodes, rels RETURN n, nodes, rels;";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Map<String, Object> queryMap = new HashMap(2);
        queryMap.put("depth", param.getNumRefLevels());
        queryMap.put("objids", objIds);
        Result result = template.query(query, queryMap);
        List<ConfigEntity> newList = new ArrayList<>();
        for (Map<String, Object> row : result) {
            newList.add((ConfigEntity) row.get("n"));
        }
        return newList;
    }

    /**
     * Read side of a delta deployment: rows carry the DEPLOYING node as "c" and, when present, its
     * DEPLOYED predecessor as "d".
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public Iterable<Map<String, Object>> getAllObjectsForDeltaDeployment() {
        return this.getAllDeployingAndDeployed();
    }

    /**
     * Read side of a full deployment: the current form of every deployed or deploying object,
     * minus the skipped types.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public Iterable<ConfigEntity> getAllObjectsForFullDeployment(Class<? extends ConfigEntity>[] skipEntitiesList) {
        return this.getAllDeployingOrDeployed(skipEntitiesList);
    }

    /**
     * getOnlyElement with a null default gives null when no status node has that id.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public DeploymentStatus getDeploymentStatus(long statusNodeId) {
        Map<String, Object> parameterMap = Collections.singletonMap("statusNodeId", statusNodeId);

        return Iterables.getOnlyElement(template.query(DeploymentStatus.class, getDeploymentStatusQueryFmt, parameterMap), null);        
    }

    /**
     * Returns the status with this uuid or null, logging an error in the null case.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public DeploymentStatus getDeploymentStatusByUuid(@NotEmpty String uuid) {
        Map<String, Object> parameterMap = Collections.singletonMap("uuid", uuid);
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(DeploymentStatus.class);
        String query = String.format(getDeploymentStatusByUuidQueryFmt, queryLabels);

        DeploymentStatus deploymentStatus = Iterables.getOnlyElement(template.query(DeploymentStatus.class, query, parameterMap), null);
        if (null != deploymentStatus) {
            logger.debug("Retrieving deploymentStatus:" + uuid + " " + deploymentStatus.getState());
        } else {
            logger.error("Unable to retrieve deploymentStatus:" + uuid);
        }
        return deploymentStatus;
    }

    /**
     * Lists.newArrayList never returns null, so the not-null branch always runs and an empty
     * history logs size 0.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public Collection<DeploymentStatus> getAllDeploymentStatuses() {
        Collection<DeploymentStatus> deploymentStatusList = Lists.newArrayList(template.query(DeploymentStatus.class, getDeploymentStatusesQueryFmt, Collections.EMPTY_MAP));

        if (null != deploymentStatusList) {
            logger.debug("getAllDeploymentStatuses:" + deploymentStatusList.size());
        } else {
            logger.info("getAllDeploymentStatuses - no record found");
        }

        return deploymentStatusList;
    }

    /**
     * Statuses in the given state, in deploymentId order; state must not be null since its
     * toString is taken.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public Collection<DeploymentStatus> getAllDeploymentStatuses(DeploymentState state) {
        Map<String, Object> parameterMap = Collections.singletonMap("state", state.toString());
        logger.debug("getAllDeploymentStatuses(" + state.toString() + ")");
        return Lists.newArrayList(template.query(DeploymentStatus.class, getDeploymentStatusesByStatusQueryFmt, parameterMap));
    }

    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public DeploymentStatus getDeploymentStatusByDeploymentId(long deploymentId) {
        Map<String, Object> parameterMap = Collections.singletonMap("deploymentId", deploymentId);

        return Iterables.getOnlyElement(template.query(DeploymentStatus.class, getDeploymentStatusByDeploymentIdQueryFmt, parameterMap), null);
    }
    
    /**
     * Marks every COMMITTED ConfigEntity and tags the checksum; no type filter is applied.
     */
    @Transactional
    @WriteLock(timeout=DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeployment() {
    	return markDeployingEntities(null, false);	    	
    }
    
    /**
     * Marks only the listed types; when skipDeployedConfigChecksum is true the checksum node is
     * neither tagged nor marked.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeployment(Set<Class<? extends ConfigEntity>> objectsToDeploy, boolean skipDeployedConfigChecksum) {
        return markDeployingEntities(objectsToDeploy, skipDeployedConfigChecksum);
    }

    /**
     * Runs the completion procedure on every DEPLOYING ConfigEntity, then removes orphan uploaded
     * files and clears the template session, returning the count reported by the query.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeploymentCompleted() {
        logger.info("Marking object for deployment completed.");
        // The count comes from a single aggregated row named num, read as a Long and narrowed to
        // int at return.
        String queryTemplate = "MATCH (n:%s {objectState:'DEPLOYING'}) "
                + "CALL cisco.deployment.markCompleted(n) YIELD nodes RETURN COUNT(n) as num;";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Result result = template.query(query, new HashMap(0));
        Long numEntities = 0L;
        if (null != result) {
            numEntities = (Long) result.iterator().next().get("num");
        }
        logger.info("total entities marked for deployment completed - " + String.valueOf(numEntities));

        // Cleanup runs after the state change in the same transaction, and the session is cleared
        // last so later reads do not reuse entities cached before the change.
        configurationEntityRepository.cleanupOrphanUploadedFiles();        
        template.cleanUpEntitiesAndClearSession(new NetworkObject());

        return numEntities.intValue();
    }

    /**
     * Hands DEPLOYING and COMMITTED nodes to the abort procedure, then cleans orphan files,
     * abandoned checksums and the session, returning the node count.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeploymentAborted() {
        logger.info("Marking objects for deployment aborted.");
        // Only nodes with no incoming PREDECESSOR are passed, so each chain of versions is handled
        // once, from its newest node.
        String queryTemplate = "MATCH (n:%s) "
                + "WHERE n.objectState IN ['DEPLOYING', 'COMMITTED'] "
                + "AND NOT ()-[:PREDECESSOR]->(n) "
                + "CALL cisco.deployment.markAborted(n) YIELD nodes RETURN COUNT(n) AS num";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Result result = template.query(query, new HashMap(0));
        Long numEntities = 0L;
        if (null != result) {
            numEntities = (Long) result.iterator().next().get("num");
        }
        configurationEntityRepository.cleanupOrphanUploadedFiles();
        deployedConfigChecksumRepository.cleanupAbandonedChecksum();
        template.cleanUpEntitiesAndClearSession(new NetworkObject());

        return numEntities.intValue();
    }

    /**
     * Reads the single DeploymentInfo by its fixed uuid; null when it has not been created.
     */
    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public DeploymentInfo getDeploymentInfo() {
        RepositoryParam param = new RepositoryParam<>().userName("");
        return (DeploymentInfo) managementEntityRepository.getObjectByUuid(DeploymentInfo.class, DEPLOYMENT_INFO_UUID, param);
    }

    /**
     * Writes the given DeploymentInfo under the fixed uuid whatever uuid it carried; a mismatch is
     * only logged before being overwritten.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public DeploymentInfo updateDeploymentInfo(DeploymentInfo deploymentInfo) {
        RepositoryParam param = new RepositoryParam<>().userName("");
        if (!DEPLOYMENT_INFO_UUID.equals(deploymentInfo.getUuid())) {
            logger.error("Attempting to update the DeploymentInfo using a wrong uuid:" + deploymentInfo.getUuid());
        }
        deploymentInfo.setUuid(DEPLOYMENT_INFO_UUID);
        return (DeploymentInfo) managementEntityRepository.update(DeploymentInfo.class, deploymentInfo, param);
    }
    
    /**
     * Attaches the current DeploymentInfo, creates the status node, then trims history; a null
     * argument returns null and writes nothing.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public DeploymentStatus addDeploymentStatus(DeploymentStatus deploymentStatus) {
        if (null != deploymentStatus) {
            // A missing DeploymentInfo is logged but does not stop creation; the status is then
            // saved with a null link.
            DeploymentInfo deploymentInfo = getDeploymentInfo();
            if (null == deploymentInfo) {
                logger.error("Unable to retrieve the deploymentInfo");
            }
            deploymentStatus.setDeploymentInfo(deploymentInfo);
            RepositoryParam param = new RepositoryParam<>().userName("").fromClientRequest(false);
            deploymentStatus = (DeploymentStatus) managementEntityRepository.create(DeploymentStatus.class, deploymentStatus, param);

            // Purging runs after the create, so the new status counts toward the limit; with 50
            // stored before, one old entry is removed.
            purgeDeploymentHistory();
            logger.info("Saved DeploymentStatus:" + deploymentStatus.getNodeId() + " " + deploymentStatus.getUuid() + " " + deploymentStatus.getState());            
        }

        return deploymentStatus;
    }
    
    /**
     * Deletes the oldest statuses until the count falls back to the limit, skipping those still
     * QUEUED.
     */
    private void purgeDeploymentHistory () {
        Collection<DeploymentStatus> deploymentStatusList = getAllDeploymentStatuses();
        // For example 53 stored statuses give 3 to delete; at 50 or fewer nothing happens.
        int entriesToDelete = deploymentStatusList.size() - TOTAL_DEPLOYMENT_HISTORY;
        
        if (0 < entriesToDelete) {
            RepositoryParam param = new RepositoryParam<>().userName("");
            logger.info("Purging DeploymentStatus:" + entriesToDelete);
            // The list is in ascending deploymentId order, so the lowest ids go first; if too few
            // non-QUEUED entries exist, fewer than the excess are deleted.
            for (DeploymentStatus obj : deploymentStatusList) {
                if (DeploymentState.QUEUED != obj.getState()) {
                    managementEntityRepository.delete(DeploymentStatus.class, obj.getUuid(), param);
                    logger.info("purgeDeploymentHistory deleted old not-queued deployment status:" + obj.getNodeId() + "/" + obj.getUuid() + " " + obj.getState());
                    if (0 >= --entriesToDelete) {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Deletes a status by uuid; a status in DEPLOYING state or an unknown uuid raises
     * DatabaseException with a message key naming the uuid.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public void removeDeploymentStatusByUuid(String uuid) {
        RepositoryParam param = new RepositoryParam<>().userName("");
        DeploymentStatus deploymentStatus = (DeploymentStatus) managementEntityRepository.getObjectByUuid(DeploymentStatus.class, uuid, param);
        
        if (null != deploymentStatus) {
            //Cannot delete the object if it is in deploying state;
            if (DeploymentState.DEPLOYING != deploymentStatus.getState()) {
                managementEntityRepository.delete(DeploymentStatus.class, uuid, param);
            } else {
                logger.error("Unable to delete DeploymentStatus (Deploying):" + deploymentStatus.toString());
                throw new DatabaseException(new MessageData("VAL.deleteDepStatusObj", new String[]{uuid}));
            }
        } else {
            logger.error("Unable to delete DeploymentStatus (invalid uuid)");
            throw new DatabaseException(new MessageData("VAL.invalidUuid", new String[]{uuid}));
        }
    }

    /**
     * Filters all statuses down to those whose isDeploymentInProgress is true; the null check
     * never fails because getAllDeploymentStatuses returns a list.
     */
    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Collection<DeploymentStatus> getIncompleteDeploymentStatuses() {
        Collection<DeploymentStatus> deploymentStatusList = getAllDeploymentStatuses();

        if (null != deploymentStatusList) {
            ArrayList<DeploymentStatus> statuses = new ArrayList<>(2);
            for (DeploymentStatus deploymentStatus : deploymentStatusList) {
                logger.debug("Checking DeploymentStatus:" + deploymentStatus.getDeploymentId() + " "  + deploymentStatus.getState());
                if (deploymentStatus.isDeploymentInProgress()) {
                    statuses.add(deploymentStatus);
                    logger.info("Incomplete DeploymentStatus:" + deploymentStatus.getUuid() + " "  + deploymentStatus.getState());
                }
            }
            return statuses;
        }
        return null;
    }

    /**
     * Loads the stored status by node id, merges its messages and description into the incoming
     * object, checks the state change, then saves the merged object.
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public DeploymentStatus updateDeploymentStatus(DeploymentStatus deploymentStatus) {
        logger.info("Updating deploymentStatus:" + deploymentStatus.getNodeId() + " "  + deploymentStatus.getState());
        DeploymentStatus origDeploymentStatus = getDeploymentStatus(deploymentStatus.getNodeId());
        if (null == origDeploymentStatus) {
            logger.error("Invalid NodeId in DeploymentStatus:" + deploymentStatus);
            throw new DatabaseException(new MessageData("VAL.invalidNodeId", new String[]{deploymentStatus.getNodeId().toString()}));
        }
        // Stored messages are appended after the ones in the request, so a caller sending a
        // partial object does not drop earlier messages.
        deploymentStatus.retrieveEncodedDeploymentStatusMessages().addAll(origDeploymentStatus.retrieveEncodedDeploymentStatusMessages());
        // May rewrite the incoming state to the stored one when the transition is not accepted,
        // before anything is saved.
        checkDeploymentStatusStateChange(deploymentStatus, origDeploymentStatus);
        // A null description keeps the stored one; any non-null value, including an empty string,
        // replaces it.
        if (deploymentStatus.getDescription() == null && origDeploymentStatus.getDescription() != null) {
            deploymentStatus.setDescription(origDeploymentStatus.getDescription());
        }
        RepositoryParam param = new RepositoryParam<>().userName("");
        deploymentStatus = (DeploymentStatus) managementEntityRepository.update(DeploymentStatus.class, deploymentStatus, param);
        logger.info("Updated DeploymentStatus:" + deploymentStatus.getNodeId() + " " + deploymentStatus.getUuid() + " "  + deploymentStatus.getState());
        return deploymentStatus;
    }
    
    /**
     * Appends one message to the stored status found by node id and saves it; an unknown id raises
     * DatabaseException.
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public DeploymentStatus addMessageToDeploymentStatus(DeploymentStatusMessage msg, Long deploymentStatusId) {
        DeploymentStatus origDeploymentStatus = getDeploymentStatus(deploymentStatusId);
        if (null == origDeploymentStatus) {
            throw new DatabaseException(new MessageData("VAL.invalidNodeId", new String[]{deploymentStatusId.toString()}));
        }
        origDeploymentStatus.retrieveEncodedDeploymentStatusMessages().add(msg);
        RepositoryParam param = new RepositoryParam<>().userName("");
        origDeploymentStatus = (DeploymentStatus) managementEntityRepository.update(DeploymentStatus.class, origDeploymentStatus, param);
        return origDeploymentStatus;
    }

    /**
     * Limits which state changes are saved by writing the old state back onto statusToSave when
     * the new one is not accepted.
     */
    private void checkDeploymentStatusStateChange(DeploymentStatus statusToSave, DeploymentStatus oldStatus) {
        // just some safety checks
        if (statusToSave.getState() == null) {
            if (null != oldStatus.getState()) {
                statusToSave.setState(oldStatus.getState());
            }
            return;
        }
        // Equal states, or no stored state, are accepted as they are.
        if (statusToSave.getState().equals(oldStatus.getState()) || null == oldStatus.getState()) {
            return; // nothing to check
        }
        if (statusToSave.getState() == null) {
            statusToSave.setState(oldStatus.getState());
            return;
        }

        DeploymentState newState = statusToSave.getState();
        DeploymentState oldState = oldStatus.getState();

        switch (newState) {
            // QUEUED or DEPLOYING is accepted only from QUEUED; for example old DEPLOYED and new
            // DEPLOYING is saved as DEPLOYED.
            case QUEUED:
            case DEPLOYING:
                if (!DeploymentState.QUEUED.equals(oldState)) {
                    statusToSave.setState(oldState);
                }
                break;
            // DEPLOYED after DEPLOY_FAILED or DEPLOY_TIMEOUT keeps the failure state; any other
            // new state, including failures, is saved as given.
            case DEPLOYED:
                // if old state is failed or timeout, the deployed state is not accepted.
                if (DeploymentState.DEPLOY_FAILED.equals(oldState) || DeploymentState.DEPLOY_TIMEOUT.equals(oldState)) {
                    statusToSave.setState(oldState);
                }
                break;
            default:
                break;
        }
    }    

    /**
     * Creates the DeploymentInfo under the fixed uuid only if none exists; a second call logs an
     * error and returns the stored instance.
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public DeploymentInfo createDeploymentInfo(DeploymentInfo deploymentInfo) {
        RepositoryParam param = new RepositoryParam<>().userName("").fromClientRequest(false);
        DeploymentInfo existingInstance =  (DeploymentInfo)managementEntityRepository.getObjectByUuid(DeploymentInfo.class, DEPLOYMENT_INFO_UUID, param);
        if (null != existingInstance) {
            logger.error("Deployment info object already present in the DB:" + existingInstance.getNodeId());
            return existingInstance;
        }
        deploymentInfo.setUuid(DEPLOYMENT_INFO_UUID);
        logger.info("Created Deployment info");
        return (DeploymentInfo) managementEntityRepository.create(DeploymentInfo.class, deploymentInfo, param);
    }

    /**
     * Answers whether any current node of the given top classes, other than the listed node ids,
     * has a dependency on one of those ids.
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Boolean areAnyObjectsOfTypeDependentOnNodeIds(Collection<Class> entityClasses, List<Long> nodeIdsDeploying) {
        // Current means no incoming PREDECESSOR and no outgoing PREDECESSOR marked DEL; the
        // dependency test itself is done by the checkDependents procedure, which yields one
        // boolean per node.
        String queryTemplate = "MATCH (n:%s) "
                + "WHERE (NOT (ID(n) IN {nodeIds})) "
                + "AND (NOT (n)<-[:PREDECESSOR]-()) "
                + "AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()) "
                + "AND ANY(y IN LABELS(n) WHERE y IN {topClasses}) "
                + "CALL cisco.dependencies.checkDependents(n, {nodeIds}) YIELD value "
                + "RETURN DISTINCT(value) as r";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);

        Map<String, Object> queryMap = new HashMap(2);
        List<String> classNames = new ArrayList<>(entityClasses.size());
        for (Class entityClass : entityClasses) {
            classNames.add(entityClass.getSimpleName());
        }
        queryMap.put("nodeIds", nodeIdsDeploying);
        queryMap.put("topClasses", classNames);

        Result result = template.query(query, queryMap);
        // Returns at the first true row; with no rows or only false rows the answer is FALSE.
        for (Map<String, Object> row : result) {
            Boolean foundDependent = (Boolean) row.get("r");
            if (foundDependent) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Moves every incoming PREDECESSOR relationship from moveFrom onto moveTo, matched by node id,
     * then clears the session so relationships are reloaded; entityClass is not used in the query.
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    protected <T extends ConfigEntity> void redirectPredecessorFrom(Class<T> entityClass, T moveFrom, T moveTo) {
        final String relRefactorQry = "MATCH (n)-[b:PREDECESSOR]->(moveFrom), (moveTo) "
                + "WHERE ID(moveFrom) = {moveFromId} AND ID(moveTo) = {moveToId} "
                + "CALL relations.redirect.to(b, moveTo) YIELD output "
                + "RETURN output, moveTo  ";
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("moveFromId", moveFrom.getNodeId());
        paramMap.put("moveToId", moveTo.getNodeId());
        template.query(relRefactorQry, paramMap);

        // clear template in order to get the updated relationships
        template.clear();
    }
    /**
     * Replaces a DEPLOYED HA configuration with a blank one that keeps its uuid, name and version
     * and is itself DEPLOYED; returns null and changes nothing when it is absent or in another
     * state.
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public HAConfiguration resetHAConfiguration() {
        HAConfiguration haConfig;
        HAConfiguration blankHAConfig;
        
        RepositoryParam param = new RepositoryParam<>().userName("");
        haConfig = (HAConfiguration) configurationEntityRepository.getObjectByUuid(HAConfiguration.class, HA_CONFIG_UUID, param);        
        if(haConfig == null) {
            logger.error("HA config is null, cannot execute post deployment reset");
            return null;
        }
        if(!ObjectState.DEPLOYED.equals(haConfig.getObjectState())) {
            logger.error("HA config is not DEPLOYED, will not execute post deployment reset");
            return null;
        }
        // The old node is deleted before the blank one is saved, so the two never exist with the
        // same uuid at once.
        template.delete(haConfig);        
        
        blankHAConfig = new HAConfiguration();        
        blankHAConfig.setUuid(HA_CONFIG_UUID);
        blankHAConfig.setName(haConfig.getName());
        blankHAConfig.setObjectState(ObjectState.DEPLOYED);
        blankHAConfig.setVersion(haConfig.getVersion());
        
        template.save(blankHAConfig);
        
        return blankHAConfig;
    }
    /**
     * Only when clearInterfaceBreak is true, sets enabled=false on every physical interface that
     * is not a management interface and saves each one.
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public void disablePhysicalInterfaces(boolean clearInterfaceBreak) {
        
        if(!clearInterfaceBreak) {
            logger.info("not a clear interface break, not disabling physical interfaces");
            return;
        }
        
        logger.info("disabling physical interfaces");
        RepositoryParam param = new RepositoryParam<>().userName("");
        EntityList<PhysicalInterface> physicalInterfaceList = (EntityList<PhysicalInterface>) configurationEntityRepository.getAll(PhysicalInterface.class, param);
        if( null != physicalInterfaceList 
                && null != physicalInterfaceList.getEntities()
                && !physicalInterfaceList.getEntities().isEmpty() ) {
            Collection<PhysicalInterface> physicalInterfaces = physicalInterfaceList.getEntities();
            for(PhysicalInterface phyIntf : physicalInterfaces) {
                // Management interfaces stay as they are.
                if(phyIntf.isManagementInterface()) {
                    continue;
                }
                phyIntf.setEnabled(false);
                configurationEntityRepository.update(PhysicalInterface.class, phyIntf, param);
            }
        } else {
            logger.error("no physical interfaces to clear.");
        }
    }
    
    /**
     * Pages through COMMITTED nodes, with their DEPLOYED predecessors if any, sorted by committed
     * uuid; each row becomes a map with committed and deployed entries, and deployed is null for
     * new objects.
     */
    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Collection<Map<String, ConfigEntity>> fetchAllObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes, Long skip, Long limit,
            RepositoryParam param, Set<Class<? extends ConfigEntity>> ignoredTypes) {

        Map<String, Object> params = new HashMap<>();
        StringBuilder queryBuilder = prepareBaseQueryForObjectsModifiedSinceLastDeployment(entityTypes, ignoredTypes);

        // Both sides are populated to the same depth from param, so the committed and deployed
        // forms can be compared at equal detail.
        queryBuilder
                .append("CALL cisco.entity.populate(committed, {depth}) ")
                .append("YIELD nodes AS committedNodes, rels AS committedRels ")
                .append("CALL cisco.entity.populate(deployed, {depth}) ")
                .append("YIELD nodes AS deployedNodes, rels AS deployedRels ")
                .append("RETURN committed, deployed, committedNodes, committedRels, deployedNodes, deployedRels ")
                .append("ORDER BY committed.uuid");

        // The depth parameter must be set before the query runs because both populate calls
        // reference it.
        params.put("depth", param.getNumRefLevels());

        //pagination
        composePagination(skip, limit, queryBuilder, params);

        //final
        queryBuilder.append(";");

        Iterable<Map<String, Object>> results = template.query(queryBuilder.toString(), params).queryResults();

        return transformToConfigEntities(results);
    }
      
    /**
     * First discard pass: each COMMITTED node with a DEPLOYED predecessor goes to the redirect
     * procedure with the type lists, and every node it yields is detached and deleted.
     */
    private final String redirectIncomingRelsAndRemoveCommitted = 
            "MATCH p=(committed:ConfigEntity)-[:PREDECESSOR]->(deployed:ConfigEntity {objectState:'DEPLOYED'}) "
            + "WHERE (committed.objectState = 'COMMITTED') "
            + "CALL cisco.pendingchanges.discard.redirect(p, {blacklist}, {whitelist}) "
            + "YIELD srcNode AS approvedDelete "
            + "DETACH DELETE approvedDelete";
    
    /**
     * Second discard pass: remaining COMMITTED nodes, those with no DEPLOYED predecessor left, are
     * filtered by the same lists and deleted.
     */
    private final String deleteIsolatedCommittedObjects =
            "MATCH (n:ConfigEntity {objectState: 'COMMITTED'}) "
            + "CALL cisco.pendingchanges.discard.filterNode(n, {blacklist}, {whitelist}) "
            + "YIELD result "
            + "DETACH DELETE result";
    
    /**
     * Discards pending COMMITTED changes, restricted by the ignored and included types, and logs
     * the number of nodes removed and the time taken.
     */
    @Transactional
    @WriteLock(timeout=DEFAULT_LOCK_TIMEOUT)
    public void removeAllObjectsModifiedSinceLastDeployment (Set<Class> ignoredTypes, Set<Class> includeTypes) {
        // The cached deployment data is dropped first, before the graph changes.
        cleanDeploymentDataCache();
        long startTime = System.currentTimeMillis();
        Result result = null;
        List<String> blacklist = new ArrayList<>();
        List<String> whitelist = new ArrayList<>();
        
        if (null != ignoredTypes) {
            ignoredTypes.forEach(type -> blacklist.add(type.getSimpleName()));
        }
        
        if (null != includeTypes) {
            includeTypes.forEach(type -> whitelist.add(type.getSimpleName()));
        }
        
        Map<String, Object> queryParam = new HashMap<>(2);
        queryParam.put("blacklist", blacklist);
        queryParam.put("whitelist", whitelist);
        
        int numDeleted = 0;
        
        // The redirect pass runs first so committed nodes that replace deployed ones have their
        // incoming relationships moved before the deletions that follow.
        result = template.query(
                redirectIncomingRelsAndRemoveCommitted,
                queryParam);
        if (null != result) {
            numDeleted += result.queryStatistics().getNodesDeleted();
        }
        // Deleted node counts of both passes are summed from query statistics for the log line.
        result = template.query(
                deleteIsolatedCommittedObjects,
                queryParam);
        if (null != result) {
            numDeleted += result.queryStatistics().getNodesDeleted();
        }
        logger.info("Discarding {} nodes took {} ms", numDeleted, System.currentTimeMillis() - startTime);
    }
    
    /**
     * The %s is either empty or a label group ending in AND; the optional match gives deployed and
     * pred as null for a COMMITTED node with no DEPLOYED predecessor.
     */
    private final String getCommittedForSync = "MATCH (committed:ConfigEntity) "
            + "WHERE %s (committed.objectState = 'COMMITTED') "
            + "OPTIONAL MATCH (committed)-[pred:PREDECESSOR]->(deployed:ConfigEntity {objectState:'DEPLOYED'}) "
            + "CALL cisco.entity.populate(committed, 3) "
            + "YIELD nodes as committedNodes, rels as committedRels "
            + "RETURN committed, deployed, pred";
    
    /**
     * Maps each pending change to the action that would return the graph to its deployed form,
     * keyed by the committed node for new objects and by the deployed node otherwise.
     */
    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Map<ConfigEntity, ActionType> getSyncedObjectsModifiedSinceLastDeployment(Set<Class> filterTypes) {
        Map<ConfigEntity, ActionType> syncMap = new HashMap<>();
        StringBuilder filterLabels = new StringBuilder();
        // With types {Host, NetworkObject} the prefix becomes "((committed:Host OR
        // committed:NetworkObject) ) AND"; with no types it stays empty.
        if (null != filterTypes && !filterTypes.isEmpty()) {
            filterLabels.append("(");
            List<List<String>> filterTypesList = new ArrayList<>(1);
            List<String> typeList = new ArrayList<>(filterTypes.size());
            for (Class clz : filterTypes) {
                typeList.add(clz.getSimpleName());
            }
            filterTypesList.add(typeList);
            filterLabels.append(getComposedFilterQueryStringBasedOnEntityTypes(filterTypesList));
            // The composed filter ends in " AND "; removing from its last "AND " lets the closing
            // ") AND" be added instead.
            int indexOfLastAnd = filterLabels.lastIndexOf("AND ");
            filterLabels.delete(indexOfLastAnd, filterLabels.length());
            filterLabels.append(" ) AND");
        }
        Result result = template.query(
                String.format(getCommittedForSync, filterLabels),
                new HashMap());
        if (null != result) {
            for (Map<String, Object> row : result) {
                ConfigEntity committed = (ConfigEntity) row.get("committed");
                ConfigEntity deployed = (ConfigEntity) row.get("deployed");
                ConfigEntity entityToSync;
                ActionType actionToDo;
                // No DEPLOYED predecessor means the object exists only as a committed change, so
                // it maps to DEL.
                if (null == deployed) {
                    entityToSync = committed;
                    actionToDo = ActionType.DEL;
                } else {
                    entityToSync = deployed;
                    Predecessor predecessor = (Predecessor) row.get("pred");
                    // A predecessor marked DEL or DEL_CONTAINED maps to CREATE and EDIT or
                    // EDIT_CONTAINED to EDIT; any other action only logs a warning and the entity
                    // is left out of the map.
                    switch (predecessor.getAction()) {
                        case DEL:
                        case DEL_CONTAINED:
                            actionToDo = ActionType.CREATE;
                            break;
                        case EDIT:
                        case EDIT_CONTAINED:
                            actionToDo = ActionType.EDIT;
                            break;
                        default:
                            actionToDo = null;
                            logger.warn("predecessor with no action??? " + predecessor.toString());
                            break;
                    }
                }
                if(actionToDo != null) {
                    syncMap.put(entityToSync, actionToDo);
                }
            }
        }
        return syncMap;
    }
    
    /**
     * Counts rows of the same base query used for paging, so the total matches the pages of
     * fetchAllObjectsModifiedSinceLastDeployment for the same filters.
     */
    public int countAllObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes, Set<Class<? extends ConfigEntity>> ignoredTypes) {

        StringBuilder queryBuilder = prepareBaseQueryForObjectsModifiedSinceLastDeployment(entityTypes, ignoredTypes);
        queryBuilder.append("RETURN count(*);");
        return Iterables.getOnlyElement(template.query(Integer.class, queryBuilder.toString(), new HashMap()), null);
    }
    
    /**
     * Pages through DEPLOYED ConfigEntity nodes, except ignored labels, populated to param's depth
     * and ordered by type.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Collection<? extends IdEntity> getAllDeployedConfigEntitiesOrderedByType(Set<Class> ignoredTypes, long skip, long limit, RepositoryParam param) {
        StringBuilder queryBuilder = prepareBaseQueryForDeployedEntities(ignoredTypes, "ConfigEntity");//no need to have here the committed objects, we need only the deployed

        Iterable<Map<String, Object>> results = getResult(skip, limit, param, new HashMap<String, Object>(), queryBuilder);

        return transformToDeployedEntities(results);
    }

    /**
     * Same paging as above restricted to ContainerObject nodes; results are cast to the container
     * type without a check.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public List<? extends ContainerObject> getAllDeployedContainersOrderedByType(Set<Class> ignoredTypes, long skip, long limit, RepositoryParam param) {
        StringBuilder queryBuilder = prepareBaseQueryForDeployedEntities(ignoredTypes, ContainerObject.class.getSimpleName());//no need to have here the committed objects, we need only the deployed

        Iterable<Map<String, Object>> results = getResult(skip, limit, param, new HashMap<String, Object>(), queryBuilder);

        return transformToDeployedEntities(results);
    }

    /**
     * Takes the deployed column of each row and casts it to the caller's element type.
     */
    private <E> List<E> transformToDeployedEntities(Iterable<Map<String, Object>> results) {
        String labelDeployed = "deployed";
        List<E> convertedResults = new ArrayList<>();
        for (Map<String, Object> entityChange : results) {
            convertedResults.add((E)entityChange.get(labelDeployed));
        }

        return convertedResults;
    }

    /**
     * Turns each row into a map with deployed and committed keys, then restores nested entity
     * order on all non-null entities in one pass.
     */
    private Collection<Map<String, ConfigEntity>> transformToConfigEntities(Iterable<Map<String, Object>> results) {
        String labelDeployed = "deployed";
        String labelCommitted = "committed";
        List<Map<String, ConfigEntity>> convertedResults = new LinkedList<>();
        for (Map<String, Object> entityChange : results) {
            Map<String, ConfigEntity> pairMap = new HashMap<>();
            pairMap.put(labelDeployed, (ConfigEntity)entityChange.get(labelDeployed));
            pairMap.put(labelCommitted, (ConfigEntity)entityChange.get(labelCommitted));
            convertedResults.add(pairMap);
        }
        //restore the ordering of the nested entities
        try {
            // Entities are gathered into one set, so an object shared by several rows is processed
            // once; an IllegalAccessException is ignored and the list is returned as built.
            NestedEntityOrderProcessor.restoreNestedEntityOrders(convertedResults.stream()
                    .flatMap(configEntityMap -> configEntityMap.values().stream())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet()));
        } catch (IllegalAccessException e) {
        }

        return convertedResults;
    }

    /**
     * Builds the MATCH and WHERE shared by listing and counting; for [[Host]] and ignored
     * {NetworkObject} the WHERE reads "((committed:Host) AND  committed.objectState = 'COMMITTED'
     * AND NOT committed.concreteType IN ['NetworkObject'] )".
     */
    private StringBuilder prepareBaseQueryForObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes,
            Set<Class<? extends ConfigEntity>> ignoredTypes) {
        return new StringBuilder(
                String.format("MATCH (committed:ConfigEntity) "
                + "WHERE (%s committed.objectState = 'COMMITTED' %s ) "
                + "OPTIONAL MATCH (committed)-[:PREDECESSOR]->(deployed {objectState:'DEPLOYED'}) ",
                        getComposedFilterQueryStringBasedOnEntityTypes(entityTypes),
                        getFullListOfEntitiesToIgnore(ignoredTypes, "committed"))
        );
    }

    //generate query string for each list of entities;
    //inside one list, If more than one entity is specified we need to generate OR conditions between them.
    //After generating Group query ,we need to generate AND conditions between the groups.
    //e.g. [[Host, PhysicalInterface], [NetworkObject]] ->
    // (committed:Host OR committed:PhysicalInterface) AND (committed:NetworkObject) AND
    private String getComposedFilterQueryStringBasedOnEntityTypes(List<List<String>> entityTypesGroups) {
        // Null or empty groups give an empty string, which leaves only the state test in the WHERE
        // clause.
        if (CollectionUtils.isEmpty(entityTypesGroups)) {
            return "";
        }

        String filterQueryStringBasedOnEntityTypes = entityTypesGroups.stream()
                .map(entityGroup -> {
                    String filterQueryForEntityGroup = entityGroup.stream()
                            .map(entityType -> String.format("committed:%s", entityType))
                            .collect(Collectors.joining(" OR "));
                    return "(" + filterQueryForEntityGroup + ")";
                })
                .collect(Collectors.joining(" AND "));

        // The trailing " AND " is required because the base query puts the state test right after
        // this fragment.
        return filterQueryStringBasedOnEntityTypes + " AND ";
    }

    // also closes the parenthesis opened by the WHERE clause of the base query
    private String getComposedIgnoredTypesQuery(Set<Class> ignoredTypes, String matchNode) {
        // No ignored types still yields ") " so the parenthesis opened by
        // prepareBaseQueryForDeployedEntities is closed.
        if (CollectionUtils.isEmpty(ignoredTypes)) {
            return ") ";
        }

        // The joiner carries the negation, so {A, B} with node deployed becomes "AND NOT
        // deployed:A AND NOT deployed:B) ".
        String ignoredLabels = ignoredTypes.stream()
                .map(Class::getSimpleName)
                .collect(Collectors.joining(String.format(" AND NOT %s:", matchNode)));
                
        return String.format("AND NOT %s:%s) ", matchNode, ignoredLabels);
    }

    /**
     * Filters on the concreteType property instead of labels, quoting each simple name, so {Host}
     * gives "AND NOT committed.concreteType IN ['Host']".
     */
    private String getFullListOfEntitiesToIgnore(Set<Class<? extends ConfigEntity>> typesToIgnore, String matchNode) {
        if (CollectionUtils.isEmpty(typesToIgnore)) {
            return "";
        }
        String typesToFetchString = typesToIgnore.stream()
                .map(typeToIgnoreClass -> String.format("'%s'", typeToIgnoreClass.getSimpleName()))
                .collect(Collectors.joining(","));

        return String.format("AND NOT %s.concreteType IN [%s]",
                matchNode,
                typesToFetchString);
    }

    /**
     * Adds SKIP and LIMIT as query parameters rather than inline text, and does nothing when both
     * are null.
     */
    private void composePagination(Long skip, Long limit, StringBuilder queryBuilder, Map<String, Object> params) {
        if (skip == null && limit == null) {
            return;
        }
        // A limit without a skip still needs SKIP, so skip defaults to 0, giving " SKIP {skip}
        // LIMIT {limit}" with skip=0.
        if (skip == null) {
            skip = 0L;
        }
        queryBuilder.append(" SKIP {skip}");
        params.put("skip", skip);

        if (limit != null) {
            queryBuilder.append(" LIMIT {limit}");
            params.put("limit", limit);
        }
    }

    /**
     * Completes a deployed-entity query with populate, type ordering and paging, then runs it;
     * skip and limit arrive as primitives, so both are always bound after boxing.
     */
    private Iterable<Map<String, Object>> getResult(long skip,
                                                    long limit,
                                                    RepositoryParam param,
                                                    Map<String, Object> params,
                                                    StringBuilder queryBuilder) {

        // Ordering by deployed.type keeps pages in a stable type-grouped sequence; the depth
        // parameter is added next.
        queryBuilder
                .append("CALL cisco.entity.populate(deployed, {depth}) ")
                .append("YIELD nodes AS deployedNodes, rels AS deployedRels ")
                .append("RETURN deployed, deployedNodes, deployedRels ")
                .append("ORDER BY deployed.type");

        params.put("depth", param.getNumRefLevels());

        //pagination
        composePagination(skip, limit, queryBuilder, params);

        //final
        queryBuilder.append(";");

        return template.query(queryBuilder.toString(), params).queryResults();
    }

    /**
     * Starts "MATCH (deployed:type) WHERE (deployed.objectState = 'DEPLOYED' " and relies on
     * getComposedIgnoredTypesQuery to close the open parenthesis.
     */
    private StringBuilder prepareBaseQueryForDeployedEntities(Set<Class> ignoredTypes, String type) {
        StringBuilder builder = new StringBuilder();
        builder
                .append("MATCH (deployed:").append(type).append(") ")
                .append("WHERE (").append("deployed.objectState = 'DEPLOYED' ");

        builder.append(getComposedIgnoredTypesQuery(ignoredTypes, "deployed"));

        return builder;
    }
    

    /**
     * Find all objects with specified class that have an incoming relationship from one of the other types in the classesDependent list.
     *
     * @param entityClass the class of the objects to look for.
     * @param classesDependent List of classes that would have an incoming relationship to an object of the specified class.
     * @return a map of uuid of object found(key), object found(value). When the found object has a PREDECESSOR,
     *  the predecessor target is returned in its place.
     */
    @Transactional
    public  <T extends ConfigEntity> Map<String, T> findAllOfTypeWithIncomingRelationshipFromTypesForDeployment(Class<T> entityClass, List<Class<? extends ConfigEntity>> classesDependent) {
        final String baseQuery = "MATCH (n:%s) "
                + "OPTIONAL MATCH (n)-[:PREDECESSOR]->(o) "
                + "CALL cisco.dependencies.findDependents(n, {sourceTypes}) YIELD result "
                + "RETURN result, o";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        
        final String relRefactorQry = String.format(baseQuery, queryLabels);

        Map<String, Object> paramMap = new HashMap(1);
        // The source types go in as simple class names, matching how labels are named elsewhere in
        // this class.
        paramMap.put("sourceTypes", classesDependent.stream().map(x -> x.getSimpleName()).collect(Collectors.toList()));

        Result r = template.query(relRefactorQry, paramMap);
        Map<String, T> returnMap = new HashMap(4);
        if (null != r) {
            for (Map<String, Object> row : r) {
                T entity = (T) row.get("result");
                // Rows where the procedure yields no entity are skipped.
                if (null == entity) {
                    continue;
                }
                // When the found node has an outgoing PREDECESSOR, its target is stored in place
                // of the node itself.
                T optionalEntity = (T) row.get("o");
                if (null != optionalEntity) {
                    entity = optionalEntity;
                }
                // Keyed by uuid, so a later row with the same uuid replaces an earlier one.
                returnMap.put(entity.getUuid(), entity);
            }
        }
        return returnMap;
    }

    /**
     * Streams name, uuid and ruleId of DEPLOYED nodes of the type, ordered by ruleId; positive
     * skip and limit values are written into the query text.
     */
    @Transactional
    public <T extends Entity> Iterator<Map<String, Object>> getDeployedObjectsOfTypeForMemcache(Class<T> entityClass, Long skip, Long limit) {
        String queryTemplate
                = "MATCH (n:%s {objectState: 'DEPLOYED'}) "
                + "RETURN n.name as name, n.uuid as uuid, n.ruleId as ruleId "
                + "ORDER BY ruleId";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String query = String.format(queryTemplate, queryLabels);
        
        if (null != skip && skip > 0) {
            query += String.format(SKIPCLAUSE, skip);
        }
        if (null != limit && limit > 0) {
            query += String.format(LIMITCLAUSE, limit);
        }
        
        Result result = template.query(query, new HashMap(0));
        return result.iterator();
    }
    
    /**
     * Removes the deployment-data key so readers of the cache do not see data from before a
     * discard.
     */
    private void cleanDeploymentDataCache() {
        cache.removeKey("deployment-data");
    }

}

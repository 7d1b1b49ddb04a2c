/*
 * Manages the deployment lifecycle of configuration entities kept in a Neo4j graph. It tags the
 * local checksum node, marks entities for deployment, reads DEPLOYING and DEPLOYED snapshots back
 * as entities, uuids or internal node ids, finishes or aborts a deployment in batches, and
 * discards COMMITTED changes. Most reads build Cypher text from label strings given by the labels
 * provider, pass type names as parameters, and call the populate procedure to load a node's
 * neighbours. After marking, completing, aborting or discarding, the same lifecycle method runs on
 * every injected deployment state table handler. The single DeploymentInfo and HAConfiguration
 * nodes are found by fixed uuids, and interface helpers disable interfaces or move them to standby
 * addresses.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.handlers.DeploymentStateTableHandler;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.HaBreakUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksumType;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Primary
public class DeploymentRepositoryImpl extends BaseDeploymentRepositoryImpl implements DeploymentRepository {

    private static final Logger logger = LoggerFactory.getLogger(DeploymentRepositoryImpl.class);

    /**
     * Every ReadLock and WriteLock annotation in this class uses this timeout. 1,800,000 divided
     * by 60,000 is 30, which matches the 30 minutes noted, so the value is in milliseconds.
     */
    public static final long DEFAULT_LOCK_TIMEOUT = 1800000L; // 30 minutes

    /**
     * Formatted with %d and appended after any ORDER BY. A skip of 600 gives " SKIP 600", and
     * LIMIT_CLAUSE with 300 gives " LIMIT 300".
     */
    private static final String SKIP_CLAUSE = " SKIP %d";
    private static final String LIMIT_CLAUSE = " LIMIT %d";
    /**
     * Used only by getWhereClause, which adds the parenthesised conditions joined by AND.
     */
    private static final String WHERE_CLAUSE = " WHERE ";
    /**
     * It refers to the variable n, so it can only follow a query that binds the node as n and
     * returns it.
     */
    private static final String ORDER_BY_UUID_CLAUSE = " ORDER BY n.uuid";

    /**
     * The label is written into the query text, one clause per skipped class. For SubInterface it
     * gives " AND (NOT(dd:SubInterface)) ". It only fits queries that bind the node as dd.
     */
    private static final String ADDITIONAL_WHERE_CLAUSE = " AND (NOT(dd:%s)) ";

    /**
     * Populates dd with depth -1. The populated node list comes back as column d and the
     * relationships as r. getAllDeployingOrDeployed reads only column d.
     */
    private static final String RETURN_CLAUSE
            = " CALL cisco.entity.populate(dd, -1) YIELD nodes, rels"
            + " RETURN nodes AS d, rels AS r;";

    /**
     * Populates n one level deep and still returns n, so callers can read each row's entity from
     * the "n" column while the neighbours arrive in the same row.
     */
    private static final String CALL_POPULATOR_CLAUSE
        = " CALL cisco.entity.populate(n, 1) YIELD nodes, rels"
        + " RETURN nodes, rels, n";

    /**
     * In this graph a newer version points at the version it replaces through PREDECESSOR. For
     * COMMITTED c -[:PREDECESSOR {action:'EDIT'}]-> DEPLOYED d, node d fails the first test
     * because c points at it. Node c passes, since its link action is neither DEL nor
     * DEL_CONTAINED.
     */
    public static final String LATEST_OBJ_STATE_CONDITION = "(NOT (n)<-[:PREDECESSOR]-()) " +
            "AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()) " +
            "AND (NOT (n)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->())";

    /**
     * Filters on the concreteType property, not on labels, against the {skipLabels} list of simple
     * class names. A node is only dropped when concreteType holds the same simple name.
     */
    private static final String FILTER_BY_TYPE_CONDITION = "NOT n.concreteType IN {skipLabels}";

    /**
     * The labels and the state are written into the text. For ConfigEntity and DEPLOYING this
     * gives MATCH (n:<labels> {objectState:'DEPLOYING'}).
     */
    private static final String GET_ALL_UUIDS_QUERY_BY_STATE_FMT = "MATCH (n:%s {objectState:'%s'})";

    private static final String GET_ALL_UUIDS_QUERY_FMT_NO_STATE = "MATCH (n:%s)";

    /**
     * Adds the type filter right after the MATCH. Callers that use it must also put "skipLabels"
     * into the parameter map.
     */
    private static final String GET_ALL_UUIDS_QUERY_EXCLUDE = " WHERE " + FILTER_BY_TYPE_CONDITION;

    /**
     * Returns one string column, u, which template.query(String.class, ...) maps to plain uuid
     * values.
     */
    private static final String GET_ALL_UUIDS_QUERY_RETURN = " RETURN n.uuid AS u;";

    /**
     * Returns Neo4j's internal node ids. These differ from the uuid property and are read as Long
     * values.
     */
    private static final String GET_ALL_NODE_IDS_RETURN = " RETURN ID(n);";

    /**
     * filename of the database file for the neo4j policy export
     */
    @Value("${cisco.deploy.neo4jexportpolicy.filename:neo4jexport-policy.db}")
    protected String neo4jExportPolicyDbFile;

    /**
     * Used both as the batch size passed to the base class on completion and abort, and as the
     * value that keeps those loops running. Its default is 300.
     */
    @Value("${deploy.entries.batch.query.size:300}")
    public int batchQueryEntitiesSize;

    /**
     * Every Cypher query in this class goes through this template, along with the session clears
     * done after completion, abort and predecessor redirection.
     */
    private final NgfwTemplate template;

    /**
     * Used only to remove the "deployment-data" key when changes are discarded.
     */
    private final NGFWCache cache;

    /**
     * Used only on discard, to turn off policy deployment and object deployment.
     */
    private final NextDeploymentConfigurator deploymentConfigurator;

    /**
     * The delegate for by-id and by-uuid lookups, for the HA configuration read, and for updates
     * to non-sub interfaces.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Spring injects a lazy proxy here, so the real bean is resolved at first use. It is used only
     * to save SubInterface entities through their container.
     */
    private final ContainerEntityRepository containerEntityRepository;

    /**
     * Reads, updates and creates the single DeploymentInfo node.
     */
    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Turns a class into the label text that is formatted into the %s of MATCH patterns.
     */
    private final Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Loads and updates the checksum node during marking, and cleans up the abandoned checksum on
     * abort.
     */
    private final DeployedConfigChecksumRepository deployedConfigChecksumRepository;

    /**
     * Spring injects every DeploymentStateTableHandler bean into this list. Each lifecycle helper
     * at the end of the class calls one method on every handler, in list order.
     */
    private final List<DeploymentStateTableHandler> deploymentHandlers;

    @Autowired
    public DeploymentRepositoryImpl(final NgfwTemplate template, final NGFWCache cache,
                                    final NextDeploymentConfigurator deploymentConfigurator,
                                    final ConfigurationEntityRepository configurationEntityRepository,
                                    @Lazy final ContainerEntityRepository containerEntityRepository,
                                    final ManagementEntityRepository managementEntityRepository,
                                    final Neo4jLabelsProvider neo4jLabelsProvider,
                                    final DeployedConfigChecksumRepository deployedConfigChecksumRepository,
                                    final List<DeploymentStateTableHandler> deploymentHandlers) {
        this.template = template;
        this.cache = cache;
        this.deploymentConfigurator = deploymentConfigurator;
        this.configurationEntityRepository = configurationEntityRepository;
        this.containerEntityRepository = containerEntityRepository;
        this.managementEntityRepository = managementEntityRepository;
        this.neo4jLabelsProvider = neo4jLabelsProvider;
        this.deployedConfigChecksumRepository = deployedConfigChecksumRepository;
        this.deploymentHandlers = deploymentHandlers;
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeploymentWhileExcludingTypes(final Set<Class<? extends ConfigEntity>> objectTypesToExclude) {
        // Every lookup and update of the checksum node in this class uses a param flagged with the
        // INTERNAL request source.
        final RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // The checksum node is found by a fixed uuid, and the other marking methods use the same
        // uuid.
        DeployedConfigChecksum checksum = deployedConfigChecksumRepository
                .getObjectByUuid(DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);
        // A missing checksum node is not an error. Marking then goes ahead without recording where
        // the update came from.
        if (checksum != null) {
            // The flag is set on the loaded entity first, and the update call then writes it back.
            checksum.setUpdatedFrom(DeployedConfigChecksumType.DEPLOYED_LOCALLY);
            deployedConfigChecksumRepository.update(DeployedConfigChecksum.class, checksum, param);
        }
        // The checksum update runs before the base marking, so it falls in the same transaction.
        // The deployment state tables are initialised only after marking.
        final int affectedCount = super.markObjectsForDeploymentWhileExcludingTypes(objectTypesToExclude);
        initCliAndSnortTablesForDeployment();
        // The count returned is the base class's marking count. The checksum update does not add
        // to it.
        return affectedCount;
    }

    /**
     * Pairs each DEPLOYING node c with its optional DEPLOYED predecessor d. It is reached through
     * getAllObjectsForDeltaDeployment.
     */
    @Deprecated
    private Iterable<Map<String, Object>> getAllDeployingAndDeployed() {
        // OPTIONAL MATCH keeps DEPLOYING nodes that have no DEPLOYED predecessor. Both sides are
        // populated with depth -1.
        String queryTemplate = "MATCH (cc:%s {objectState:'DEPLOYING'})"
                                + " OPTIONAL MATCH (cc)-[r:PREDECESSOR]->(dd {objectState:'DEPLOYED'})"
                                + " CALL cisco.entity.populate(cc, -1) YIELD nodes AS c, rels AS r1"
                                + " CALL cisco.entity.populate(dd, -1) YIELD nodes AS d, rels AS r2"
                                + " RETURN c,r1,d,r2;";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        // queryResults() yields raw row maps, which are reshaped below.
        final Iterable<Map<String, Object>> results
            = template.query(query, Collections.EMPTY_MAP).queryResults();
        // Each output row keeps only the root nodes of the two populated lists, under "c" and "d".
        // The relationship columns r1 and r2 are dropped.
        List<Map<String, Object>> fixedResults = new ArrayList<>();
        for (Map<String, Object> result: results) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            List<Object> cResult = (List) result.get("c");
            Map<String, Object> fixedResult = new HashMap<>();
            // The first element of the populated list is taken as the DEPLOYING root itself.
            fixedResult.put("c", cResult.get(0));
            @SuppressWarnings("unchecked")
            List<Object> dResult = (List) result.get("d");
            // When there is no DEPLOYED predecessor the "d" key is left out, not set to null.
            // Consumers should treat a missing "d" as a new object.
            if (null != dResult && !dResult.isEmpty()) {
                fixedResult.put("d", dResult.get(0));
            }
            fixedResults.add(fixedResult);
        }
        // The rows are copied into a list, so the result can be iterated more than once.
        return fixedResults;
    }

    private Iterable<ConfigEntity> getAllDeployingOrDeployed(Class<? extends ConfigEntity>[] skipEntitiesList) {
        // This picks DEPLOYING objects and DEPLOYED objects, but drops any node with a PREDECESSOR
        // link in either direction to a DEPLOYING node. So a DEPLOYED object is not returned
        // alongside the DEPLOYING version that replaces it.
        String neo4jQuery = "MATCH (dd:%s) "
            + "WHERE (dd.objectState = 'DEPLOYING' OR dd.objectState = 'DEPLOYED') "
            + "AND NOT (dd)<-[:PREDECESSOR]->({objectState:'DEPLOYING'}) ";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        // The label text fills the single %s in MATCH (dd:%s). Skip clauses are added only after
        // this.
        neo4jQuery = String.format(neo4jQuery, queryLabels);
        if (null != skipEntitiesList) {
            for (int i = 0; i < skipEntitiesList.length; i++) {
                // One " AND (NOT(dd:Label))" is added per skipped class, using the simple class
                // name as the label. An empty array adds nothing.
                neo4jQuery = neo4jQuery + String.format(ADDITIONAL_WHERE_CLAUSE, skipEntitiesList[i].getSimpleName());
            }
        }
        // The populate call comes after every WHERE condition, so all NOT(dd:Label) filters apply
        // before nodes are loaded.
        neo4jQuery = neo4jQuery + RETURN_CLAUSE;
        // An empty parameter map is enough, because the labels and skipped classes are written
        // straight into the text.
        final Result result = template.query(neo4jQuery, Collections.EMPTY_MAP);
        List<ConfigEntity> deployingOrDeployedObjects = new ArrayList<>();
        for(Map<String, Object> row : result) {
            @SuppressWarnings("unchecked")
            List<ConfigEntity> nodes = (List<ConfigEntity>) row.get("d");
            // populate can yield an empty node list for a row. Such rows are skipped, and only the
            // first node, the root, is kept.
            if (!nodes.isEmpty()) { // doesn't change anything, but prevent an exception
                deployingOrDeployedObjects.add(nodes.get(0));
            }
        }
        return deployingOrDeployedObjects;
    }

    /**
     * Both public uuid getters share getDeployingOrDeployedUuids and differ only in the state
     * flag: false selects DEPLOYED here, true selects DEPLOYING below.
     */
    @Override
    public Set<String> getAllDeployedUuids(Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedUuids(false, skipEntitiesList);
    }

    @Override
    public Set<String> getAllDeployingUuids(Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedUuids(true, skipEntitiesList);
    }

    /**
     * Returns internal node ids, not uuids, of DEPLOYING configuration nodes, optionally without
     * some concrete types.
     */
    @Override
    public Set<Long> getAllDeployingNodeIds(Set<Class<? extends ConfigEntity>> skipEntitiesList) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String objectState = ObjectState.DEPLOYING.toString();
        // The state is written into the text. Only the skip labels travel as a parameter.
        String neo4jQuery = String.format(GET_ALL_UUIDS_QUERY_BY_STATE_FMT, queryLabels, objectState);

        Map<String, Object> parameterMap = new HashMap<>(1);
        if (null != skipEntitiesList) {
            // The labels are passed as a parameter and not written into the query text. A null set
            // leaves the WHERE clause out entirely, while an empty set adds a filter that matches
            // every type.
            List<String> skipLabels = skipEntitiesList.stream()
                .map(Class::getSimpleName).collect(Collectors.toList());
            // The exclusion has to be appended before the RETURN so it stays part of the WHERE.
            neo4jQuery = neo4jQuery + GET_ALL_UUIDS_QUERY_EXCLUDE;
            parameterMap.put("skipLabels", skipLabels);
        }
        neo4jQuery = neo4jQuery + GET_ALL_NODE_IDS_RETURN;
        final Iterable<Long> deployingNodeIds = template.query(Long.class, neo4jQuery, parameterMap);
        // The ids are collected into a HashSet, so duplicates collapse and order is not kept.
        return Sets.newHashSet(deployingNodeIds);
    }

    @Override
    public  Set<Long> getAllLatestStateNodeIds(Set<Class<? extends ConfigEntity>> entitiesToSkip) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        // The latest state means no successor points at the node, and the node is not itself a
        // deletion marker.
        Set<String> filterConditions = Sets.newHashSet(LATEST_OBJ_STATE_CONDITION);
        Map<String, Object> parameterMap = new HashMap<>(1);
        // Null and empty sets are treated the same here: no type filter is added. This differs
        // from getAllDeployingNodeIds.
        if (CollectionUtils.isNotEmpty(entitiesToSkip)) {
            // getSkipEntitiesCondition also puts "skipLabels" into parameterMap as a side effect.
            // With {SubInterface} the query becomes MATCH (n:labels) WHERE (latest condition) AND
            // (NOT n.concreteType IN {skipLabels}) RETURN ID(n). The two conditions may come in
            // either order, since they sit in a HashSet, and that does not change the result of
            // AND.
            filterConditions.add(getSkipEntitiesCondition(entitiesToSkip, parameterMap));
        }
        // Each condition is wrapped in parentheses and joined with AND. The set must not be empty,
        // or only " WHERE " would be left.
        String neo4jQuery = String.format(GET_ALL_UUIDS_QUERY_FMT_NO_STATE, queryLabels)
                + getWhereClause(filterConditions) + GET_ALL_NODE_IDS_RETURN;
        final Iterable<Long> nodeIds = template.query(Long.class, neo4jQuery, parameterMap);
        return Sets.newHashSet(nodeIds);
    }

    /**
     * Returns the concreteType filter and stores the simple class names under "skipLabels". For a
     * null set it returns "" and adds no parameter.
     */
    private static String getSkipEntitiesCondition(final Set<Class<? extends ConfigEntity>> skipEntitiesList,
                                                   final Map<String, Object> parameterMap) {
        String queryToReturn = "";
        if (null != skipEntitiesList) {
            List<String> skipLabels = skipEntitiesList.stream()
                .map(Class::getSimpleName).collect(Collectors.toList());
            queryToReturn = FILTER_BY_TYPE_CONDITION;
            parameterMap.put("skipLabels", skipLabels);
        }
        return queryToReturn;
    }

    /**
     * Shared by the deployed and deploying uuid getters. The state is written into the query text,
     * and the skip labels are passed as a parameter.
     */
    private Set<String> getDeployingOrDeployedUuids(boolean isForDeploying,
                                                    Class<? extends ConfigEntity>[] skipEntitiesList) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String objectState = isForDeploying ? ObjectState.DEPLOYING.toString() : ObjectState.DEPLOYED.toString();
        String neo4jQuery = String.format(GET_ALL_UUIDS_QUERY_BY_STATE_FMT, queryLabels, objectState);
        Map<String, Object> parameterMap = new HashMap<>(1);
        List<String> skipLabels = null;
        // A null array means no exclusion. An empty array still adds the WHERE clause with an
        // empty label list.
        if (null != skipEntitiesList) {
            skipLabels = new ArrayList<>(skipEntitiesList.length);
            for (int i = 0; i < skipEntitiesList.length; i++) {
                skipLabels.add(skipEntitiesList[i].getSimpleName());
            }
            neo4jQuery = neo4jQuery + GET_ALL_UUIDS_QUERY_EXCLUDE;
            parameterMap.put("skipLabels", skipLabels);
        }
        neo4jQuery = neo4jQuery + GET_ALL_UUIDS_QUERY_RETURN;
        // The single column u maps straight to strings.
        final Iterable<String> deployedUuids = template.query(String.class, neo4jQuery, parameterMap);
        // A HashSet, so order is not kept and duplicate uuids collapse.
        Set<String> uuidSet = Sets.newHashSet(deployedUuids);
        return uuidSet;
    }

    @Override
    public Iterator<Map<String, Object>> getInfoOnObjectsOfType(final Class<? extends ConfigEntity> entityClass) {
        String queryTemplate = "MATCH (n:%s) "
                                + "WHERE (n.objectState='DEPLOYING') "
                                + "OR (n.objectState='DEPLOYED' "
                                + "AND NOT ((n)<-[:PREDECESSOR]-({objectState:'DEPLOYING'}))) "
                                + "RETURN n.uuid as uuid, ID(n) as nodeId, n.objectState as objectState, n;";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String query = String.format(queryTemplate, queryLabels);
        // The caller consumes the returned iterator. Each row has the keys uuid, nodeId,
        // objectState and n.
        final Result result = template.query(query, Collections.EMPTY_MAP);
        final Map<String, ConfigEntity> entities = new HashMap<>();
        return result.iterator();
    }

    /**
     * Both public node getters always sort by uuid, so repeated SKIP and LIMIT calls page through
     * the same order.
     */
    @Override
    public List<ConfigEntity> getDeployedNodes(Long skip, Long limit, Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedNodes(skip, limit, false, true, skipEntitiesList);
    }

    @Override
    public List<ConfigEntity> getDeployingNodes(Long skip, Long limit, Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getDeployingOrDeployedNodes(skip, limit, true, true, skipEntitiesList);
    }

    /**
     * Builds one page of DEPLOYING or DEPLOYED nodes. The parts go in this order: MATCH, optional
     * type filter, populate and RETURN, ORDER BY, SKIP, LIMIT. Cypher needs ORDER BY before SKIP
     * and LIMIT.
     */
    private List<ConfigEntity> getDeployingOrDeployedNodes(Long skip, Long limit, boolean isForDeploying,
                                                           boolean sortByUuid,
                                                           Class<? extends ConfigEntity>[] skipEntitiesList) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String objectState = isForDeploying ? ObjectState.DEPLOYING.toString()
                : ObjectState.DEPLOYED.toString();
        String neo4jQuery = String.format(GET_ALL_UUIDS_QUERY_BY_STATE_FMT, queryLabels, objectState);

        Map<String, Object> parameterMap = new HashMap<>(1);
        List<String> skipLabels = null;
        if (null != skipEntitiesList) {
            skipLabels = new ArrayList<>(skipEntitiesList.length);
            for (int i = 0; i < skipEntitiesList.length; i++) {
                skipLabels.add(skipEntitiesList[i].getSimpleName());
            }
            neo4jQuery = neo4jQuery + GET_ALL_UUIDS_QUERY_EXCLUDE;
            parameterMap.put("skipLabels", skipLabels);
        }
        // With skip 600 and limit 300 the tail reads "RETURN nodes, rels, n ORDER BY n.uuid SKIP
        // 600 LIMIT 300", which is the third page of 300.
        neo4jQuery = neo4jQuery + CALL_POPULATOR_CLAUSE;
        // Ordering by uuid gives SKIP/LIMIT paging a stable order between calls.
        if (sortByUuid) {
            neo4jQuery = neo4jQuery +  ORDER_BY_UUID_CLAUSE;
        }
        // Null or non-positive skip and limit values are left out. So a limit of 0 means no limit,
        // not zero rows.
        if (null != skip && skip > 0L) {
            neo4jQuery = neo4jQuery + String.format(SKIP_CLAUSE, skip);
        }
        if (null != limit && limit > 0L) {
            neo4jQuery = neo4jQuery + String.format(LIMIT_CLAUSE, limit);
        }
        final Result result = template.query(neo4jQuery, parameterMap);
        List<ConfigEntity> newList = new ArrayList<>();
        for(Map<String, Object> row : result) {
                // Only the "n" column is kept. The populated nodes and relationships in the other
                // columns are not added to the list.
                newList.add((ConfigEntity) row.get("n"));
        }
        return newList;
    }

    /**
     * These three lookups are passed straight to configurationEntityRepository with the caller's
     * param. This class adds no lock or transaction annotation to them.
     */
    @Override
    public <T extends ConfigEntity> T getObjById(Class<T> entityClass, Long objId, RepositoryParam param) {
        return configurationEntityRepository.getObjById(entityClass, objId, param);
    }

    @Override
    public <T extends ConfigEntity> T getDeployedObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
        return configurationEntityRepository.getDeployedObjectByUuid(entityClass, uuid, param);
    }

    @Override
    public <T extends ConfigEntity> T getDeployingObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam param) {
        return configurationEntityRepository.getDeployingObjectByUuid(entityClass, uuid, param);
    }

    @Override
    public <T extends ConfigEntity> List<T> getAllDeployingEntitiesOfType(final Class<? extends T> entityType) {
        String query
            = String.format("MATCH (n:%s {objectState:'%s'})" +  CALL_POPULATOR_CLAUSE,
                entityType.getSimpleName(), ObjectState.DEPLOYING.name());
        final Result result = template.query(query, Collections.EMPTY_MAP);
        List<T> deployingEntities = new ArrayList<>();
        result.forEach((Map<String, Object> row) -> deployingEntities.add((T) row.get("n")));
        return deployingEntities;
    }

    @Override
    public <T extends ContainerObject> List<T> getAllDeployingContainerObjects(Class<T> containerClz, RepositoryParam param) {
        String queryTemplate = "MATCH (n:%s) "
                                + "WHERE (n.objectState='DEPLOYING')"
                                + "CALL cisco.entity.populate(n, {depth}) "
                                + "YIELD nodes, rels "
                                + "RETURN n, nodes, rels;";
        // Only the simple class name is used as the label here, not the label set from
        // neo4jLabelsProvider.
        String query = String.format(queryTemplate, containerClz.getSimpleName());
        return getContainerObjects(param, query);
    }

    @Override
    public <T extends ContainerObject> List<T> getAllDeployingOrDeployedContainerObjects(Class<T> containerClz, RepositoryParam param) {
        String queryTemplate = "MATCH (n:%s) "
                                + "WHERE (n.objectState='DEPLOYING') "
                                + "OR (n.objectState='DEPLOYED' AND NOT ((n)<-[:PREDECESSOR]-({objectState:'DEPLOYING'}))) "
                                + "CALL cisco.entity.populate(n, {depth}) "
                                + "YIELD nodes, rels "
                                + "RETURN n, nodes, rels;";
        String query = String.format(queryTemplate, containerClz.getSimpleName());
        return getContainerObjects(param, query);
    }

    /**
     * The shared runner for both container queries. param must not be null, because its reference
     * levels give the {depth} parameter.
     */
    private <T extends ContainerObject> List<T> getContainerObjects(RepositoryParam param, String query) {
        Map<String, Object> params = new HashMap<>();
        // The populate depth comes from the caller's reference levels, passed as the {depth}
        // parameter.
        params.put("depth", param.getNumRefLevels());
        final Result result = template.query(query, params);
        List<T> deployingContainerObjects = new ArrayList<>();
        // Each row's "n" is cast to T without a check.
        result.forEach((Map<String, Object> row) -> deployingContainerObjects.add((T) row.get("n")));
        return deployingContainerObjects;
    }

    private Iterable<ConfigEntity> getAllCommittedWithDeploying() {
        String queryTemplate = "MATCH (c:%s {objectState:'COMMITTED'})"
                                + " WHERE ((c)-[:PREDECESSOR]->({objectState:'DEPLOYING'})) "
                                + "CALL cisco.entity.populate(c, 1) YIELD nodes, rels RETURN c, nodes, rels;";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        final Result result = template.query(query, Collections.EMPTY_MAP);
        List<ConfigEntity> newList = new ArrayList<>();
        for(Map<String, Object> row : result) {
                newList.add((ConfigEntity) row.get("c"));
        }
        return newList;
    }


    @Override
    @Transactional
    public List<ConfigEntity> getHydratedObjectsByIds(Iterable<Long> objIds, RepositoryParam param) {
        String queryTemplate = "MATCH (n:%s) "
                                + "WHERE ID(n) IN {objids} "
                                + "CALL cisco.entity.populate(n, {depth}) "
                                + "YIELD nodes, rels "
                                + "RETURN n, nodes, rels;";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        String query = String.format(queryTemplate, queryLabels);
        Map<String, Object> queryMap = new HashMap<>(2);
        queryMap.put("depth", param.getNumRefLevels());
        // The id collection goes in as a parameter, so the query text does not depend on how many
        // ids there are.
        queryMap.put("objids", objIds);
        final Result result = template.query(query, queryMap);
        List<ConfigEntity> newList = new ArrayList<>();
        for(Map<String, Object> row : result) {
                // Only the root "n" of each row is collected.
                newList.add((ConfigEntity) row.get("n"));
        }
        return newList;
    }

    @Override
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public Iterable<Map<String, Object>> getAllObjectsForDeltaDeployment() {
        return getAllDeployingAndDeployed();
    }

    @Override
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public Iterable<ConfigEntity> getAllObjectsForFullDeployment(Class<? extends ConfigEntity>[] skipEntitiesList) {
        return getAllDeployingOrDeployed(skipEntitiesList);
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeployment() {
        final RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        DeployedConfigChecksum checksum = deployedConfigChecksumRepository
                .getObjectByUuid(DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);
        if (checksum != null) {
            checksum.setUpdatedFrom(DeployedConfigChecksumType.DEPLOYED_LOCALLY);
            deployedConfigChecksumRepository.update(DeployedConfigChecksum.class, checksum, param);
        }
        // null is the same value the two-argument overload passes on for a null set.
        int affectedCount = super.markObjectsForDeployment(null);
        initCliAndSnortTablesForDeployment();
        return affectedCount;
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeployment(Set<Class<? extends ConfigEntity>> objectsToDeploy,
                                        boolean skipDeployedConfigChecksum) {
        // When skipped, the checksum node is neither marked as deployed locally nor added to the
        // types to deploy.
        if (!skipDeployedConfigChecksum) {
            // Each marking method builds its own INTERNAL param, so the checksum lookup is always
            // made as an internal request.
            final RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
            DeployedConfigChecksum checksum = deployedConfigChecksumRepository
                    .getObjectByUuid(DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);
            if (checksum != null) {
                checksum.setUpdatedFrom(DeployedConfigChecksumType.DEPLOYED_LOCALLY);
                deployedConfigChecksumRepository.update(DeployedConfigChecksum.class, checksum, param);
            }
            // With a null set nothing is added, and null is passed through to the base class as it
            // is. The set must be mutable, because the checksum type is added to the caller's own
            // set.
            if (null != objectsToDeploy) {
                objectsToDeploy.add(DeployedConfigChecksum.class);
            }
        }
        // When skipped, the caller's set reaches the base class unchanged, with no checksum type
        // added.
        int affectedCount = super.markObjectsForDeployment(objectsToDeploy);
        // The handlers' tables are initialised after base marking, whether or not the checksum was
        // skipped.
        initCliAndSnortTablesForDeployment();
        return affectedCount;
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeployment(Set<Class<? extends ConfigEntity>> objectsToDeploy) {
        // The two-argument overload already initialises the deployment state tables, and this line
        // initialises them again. With this overload the checksum is always touched, and
        // DeployedConfigChecksum is added to a non-null set.
        int affectedCount = markObjectsForDeployment(objectsToDeploy, false);
        initCliAndSnortTablesForDeployment();
        return affectedCount;
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeploymentCompleted() {
        Integer totalCount = 0;
        // Starting at the batch size forces the first call to run, which makes the loop act as a
        // do-while.
        Integer affectedCount = batchQueryEntitiesSize;
        // Batches repeat only while a full batch of batchQueryEntitiesSize comes back. With 300,
        // runs of 300, 300 and 120 stop after the third call and total 720. A run of exactly 300
        // followed by 0 stops after a fourth call. The loop stops on any count other than the
        // batch size, so a size of 0 or below would end it at the first count that differs.
        while (affectedCount.intValue() == batchQueryEntitiesSize) {
            affectedCount = super.markObjectsForDeploymentCompleted(batchQueryEntitiesSize);
            // totalCount adds up the counts of every batch, including the last, partial one.
            totalCount += affectedCount;
        }
        // The session is cleared after all batches, so later reads do not see entities cached in
        // their pre-completion state.
        template.cleanUpEntitiesAndClearSession(new IdEntity() {});
        // The handlers clean up their tables only after every batch has been marked completed and
        // the session has been cleared.
        cleanUpCliAndSnortTablesAfterDeployment();
        return totalCount;
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public int markObjectsForDeploymentAborted() {
        Integer totalCount = 0;
        Integer affectedCount = batchQueryEntitiesSize;
        // This uses the same full-batch rule as markObjectsForDeploymentCompleted. With 300, runs
        // of 300 and 45 stop after the second call and total 345.
        while (affectedCount.intValue() == batchQueryEntitiesSize) {
            // Each call asks the base class to abort at most one batch.
            affectedCount = super.markObjectsForDeploymentAborted(batchQueryEntitiesSize);
            totalCount += affectedCount;
        }
        // The abandoned checksum is cleaned up after all batches have been aborted and before the
        // session is cleared.
        deployedConfigChecksumRepository.cleanupAbandonedChecksum();
        template.cleanUpEntitiesAndClearSession(new IdEntity() {});
        // Abort removes the handlers' deploying-state tables, while completion runs their
        // post-deployment cleanup.
        removeCliAndSnortDeployingStateTables();
        return totalCount;
    }

    @Override
    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public DeploymentInfo getDeploymentInfo() {
        final RepositoryParam param = new RepositoryParam().userName("");
        return managementEntityRepository.getObjectByUuid(
            DeploymentInfo.class, "00000002-0000-0000-0000-000000000001", param);
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public DeploymentInfo updateDeploymentInfo(final DeploymentInfo deploymentInfo) {
        final RepositoryParam param = new RepositoryParam().userName("");
        // A wrong uuid is only logged. It is then overwritten, so the update always targets the
        // single DeploymentInfo node.
        if (!"00000002-0000-0000-0000-000000000001".equals(deploymentInfo.getUuid())) {
            logger.error("Attempting to update the DeploymentInfo using a wrong uuid:" + deploymentInfo.getUuid());
        }
        // ensure the uuid's not being messed with
        deploymentInfo.setUuid("00000002-0000-0000-0000-000000000001");
        // The management repository writes the entity with the empty-user param and returns the
        // updated DeploymentInfo.
        return managementEntityRepository.update(DeploymentInfo.class, deploymentInfo, param);
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public DeploymentInfo createDeploymentInfo(final DeploymentInfo deploymentInfo) {
        // This param is flagged INTERNAL as well as having an empty user name, so the existence
        // check and the create are both internal requests.
        final RepositoryParam param = new RepositoryParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        DeploymentInfo existingInstance = managementEntityRepository.getObjectByUuid(DeploymentInfo.class,
                "00000002-0000-0000-0000-000000000001", param);
        // A second create returns the existing node and does not fail.
        if (null != existingInstance) {
            logger.error("Deployment info object already present in the DB:" + existingInstance.getNodeId());
            return existingInstance;
        }
        // Any uuid the caller supplied is replaced before the create, so the single fixed-uuid
        // node is the only one this method can create.
        deploymentInfo.setUuid("00000002-0000-0000-0000-000000000001");
        logger.info("Created Deployment info");
        return managementEntityRepository.create(DeploymentInfo.class, deploymentInfo, param);
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings({"unchecked", "rawtypes"})
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Boolean areAnyObjectsOfTypeDependentOnNodeIds(final Collection<Class> entityClasses,
                                                         final Collection<Long> nodeIdsDeploying) {
        // DISTINCT leaves at most one true row and one false row, so the loop below reads no more
        // than two values.
        final String queryTemplate = "MATCH (n:%s) "
            + "WHERE (NOT (ID(n) IN {nodeIds})) "
            + "AND (NOT (n)<-[:PREDECESSOR]-()) "
            + "AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()) "
            + "AND ANY(y IN LABELS(n) WHERE y IN {topClasses}) "
            + "CALL cisco.dependencies.incoming.checkIfDependentOnNodes(n, {nodeIds}) YIELD value "
            + " RETURN DISTINCT(value) AS r";
        final String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(ConfigEntity.class);
        final String query = String.format(queryTemplate, queryLabels);
        final Map<String, Object> queryMap = new HashMap<>(2);
        // The classes are matched against node labels by simple name through {topClasses}, so
        // classes in different packages with the same simple name cannot be told apart.
        final List<String> classNames = new ArrayList<>(entityClasses.size());
        for (Class<?> entityClass : entityClasses) {
            classNames.add(entityClass.getSimpleName());
        }
        // The same {nodeIds} parameter excludes those nodes from the match and is also passed to
        // the dependency procedure.
        queryMap.put("nodeIds", nodeIdsDeploying);
        queryMap.put("topClasses", classNames);
        final Result result = template.query(query, queryMap);
        for(Map<String, Object> row : result) {
            // A single true row is enough. A null value in "r" would fail when unboxed.
            final Boolean foundDependent = (Boolean) row.get("r");
            if (foundDependent) {
                return Boolean.TRUE;
            }
        }
        // FALSE is returned both when no candidate node exists and when every row is false.
        return Boolean.FALSE;
    }

    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    protected <T extends ConfigEntity> void redirectPredecessorFrom(final Class<T> entityClass, final T moveFrom, final T moveTo) {
        String relRefactorQry = "MATCH (n)-[b:PREDECESSOR]->(moveFrom), (moveTo)"
            + " WHERE ID(moveFrom) = {moveFromId} AND ID(moveTo) = {moveToId}"
            + " CALL relations.redirect.to(b, moveTo)"
            + " YIELD output RETURN output, moveTo  ";
        Map<String, Object> paramMap = new HashMap<>(1);
        // Both entities must already be saved, because their node ids fill the parameters.
        paramMap.put("moveFromId", moveFrom.getNodeId());
        paramMap.put("moveToId", moveTo.getNodeId());
        // The query result is not read. Only the redirection it performs matters here.
        template.query(relRefactorQry, paramMap);
        // The session is cleared after the relationships are redirected, so cached entities do not
        // keep the old PREDECESSOR links.
        template.clear();
    }

    /**
     * resets the HAConfiguration
     *
     * @return the blank DEPLOYED HAConfiguration, or null if no reset was done
     */
    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public HAConfiguration resetHAConfiguration() {
        final RepositoryParam param = new RepositoryParam().userName("");
        // The HA configuration is looked up by a fixed uuid, with an empty user name.
        final HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(
                HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);

        if (haConfig == null) {
            logger.error("HA config is null, cannot execute post deployment reset");
            return null;
        }
        // The reset runs only for a DEPLOYED HA configuration. Otherwise null is returned and
        // nothing changes.
        if (!ObjectState.DEPLOYED.equals(haConfig.getObjectState())) {
            logger.error("HA config is not DEPLOYED, will not execute post deployment reset");
            return null;
        }

        // The old node is deleted before the replacement with the same uuid is saved.
        template.delete(haConfig);

        // The new node keeps the old uuid, name and version but none of the other settings, so the
        // HA configuration is left blank.
        HAConfiguration blankHAConfig = new HAConfiguration();
        blankHAConfig.setUuid("76ha83ga-c872-11f2-8be8-8e45bb1943c0");
        blankHAConfig.setName(haConfig.getName());
        blankHAConfig.setObjectState(ObjectState.DEPLOYED);
        blankHAConfig.setVersion(haConfig.getVersion());
        // The blank entity is saved through the template directly, so it is created in DEPLOYED
        // state without passing through the marking flow.
        template.save(blankHAConfig);

        return blankHAConfig;
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public void disableInterfaces(Set<String> hardwareNamesToNotDisable) {
        final RepositoryParam param = new RepositoryParam().userName("");
        // Every InterfaceBase entity is loaded with an empty user name. A null list or an empty
        // entity list takes the error branch and nothing is disabled.
        EntityList<InterfaceBase> intfBaseEntityList = configurationEntityRepository.getAll(InterfaceBase.class, param);
        // Interfaces listed by hardware name and management interfaces keep their enabled state.
        if (intfBaseEntityList != null && intfBaseEntityList.getEntities() != null && !intfBaseEntityList.getEntities().isEmpty()) {
            // Already-disabled interfaces are dropped first, so only interfaces that actually
            // change are saved. hardwareNamesToNotDisable must not be null once an enabled
            // interface reaches the second filter.
            intfBaseEntityList.getEntities().stream()
                .filter(InterfaceBase::isEnabled)
                .filter(intf -> !hardwareNamesToNotDisable.contains(intf.getHardwareName()))
                .filter(intf -> !intf.isManagementInterface())
                .forEach(intf -> {
                    // The flag is cleared on the loaded entity before saving, so both save paths
                    // below write enabled=false.
                    intf.setEnabled(false);
                    // A SubInterface is saved through its container. On failure the error is
                    // logged and the other interfaces are still processed.
                    if (intf instanceof SubInterface) {
                        try {
                            final String containerUuid = containerEntityRepository.getContainerObjectUuid(
                                    SubInterface.class, intf.getUuid(), param);
                            containerEntityRepository.updateContained(SubInterface.class, containerUuid,
                                    (SubInterface) intf, null, param);
                        } catch (NGFWApplicationException e) {
                            logger.error("exception when updating sub-interface: " + intf.getHardwareName(), e);
                        }
                    } else {
                        // Non-sub interfaces are saved through the configuration repository with
                        // the InterfaceBase class.
                        configurationEntityRepository.update(InterfaceBase.class, intf, param);
                    }
                });
        } else {
            logger.error("no InterfaceBase to clear");
        }
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public void migrateToStandbyAddresses(List<AddressableNetworkInterface> interfaces, Set<String> bgiMemberIds, Set<String> ecMemberIds, Set<String> requiredForStandbyIds, final RepositoryParam param) {
        logger.info("updating interfaces to use their standby ip address");
        for (AddressableNetworkInterface intf : interfaces) {
            // Only interfaces that are required for standby and belong to neither member set are
            // changed. Interfaces are saved only when an IPv4 or IPv6 address was actually
            // replaced.
            if (!bgiMemberIds.contains(intf.getUuid()) && !ecMemberIds.contains(intf.getUuid()) && requiredForStandbyIds.contains(intf.getUuid())) {
                // The IPv4 and IPv6 calls are on separate lines and both always run, so both
                // address families are handled even when IPv4 has already changed.
                final boolean updatedIpv4 = HaBreakUtils.deleteAddressAndUseStandby(intf.getIpv4());
                final boolean updatedIpv6 = HaBreakUtils.deleteAddressAndUseStandby(intf.getIpv6());
                logger.debug("interface: {}, updatedIpv4: {}, updatedIpv6: {}", intf.getHardwareName(), updatedIpv4, updatedIpv6);
                if (updatedIpv4 || updatedIpv6) {
                    if (intf instanceof SubInterface) {
                        try {
                            final String containerUuid = containerEntityRepository.getContainerObjectUuid(SubInterface.class, intf.getUuid(), param);
                            containerEntityRepository.updateContained(SubInterface.class, containerUuid, (SubInterface)intf, null, param);
                        } catch (NGFWApplicationException e) {
                            logger.error("exception when updating sub-interface: " + intf.getHardwareName(), e);
                        }
                    } else {
                        // Non-sub interfaces are saved with the AddressableNetworkInterface class
                        // and the caller's param, not an empty-user param.
                        configurationEntityRepository.update(AddressableNetworkInterface.class, intf, param);
                    }
                }
            }
        }
    }

    /**
     * The procedure receives each path from a COMMITTED node to its DEPLOYED predecessor, plus the
     * blacklist and whitelist names. Every node it yields as approvedDelete is detached from all
     * its relationships and deleted.
     */
    private final String redirectIncomingRelsAndRemoveCommitted =
            "MATCH p=(committed:ConfigEntity)-[:PREDECESSOR]->(deployed:ConfigEntity {objectState:'DEPLOYED'}) " +
            "WHERE (committed.objectState = 'COMMITTED') CALL cisco.pendingchanges.discard.redirect(p, {blacklist}, {whitelist}) YIELD srcNode AS approvedDelete DETACH DELETE approvedDelete";

    /**
     * Each COMMITTED node is passed through the filter procedure with the same two lists, and each
     * node it yields is detached and deleted.
     */
    private final String deleteIsolatedCommittedObjects =
            "MATCH (n:ConfigEntity {objectState: 'COMMITTED'}) CALL cisco.pendingchanges.discard.filterNode(n, {blacklist}, {whitelist}) YIELD result DETACH DELETE result";

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public void removeAllObjectsModifiedSinceLastDeployment(final Set<Class> ignoredTypes,
                                                            final Set<Class> includeTypes) {
        // The cached deployment data is dropped and policy and Snort object deployment are
        // disabled before any nodes are deleted.
        cleanDeploymentDataCache();

        final long startTime = System.currentTimeMillis();
        Result result = null;
        // Null type sets become empty lists, so the procedures always receive list parameters and
        // never null.
        final List<String> blacklist = new ArrayList<>();
        final List<String> whitelist = new ArrayList<>();
        if (null != ignoredTypes) {
            ignoredTypes.forEach(type -> blacklist.add(type.getSimpleName()));
        }
        if (null != includeTypes) {
            includeTypes.forEach(type -> whitelist.add(type.getSimpleName()));
        }

        final Map<String, Object> queryParam = new HashMap<>(2);
        queryParam.put("blacklist", blacklist);
        queryParam.put("whitelist", whitelist);

        // The count comes only from Neo4j's query statistics, not from any Java-side tally.
        int numDeleted = 0;
        // The first query redirects incoming relationships from each COMMITTED node to its
        // DEPLOYED predecessor and then deletes the node. The second query removes COMMITTED nodes
        // that have no such predecessor. The order matters: the second query only finds what the
        // first left behind.
        result = template.query(redirectIncomingRelsAndRemoveCommitted, queryParam);
        // The node count combines the statistics of both queries. A null result adds nothing.
        if (null != result) {
            numDeleted += result.queryStatistics().getNodesDeleted();
        }

        result = template.query(deleteIsolatedCommittedObjects, queryParam);
        if (null != result) {
            numDeleted += result.queryStatistics().getNodesDeleted();
        }

        // The handlers' discard cleanup runs only after both delete queries have finished.
        cleanUpCliAndSnortTablesOnDiscard();

        // The elapsed time covers the cache clearing, both queries and the handler cleanup.
        logger.info("Discarding {} nodes took {} ms", numDeleted, System.currentTimeMillis() - startTime);
    }

    /**
     * %s takes either an empty string or a type group ending in "AND", placed just before the
     * state test. OPTIONAL MATCH keeps COMMITTED nodes that have no DEPLOYED predecessor, with
     * deployed and pred as null.
     */
    private final String getCommittedForSync = "MATCH (committed:ConfigEntity) WHERE %s (committed.objectState = 'COMMITTED') " +
            "OPTIONAL MATCH (committed)-[pred:PREDECESSOR]->(deployed:ConfigEntity {objectState:'DEPLOYED'}) " +
            "CALL cisco.entity.populate(committed, 3) YIELD nodes as committedNodes, rels as committedRels " +
            "RETURN committed, deployed, pred";

    @Override
    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Map<ConfigEntity, ActionType> getSyncedObjectsModifiedSinceLastDeployment(final Set<Class> filterTypes) {
        final Map<ConfigEntity, ActionType> syncMap = new HashMap<>();

        final StringBuilder filterLabels = new StringBuilder();
        // A null or empty set adds no filter. The WHERE clause then reads "WHERE
        // (committed.objectState = 'COMMITTED')".
        if (null != filterTypes && !filterTypes.isEmpty()) {
            filterLabels.append("(");
            // convert class list into a string list of entity labels
            final List<List<String>> filterTypesList = new ArrayList<>(1);
            final List<String> typeList = new ArrayList<>(filterTypes.size());
            for (Class clz : filterTypes) {
                typeList.add(clz.getSimpleName());
            }
            filterTypesList.add(typeList);
            filterLabels.append(DeploymentRepositoryUtils.getComposedFilterQueryStringBasedOnEntityTypes(filterTypesList));
            // The composed filter ends with "AND ". That trailing part is cut off, and the group
            // is closed with " ) AND", so the state condition that follows chains onto it.
            int indexOfLastAnd = filterLabels.lastIndexOf("AND ");
            filterLabels.delete(indexOfLastAnd, filterLabels.length());
            filterLabels.append(" ) AND");
        }

        // No parameters are needed, because the type labels are written into the query text.
        final Result result = template.query(String.format(getCommittedForSync, filterLabels), new HashMap<>());
        if(null != result) {
            for(Map<String, Object> row : result) {
                final ConfigEntity committed = (ConfigEntity) row.get("committed");
                final ConfigEntity deployed = (ConfigEntity) row.get("deployed");
                final ConfigEntity entityToSync;
                final ActionType actionToDo;
                // With no DEPLOYED predecessor, the object was newly created, so sync deletes it.
                // Otherwise the DEPLOYED copy is restored with the reverse of the predecessor
                // action.
                if (null == deployed) {
                    // action is to delete the modified object
                    entityToSync = committed;
                    actionToDo = ActionType.DEL;
                } else {
                    // determine what the change is
                    entityToSync = deployed;
                    // pred comes from the same OPTIONAL MATCH as deployed, so it is present
                    // whenever deployed is.
                    final Predecessor predecessor = (Predecessor) row.get("pred");
                    switch (predecessor.getAction()) {
                        case DEL:
                        case DEL_CONTAINED:
                            // deleted object must be created
                            actionToDo = ActionType.CREATE;
                            break;
                        case EDIT:
                        case EDIT_CONTAINED:
                            // altered object must be edited
                            actionToDo = ActionType.EDIT;
                            break;
                        // Actions other than delete or edit are logged and left out of the map.
                        default:
                            actionToDo = null;
                            logger.warn("predecessor with no action??? " + predecessor.toString());
                    }
                }
                if (actionToDo != null) {
                    // The map is keyed by entity, so a later row with an equal key replaces the
                    // earlier action.
                    syncMap.put(entityToSync, actionToDo);
                }
            }
        }
        return syncMap;
    }

    @Override
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Collection<? extends IdEntity> getAllDeployedConfigEntitiesOrderedByType(Set<Class> ignoredTypes,
                                                                                    long skip,
                                                                                    long limit,
                                                                                    RepositoryParam param) {
        final StringBuilder queryBuilder = prepareBaseQueryForDeployedEntities(ignoredTypes, "ConfigEntity");
        final Iterable<Map<String, Object>> results =
                getResult(skip, limit, param, new HashMap<>(), queryBuilder);
        return transformToDeployedEntities(results);
    }

    @Override
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public List<? extends ContainerObject> getAllDeployedContainersOrderedByType(Set<Class> ignoredTypes,
                                                                                 long skip,
                                                                                 long limit,
                                                                                 RepositoryParam param) {
        StringBuilder queryBuilder = prepareBaseQueryForDeployedEntities(ignoredTypes, "ContainerObject");
        Iterable<Map<String, Object>> results = getResult(skip, limit, param, new HashMap<>(), queryBuilder);
        return transformToDeployedEntities(results);
    }

    /**
     * Reads only the "deployed" column. The populated nodes and relationships returned with it are
     * not collected, and each value is cast to E without a check.
     */
    private <E> List<E> transformToDeployedEntities(final Iterable<Map<String, Object>> results) {
        final String labelDeployed = "deployed";
        final List<E> convertedResults = new ArrayList<>();
        for (Map<String, Object> entityChange : results) {
            convertedResults.add((E) entityChange.get(labelDeployed));
        }
        return convertedResults;
    }

    @SuppressWarnings("unused")
    private StringBuilder prepareBaseQueryForObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes,
                                                                                final Set<Class<? extends ConfigEntity>> ignoredTypes) {
        // committed entities are ordered by uuid, with their deployed predecessor matched optionally
        final StringBuilder queryBuilder = new StringBuilder(String.format("MATCH (committed:ConfigEntity) "
            + "WHERE (%s committed.objectState = 'COMMITTED' %s ) "
            + "OPTIONAL MATCH (committed)-[:PREDECESSOR]->(deployed {objectState:'DEPLOYED'}) ",
            DeploymentRepositoryUtils.getComposedFilterQueryStringBasedOnEntityTypes(entityTypes),
            DeploymentRepositoryUtils.getFullListOfEntitiesToIgnore(ignoredTypes, "committed")))
            .append(" WITH committed, deployed ORDER BY committed.uuid ");
        return queryBuilder;
    }

    /**
     * With ignored types {A, B} and matchNode "deployed", this returns "AND NOT deployed:A AND NOT
     * deployed:B) ". The order of the labels follows the set's iteration order.
     */
    private String getComposedIgnoredTypesQuery(Set<Class> ignoredTypes, String matchNode) {
        // closes the WHERE parenthesis opened by the base query
        if (CollectionUtils.isEmpty(ignoredTypes)) return ") ";
        String ignoredLabels = ignoredTypes.stream().map(Class::getSimpleName)
            .collect(Collectors.joining(String.format(" AND NOT %s:", matchNode)));
        // The joining text supplies every "AND NOT deployed:" after the first one, and the format
        // adds the first, so each label gets its own negation.
        return String.format("AND NOT %s:%s) ", matchNode, ignoredLabels);
    }

    private Iterable<Map<String, Object>> getResult(long skip, long limit, RepositoryParam param,
                                                    Map<String, Object> params, StringBuilder queryBuilder) {
        // Pagination is added after ORDER BY deployed.type, so pages follow type order.
        queryBuilder.append("CALL cisco.entity.populate(deployed, {depth}) ")
            .append("YIELD nodes AS deployedNodes, rels AS deployedRels ")
            .append("RETURN deployed, deployedNodes, deployedRels ")
            .append("ORDER BY deployed.type");
        // apply the pagination
        params.put("depth", param.getNumRefLevels());
        // Pagination is composed after ORDER BY and before the closing semicolon, so it uses the
        // same builder and params as the rest of the query.
        DeploymentRepositoryUtils.composePagination(skip, limit, queryBuilder, params);
        queryBuilder.append(";");
        final Result result = template.query(queryBuilder.toString(), params);
        return result.queryResults();
    }

    /**
     * Opens "WHERE (" and leaves it for getComposedIgnoredTypesQuery to close. With no ignored
     * types and type ConfigEntity this gives "MATCH (deployed:ConfigEntity) WHERE
     * (deployed.objectState = 'DEPLOYED' ) ".
     */
    private StringBuilder prepareBaseQueryForDeployedEntities(final Set<Class> ignoredTypes, String type) {
        /**
         * we should just return the deployed state
         */
        StringBuilder builder = new StringBuilder();
        builder.append("MATCH (deployed:").append(type).append(") ")
            .append("WHERE (")
            .append("deployed.objectState = 'DEPLOYED' ");
        builder.append(getComposedIgnoredTypesQuery(ignoredTypes, "deployed"));
        return builder;
    }

    @Override
    @Transactional
    public <T extends ConfigEntity> Map<String, T> findAllOfTypeWithIncomingRelationshipFromTypesForDeployment(
            final Class<T> entityClass, final List<Class<? extends ConfigEntity>> classesDependent) {
        final String baseQuery = "MATCH (n:%s) " +
                "OPTIONAL MATCH (n)-[:PREDECESSOR]->(o) " +
                "CALL cisco.dependencies.incoming.findDependentsOfType(n, {sourceTypes}) YIELD result " +
                "RETURN result, o";
        final String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        final String relRefactorQry = String.format(baseQuery, queryLabels);
        final Map<String, Object> paramMap = new HashMap<>(1);
        // The dependent classes are passed as simple names in the {sourceTypes} list parameter.
        paramMap.put("sourceTypes", classesDependent.stream().map(x -> x.getSimpleName()).collect(Collectors.toList()));
        final Result r = template.query(relRefactorQry, paramMap);
        Map<String, T> returnMap = new HashMap<>(4);
        if(null != r) {
            for(Map<String, Object> row : r) {
                @SuppressWarnings("unchecked")
                T returnObject = (T) row.get("result");
                if (returnObject == null) {
                    continue;
                }
                // prefer the predecessor when there is one
                @SuppressWarnings("unchecked")
                T optionalEntity = (T) row.get("o");
                if (null != optionalEntity) {
                    returnObject = optionalEntity;
                }
                returnMap.put(returnObject.getUuid(), returnObject);
            }
        }
        return returnMap;
    }

    @Override
    @Transactional
    public <T extends Entity> Iterator<Map<String, Object>> getDeployedObjectsOfTypeForMemcache(Class<T> entityClass, Long skip, Long limit) {
        String queryTemplate = "MATCH (n:%s {objectState: 'DEPLOYED'}) "
                + "RETURN n.name as name, n.uuid as uuid, n.ruleId as ruleId "
                + "ORDER BY ruleId";
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String query = String.format(queryTemplate, queryLabels);
        // Rows are ordered by ruleId for paging. Non-positive or null skip and limit values are
        // left out.
        if (null != skip && skip > 0L) {
            query = query + String.format(SKIP_CLAUSE, skip);
        }
        if (null != limit && limit > 0L) {
            query = query + String.format(LIMIT_CLAUSE, limit);
        }
        // No parameters are passed, because the labels are written into the query text.
        final Result result = template.query(query, new HashMap(0));
        return result.iterator();
    }

    /**
     * For the conditions "A" and "B" this returns " WHERE (A) AND (B)". Callers append it directly
     * after the MATCH.
     */
    private static String getWhereClause(final Collection<String> conditions) {
        return WHERE_CLAUSE
            + conditions.stream()
                .map((s) -> String.format("(%s)", s)).collect(Collectors.joining(" AND "));
    }

    /**
     * Called only from removeAllObjectsModifiedSinceLastDeployment. It drops the cached
     * "deployment-data" entry and turns off both policy deployment and object deployment on the
     * configurator.
     */
    private void cleanDeploymentDataCache() {
        cache.removeKey("deployment-data");
        deploymentConfigurator.disablePolicyDeployment();
        deploymentConfigurator.disableSnortObjectsDeployment();
    }

    /**
     * Runs after each marking method. An exception from one handler stops forEach, so the handlers
     * after it in the list are not initialised.
     */
    private void initCliAndSnortTablesForDeployment() {
        deploymentHandlers.forEach(DeploymentStateTableHandler::initTablesForDeployment);
    }

    /**
     * Called only after every completion batch and the session clear.
     */
    private void cleanUpCliAndSnortTablesAfterDeployment() {
        deploymentHandlers.forEach(DeploymentStateTableHandler::cleanUpTablesAfterDeployment);
    }

    /**
     * Called only after both discard delete queries.
     */
    private void cleanUpCliAndSnortTablesOnDiscard() {
        deploymentHandlers.forEach(DeploymentStateTableHandler::cleanUpTablesOnDiscard);
    }

    /**
     * Called only on abort, after the abandoned checksum cleanup and the session clear.
     */
    private void removeCliAndSnortDeployingStateTables() {
        deploymentHandlers.forEach(DeploymentStateTableHandler::removeDeployingStateTables);
    }
}

/*
 * Imports a configuration snapshot from SQLite into Neo4j on an HA unit by extending the generic
 * importer with HA hooks. Before entities are written, it caches the current HAConfiguration and
 * hands it to the physical and EtherChannel interface HA importers. On a full import it also
 * cancels scheduled job crons, batch-deletes existing IdEntity nodes except skipped classes and
 * preserved node ids, and runs a Perl purge routine. Per-entity sanitize hooks go to a
 * class-specific HA importer when one is registered. After import it clears the session and resets
 * the cached HA configuration, while the Lina/Snort data generation hooks do nothing.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.CloudServicesClasses;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jDeltaImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jFullImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteToNeo4jImporter;
import com.cisco.ngfw.onbox.backend.services.entityimporters.IdEntityImporterBase;
import com.cisco.ngfw.onbox.backend.services.ha.entityimporters.EtherChannelInterfaceHaImporter;
import com.cisco.ngfw.onbox.backend.services.ha.entityimporters.IdEntityHaImporterBase;
import com.cisco.ngfw.onbox.backend.services.ha.entityimporters.PhysicalInterfaceHaImporter;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionCron;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.ngfw.utils.DbEntityNodeScanner;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.google.common.collect.Iterables;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Used by HA for sqlite to Neo4j data migration.
 * Overrides a few of the methods in SqliteToNeo4jImporter class
 */
@Component
@Scope("prototype")
public class HaSqliteToNeo4jImporter extends SqliteToNeo4jImporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(HaSqliteToNeo4jImporter.class);

    private static final String KEY_WHERE = " WHERE ";
    private static final String KEY_AND = " AND ";
    /**
     * The first %s takes the node label and the second takes the filter clause. LIMIT 1000 caps
     * each run, and the returned count c lets the caller repeat the query until nothing is left.
     */
    private static final String DELETE_ALL_QUERY = "MATCH (n:%s) %s WITH n LIMIT 1000 DETACH DELETE n RETURN count(n) AS c";

    @Autowired
    protected NgfwTemplate ngfwTemplate;
    @Autowired
    ProcessTaskHelper processTaskHelper;
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    ManagementEntityRepository managementEntityRepository;
    @Autowired
    JobExecutionRepository jobExecutionRepository;
    @Autowired
    PhysicalInterfaceHaImporter physicalInterfaceHaImporter;
    @Autowired
    EtherChannelInterfaceHaImporter etherChannelInterfaceHaImporter;

    /**
     * Timeout value passed to processTaskHelper.executeWithTimeout for the Perl purge command.
     */
    protected long executePerlTimeout = 120000L;
    /**
     * Set by cacheHAConfiguration and read by deleteModelGraph to preserve the HA configuration
     * node. It is not cleared when no HAConfiguration is found, so it keeps any earlier value and
     * is null on a fresh prototype instance.
     */
    protected HAConfiguration haConfigurationInDb = null;
    @Autowired
    JobHistoryEntityRepository jobHistoryRepository;

    /**
     * Returns the root node id plus every node id the scanner reaches. Nested entities are
     * recorded but never descended into, custom relations are neither recorded nor descended, and
     * nested IdEntities are descended only when scanNestedIdEntities is true. A null entity gives
     * an empty set.
     */
    public static Set<Long> collectAllNodeIds(IdEntity idEntity, boolean scanNestedIdEntities) {
        if (idEntity == null) {
            return new HashSet<>(0);
        }

        Set<Long> nodeIds = new HashSet<> ();
        nodeIds.add(idEntity.getNodeId());

        DbEntityNodeScanner.DbNodeVisitor visitor = new DbEntityNodeScanner.DbNodeVisitor() {
            // from the visitor's point of view, we are going to visit all relations as an
            // instance (ie. no templates) and we don't add nodes that are only templates.
            // So, there is no need going deep on templates.
            @Override
            public boolean isDeepClone() {
                return false;
            }

            @Override
            public DbEntityNodeScanner.VisitNodeResult visitIdEntityNode(IdEntity idEntity, Object directParent, Field fieldOnParent, boolean fieldIsCollection) {
                nodeIds.add(idEntity.getNodeId());
                // The flag in VisitNodeResult decides whether the scanner goes below this node.
                // Passing scanNestedIdEntities through means false records this IdEntity's id but
                // stops there.
                return new DbEntityNodeScanner.VisitNodeResult(scanNestedIdEntities); // if scanNestedIdEntities is false, we don't want
                // to visit any nested node. If true, we will visit any nested nodes of any instance of IdEntity.
            }

            @Override
            public DbEntityNodeScanner.VisitNodeResult visitNestedEntityNode(NestedEntity nestedEntity, Object directParent, Field fieldOnParent, boolean fieldIsCollection) {

                nodeIds.add(nestedEntity.getNodeId());
                // make sure we don't scan further any field under any nested entity
                // so we continue only if this is an Id Entity. This is relevant mostly
                // for templated objects.
                return new DbEntityNodeScanner.VisitNodeResult(false); // false, so we don't visit any node below any nested entity
            }

            @Override
            public DbEntityNodeScanner.VisitNodeResult visitCustomRelationNode(Object customRelation, Field graphIdField, Field startNodeField,
                                                           Field endNodesField, Object directParent, Field fieldOnParent, boolean fieldIsCollection) {
              // Custom relation objects add no ids and stop the scan at that point.
              return new DbEntityNodeScanner.VisitNodeResult(false);
            }
        };

        DbEntityNodeScanner scanner = new DbEntityNodeScanner();

        try {
            scanner.scanIdEntity(idEntity, visitor);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Reflection failures from the scanner are rethrown unchecked, so callers such as
            // deleteModelGraph abort instead of working with a partial id set.
            throw new IllegalStateException (e);
        }

        return nodeIds;
    }

    /**
     * Builds one NOT-label filter per class, using the simple class name as the label, with WHERE
     * before the first and AND before the rest. For example [A, B] gives " WHERE  (NOT (n:A))  AND
     * (NOT (n:B)) ", and an empty list gives "".
     */
    public static String generateSkipClassWhereClause(List<Class> skipClasses) {
        String whereOrAnd = KEY_WHERE;
        StringBuilder skippedClassesWhereClause = new StringBuilder();
        for (Class className : skipClasses) {
            skippedClassesWhereClause.append(whereOrAnd);
            skippedClassesWhereClause.append(String.format(" (NOT (n:%s)) ", className.getSimpleName()));
            whereOrAnd = KEY_AND;
        }
        return skippedClassesWhereClause.toString();
    }

    /**
     * Looks up the HA importer class registered for the entity class and fetches that bean from
     * the application context on every call. Returns null when no HA importer is registered.
     */
    protected IdEntityImporterBase findEntityHaImporter(Class entityClass) {
        Class<? extends IdEntityImporterBase> clz = IdEntityHaImporterBase.getHaImporterClass(entityClass);
        if (clz != null)
            return applicationContext.getBean(clz);
        return null;
    }

    @Override
    protected boolean beforeSanitizeEntity(IdEntity idEntity, SqliteDbHandlerBase.EntityRow entityRow) {
        // With no HA importer for the class the hook returns true. Otherwise the HA importer
        // decides, using the importContext shared with the import writers.
        IdEntityImporterBase haImporter = findEntityHaImporter(idEntity.getClass());
        if (haImporter == null) return true;

        return haImporter.beforeSanitizeEntity(idEntity, importContext);
    }

    @Override
    protected boolean beforeSaveSanitizedEntity(IdEntity sanitizedConfigEntity, SqliteDbHandlerBase.EntityRow entityRow) {
        IdEntityImporterBase haImporter = findEntityHaImporter(sanitizedConfigEntity.getClass());
        if (haImporter == null) return true;

        return haImporter.beforeSaveSanitizedEntity(sanitizedConfigEntity, importContext);
    }

    @Override
    protected void beforeImportEntities(Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport) throws NGFWApplicationException {

        cacheHAConfiguration(isDeltaImport);

        LOGGER.info("Going to call the API to cancel the scheduled tasks in StandBy as part of pre-import before full import begins");
        cancelScheduledTasksInStandby(isDeltaImport);

        deleteModelGraph(isDeltaImport);

        purgeMysqlObjects(isDeltaImport);

        // invoke the callback now
        neo4jImportWriter.beforeImportEntities();
    }

    protected void cacheHAConfiguration(boolean isDeltaImport) {

        // An internal, non-draft read with an empty user name; numRefLevels is -1 as the
        // repository expects it.
        RepositoryParam repositoryParam = new RepositoryParam().userName("").asDraft(false).requestSource(RepositoryParam.RequestSourceType.INTERNAL).numRefLevels(-1);

        EntityList<HAConfiguration> el = configurationEntityRepository.getAll(HAConfiguration.class, repositoryParam);
        if (el != null && el.getCount() > 0) {
            // If several HAConfiguration entities exist, only the first one returned by the
            // iterator is used.
            haConfigurationInDb = el.getEntities().iterator().next();
            physicalInterfaceHaImporter.setHaConfigurationBeforeImport(haConfigurationInDb);
            etherChannelInterfaceHaImporter.setHaConfigurationBeforeImport(haConfigurationInDb);
        } else {
            LOGGER.warn("HAConfiguration is not found in Neo4j DB before import");
        }
    }

    /**
     * Full imports only: deletes IdEntity nodes in batches while keeping management-plane,
     * cloud-service and skipped config classes, the HA configuration node and the nodes needed for
     * login.
     */
    protected void deleteModelGraph(boolean isDeltaImport) {
        if (isDeltaImport)
            return;

        // we don't delete any nodes whose object classes are tagged as part of the management plane
        List<Class> skipDeleteAllClasses = new ArrayList<>(HaNeo4jToSqliteExporter.getSkipExportManagementEntityClassesImpl());
        // skip all cloud service entities and its relations
        skipDeleteAllClasses.addAll(CloudServicesClasses.getCloudServiceSubClasses());
        skipDeleteAllClasses.addAll(HaNeo4jToSqliteExporter.getSkipExportConfigEntityClassesImpl());

        Class rootClass = IdEntity.class;
        String finalDeleteAllQuery = "";
        Map<String, Object> map = new HashMap<>(1);

        // add skip class clause
        String skipClassClause = generateSkipClassWhereClause(skipDeleteAllClasses);
        String skipIdClaus = "";

        // Now add the node ids of the ha-config as a list in the cypher query
        Set<Long> haConfigAllNodeIds = collectAllNodeIds(haConfigurationInDb, false);
        // skip any nodes required for login
        haConfigAllNodeIds.addAll(collectMinimumNodeIdsForLogin());

        // The id filter joins the class filter with AND, or starts with WHERE when there is no
        // class filter. {objids} is bound to the "objids" entry put into the parameter map below.
        if (haConfigAllNodeIds.size() > 0) {

            skipIdClaus = " (NOT (ID(n) IN {objids})) ";
            if (skipClassClause.isEmpty()) {
                skipIdClaus = KEY_WHERE + skipIdClaus;
            } else {
                skipIdClaus = KEY_AND + skipIdClaus;
            }

            map.put("objids", new ArrayList<>(haConfigAllNodeIds));
        }
		
		/*
		WHERE is added only if there is a skipping clause for either classes or node ids.
		If there is none, all nodes of the root class are deleted.
		If there is any combination of the two, they are just appended, giving a cypher query like this:
		"MATCH (n:<root-class>) <skipping-class-clause> <skipping-nodes-clause> <delete>" which
		ends up as this in case of no class clause:
		"MATCH (n:<root-class>) WHERE (NOT (ID(n) IN {objids})) WITH n LIMIT 1000 DETACH DELETE n RETURN count(n) AS c"
		*/
        finalDeleteAllQuery = String.format(DELETE_ALL_QUERY, rootClass.getSimpleName(), skipClassClause + skipIdClaus);

        // Starting at 1 forces at least one run. Each run deletes up to 1000 nodes; for example
        // 2500 matching nodes take runs returning 1000, 1000, 500 and 0.
        long nodesDeleted = 1L;
        while (nodesDeleted != 0) {
            Map<String, Object> result = Iterables.getOnlyElement(ngfwTemplate.query(finalDeleteAllQuery, map), null);
            nodesDeleted = (Long) result.get("c");
            LOGGER.info(String.format("deleteModelGraph() - deleted %d nodes before import", nodesDeleted));

        }

        // Clears the template session after the raw Cypher deletes. The same call is made in
        // afterEntitiesImported.
        ngfwTemplate.cleanUpEntitiesAndClearSession(new NetworkObject()); // this is a hack required after node deletion
    }

    /**
     * Gathers the node ids deleteModelGraph must keep so login still works. These are each user
     * named admin that has the MGMT service type, the given identity source id and DEPLOYED state,
     * plus the two AAASetting objects and the LocalIdentitySource found by fixed uuids. Lookups
     * that return null are skipped.
     */
    private Collection<Long> collectMinimumNodeIdsForLogin() {
        Collection<Long> nodeIds = new ArrayList<>();

        RepositoryParam param = new RepositoryParam();

        Collection<User> candidateAdminUsers = configurationEntityRepository.getObjectsByName(User.class, "admin", param);
        for (User candidateUser: candidateAdminUsers) {
            // The identity source id checked here is the same constant used as the
            // LocalIdentitySource uuid further down.
            if (UserUtils.containsUserServiceType(candidateUser, UserServiceType.MGMT) &&
                    "e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(candidateUser.getIdentitySourceId()) &&
                    ObjectState.DEPLOYED.equals(candidateUser.getObjectState())) {
                nodeIds.add(candidateUser.getNodeId());
            }
        }

        AAASetting httpAAASetting = configurationEntityRepository.getDeployedObjectByUuid(AAASetting.class, "00000003-0000-0000-0000-000000000007", param);
        if (httpAAASetting != null) {
            nodeIds.add(httpAAASetting.getNodeId());
        }

        AAASetting sshAAASetting = configurationEntityRepository.getDeployedObjectByUuid(AAASetting.class, "00000003-0000-0000-0000-000000000008", param);
        if (sshAAASetting != null) {
            nodeIds.add(sshAAASetting.getNodeId());
        }

        LocalIdentitySource localIdentitySource = configurationEntityRepository.getDeployedObjectByUuid(LocalIdentitySource.class, "e3e74c32-3c03-11e8-983b-95c21a1b6da9", param);
        if (localIdentitySource != null) {
            nodeIds.add(localIdentitySource.getNodeId());
        }

        return nodeIds;
    }

    /**
     * Full imports only. It runs a Perl one-liner that loads FlyLoader and Data::Dumper and prints
     * the dumped result of the purge call. Output lines are logged at debug level only when the
     * exit code is 0; any other exit code just falls through to the closing log line.
     */
    protected void purgeMysqlObjects(boolean isDeltaImport) {
        if (isDeltaImport) {
            LOGGER.info("purgeMysqlObjects() - skipped for delta import");
            return;
        }

        LOGGER.info("purgeMysqlObjects() - full import");

        String perl = Utils.relocateFile("/usr/bin/perl");
        final String methodName = "SF::OnBox::purgeMysqlObjects([])";
        String[] perlCmd = {perl, "-MFlyLoader", "-MData::Dumper", "-e", "print Dumper " + methodName};
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, executePerlTimeout, true);
        if (0 == response.getExitCode()) {
            List<String> res = response.getResult();
            for (String line : res) {
                LOGGER.debug(line);
            }
        }
        LOGGER.info("purgeMysqlObjects() Ends");
    }

    /**
     * Clearing the interface importers' cached HA configuration keeps it from carrying over into a
     * later import. The base class finishes the import afterwards.
     */
    @Override
    protected void afterEntitiesImported(Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport) throws NGFWApplicationException {
        // before we do model failure handling (as part of import failure), we need to
        // clean the session and remove stale node ids
        // (applying delta import deletion of objects is assigning node ids of deleted objects to other objects)
        ngfwTemplate.cleanUpEntitiesAndClearSession(new NetworkObject());

        physicalInterfaceHaImporter.setHaConfigurationBeforeImport(null);
        etherChannelInterfaceHaImporter.setHaConfigurationBeforeImport(null);

        super.afterEntitiesImported(neo4jImportWriter, isDeltaImport);
    }

    @Override
    protected <T extends ConfigEntity> void handleDataGenerationForImportedEntity(IdEntity idEntity, ActionType action) {
        // no lina/snort data generation here, so just no-op
    }

    @Override
    protected void handleDataGenerationForDeletedEntities() {
        // no lina/snort data generation here, so just no-op
    }

    @Override
    protected <T extends ConfigEntity> void generateLinaAndSnortDataForAffectedContainers() {
        // no lina/snort data generation here, so just no-op
    }

    @Override
    protected <T extends ConfigEntity> void retryFailedLinaAndSnortDataGeneration() {
        // no lina/snort data generation here, so just no-op
    }

    /**
     * True only when uuid, node id and version all match. equals is called on objA's values, so a
     * null uuid, node id or version on objA throws NullPointerException.
     */
    protected boolean sameKeyFieldsConfigEntities(ConfigEntity objA, ConfigEntity objB) {
        return
                objA.getUuid().equals(objB.getUuid()) &&
                        objA.getNodeId().equals(objB.getNodeId()) &&
                        objA.getVersion().equals(objB.getVersion());
    }

    /**
     * The writer gets the same uuid-to-node-id map, progress handler and import context as this
     * importer, so writer and entity hooks share that state.
     */
    @Override
    protected Neo4jDeltaImportWriterBase getNeo4jDeltaImportWriter() {
        HaNeo4jDeltaImportWriter importWriter = getImportWriterBeanFromContext(HaNeo4jDeltaImportWriter.class);
        importWriter.setUuidToNodeIdMap(importContext.getUuidToNodeIdMap());
        importWriter.setProgressHandler(progressHandler);
        importWriter.setImportContext(importContext);
        return importWriter;
    }

    @Override
    protected Neo4jFullImportWriterBase getNeo4jFullImportWriter() {
        // Set up the same way as the delta writer, but as the full-import HA writer bean.
        HaNeo4jFullImportWriter importWriter = getImportWriterBeanFromContext(HaNeo4jFullImportWriter.class);
        importWriter.setUuidToNodeIdMap(importContext.getUuidToNodeIdMap());
        importWriter.setProgressHandler(progressHandler);
        importWriter.setImportContext(importContext);
        return importWriter;
    }

    /**
     * Full imports only. It loads every JobExecutionCron and deletes each one through the job
     * execution repository by its uuid. The match on HaConfigSyncImmediate is by exact class, so
     * subclasses of it are deleted too.
     */
    private void cancelScheduledTasksInStandby(boolean isDeltaImport) {
        if(isDeltaImport) {
            LOGGER.info("cancelScheduledTasksInStandby() - skipped for delta import");
            return;
        }
        RepositoryParam repositoryParam = new RepositoryParam().userName("").asDraft(false).
                requestSource(RepositoryParam.RequestSourceType.INTERNAL).numRefLevels(-1);
        EntityList<JobExecutionCron> jobCronList = managementEntityRepository.getAll(JobExecutionCron.class,null,0L,0L,
                repositoryParam);
        LOGGER.info("The Number of scheduled job crons is "+jobCronList.getCount());

        for ( JobExecutionCron cron : jobCronList.getEntities()) {
            if (!cron.getClass().equals(HaConfigSyncImmediate.class)) {
                try {
                    jobExecutionRepository.delete(JobExecution.class, cron.getUuid(), repositoryParam);
                } catch (JobExceptions.JobInProgressException | JobExceptions.JobNotFoundException e) {
                    // In-progress and not-found jobs are logged and the loop goes on to the next
                    // cron; any other exception propagates out of beforeImportEntities.
                    LOGGER.error("Failed to delete cron job due to an exception",e);
                }
            }
        }
    }

    /**
     * Builds a new mapper on each call that rejects unknown JSON properties. Its introspector
     * replaces the ignorability check, so only members named getEoType, in any letter case, are
     * treated as ignorable.
     */
    public ObjectMapper getImportObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.setAnnotationIntrospector(
                new JacksonAnnotationIntrospector() {
                    protected boolean _isIgnorable(Annotated annotated) {
                        if (annotated.getName().equalsIgnoreCase("getEoType"))
                            return true;
                        return false;
                    }
                }
        );
        return objectMapper;
    }
}

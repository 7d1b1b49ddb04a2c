/*
 * Collects a deployment's deploy entries from the repository and inspects them before delta CLI
 * generation. It finds deploying entities whose name is already held by a different deployed
 * entity in the same name space, and it sets flags telling whether the deployment touches only
 * lina. The results go into a DeployEntriesInspectResult, which extends the repository's query
 * result and carries its fields. It can also purge the sqlite files left by deployments.
 */
package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.deploy.EntityDeployEntriesRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntries;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Inspector of query results from EntityDeployEntriesRepository.
 */
@Component
public class DeployEntriesInspector {

    /**
     * Shared by the name-reuse search and the lina-only check, which log their progress and
     * findings through it.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(DeployEntriesInspector.class);

    // Keys for the information other than DeployEntries, deploying entities' UUIDs and deployed entities' UUIDs
    public static final String DEPLOYING_UUIDS_REUSE_DEPLOYED_NAME = "deployingUuidsReuseDeployedName";
    public static final String DEPLOYED_UUIDS_NAMES_REUSED = "deployedUuidsNameReused";

    // Name space classes which require inspection
    public static final Class<?>[] NAME_SPACE_CLASSES_FOR_NAME_REUSE = {NetworkObjectBase.class, AddressableNetworkInterface.class};

    /**
     * Source of the deploy entries and of the entity sqlite directory purge.
     */
    @Autowired
    protected EntityDeployEntriesRepository entityDeployEntriesRepository;

    /**
     * Resolves model classes from the simple class names held by deploy entries.
     */
    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    //
    // Sqlite store directory
    //

    /**
     * Root directory of the lina CLI lines sqlite stores
     */
    @Value("${deploy.linacli.sqlite.root.dir}")
    protected String cliLinesSqliteStoreRootDir = "/ngfw/var/cisco/ngfwWebUi/lina_cli_sqlite_stores";

    /**
     * @see #getAllDeployEntriesAndInspect(Collection, Neo4jTransactionHandle, RepositoryParam)
     */
    public DeployEntriesInspectResult getAllDeployEntriesAndInspect(
            Neo4jTransactionHandle neo4jTransactionHandle, RepositoryParam repositoryParam) {
        // Passes null for extraModelsToSkip and leaves its handling to the repository query.
        return getAllDeployEntriesAndInspect(null, neo4jTransactionHandle, repositoryParam);
    }

    /**
     * Removes all the sqlite files that are generated during deployments
     */
    public void purgeAllDeployGeneratedSqliteFiles() {
        // The repository clears its own entity sqlite root first, and then the lina CLI store
        // below is cleared.
        entityDeployEntriesRepository.purgeEntitiesSqliteRootDir();
        // Also purge the lina CLI lines sqlite store root directory
        File cliLinesRootDir = new File(cliLinesSqliteStoreRootDir);
        // A missing directory is skipped without logging, so purging on a fresh system does
        // nothing here.
        if (cliLinesRootDir.exists()) {
            LOGGER.info("Purging files under: {}", cliLinesRootDir.getAbsolutePath());
            try {
                // Deletes what is inside the directory but keeps the directory itself.
                FileUtils.cleanDirectory(cliLinesRootDir);
            } catch (IOException e) {
                // The failure is only logged, so the method still returns normally with some files
                // possibly left behind.
                LOGGER.error("Error purging directory " + cliLinesRootDir.getAbsolutePath(), e);
            }
        }
    }

    /**
     * This method retrieves all deploy entries and calls the inspection for deltaCli and deployment
     * purpose
     */
    public DeployEntriesInspectResult getAllDeployEntriesAndInspect(
            Collection<Class<? extends ConfigEntity>> extraModelsToSkip,
            Neo4jTransactionHandle neo4jTransactionHandle, RepositoryParam repositoryParam) {

        EntityDeployEntriesRepository.DeployEntriesQueryResult queryResult =
                entityDeployEntriesRepository.getAllDeployEntries(extraModelsToSkip,
                        neo4jTransactionHandle, repositoryParam);

        DeployEntriesInspectResult inspectResult = new DeployEntriesInspectResult();
        // The result extends the query result, so these two fields are copied across and the
        // inspection then adds its own fields to the same object.
        inspectResult.configEntityDeployEntries = queryResult.configEntityDeployEntries;
        inspectResult.interfaceUuidsWithBviMembershipChange = queryResult.interfaceUuidsWithBviMembershipChange;
        // Fills the name-reuse sets and the lina-only flags on inspectResult in place.
        inspectDeployEntriesForDeltaCli(inspectResult);
        return inspectResult;
    }

    /**
     * Works on a result built elsewhere too, but configEntityDeployEntries must already be set,
     * because the entries are iterated without a null check.
     */
    public void inspectDeployEntriesForDeltaCli(
            DeployEntriesInspectResult deployEntriesInspectResult) {
        findDeployingUuidsReuseDeployedName(deployEntriesInspectResult);
    }

    private void findDeployingUuidsReuseDeployedName(
            DeployEntriesInspectResult deployEntriesInspectResult) {
        findDeployingEntitiesReuseDeployedName(deployEntriesInspectResult,
                NAME_SPACE_CLASSES_FOR_NAME_REUSE);
    }

    /**
     * This method looks for object name reuse and stores deploying UUIDs in
     * deployingUuidsReuseDeployedName and deployed UUIDs in deployedUuidsNameReused
     */
    private void findDeployingEntitiesReuseDeployedName(
            DeployEntriesInspectResult deployEntriesInspectResult,
            Class<?>[] nameSpaceClasses) {

        LOGGER.info("findDeployingEntitiesReuseDeployedName() - Starts");
        ConfigEntityDeployEntries deployEntries =
                deployEntriesInspectResult.configEntityDeployEntries;
        // These are the result's own sets, so matches are added to them directly and a second run
        // adds to what is already there.
        Set<String> deployingUuidsReuseNames = deployEntriesInspectResult.deployingUuidsReuseDeployedName;
        Set<String> deployedUuidsNameReused = deployEntriesInspectResult.deployedUuidsNameReused;

        // One name-to-uuid map per name space, so equal names in different name spaces never count
        // as reuse.
        Map<Class<?> /* name-space class */, Map<String /* deploying name */,
                String /* deploying uuid */>> deployingEntityMap = new HashMap<>();

        Map<Class<?>, Map<String /* deployed name */, String /* deployed uuid */>> deployedEntityMap =
                new HashMap<>();

        // Initialize deploying and deployed entity maps for all name-spaces
        for (Class<?> clz : nameSpaceClasses) {
            // Every name space gets a map up front, so the later get() calls never return null.
            deployingEntityMap.put(clz, new HashMap<String, String>());
            deployedEntityMap.put(clz, new HashMap<String, String>());
        }

        for (ConfigEntityDeployEntry deployEntry : deployEntries) {

            // Entries with no deploying node are skipped entirely, so their deployed names are
            // never recorded for matching.
            if (null == deployEntry.getDeployingNodeId()) {
                continue;
            }

            // Find the name space class for the model class of the deploy entry
            // If no name space class found, just ignore it
            Class<?> nameSpaceClz = null;
            for (Class<?> clz :
                    nameSpaceClasses) {
                // The first assignable class in array order wins, so a model fitting several name
                // spaces is filed under the earliest one.
                if (clz.isAssignableFrom(getModelClass(deployEntry))) {
                    nameSpaceClz = clz;
                    break;
                }
            }
            if (nameSpaceClz == null) {
                continue;
            }

            String deployingName = deployEntry.getDeployingName();
            String deployedName = deployEntry.getDeployedName();

            // A deleted entity will not hold its name after the deployment, so DEL and
            // DEL_CONTAINED entries are left out as name claimants.
            if (ActionType.DEL != deployEntry.getAction() &&
                    ActionType.DEL_CONTAINED != deployEntry.getAction() &&
                    deployingName != null && deployingName.length() > 0) {
                // Names are lowercased, so "Web" and "web" collide, and when two entries share a
                // name the later one overwrites the uuid.
                deployingEntityMap.get(nameSpaceClz).put(deployingName.toLowerCase(), deployEntry.getUuid());
            }

            // Deployed names are recorded even for deletes, because the old holder of a name still
            // counts when a new entity takes it.
            if (deployedName != null && deployedName.length() > 0) {
                deployedEntityMap.get(nameSpaceClz).put(deployedName.toLowerCase(), deployEntry.getUuid());
            }
        }
        // Determine whether this is a lina-only deployment
        hasAnySnortObjects(deployEntries, deployEntriesInspectResult);

        // Now try to find object names that are reused
        for (Class<?> clz :
                nameSpaceClasses) {
            Map<String, String> deployingNameMap = deployingEntityMap.get(clz);
            Map<String, String> deployedNameMap = deployedEntityMap.get(clz);
            for (String deployingName :
                    deployingNameMap.keySet()) {
                String deployingUuid = deployingNameMap.get(deployingName);
                String deployedUuid = deployedNameMap.get(deployingName);
                // Example: deploying uuid b is named "Web", and deployed uuid a was named "web".
                // Both map to "web" with different uuids, so b and a are recorded. An entity that
                // keeps its own name has the same uuid in both maps and is not recorded.
                if (deployedUuid != null && !deployedUuid.equals(deployingUuid)) {
                    LOGGER.info("Object name {} is reused, Deploying-Entity(uuid={}), Deployed-Entity(uuid={})",
                            deployingName, deployingUuid, deployedUuid);

                    deployingUuidsReuseNames.add(deployingUuid);
                    deployedUuidsNameReused.add(deployedUuid);
                }
            }
        }

        // Logs only the two set sizes, while each match was already logged above.
        LOGGER.info(
                "findDeployingEntitiesReuseDeployedName() - size of deployingUuidsReuseNames is {}, size of deployedUuidsNameReused is {}",
                deployingUuidsReuseNames.size(),
                deployedUuidsNameReused.size());
    }

    /* This method checks if there are any snort objects in the deployment
       and sets whether it is a lina-only deployment
    */
    private void hasAnySnortObjects(ConfigEntityDeployEntries deployEntries,
                                    DeployEntriesInspectResult deployEntriesInspectResult) {
        // Starts false, so a deployment with no affected sqlite- or perl-synced models counts as
        // lina-only.
        boolean hasAnySnortObjects = false;
        for (ConfigEntityDeployEntry deployEntry : deployEntries) {
            // Only entries affected by this deployment decide the outcome.
            if (!deployEntry.isAffected()) {
                continue;
            }

            // Any affected ExportToSqlite model marks the result as carrying a snort object, even
            // when it stays eligible for a lina-only deployment.
            if (ExportToSqlite.class.isAssignableFrom(deployEntry.getModelClass())) {
                deployEntriesInspectResult.hasSnortObject = true;
                // An eligible model does not rule out lina-only, so scanning goes on to the next
                // entry.
                if (((ExportToSqlite) deployEntry.getDeployingOrDeployedEntity()).eligibleForLinaOnlyDeployment()) {
                    continue;
                }
                LOGGER.info("LINA-ONLY: Not a lina only deployment as model " + deployEntry.getModelClass().getName() + " is dirty");
                hasAnySnortObjects = true;
            } else if (SyncToPerl.class.isAssignableFrom(deployEntry.getModelClass())) {
                // Any affected SyncToPerl model rules out lina-only without an eligibility check.
                LOGGER.info("LINA-ONLY: Not a lina only deployment as model " + deployEntry.getModelClass().getName() + " is dirty");
                hasAnySnortObjects = true;
            } else {
                // Models of other kinds have no bearing on either flag.
                continue;
            }

            // Reached only after lina-only has been ruled out, so the scan stops at the first such
            // entry and later entries never set hasSnortObject.
            break;
        }
        // Written on every call, so it replaces any earlier value.
        deployEntriesInspectResult.isLinaOnlyDeployment = !hasAnySnortObjects;
    }

    /**
     * Resolves the class by simple name through idEntityClassNameUtil rather than using the
     * entry's own model class, which hasAnySnortObjects reads directly.
     */
    protected Class<?> getModelClass(ConfigEntityDeployEntry deployEntry) {
        return idEntityClassNameUtil.getModelClassBySimpleName(deployEntry.getModelClassSimpleName());
    }

    //
    // High level structure of DeployEntriesInspectResult
    //

    public static class DeployEntriesInspectResult extends EntityDeployEntriesRepository.DeployEntriesQueryResult {

        /**
         * Holds the deploying uuids whose lowercased name was held by a different deployed uuid in
         * the same name space.
         */
        public Set<String> deployingUuidsReuseDeployedName = new HashSet<String>();
        /**
         * Holds the deployed uuids whose names were taken by those deploying entities.
         */
        public Set<String> deployedUuidsNameReused = new HashSet<String>();
        /**
         * Stays false until an inspection runs and sets it.
         */
        public boolean isLinaOnlyDeployment = false;
        /**
         * Set to true only when an affected ExportToSqlite entry is seen before the scan stops,
         * and false by default otherwise.
         */
        public boolean hasSnortObject;
    }
}

/*
 * Rebuilds the deployment databases from the latest stored configuration. While a cache flag marks
 * the rebuild as in progress, execute backs up the current databases, drops their tables except
 * two reused Snort rule tables, recreates the schema through every schema manager, and then
 * replays each latest-state entity, batch by batch, through every config handler as a create
 * event. The flag is cleared in finally whatever the outcome, and any failure in the four steps is
 * logged and surfaced as one DeploymentException.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.jdbc.DbSchemaManager;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentConfigHandler;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.DeploymentDbSchemaManager;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.deploy.DeploymentDbBackupRestoreService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RepopulateDeploymentConfigTask extends FTDDeploymentTask {

    /**
     * Cache key whose presence marks a rebuild in progress; set at the start of execute and
     * removed in its finally block.
     */
    public static String DEPLOYMENT_CONFIG_REGENERATION_IN_PROGRESS = "deploymentDataRegenerationInProgress";

    /**
     * Snort tables kept when the other Snort tables are dropped, so their rows survive the
     * rebuild.
     */
    private static final Set<String> SNORT_TABLES_TO_REUSE = Sets.newHashSet("ips_rule",
            "ips_rule_overrides");
    /**
     * Entity class excluded from the node id query, so intrusion rules are not replayed through
     * the handlers.
     */
    private static final Set<Class<? extends ConfigEntity>> ENTITIES_TO_SKIP_FOR_REPOPULATION = Collections
            .singleton(IntrusionRule.class);

    /**
     * One internal repository parameter shared by every fetch and every delta context in this
     * task.
     */
    private final RepositoryParam param = RepositoryParam.internal();

    private final List<DeploymentDbSchemaManager> dbSchemaManagers;

    private final List<DeploymentConfigHandler> deploymentConfigHandlers;

    private final DeploymentDbBackupRestoreService deploymentDbBackupRestoreService;

    private final CliCommandDbOperations cliCommandDbOperations;

    private final SnortDbOperations snortDbOperations;

    private final NGFWCache cache;

    /**
     * Batch size for node ids per fetch, 300 unless configured; it must be positive, since Guava's
     * Lists.partition rejects a size of zero or less.
     */
    @Value("${deploy.entries.batch.query.size:300}")
    private int dbPaginationLimit;

    @Autowired
    public RepopulateDeploymentConfigTask(List<DeploymentDbSchemaManager> dbSchemaManagers,
            List<DeploymentConfigHandler> deploymentConfigHandlers,
            @Lazy DeploymentDbBackupRestoreService deploymentDbBackupRestoreService, SnortDbOperations snortDbOperations,
            CliCommandDbOperations cliCommandDbOperations, NGFWCache cache) {
        this.dbSchemaManagers = dbSchemaManagers;
        this.deploymentConfigHandlers = deploymentConfigHandlers;
        this.deploymentDbBackupRestoreService = deploymentDbBackupRestoreService;
        this.snortDbOperations = snortDbOperations;
        this.cliCommandDbOperations = cliCommandDbOperations;
        this.cache = cache;
    }

    @Override
    protected void execute() {
        acquireWriteLock();

        // Order matters: the backup must run before the drop, and the schema must exist before
        // handlers write into it.
        try {
            backupCurrentDeploymentDbs();
            cleanCurrentDeploymentDbs();
            initializeNewDeploymentTables();
            populateNewDeploymentTables();
        } catch (Exception e) {
            logger.error("RepopulateDeploymentConfigTask failed.", e);
            // The cause is logged on the line above but not attached to this exception.
            throw new DeploymentException("Failed to repopulate deployment configuration");
        } finally {
            releaseWriteLock();
        }
    }

    private void cleanCurrentDeploymentDbs() {
        snortDbOperations.dropAllTablesExcept(SNORT_TABLES_TO_REUSE);
        cliCommandDbOperations.dropAllTables();
    }

    private void acquireWriteLock() {
        cache.setKey(DEPLOYMENT_CONFIG_REGENERATION_IN_PROGRESS, true);
    }

    private void backupCurrentDeploymentDbs() {
        logger.info("Backing up current deployment DBs...");
        try {
            // A failed backup is logged and the rebuild continues; only ApplicationException and
            // DataAccessException are caught here, and others reach the catch in execute.
            deploymentDbBackupRestoreService.backUp();
        } catch (ApplicationException | DataAccessException e) {
            logger.error("Backing up of current deployment DBs has failed. Continuing without backups ...", e);
        }

    }

    private void initializeNewDeploymentTables() {
        logger.info("Initializing new deployment DBs...");
        dbSchemaManagers.forEach(DbSchemaManager::initializeTablesAndIndices);
    }

    private void populateNewDeploymentTables() {
        logger.info("Populating new deployment DBs...");
        Stopwatch stopwatch = Stopwatch.createStarted();
        Set<Long> nodeIds = deploymentRepository.getAllLatestStateNodeIds(ENTITIES_TO_SKIP_FOR_REPOPULATION);
        logger.info(String.format("Fetched %d elements", nodeIds.size()));
        // Splits the ids into consecutive batches: 650 ids with the default limit give batches of
        // 300, 300 and 50, fetched with one query each; an empty set gives no batches and no
        // handler calls.
        List<List<Long>> nodeIdSublists = Lists.partition(new ArrayList<>(nodeIds), dbPaginationLimit);
        nodeIdSublists.forEach(this::generateDeploymentConfig);
        logger.info("Deployment configuration regenerated in {} ms",
                stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    private void generateDeploymentConfig(List<Long> nodeIds) {
        List<ConfigEntity> fetchedEntities = configurationEntityRepository.getObjsAndRefsByIds(
                ConfigEntity.class,
                nodeIds,
                param);
        fetchedEntities.forEach(entity -> {
            CrudDeltaGenContext context = new CrudDeltaGenContext(entity, configurationEntityRepository, param);
            // Each entity gets a fresh delta context and is passed to every handler's onCreate, so
            // the full configuration is regenerated as if newly created.
            deploymentConfigHandlers.forEach(handler -> handler.onCreate((Class<ConfigEntity>) entity.getClass(), entity, context));
        });
    }

    private void releaseWriteLock() {
        logger.info("Releasing global write lock...");
        cache.removeKey(DEPLOYMENT_CONFIG_REGENERATION_IN_PROGRESS);
    }
}

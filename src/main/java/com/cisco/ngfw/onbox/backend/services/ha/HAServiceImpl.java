/*
 * Runs high-availability configuration export and import between peer devices as tasks on a
 * single-thread executor. HAImport reads the peer's HADeployMetaData, updates the local snort type
 * and rule packages if needed, then queues the database, geolocation, deployment-database and
 * rule-update tasks. The caller passes the returned futures to blockUntilComplete, which waits on
 * each one and turns task failures into NGFWApplicationException. isDeployedConfigChecksumCurrent
 * gives a tri-state answer: null skips the import, true selects a delta import and false a full
 * one; this is the value HAImport accepts as canDoDelta. Because the pool has one thread, tasks
 * run strictly in the order they are submitted.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DatabaseInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.repositories.handlers.DeploymentStateTableHandler;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ha.HAService;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataFolderUtils;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataUtils;
import com.cisco.ngfw.onbox.deploy.packages.HADeploymentArchiveInfo;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.GeoLocationBootstrap;
import com.cisco.ngfw.onbox.lsp.service.LSPDBUpdateService;
import com.cisco.ngfw.onbox.lsp.service.LSPUpdateType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.sru.service.SRUDBUpdateService;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.IOUtils;
import com.cisco.ngfw.utils.UUIDUtils;
import com.cisco.ngfw.utils.Util;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean only under the production profile; executorService is created by
 * setupHABackendService after injection and must exist before any export or import method is
 * called.
 */
@Component
@Profile("production")
public class HAServiceImpl implements HAService {
    /**
     * The logger is keyed to the HAService interface, so these messages appear under the
     * interface's name rather than this class's.
     */
    private static Logger logger = LoggerFactory.getLogger(HAService.class);
    /**
     * With one worker thread, queued tasks never overlap: the database import finishes before the
     * geolocation task starts, and so on down the list HAImport builds.
     */
    private static final int THREAD_POOL_SIZE = 1;
    /**
     * Appended to deployPackagesDirectory in HAImport to locate the optional geolocation update
     * tarball.
     */
    private static final String GEO_DB_UPDATE_FILE = "GeoDB_Update.sh.REL.tar";
    private static final String GEOLOCATION_UPDATE_TYPE = "Cisco Firepower GeoLocation Database Update";

    /**
     * Destination directory that HALSPImport copies the LSP package into, after passing it through
     * Utils.relocateFile.
     */
    @Value("${sru.packageDir}")
    String SRUPackageDir;

    /**
     * Built in setupHABackendService and shut down in cleanup; every export and import task in
     * this class is submitted here.
     */
    protected ExecutorService executorService;

    @Value("${haSync.dat}")
    public String HA_SYNC_DAT;

    @Value("${haDeltaSync.location}")
    public String haSyncFile;

    /**
     * Timeout in minutes, applied both to the synchronous LSP wait in HAImport and to each future
     * separately in blockUntilComplete; with four queued futures the total wait can reach four
     * times this value.
     */
    @Value("${haStandbyImport.timeout}")
    public Long haTaskTimeout;

    /**
     * Base directory for per-transaction artifacts; convertTransactionToHaArtifactPath relocates
     * it and appends the transaction id and an fdm folder.
     */
    @Value("${cisco.deploy.db.location}")
    public String standbyHaImportDirectory;

    /**
     * Concatenated directly with GEO_DB_UPDATE_FILE and no separator is inserted, so the
     * configured value needs its trailing separator.
     */
    @Value("${deploy.packages.location}")
    private String deployPackagesDirectory;

    /**
     * Directory into which installGeoDBUpdateFile copies the geolocation tarball before starting
     * the update.
     */
    @Value("${geolocationUploadFile.location}")
    private String geoUploadDirectory;

    @Autowired
    public SystemInformationRepository systemInformationRepository;

    @Autowired
    public DatabaseInfoRepository databaseInfoRepository;

    @Autowired
    public SRUDBUpdateService srudbUpdateService;

    @Autowired
    public LSPDBUpdateService lspdbUpdateService;

    @Autowired
    public HADeployMetaDataUtils haDeployMetaDataUtils;

    @Autowired
    public HADeployMetaDataFolderUtils haDeployMetaDataFolderUtils;

    @Autowired
    private HADeploymentArchiveInfo haDeploymentArchiveInfo;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected NgfwTemplate neo4jTemplate;

    @Autowired
    public HaNeo4jToSqliteExportService haNeo4jToSqliteExportService;

    @Autowired
    public HaSqliteImportService haSqliteImportService;

    @Autowired
    DeploymentUtils deploymentUtils;

    @Autowired
    PendingChangesAnalyser pendingChangesAnalyser;

    /**
     * Stays an empty list when no validator beans exist, in which case validateHADeployMetaData
     * checks nothing.
     */
    @Autowired(required = false)
    List<HaDeployMetaDataValidator> haDeployMetaDataValidators = Collections.emptyList();

    /**
     * This field, snortDbOperations and deploymentHandlers are optional, but
     * HADeploymentSQLiteDBImport uses all three; that task is only submitted when the peer
     * archive's software version is at least 6.6.0.
     */
    @Autowired(required = false)
    private CliCommandDbOperations cliCommandDbOperations;

    @Autowired(required = false)
    private SnortDbOperations snortDbOperations;

    @Autowired(required = false)
    private List<DeploymentStateTableHandler> deploymentHandlers;

    @Autowired
    public SnortRepository snortRepository;

    @Autowired
    ManagementEntityFactory managementEntityFactory;

    @Autowired
    JobExecutionService jobExecutionService;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    private GeoLocationBootstrap geoLocationbootstrap;

    @Autowired
    IntrusionPolicyUtils intrusionPolicyUtils;

    /**
     * Creates the single-thread executor that runs the HA tasks.
     */
    @PostConstruct
    public void setupHABackendService() {
        // The thread factory names workers from the pattern, so the single worker is called
        // ha-service-0.
        this.executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE,
                new ThreadFactoryBuilder().setNameFormat("ha-service-%d").build());
    }

    /**
     * Shuts down the HA task executor.
     */
    @PreDestroy
    public void cleanup() {
        // shutdown lets already queued tasks finish but rejects new ones, so any submit after this
        // throws RejectedExecutionException.
        this.executorService.shutdown();
    }

    /**
     * Starts a full HA configuration export.
     */
    public ArrayList<Future<?>> HAFullExport() {
        // Returns at once; the export itself runs on the worker, and callers pass the list to
        // blockUntilComplete to wait and surface errors.
        ArrayList<Future<?>> futures = new ArrayList<>();
        futures.add(executorService.submit(new HAExportFullDB()));
        return futures;
    }

    /**
     * Starts a delta HA configuration export.
     */
    public ArrayList<Future<?>> HADeltaExport() {
        // Same as HAFullExport except the queued task runs the export in delta mode.
        ArrayList<Future<?>> futures = new ArrayList<>();
        futures.add(executorService.submit(new HAExportDeltaDB()));
        return futures;
    }

    /**
     * Starts the HA import tasks for the given peer metadata.
     */
    @Override
    public ArrayList<Future<?>> HAImport(HADeployMetaData haDeployMetaData, Boolean canDoDelta) {
        // Futures are added in submission order, which is also execution order on the single
        // worker.
        ArrayList<Future<?>> futures = new ArrayList<>();

        // A null canDoDelta matches the null isDeployedConfigChecksumCurrent returns when the
        // local checksum already equals the peer's next checksum; the empty list makes
        // blockUntilComplete return immediately.
        if (canDoDelta == null) {
            logger.info("Already imported current configuration, no need to re-import");
            return futures;
        }

        // Distill the incoming snort_version from HADeployMetaData
        String peerSnortVersion = haDeployMetaData.getSnortVersion();

        // Local version is read now, before any toggle below, so the comparison uses the type that
        // was active before this import.
        String snortVersion = snortRepository.getCurrentSnortVersion(RepositoryParam.internal());
        logger.info(String.format("peer device's snort version: %s, current snort version: %s", peerSnortVersion, snortVersion));

        // One package path serves both branches: it goes to HALSPImport for the snort3 type and to
        // HASRUImport for the snort2 type.
        File snortPkg = new File(haDeployMetaDataFolderUtils.getSRUWorkingTgz(haDeployMetaData));

        boolean doWeNeedToUpdateLspPackage = false;

        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(
                SRUVersion.class,
                "00000003-0000-0000-0000-000000000001",
                RepositoryParam.internal());

        // Case-insensitive comparison of peer and local rule-update versions; a null peer version
        // against a non-null local one counts as different, so the LSP package is reinstalled.
        if (!StringUtils.equalsIgnoreCase(haDeployMetaData.getSruVersion(), sruVersion.getSruVersion())) {
            doWeNeedToUpdateLspPackage = true;
        }

        // Passed to HASRUImport, where a toggle forces a rule-update install even if the package
        // would otherwise be skipped.
        boolean didToggleHappen = false;
        // Compare the first character in versions (snort2 ~ 2, and snort3 ~ 3).
        // If compare()'s result is not 0, then snorts version do not match.
        if (peerSnortVersion != null) {
            // Only the leading characters are compared: peer "3.1.0" against local "2.9.18"
            // compares '3' with '2', which differ, so the local type is toggled; equal leading
            // digits with different later parts cause no toggle. The local version must be
            // non-empty for charAt(0).
            if (CharUtils.compare(peerSnortVersion.charAt(0), snortVersion.charAt(0)) != 0) {
                logger.info(String.format(
                        "peer device's snort version: %s is different from what we have: %s",
                        peerSnortVersion, snortVersion));
                // Toggle the version in snort repo (DB)
                toggleSnortVersion(haDeployMetaData);
                didToggleHappen = true; // Only for snort2
            }

            // The LSP package is handled only for the snort3 type and only when the rule-update
            // versions differ; for the snort2 type the package is installed later by HASRUImport.
            if (peerSnortVersion.startsWith(SnortRepository.SnortType.SNORT3.getType())) {
                // Snort 3 package import
                if (doWeNeedToUpdateLspPackage) {
                    // Submitted and then waited on here, so the LSP install finishes before any
                    // database task is queued; a failure or timeout makes HAImport throw and no
                    // further tasks are submitted.
                    Future snort3Future = executorService.submit(new HALSPImport(snortPkg));
                    logger.info("HA snort 3 lsp package import started");
                    try {
                        // Any exception from get, including TimeoutException after haTaskTimeout
                        // minutes and the task's own ApplicationException wrapped in
                        // ExecutionException, becomes a new ApplicationException carrying its
                        // text.
                        snort3Future.get(haTaskTimeout, TimeUnit.MINUTES);
                    }
                    catch (Exception e) {
                        logger.error("HA snort 3 import failed: " + e.toString());
                        throw new ApplicationException(e.toString());
                    }

                    logger.info("snort3 lsp package import ended");
                }
            }
        }

        logger.info("starting HA full import");
        // Unboxing is reached only with a non-null value because the null case returned earlier;
        // true imports the delta sync file, false the full one.
        if (canDoDelta){
            //Import Sqlite Delta db file in canDoDelta case
            HAImportDeltaDB haImportDeltaDB = new HAImportDeltaDB(haDeployMetaData);
            // The delta task resolves its file path in its constructor, so the path comes from the
            // metadata at submission time.
            futures.add(executorService.submit(haImportDeltaDB));
        } else {
            //Import Sqlite full db file in full import case
            logger.info("Only import full sqlite-exported file, delta-import is not necessary");
            // The full task likewise fixes its file path and the lina-only flag from the metadata
            // when it is constructed.
            HAImportFullDB haImportFullDB = new HAImportFullDB(haDeployMetaData);
            futures.add(executorService.submit(haImportFullDB));
        }

        //Geolocation db update file
        File geoTar = new File(Util.relocate(deployPackagesDirectory + GEO_DB_UPDATE_FILE));

        // The geolocation task is queued only when the tarball exists; the task then decides by
        // version comparison whether to install it.
        if (geoTar.exists()) {
            futures.add(executorService.submit(new HAGeoDBImport(geoTar, haDeployMetaData)));
        }
        else {
            logger.info("No GeoDB Update file found.");
        }

        /**
         * Read HA archive sqlite files for Snort EO deployment data and CLi commands
         * only for software version 6.6.0 or later
         */
        if (UpgradeFileUtils.compareVersions(haDeployMetaData.getSoftwareVersion(), "6.6.0") >= 0) {
            // Reached when compareVersions returns zero or more, so "6.6.0" and "6.7.1" restore
            // the deployment databases while "6.5.0" takes the else branch.
            String cliCommandsDbDumpPath = haDeployMetaDataFolderUtils.getHACliCommandsDbDumpPath(haDeployMetaData);
            String snortCrudDbDumpPath = haDeployMetaDataFolderUtils.getHASnortCrudDbDumpPath(haDeployMetaData);

            // Both dump paths are derived from the same metadata folder as the database files
            // imported above.
            futures.add(executorService.submit(new HADeploymentSQLiteDBImport(cliCommandsDbDumpPath, snortCrudDbDumpPath)));
        } else {
            // The threshold is passed as a literal second argument so the log message names it
            // without a separate constant.
            logger.info("Not restoring SQLite Deployment DBs as HA archive has {} software version. " +
                            "Minimum required version for restoring SQLite DBs is {}",
                    haDeployMetaData.getSoftwareVersion(), "6.6.0");
        }

        // only for snort2; peerSnortVersion may be null
        if (peerSnortVersion != null && peerSnortVersion.startsWith(SnortRepository.SnortType.SNORT2.getType())) {
            // Snort 2 package import
            futures.add(executorService.submit(new HASRUImport(snortPkg, didToggleHappen)));
        }

        // For a snort2 peer with the geolocation file present and software 6.6.0 or later, the
        // list holds four futures: database import, geolocation, deployment databases, then rule
        // update.
        return futures;
    }

    /**
     * Perform call to blocking future.get() calls to wait for the import to complete
     *
     * @throws NGFWApplicationException if a task fails or times out
     */
    @Override
    public void blockUntilComplete(ArrayList<Future<?>> futures) throws NGFWApplicationException {
        // We now block on the completion of all launched futures, or any exception
        for (Future future : futures) {
            // Futures are waited on one at a time; since the worker runs them in order, earlier
            // futures finish first and later waits rarely block long.
            try {
                // Each future gets a fresh haTaskTimeout-minute window measured from when this
                // wait starts, not from submission.
                future.get(haTaskTimeout, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                logger.error("Interrupted during HA operation", e);
            } catch (ExecutionException e) {
                logger.error("Exception during HA import or export operation", e);
                // Task run methods throw ApplicationException, which the executor wraps in
                // ExecutionException; unwrapping it keeps the task's specific error key for the
                // caller, any other cause falls back to EXPORT.importFail.
                if (null != e.getCause() && e.getCause() instanceof ApplicationException) {
                    throw new NGFWApplicationException((ApplicationException) e.getCause());
                }
                throw new NGFWApplicationException(new  ApplicationException("EXPORT.importFail"));
            } catch (TimeoutException te) {
                logger.error("Timeout waiting for import or export", te);
                // cancel(true) interrupts the task if it is running or drops it if still queued;
                // futures later in the list are not waited on because the throw leaves the loop.
                future.cancel( true );
                throw new NGFWApplicationException(new  ApplicationException("EXPORT.importFail"));
            }
        }
    }

    /**
     * Performs a full configuration export to sqlite.
     *
     */
    class HAExportFullDB implements Runnable {

        /**
         * The worker catches nothing itself, so exceptions thrown here are recorded in the future
         * and surface through blockUntilComplete.
         */
        @Override
        public void run() {
            // Tags the repository request as coming from HA import/export for the export service.
            HAImporterParam param = new HAImporterParam();
            param.requestSource(RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT);
            // Falls back to an empty string when no FTDSystemInformation record exists, so the
            // export still runs.
            String softwareVersion = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                    .map(FTDSystemInformation::getSoftwareVersion).orElse("");

            try {
                //Sqlite based full export
                logger.info("Calling Sqlite based export-service, full export");
                // The third argument is false here and true in HAExportDeltaDB; that flag is the
                // only difference between the two export tasks.
                haNeo4jToSqliteExportService.exportConfig(null, null, false, softwareVersion, param);
                logger.info("Done calling Sqlite based export-service, full export");
            } catch (NGFWApplicationException nae) {
                logger.error("Unable to export configuration", nae);
                throw new ApplicationException("EXPORT.exportFail");
            } catch (Exception e) {
                logger.error("Unexpected exception full export", e);
                throw new ApplicationException("EXPORT.exportFail");
            }
        }
    }

    /**
     * Performs a delta configuration export to sqlite.
     *
     */
    class HAExportDeltaDB implements Runnable {

        @Override
        public void run() {
            HAImporterParam param = new HAImporterParam();
            param.requestSource(RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT);
            String softwareVersion = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                    .map(FTDSystemInformation::getSoftwareVersion).orElse("");

            try {
                //Sqlite based delta export
                logger.info("Calling Sqlite based export-service, delta export");
                // Passing true selects the delta export; the other arguments match the full
                // export.
                haNeo4jToSqliteExportService.exportConfig(null, null, true, softwareVersion, param);
                logger.info("Done calling Sqlite based export-service, delta export");
            } catch (NGFWApplicationException nae) {
                logger.error("Unable to export delta configuration", nae);
                throw new ApplicationException("EXPORT.exportFail");
            } catch (Exception e) {
                logger.error("Unexpected exception delta export", e);
                throw new ApplicationException("EXPORT.exportFail");
            }
        }
    }

    /**
     * Performs a full configuration import from the peer's sqlite file.
     */
    class HAImportFullDB implements Runnable {

        /**
         * Set in the constructor from the full sync path; the file is opened only when run
         * executes.
         */
        File dbData = null;
        Boolean isLinaOnly = Boolean.FALSE;

        public HAImportFullDB(HADeployMetaData haDeployMetaData) {
            // The metadata's full sync path is resolved here, so later changes to the metadata
            // object do not affect this task.
            String fullDbPath = haDeployMetaDataFolderUtils.getHASyncPath(haDeployMetaData);
            dbData = new File(fullDbPath);
            this.isLinaOnly = haDeployMetaData.isLinaOnlyDeployment();
        }

        @Override
        public void run() {
            HAImporterParam param = new HAImporterParam();
            param.requestSource(RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT);

            try {
                // Sqlite based full import
                logger.info("Calling sqlite based import service, full import");
                // Passes the lina-only flag taken from the metadata so the import service can
                // limit what it imports for such deployments.
                haSqliteImportService.importFromSqliteFile(dbData, param, this.isLinaOnly);
                logger.info("Done calling sqlite based import service, full import");
            } catch (NGFWApplicationException e) {
                logger.error("Unable to import database", e);
                // Unwraps an ApplicationException cause so its specific key reaches
                // blockUntilComplete; otherwise the generic EXPORT.importFail key is used.
                if (null != e.getCause() && e.getCause() instanceof ApplicationException) {
                    throw (ApplicationException) e.getCause();
                }
                throw new ApplicationException("EXPORT.importFail");
            } catch  (ApplicationException ae) {
                logger.error("ApplicationException during full import", ae);
                throw ae;
            } catch (Throwable e) {
                // The Throwable catch also converts Errors, so every failure reaches the future as
                // an ApplicationException.
                logger.error("Unexpected exception full import", e);
                throw new ApplicationException("EXPORT.importFail");
            }
        }
    }

    /**
     * Imports the peer's delta sqlite file; identical in flow and error mapping to HAImportFullDB
     * except that the path comes from getHADeltaSyncPath.
     */
    class HAImportDeltaDB implements Runnable {

        File dbData = null;
        Boolean isLinaOnly = Boolean.FALSE;

        /**
         * The delta path is resolved and logged at construction, so the log shows which file was
         * chosen even if the task fails later.
         */
        public HAImportDeltaDB(HADeployMetaData haDeployMetaData) {
            String deltaDbPath = haDeployMetaDataFolderUtils.getHADeltaSyncPath(haDeployMetaData);
            logger.info("Using the delta import file at " + deltaDbPath);
            dbData = new File(deltaDbPath);
            this.isLinaOnly = haDeployMetaData.isLinaOnlyDeployment();
        }

        @Override
        public void run() {
            HAImporterParam param = new HAImporterParam();
            param.requestSource(RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT);

            try {
                //Sqlite based delta import
                logger.info("Calling sqlite based import service, delta import");
                haSqliteImportService.importFromSqliteFile(dbData, param, this.isLinaOnly);
                logger.info("Done calling sqlite based import service, delta import");
            } catch (NGFWApplicationException e) {
                logger.error("Unable to import database", e);
                if (null != e.getCause() && e.getCause() instanceof ApplicationException) {
                    throw (ApplicationException) e.getCause();
                }
                throw new ApplicationException("EXPORT.importFail");
            } catch  (ApplicationException ae) {
                logger.error("ApplicationException during delta import", ae);
                throw ae;
            } catch (Throwable e) {
                logger.error("Unexpected exception delta import", e);
                throw new ApplicationException("EXPORT.importFail");
            }
        }
    }

    /**
     * Restores the CLI-command and snort deployment databases from dump files in the peer archive,
     * checkpoints them, then resets deployment state tables through every registered handler.
     */
    class HADeploymentSQLiteDBImport implements Runnable {
        private String cliCommandsDbDumpPath;
        private String snortCrudDbDumpPath;

        /**
         * Both paths come from haDeployMetaDataFolderUtils for the same metadata, so the two dumps
         * belong to the same archive.
         */
        HADeploymentSQLiteDBImport(String cliCommandsDbDumpPath, String snortCrudDbDumpPath) {
            this.cliCommandsDbDumpPath = cliCommandsDbDumpPath;
            this.snortCrudDbDumpPath = snortCrudDbDumpPath;
        }

        @Override
        public void run() {
            try {
                logger.info("Restoring SQLite DBs for CLI commands and Snort EO data...");
                // Both restores complete before either checkpoint, so both databases are written
                // before their state is flushed.
                cliCommandDbOperations.restoreDbFromAnotherDb(cliCommandsDbDumpPath);
                snortDbOperations.restoreDbFromAnotherDb(snortCrudDbDumpPath);

                snortDbOperations.checkpoint();
                cliCommandDbOperations.checkpoint();

                /**
                 *  Cleaning up deployment state tables
                 *  If joining an existing HA, remove the deploying state tables,
                 *  otherwise clean up the tables as after a deployment
                 */

                if (isHaJoinDeployment()) {
                    // With zero rows in the deploying table, each handler drops its
                    // deploying-state tables; otherwise the tables are tidied as at the end of a
                    // deployment.
                    deploymentHandlers.forEach(DeploymentStateTableHandler::removeDeployingStateTables);
                } else {
                    deploymentHandlers.forEach(DeploymentStateTableHandler::cleanUpTablesAfterDeployment);
                }
                // Runs after either branch, so discard cleanup applies to every handler in both
                // cases.
                deploymentHandlers.forEach(DeploymentStateTableHandler::cleanUpTablesOnDiscard);

                logger.info("Successfully restored SQLite DBs for CLI commands and Snort EO data");
            } catch(Exception e) {
                logger.error("Failed to restore SQLite DBs", e);
                // Any failure, including a missing dump file, is reported under the single key
                // EXPORT.exportFail.
                throw new ApplicationException("EXPORT.exportFail");
            }
        }

        private boolean isHaJoinDeployment() {
            // Checked after the restore, so it reads the peer's table: a dump with 0 rows there
            // takes the join path, one with 5 rows takes the post-deployment path.
            return cliCommandDbOperations.getRowCountForTable("full_cli_commands_deploying") == 0;
        }
    }

    /**
     * Copies the Snort 3 LSP package into the SRU package directory and installs it.
     * Runs to completion before the other import tasks are submitted.
     */
    class HALSPImport implements Runnable {

        /**
         * The package from HADeployMetaDataFolderUtils.getSRUWorkingTgz, shared with HASRUImport.
         */
        File lspFile = null;

        public HALSPImport(File lspFile) {
            this.lspFile = lspFile;
        }

        @Override
        public void run() {
            try {
                // If the package file is absent the task does nothing and reports success.
                if (lspFile.exists()) {
                    // The LSP package must be copied to the SRU package directory as part of the import process.
                    File sruDest = new File(Utils.relocateFile(SRUPackageDir));
                    logger.info("HA Sync Import: Moving Snort 3 LSP package: " + lspFile.getAbsolutePath() +
                            " to " + sruDest.getAbsolutePath());
                    try {
                        // copyFileToDirectory keeps the file name, which is why the install path
                        // below is built from lspFile.getName().
                        FileUtils.copyFileToDirectory(lspFile, sruDest);
                    } catch (IOException e) {
                        logger.error("HA Sync Import: Failure moving the LSP-RPM package during Sync" +
                                e.getMessage());
                        throw new ApplicationException("VAL.sruImportError");
                    }
                    logger.info("HA Sync Import: Moved target file into /var/sf/SRU");
                    // This is the filename created at the destination directory
                    File lspPackageToInstall = new File(sruDest.getAbsolutePath() + '/' + lspFile.getName());
                    // The installer receives the copied file, not the original in the archive
                    // folder.
                    lspdbUpdateService.update(LSPUpdateType.HA_LSP_UPDATE, lspPackageToInstall);
                }
            } catch (Exception e) {
                logger.error("Unable to process Rule Update contents during HA import" +
                        "(Snort 3 LSP installation)", e);
                throw new ApplicationException("EXPORT.importFail");
            }
        }
    }

    /**
     * Installs the Rule Update package from the peer, copies sru_working.tgz and its md5
     * to the standard location and cleans up old packages
     */
    class HASRUImport implements Runnable {

        File sruWorkingTgzFile = null;
        boolean didToggleHappen = false;

        public HASRUImport(File sruWorkingTarFile, boolean didToggleHappen) {
            this.sruWorkingTgzFile = sruWorkingTarFile;
            this.didToggleHappen = didToggleHappen;
        }

        @Override
        public void run() {
            try {
                // Starts as a normal HA update and is upgraded to a forced one below when needed.
                SRUUpdateType updateType = SRUUpdateType.HA_SRU_UPDATE;
                RepositoryParam param = new RepositoryParam();
                SRUVersion sruVersionObj = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                        "00000003-0000-0000-0000-000000000001", param);
                // Forced when the snort type was toggled during this import or when
                // isPackageTooOld judges the incoming package against the local version; either
                // condition alone is enough.
                if (didToggleHappen || srudbUpdateService.isPackageTooOld(sruVersionObj.getSruVersion(), sruWorkingTgzFile.getName())) {
                    updateType = SRUUpdateType.HA_FORCED_SRU_UPDATE;
                }
                // The update runs before the copy so the standard location is refreshed only after
                // a successful install.
                srudbUpdateService.update(updateType, sruWorkingTgzFile);
                if (null != sruWorkingTgzFile) {
                    logger.info("The HA db import and Rule Update import were a success, need to copy sru_working.tgz to /ha-pkg.");
                    // The source is the folder holding the incoming tarball, where its md5 file is
                    // expected to sit alongside.
                    boolean wasCopied = copySruWorkingTgzAndMd5ToStandardLocation(sruWorkingTgzFile.getParentFile());
                    if (!wasCopied) {
                        throw new ApplicationException("EXPORT.importFail");
                    }
                }
                // Passes the version read before the update ran, so old packages are judged
                // against that value.
                srudbUpdateService.deleteOldPackages(sruVersionObj.getSruVersion());

                // cleanup vdb and sru
                deploymentUtils.cleanupOldVdbAndSruPackages();
                //cleanup LSP
                deploymentUtils.cleanUpOldLspAndSymlinks();
                //cleanup FDM
                deploymentUtils.cleanUpFdmDirectory();
            } catch (NGFWApplicationException e) {
                // Only NGFWApplicationException is caught here; an ApplicationException, such as
                // the one thrown on a failed copy, propagates unchanged and keeps its own key in
                // blockUntilComplete.
                logger.error("Unable to process Rule Update contents during HA import", e);
                throw new ApplicationException("EXPORT.importFail");
            }
        }
    }

    /**
     * Import the Geolocation update file if present onto the standby device if the primary device
     * has a newer Geolocation version
     */
    class HAGeoDBImport implements Runnable {

        /**
         * The tarball that HAImport confirmed exists; with it the task keeps the metadata to read
         * the peer's geolocation version.
         */
        File geoSyncFile = null;
        HADeployMetaData haDeployMetaData;

        public HAGeoDBImport(File geoSyncFile, HADeployMetaData haDeployMetaData) { this.geoSyncFile = geoSyncFile; this.haDeployMetaData = haDeployMetaData; }

        @Override
        public void run() {
            // The local geolocation version object is loaded by its fixed UUID; its version may be
            // null on a device that never recorded one.
            String geolocationLocalVersion = configurationEntityRepository.getObjectByUuid(GeolocationVersion.class,
                    "e2822936-b3ff-11e5-b2b0-75809939b187", new RepositoryParam()).getGeolocationDbVersion();

            // Installs only when shouldUpdateGeoVersion finds the peer version newer or the local
            // one missing.
            if (shouldUpdateGeoVersion(haDeployMetaData.getGeoDBVersion(), geolocationLocalVersion)) {
                installGeoDBUpdateFile(geoSyncFile);
            } else {
                logger.info("GeoDB version does not need to be updated");
            }
        }
    }

    /**
     * Returns true when the peer has a non-empty version and the local one is null; otherwise asks
     * a perl helper to compare the two and returns true only for a clean exit whose first output
     * line shows 1.
     */
    private boolean shouldUpdateGeoVersion(String peerVersion, String localVersion) {
        //We should update if standby does not have a geolocation version entry in db
        if (peerVersion != null && !peerVersion.equals("") && localVersion == null) {
            return true;
        }

        // Milliseconds, so 600000 is the ten minutes given to the perl process.
        final long TIMEOUT = 600000; //10 minute timeout

        //Compare geolocation versions using the perl method SF::Util::compare_versions()
        //Results -1, 0 or 1 indicate if version 1 is less, same, or more than version 2, respectively
        //The versions are passed as program arguments, not as part of the perl code
        final String methodName = "print Dumper SF::Util::compare_versions($ARGV[0], $ARGV[1])";
        // Versions are separate argv entries, not text inside the -e script; String.valueOf turns
        // a null into the four letters null.
        String perlCmd[] = {"perl", "-MFlyLoader", "-MData::Dumper", "-e", methodName,
                String.valueOf(peerVersion), String.valueOf(localVersion)};

        // Data::Dumper prints the comparison as "$VAR1 = 1;", "$VAR1 = 0;" or "$VAR1 = -1;", and
        // only the first contains "= 1", so peer newer gives true while equal or older gives
        // false.
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);

        //return true if resulting version is larger
        if (response.getExitCode() == 0 && response.getResult().get(0).contains("= 1")) {
            // A non-zero exit code or any other output leaves the method returning false, so no
            // install happens.
            return true;
        }

        return false;
    }

    /**
     * Copies the tarball into the geolocation upload directory and then starts the update; nothing
     * is started if the copy fails.
     */
    private void installGeoDBUpdateFile(File geoFile) {
        File geoDirectory = new File(geoUploadDirectory);

        //Copy directly into the upload-directory
        try {
            // The file keeps its name in the upload directory, where the update process is
            // expected to find it.
            FileUtils.copyFileToDirectory(geoFile, geoDirectory);
        } catch (IOException e) {
            logger.error("Error copying file for GeoDB install");
            return;
        }

        //Set up variables for expected inputs for startUpdate
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
        // The pattern is date, time and an ISO zone offset, with X producing Z for UTC or a form
        // like +01 otherwise.
        String lastUpdateDate = df.format(new Date());

        //Tell install method it is not an automatic update
        geoLocationbootstrap.startUpdate(UUIDUtils.generateUuid(), lastUpdateDate, false);
    }

    // Toggles the snort version value in the current system to match the incoming one
    private void toggleSnortVersion(HADeployMetaData haDeployMetaData) {
        // Selects the first flag from the incoming type: equal to "3" passes false, anything else
        // true; the second argument is true in both calls.
        if(getIncomingSnortVersion(haDeployMetaData).equals("3")){
            intrusionPolicyUtils.updateSnortVersion(false, true);
        }
        else{
            intrusionPolicyUtils.updateSnortVersion(true, true);
        }
    }

    // Gets the snort type string matching the prefix of the incoming snort version
    private String getIncomingSnortVersion(HADeployMetaData haDeployMetaData) {
        // Any non-empty value not starting with the SNORT2 type is treated as SNORT3; null
        // metadata or a null or empty version throws ApplicationException.
        if (haDeployMetaData != null && haDeployMetaData.getSnortVersion() != null && !haDeployMetaData.getSnortVersion().isEmpty()) {
            if (haDeployMetaData.getSnortVersion().startsWith(SnortRepository.SnortType.SNORT2.getType())) {
                return SnortRepository.SnortType.SNORT2.getType();
            }
            return SnortRepository.SnortType.SNORT3.getType();
        }
        logger.error("cannot get incoming snort version HA deploy Meta Data is null");
        throw new ApplicationException("HA deploy Meta Data is null");
    }

    //Copies the Rule Update sru_working tarball and its md5 file to the standard location unless the checksums match
    private boolean copySruWorkingTgzAndMd5ToStandardLocation(File sourceDirectory) {
        // Both source files are looked up by the names haDeploymentArchiveInfo gives, inside the
        // folder of the incoming tarball.
        File sourcePathForSruWorkingTgz = new File(sourceDirectory + File.separator +
                haDeploymentArchiveInfo.getSruWorkingTarballName());
        File sourcePathForSruWorkingMd5 = new File(sourceDirectory + File.separator +
                haDeploymentArchiveInfo.getSruWorkingMd5FileName());

        String sruWorkingTgzMd5FromSourceDir = IOUtils.readSystemFileAsString(sourcePathForSruWorkingMd5.getAbsolutePath());
        // Destination locations come from haDeploymentArchiveInfo, not from the source directory.
        File destinationPathForSruWorkingTgz = haDeploymentArchiveInfo.findSruWorkingTarballFile();
        File destinationPathForSruWorkingMd5 = haDeploymentArchiveInfo.findSruWorkingMd5File();
        String sruWorkingTgzMd5FromDestinationDir = null;

        // With no destination md5 file the stored checksum stays null, which forces the copy
        // below.
        if (destinationPathForSruWorkingMd5.exists()) {
            sruWorkingTgzMd5FromDestinationDir = IOUtils.readSystemFileAsString(destinationPathForSruWorkingMd5.getAbsolutePath());
        }

        try {
            logger.debug("Rule Update WorkingTgzMd5FromSourceDir: " + sruWorkingTgzMd5FromSourceDir +
                    "     Rule Update WorkingTgzMd5FromDestinationDir: " + sruWorkingTgzMd5FromDestinationDir);

            // Copying is skipped only when the destination md5 exists and its text equals the
            // source md5 text exactly, including any trailing whitespace.
            if (null != sruWorkingTgzMd5FromDestinationDir &&
                    sruWorkingTgzMd5FromSourceDir.equals(sruWorkingTgzMd5FromDestinationDir)) {
                logger.info("No copy was needed as checksums are equal and " +
                        "Rule Update WorkingTgzMd5FromDestinationDir is not null");
            } else {
                // Existing destination files are removed first; deleteQuietly reports no error if
                // removal fails.
                if (destinationPathForSruWorkingMd5.exists()) {
                    FileUtils.deleteQuietly(destinationPathForSruWorkingMd5);
                }
                if (destinationPathForSruWorkingTgz.exists()) {
                    FileUtils.deleteQuietly(destinationPathForSruWorkingTgz);
                }
                // The tarball is copied before its md5 file, so a destination md5 is written only
                // after its tarball is in place.
                FileUtils.copyFile(sourcePathForSruWorkingTgz, destinationPathForSruWorkingTgz);
                logger.info("Copied files from " + sourcePathForSruWorkingTgz.getAbsolutePath() + " to " + destinationPathForSruWorkingTgz.getAbsolutePath());
                FileUtils.copyFile(sourcePathForSruWorkingMd5, destinationPathForSruWorkingMd5);
                logger.info("Copied files from " + sourcePathForSruWorkingMd5.getAbsolutePath() + " to " + destinationPathForSruWorkingMd5.getAbsolutePath());
            }
        } catch (IOException e)  {
            logger.error("IOException thrown when trying to copy the fdm artifacts" + e.getMessage());
            // Only an IOException from the copies returns false, which HASRUImport turns into
            // EXPORT.importFail.
            return false;
        }
        return true;
    }

    /**
     *  Returns false if no SystemInformation record has been installed on the standby device
     *  Returns false if standby device has not completed initial deployment by checking DatabaseInfo.firewallConfigChecksum
     *  Returns null if local DatabaseInfo.firewallConfigChecksum matches peer config's NextDeployedConfigChecksum
     *  Returns true if local DatabaseInfo.firewallConfigChecksum matches peer config's LastDeployedConfigChecksum
     *  and there are no pending local changes
     *  Returns false otherwise
     */
    @Override
    public Boolean isDeployedConfigChecksumCurrent(HADeployMetaData configMetaData) {
        // Each step can end the check early: missing system information, database info or local
        // checksum gives false, a match with the peer's next checksum gives null, and only a match
        // with the last checksum plus a zero count gives true.
        final HAImporterParam param = new HAImporterParam();

        SystemInformation si = systemInformationRepository.getEntity("default", param);
        if (si == null) {
            return false;
        }

        final DatabaseInfo databaseInfo = databaseInfoRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
        if (databaseInfo == null) {
            return false; //not ready
        }

        String localDeployedConfigChecksum = databaseInfo.getFirewallConfigChecksum();
        if (localDeployedConfigChecksum == null) {
            return false; //not ready
        }
        // Example: local "abc" and peer next "abc" returns null, meaning this configuration was
        // already imported; peer next "xyz" with peer last "abc" continues to the count query.
        if (localDeployedConfigChecksum.equals(configMetaData.getNextDeployedConfigChecksum())) {
            return null; //short-circuit, we're done
        }

        //now we know which checksum to match from peerConfig; identical config implies matching checksum
        String peerDeployedConfigChecksum = configMetaData.getLastDeployedConfigChecksum();
        if (!localDeployedConfigChecksum.equals(peerDeployedConfigChecksum)) {
            logger.info("DeployedConfigChecksum does not match between peers: local(" + localDeployedConfigChecksum + ") peer(" + peerDeployedConfigChecksum + ")");
            return false;
        }

        // The DeployedConfigChecksum matches between primary and secondary. So I am a valid secondary.
        // Now I need to query the local neo4j for uncommitted objects

        Iterable<Long> result = neo4jTemplate.query(Long.class,
                "MATCH (n:ConfigEntity) WHERE n.objectState=\"COMMITTED\" AND NOT (n:NonUserData or n:ExternalData) RETURN count(n)",
                Collections.EMPTY_MAP);

        // The query returns a single count row; getOnlyElement yields null for an empty result and
        // throws if more than one element comes back.
        Long numberOfCommitted = Iterables.getOnlyElement(result, null);
        // We have uncommitted local changes, so should do a full import.
        if (numberOfCommitted != 0) {
            logger.info("There are pending changes, must do full ha import, count is " + numberOfCommitted);

            return false;
        }

        // If we made it here, this should be a good db to import. numberOfCommitted == 0
        logger.info("DeployedConfigChecksum matches between primary and secondary, performing delta import");

        return true;
    }

    /**
     * Returns false without discarding when the failover interface is still COMMITTED; otherwise
     * discards and returns true only if no changes remain since the last deployment.
     */
    @Override
    public boolean discardPendingChanges() throws NGFWApplicationException {
        // Don't discard if the failover interface is still in COMMITTED state from a previously failed full import
        RepositoryParam param = new RepositoryParam().userName("system-user").numRefLevels(-1);
        // The HA configuration is loaded with the system-user param so its failover interface can
        // be read below.
        HAConfiguration haConfiguration = configurationEntityRepository.getObjectByUuid(HAConfiguration.class,
                "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);

        // A COMMITTED failover interface is left by a previously failed full import, and
        // discarding then is refused.
        if (ObjectState.COMMITTED.equals(haConfiguration.getFailoverInterface().getObjectState())) {
            logger.info("Unable to discard pending changes because of previously failed full import");
            return false;
        }

        // Committed Rule Update, VDB and Snort version objects are deployed silently before discarding.
        SRUVersion sruVersionObj = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", param);
        // The rule-update, VDB and snort version objects are each loaded by their fixed UUID with
        // the same param.
        VDBVersion vdbVersionObj = configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                "00000003-0000-0000-0000-000000000002", param);
        SnortVersion snortVersion = configurationEntityRepository.getObjectByUuid(SnortVersion.class,
                "00000003-0000-0000-0000-000000000003", param);
        // If any one of the three is COMMITTED, all three classes are marked for deployment so the
        // discard below does not revert them.
        if (ObjectState.COMMITTED.equals(sruVersionObj.getObjectState()) ||
                ObjectState.COMMITTED.equals(vdbVersionObj.getObjectState()) ||
                ObjectState.COMMITTED.equals(snortVersion.getObjectState()) ) {
            // Silent deploying sru, vdb and Snort version objects
            logger.info("Silently deploying sru, vdb, and Snort version objects before import");
            // Anonymous HashSet subclass filled in its initializer with the three version classes.
            final HashSet<Class<? extends ConfigEntity>> classesToDeploy = new HashSet<Class<? extends ConfigEntity>>() {
                {
                    add(SRUVersion.class);
                    add(VDBVersion.class);
                    add(SnortVersion.class);
                }
            };
            // Marking and then completing at once records these objects as deployed without
            // running a real deployment.
            deploymentRepository.markObjectsForDeployment(classesToDeploy, true);
            deploymentRepository.markObjectsForDeploymentCompleted();
        }
        // The discard runs after the silent deployment, so it leaves the three version objects
        // alone.
        pendingChangesAnalyser.discardPendingChanges(param);

        // NO_FILTERS counts every change since the last deployment; any count other than zero
        // makes the method return false.
        long countChangesSinceLastDeployment = pendingChangesAnalyser.countChangesSinceLastDeployment(PendingChangesAnalyser.NO_FILTERS);
        return (countChangesSinceLastDeployment == 0);
    }

    @Override
    public void validateHADeployMetaData(HADeployMetaData haDeployMetaData) {
        // The local metadata is built once and handed to every validator with the peer's copy.
        HADeployMetaData localHaDeployMetaData = haDeployMetaDataUtils.getHADeployMetadata();

        // Compare HADeployMetadata with current device DB/'s/configuration
        // Throw an error if the do not match or their versions are not compatible
        haDeployMetaDataValidators.forEach(validator -> validator.validate(haDeployMetaData, localHaDeployMetaData));
    }

    /**
     * Reads the metadata file for a transaction from the standby import directory and stamps the
     * transaction id onto the parsed object.
     */
    @Override
    public HADeployMetaData getHADeployMetaData(String transactionId) {
        // For transaction id t1 the path is the relocated import directory followed by
        // /t1/fdm/fdm-metadata.json.
        String path = convertTransactionToHaArtifactPath(transactionId) + "fdm-metadata.json";
        File haDataFile = new File(path);

        // A missing file throws ApplicationException naming the transaction instead of passing a
        // bad path to the reader.
        if (!haDataFile.exists()) {
            logger.error("Unable to find Metadata for transaction " + transactionId);
            throw new ApplicationException("Unable to find metadata for transaction " + transactionId);
        }
        HADeployMetaData haDeployMetaData = haDeployMetaDataUtils.readHADeployMetadataFromFile(path);
        // The id is set after parsing, so the returned object carries the transaction it was read
        // for.
        haDeployMetaData.setTransactionId(transactionId);
        return haDeployMetaData;
    }

    /**
     * The result ends with a slash, so the caller appends only the file name.
     */
    private String convertTransactionToHaArtifactPath(String transactionId) {
        return new StringBuilder().append(Utils.relocateFile(standbyHaImportDirectory)).append("/").append(transactionId)
                .append("/").append("fdm/").toString();
    }
}

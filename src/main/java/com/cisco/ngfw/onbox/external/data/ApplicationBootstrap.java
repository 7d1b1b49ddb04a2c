/*
 * Runs a VDB install command, refreshes the stored VDB version record, rebuilds the application,
 * tag and category entities from three CSV files, and packs the installed VDB files into a tarball
 * in the deploy packages directory. A VDbEvent with a start or manual status reaches
 * receiveEvents, which calls startUpdate; that runs the install command, then loadVDBVersion, then
 * bootstrapEntities, which parses the CSV files and persists the results through saveApps. Outcome
 * and progress go back out on the shared eventBus as one VDbEvent whose status and error code are
 * changed between posts. createVDBPackage is called from both loadVDBVersion and bootstrapEntities
 * and names its archive after the version stored under a fixed UUID, so it does no work when that
 * archive already exists.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.StatusObjectData;
import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.VDbEvent;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationBase;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.jayway.jsonpath.JsonPath;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.swing.event.ChangeEvent;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

@Component("ApplicationBootstrap")
public class ApplicationBootstrap extends UpdateManager {

    /**
     * Compared case-insensitively against the third column of the tag info file to decide whether
     * a row becomes an ApplicationTag or an ApplicationCategory.
     */
    private static final String TAG = "tag";
    private static final String CATEGORY = "category";
    /**
     * Directory that tar archives from inside the temp package directory, so the tarball holds
     * this folder at its top level.
     */
    private static final String VDB_WORKING_DIRECTORY_NAME = "vdb_lib";
    public static final String VDB_HA_PACKAGE_SUFFIX = ".tgz";
    /**
     * Group 1 captures everything after the equals sign, so a line "CURRENT_APPID_VER=45" yields
     * "45"; loadVDBVersion reads it with group index 1.
     */
    private static final Pattern VDB_APP_ID_PATTERN = Pattern.compile("CURRENT_APPID_VER=(.*)");
    private static final Pattern VDB_NAVL_PATTERN = Pattern.compile("CURRENT_NAVL_VER=(.*)");
    /**
     * Command names handed to fetchUsingProcessTaskHelper; startUpdate picks REMOTE_UPDATE when
     * the triggering event had the start status and MANUAL_UPDATE otherwise.
     */
    private static final String REMOTE_UPDATE = "SF::Updates::vdbupdate";
    private static final String MANUAL_UPDATE = "SF::OnboxManualUpdateUtils::update_vdb_manual";
    public static final String LOAD_VDB_VERSION = "SF::RNA::Vulnerabilities::GetVDBVersionMap";
    private static final String PACKAGE_COPY_FUNCTION_NAME = "SF::NGFW::AppID::copyPKG";
    /**
     * Prefix completed by each caller with "status:code)", for example
     * "...(ngfw.vdb.perl.complete:0)" on success.
     */
    private static final String LOG_MESSAGE = "PerlVDBUpdater - Posted Response (Status:ErrorCode) (";

    private static Logger logger = LoggerFactory.getLogger(ApplicationBootstrap.class);

    /**
     * Stored in place of a version, build or date field that the JSON reply reports as null.
     */
    private static final String ZERO = "0";
    private static final String EMPTY = "";

    /**
     * Base folder for the finished tarball; the temp package folder is built as this path plus "/"
     * plus TMP.
     */
    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;

    /**
     * Name of the scratch subfolder under deployPackagesDirectory, emptied and recreated on each
     * package build.
     */
    @Value("${vdb.tmp}")
    public String TMP;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    NGFWEventBus eventBus;

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Value("${appTagFile.location}")
    private String appTagFileLocation;

    @Value("${appInfoFile.location}")
    private String appInfoFileLocation;

    @Value("${tagInfoFile.location}")
    private String tagInfoFileLocation;

    @Value("${vdbConfFile.location}")
    public String vdbConfFile;


   /**
    * Reacts only to the two request statuses; events that startUpdate posts itself carry other
    * statuses and fall through here without effect.
    */
   @Subscribe
   public void receiveEvents(VDbEvent event) {
      if (null == event) {
         return;
      }

      if ("ngfw.vdb.update.start".equals(event.getStatus()) || 
         ("ngfw.vdb.update.manual".equals(event.getStatus()))) {
         // An event whose error code is null is ignored even when its status matches.
         Integer idx = event.getErrorCode();
         if (idx != null) {
            String lastSuccessVDBDate = event.getLastSuccessVDBDate();
            String uuid = event.getUuid();
            // Only "ngfw.vdb.update.start" counts as remote, so the manual status selects
            // MANUAL_UPDATE in startUpdate.
            boolean  isRemoteUpdate = "ngfw.vdb.update.start".equals(event.getStatus());
            startUpdate(uuid, lastSuccessVDBDate, isRemoteUpdate);
         }
      }
   }

   /**
    * Runs the install command, maps its JSON status to a VDbEvent posted on eventBus, and on error
    * code 0 also refreshes the version record and rebuilds the entities. Codes 10 and 11 refresh
    * the version but skip the entity rebuild; any other code is forwarded unchanged; a null reply
    * or a failure in loadVDBVersion is reported as code 12; a timeout from the command becomes
    * OPERATION_TIMED_OUT.
    */
   public void startUpdate(String uuid, String lastSuccessVDBDate, boolean isRemoteUpdate) {
      VDbEvent vdbEvent = new VDbEvent();

      try {
         // A TimeoutException from this call jumps straight to the outer catch, so no version
         // refresh or bootstrap happens.
         String returncode = fetchUsingProcessTaskHelper(isRemoteUpdate ? REMOTE_UPDATE : MANUAL_UPDATE, null);

         if (returncode != null) {
            StatusObjectData statusobject = convertJsonStrToObject(returncode);
            // The version refresh has to succeed before SUCCEEDED is posted; any exception from
            // it, including a timeout, is caught below and reported as code 12 instead.
            if (statusobject.getErrorcode() == 0) {
               logger.info(uuid + ":" + statusobject.getStatusMess());

               try {
                  loadVDBVersion(lastSuccessVDBDate);
               } catch (Exception e) {
                  logger.error("Error occured while updating VDBVersion", e);
                  vdbEvent.setErrorCode(12);
                  vdbEvent.setStatus("ngfw.vdb.perl.complete");
                  eventBus.post(vdbEvent);
                  return;
               }

               // The same vdbEvent object is posted again later with a new status, so the
               // bootstrap-complete event still carries this SUCCEEDED code.
               vdbEvent.setErrorCode(BootstrapEvent.SUCCEEDED);
               vdbEvent.setStatus("ngfw.vdb.perl.complete");
               eventBus.post(vdbEvent);
               logger.info(LOG_MESSAGE + "ngfw.vdb.perl.complete" + ":0)");
               logger.info("Dispatching a change event to eventserver");
               // Sent as a separate ChangeEvent right after the completion event, before the
               // entity bootstrap starts.
               eventBus.post(new ChangeEvent("ngfw.vdb.install.complete"));

               // Do the bootstrap only during vdb install complete successfully
               // Start a transaction
               DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
               // bootstrapEntities opens its own transaction with a default definition; with
               // Spring's default REQUIRED propagation that call joins this outer one, so the
               // commit or rollback here decides the outcome.
               TransactionStatus txStatus = txManager.getTransaction(txDefinition);

               try {
                  // The deltaBootstrap flag is passed as false here.
                  bootstrapEntities(false);
                  // Commit a transaction
                  txManager.commit(txStatus);
               } catch (NGFWApplicationException e) {
                  logger.error("Error happens during vdb bootstrap ", e);
                  // Rollback a transaction
                  txManager.rollback(txStatus);
               } catch (RuntimeException e) {
                  logger.error("Error happens during vdb bootstrap ", e);
                  // Rollback a transaction
                  txManager.rollback(txStatus);
               }
               // Posted whether the bootstrap committed or rolled back; only the log shows which.
               vdbEvent.setStatus("ngfw.vdb.bootstrap.complete");
               eventBus.post(vdbEvent);
               logger.info("Posted {}", "ngfw.vdb.bootstrap.complete");
               return;

            } else if (statusobject.getErrorcode() == 10 || statusobject.getErrorcode() == 11) {
               try {
                  loadVDBVersion(lastSuccessVDBDate);
               } catch (Exception e) {
                  logger.error("Error occured while updating VDBVersion", e);
                  vdbEvent.setErrorCode(12);
                  vdbEvent.setStatus("ngfw.vdb.perl.complete");
                  eventBus.post(vdbEvent);
                  return;
               }
               logger.info(uuid + ":" + statusobject.getStatusMess());
               vdbEvent.setErrorCode(BootstrapEvent.ALREADY_INSTALLED);
               vdbEvent.setStatus("ngfw.vdb.perl.complete");
               eventBus.post(vdbEvent);
               logger.info(LOG_MESSAGE + "ngfw.vdb.perl.complete" + ":" + BootstrapEvent.ALREADY_INSTALLED
                  + ")");
            } else {
               // Error message and captured stdout/stderr of the command are logged, then the
               // command's own error code is forwarded as the event's error code.
               logger.error(uuid + ":VDB Installation Fail, errorcode is " + statusobject.getErrorcode() +
                  ". ErrorMessage is " + statusobject.getStatusMess());
               logger.error(uuid + ":STDERR from perl is " + statusobject.getStderror() + ". STDOUT from perl is "
                  + statusobject.getStdout() + ". Aborting");
               vdbEvent.setErrorCode(statusobject.getErrorcode());
               vdbEvent.setStatus("ngfw.vdb.perl.complete");
               eventBus.post(vdbEvent);
               logger.info(LOG_MESSAGE + "ngfw.vdb.perl.complete" + ":" + statusobject.getErrorcode() + ")");
               return;
            }
         } else { // returncode is null
            // A null reply from fetchUsingProcessTaskHelper is reported with the same code 12 used
            // for version refresh failures.
            logger.error("Error running VDB Update ");
            vdbEvent.setErrorCode(12);
            vdbEvent.setStatus("ngfw.vdb.perl.complete");
            eventBus.post(vdbEvent);
            logger.info(LOG_MESSAGE + "ngfw.vdb.perl.complete" + ":12)");
            return;
         }

      } catch (TimeoutException e) {
         // Reached only from the install command itself, since timeouts inside loadVDBVersion are
         // caught by the inner handlers.
         vdbEvent.setErrorCode(BootstrapEvent.OPERATION_TIMED_OUT);
         vdbEvent.setStatus("ngfw.vdb.perl.complete");
         eventBus.post(vdbEvent);
         logger.info(LOG_MESSAGE + "ngfw.vdb.perl.complete" + ":" + BootstrapEvent.OPERATION_TIMED_OUT + ")");
      }
   }

    /**
     * 
     * @param lastSuccessVDBDate 
     * Updates the VDB version parameters in the app subsystem through a PJB call
     * 
     * @return VDBVersion object that currently exist in the app subsystem
     *  
     * @throws TimeoutException
     * @throws NGFWApplicationException
     */
    public VDBVersion loadVDBVersion (String lastSuccessVDBDate) throws TimeoutException, NGFWApplicationException{
        // SF cmd to get vdb version info
        logger.info("Loading the latest VDB version from the system");
        // Gathers version, build and date from the JSON reply, the app ID and navl revisions from
        // vdb.conf, makes sure the package tarball exists, then writes the stored VDBVersion
        // inside its own transaction only when a compared field differs.
        String returncode = pjbCommunicator.post(LOAD_VDB_VERSION, EMPTY);

        String vdbCurrentVersion = EMPTY;
        String vdbCurrentBuild = EMPTY;
        String vdbReleaseDate = EMPTY;

        logger.info(LOAD_VDB_VERSION + " Returned value: " + returncode);
        // A null or empty reply leaves the three JSON-derived fields as empty strings rather than
        // "0".
        if (returncode != null && returncode.length() > 0) {
            Object obj;
            // get current vdb version
            obj = JsonPath.parse(returncode).read("$.data.dev_version");
            // Non-string JSON values are turned into text by string concatenation, so a numeric
            // dev_version 338 becomes "338".
            vdbCurrentVersion = obj == null ? ZERO : obj + "";
            obj = JsonPath.parse(returncode).read("$.data.dev_build");
            vdbCurrentBuild = obj == null ? ZERO : obj + "";
            obj = JsonPath.parse(returncode).read("$.data.date");
            vdbReleaseDate = obj == null ? ZERO : obj + "";
        } else {
            logger.error("PJB call to fetch the VDB Version info was not successful.");
        }

        // reading latest app id and navl version from vdb.conf
        String vdbAppIDRevision = EMPTY;
        String vdbNavlRevision = EMPTY;

        // When vdb.conf is missing the two revisions stay empty; when a pattern does not match,
        // readText may return null, which is replaced by EMPTY further down.
        File file = new File(vdbConfFile);
        if (file.isFile()) {
            // A fresh reader is opened for each pattern, so the file is scanned once for the app
            // ID line and once for the navl line.
            vdbAppIDRevision = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(vdbConfFile, true),
                    VDB_APP_ID_PATTERN, 1);

            vdbNavlRevision = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(vdbConfFile, true),
                    VDB_NAVL_PATTERN, 1);
        } else {
            logger.error("Unable to find the vdb.conf file");
        }

        // create package if neccessary
        try {
            // Runs before the stored record is updated, so the tarball name uses the version still
            // held in the store.
            if (!createVDBPackage()) {
                logger.error("Unable to package VDB bundle for required packages");
                ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[]{});
                throw new NGFWApplicationException(appExp);
            }
        } catch (NGFWApplicationException | TimeoutException tx) {
            logger.error("Exception occurred.", tx);
            throw tx;
        }

        // load the VDBVersion obj from appDB
        RepositoryParam paramForVdbVersion = new RepositoryParam();
        // Fixed UUID of the single VDBVersion record; createVDBPackage reads the same record.
        VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                "00000003-0000-0000-0000-000000000002", paramForVdbVersion);
        //Transaction begin       
        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        // The stored record was fetched before this transaction began; only the compare-and-update
        // step and the commit or rollback fall inside it.
        TransactionStatus txStatus = txManager.getTransaction(txDefinition);
        // ApplicationDB Update 
        VDBVersion newVDBVersion = new VDBVersion();
        // Built only for comparison in isVDBUpdateNeeded and never saved; lastSuccessVDBDate is
        // not set on it, so a change in that date alone does not trigger an update.
        newVDBVersion.setVdbCurrentVersion(vdbCurrentVersion);
        newVDBVersion.setVdbCurrentBuild(vdbCurrentBuild);
        newVDBVersion.setVdbReleaseDate(vdbReleaseDate);
        newVDBVersion.setAppIDRevision(vdbAppIDRevision == null ? EMPTY : vdbAppIDRevision);
        newVDBVersion.setNavlRevision(vdbNavlRevision == null ? EMPTY : vdbNavlRevision);

        try {
            // When an update is needed the stored record itself is modified and saved, and
            // lastSuccessVDBDate is written along with the compared fields.
            if (isVDBUpdateNeeded(vdbVersion, newVDBVersion)) {
                vdbVersion.setVdbCurrentVersion(vdbCurrentVersion);
                vdbVersion.setVdbCurrentBuild(vdbCurrentBuild);
                vdbVersion.setVdbReleaseDate(vdbReleaseDate);
                vdbVersion.setLastSuccessVDBDate(lastSuccessVDBDate);
                vdbVersion.setAppIDRevision(vdbAppIDRevision == null ? EMPTY : vdbAppIDRevision);
                vdbVersion.setNavlRevision(vdbNavlRevision == null ? EMPTY : vdbNavlRevision);
                configurationEntityRepository.update(VDBVersion.class, vdbVersion, paramForVdbVersion);
            }
            // Commit a transaction
            txManager.commit(txStatus);
            // Returns the stored object whether or not it was changed.
            return vdbVersion;
        } catch (Exception e) {
            // Rollback a transaction
            txManager.rollback(txStatus);
            logger.error("Error when updating VDBVersion object.", e);
            throw e;
        }
    }

    /**
     * 
     * @param vdbVersion Existing VDB version in the app subsystem
     * @param newVDBVersion New VDB version
     * 
     * @return true if vdb update is required
     * 
     * checks if the previous (existing) VDBVersion entry is identical to the new one from vdb conf
     * and returns true if the previous VDBVersion entry is not identical
     */
    public boolean isVDBUpdateNeeded (VDBVersion vdbVersion, VDBVersion newVDBVersion) {
        // Returns true when any of the five compared fields differs, or when a stored record
        // exists but its current version is null; a null stored record gives false.
        boolean isVDBCurrentVersionNull = true;
        boolean hasImportantAttrubuteChanged = false;

        // A null current version on an existing record skips the comparison and forces an update
        // through the final expression.
        if (vdbVersion != null && vdbVersion.getVdbCurrentVersion() != null) {
            isVDBCurrentVersionNull = false;
            // At this point the variable holds "all five fields equal"; it is negated on the next
            // line. Example: stored build "300", new build "301" makes this false, and after
            // negation it is true, so an update is needed.
            hasImportantAttrubuteChanged = vdbVersion.getVdbCurrentVersion().equals(newVDBVersion
                            .getVdbCurrentVersion()) &&
                    vdbVersion.getVdbCurrentBuild().equals(newVDBVersion.getVdbCurrentBuild()) &&
                    vdbVersion.getVdbReleaseDate().equals(newVDBVersion.getVdbReleaseDate()) &&
                    vdbVersion.getAppIDRevision().equals(newVDBVersion.getAppIDRevision()) &&
                    vdbVersion.getNavlRevision().equals(newVDBVersion.getNavlRevision());
            hasImportantAttrubuteChanged = !hasImportantAttrubuteChanged;
        }

        // Evaluates to hasImportantAttrubuteChanged OR (current version null AND record present);
        // the ternary adds nothing beyond that boolean.
        return ((hasImportantAttrubuteChanged || (isVDBCurrentVersionNull && vdbVersion != null)) ? true : false);

    }
    /**
     * bootstraps the entities into appDB after parsing app info
     *
     * @param deltaBootstrap
     * @throws NGFWApplicationException
     */
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Parsing order matters: the app-to-tag mapping and the tag/category objects must exist
        // before parseAppIdInfo links each application to them.
        RepositoryParam repositoryParam = new RepositoryParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        try {
            // parse tag to app id map file
            Map<Long, Set<Long>> appIdToTagIdMap = parseAppTagMappingInfo();

            logger.info("tag id to app id info file parsed successfully");

            // parse tag info file
            Map<Long, ApplicationTag> appTagMap = new HashMap<>();
            // Both maps are filled in place by parseTagInfo; an ID typed "tag" goes only to the
            // first, "category" only to the second.
            Map<Long, ApplicationCategory> appCategoryMap = new HashMap<>();
            parseTagInfo(appTagMap, appCategoryMap);

            logger.info("tag/category info file parsed successfully");

            // parse app id info file
            Map<Long, Application> appIdtoAppMap = parseAppIdInfo(appIdToTagIdMap, appTagMap, appCategoryMap);

            logger.info("app info file parsed successfully");
            // Tags, categories and applications are saved in that order within one transaction; a
            // failure in any of the three rolls back all of them and is rethrown.
            TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());

            try {
                // save all tags to appdb
                saveApps(appTagMap, ApplicationTag.class);
                logger.info("tags saved successfully");

                // save all categories to appdb
                saveApps(appCategoryMap, ApplicationCategory.class);
                logger.info("categories saved successfully");

                // save all applications to appdb
                saveApps(appIdtoAppMap, Application.class);
                logger.info("applications and tags/categories saved successfully");
                // commit data changes
                txManager.commit(txStatus);
            } catch (Exception e) {
                logger.error("Error while persisting applications: " + e.getMessage());

                // rollback data
                txManager.rollback(txStatus);
                throw e;
            }
            // package all files
            if (!createVDBPackage()) {
                // The package is built only after the entities are committed, so a packaging
                // failure leaves the saved entities in place.
                ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[]{});
                throw new NGFWApplicationException(appExp);
            }
        } catch (FileNotFoundException fne) {
            // FileNotFoundException must be caught before IOException, its supertype; both become
            // an NGFWApplicationException with the same generic message key.
            logger.error("File not found ", fne);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[]{});
            throw new NGFWApplicationException(appExp);
        } catch (IOException ioe) {
            logger.error("Could not save apps ", ioe);
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[]{});
            throw new NGFWApplicationException(appExp);
        } catch (TimeoutException toe) {
            logger.error("Timeout packaging vdb info");
            // A timeout is thrown as a plain ApplicationException rather than
            // NGFWApplicationException; startUpdate handles it in its RuntimeException catch.
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }
    }

    /**
     * saves new and changed applications to the DB
     *
     * @param appIdtoAppMap
     * @param entityClass
     */
    private <T extends ApplicationBase> void saveApps(Map<Long, T> appIdtoAppMap, Class<T> entityClass)
            throws NGFWApplicationException {

        // List all the entities available in appDB
        ServiceParam serviceParam =
                new ServiceParam().userName("").numRefLevels(-1)
                        .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Loads every stored entity of the given class so new and changed rows can be told apart
        // by app ID.
        Collection<T> existingApps = configurationEntityService.getAll(entityClass, serviceParam).getEntities();

        // Deletes are not handled

        Map<Long, T> existingAppsMap = new HashMap<Long, T>();
        // Keys the stored entities by getAppId; if two stored rows share an app ID, the later one
        // replaces the earlier in this map.
        for (T app : existingApps) {

            // Get ids of the all the apps from appDB
            existingAppsMap.put(app.getAppId(), app);
        }

        // IDs in the parsed map but not in the store. Example: parsed {1,2,3}, stored {2,3,4}
        // gives added {1}.
        Sets.SetView<Long> addedAppIds = Sets.difference(appIdtoAppMap.keySet(), existingAppsMap.keySet());
        // Parsed IDs minus the added ones, that is the IDs present on both sides; in the example
        // above {2,3}. Stored ID 4 is in neither set and is left as it is.
        Sets.SetView<Long> updatedAppids = Sets.difference(appIdtoAppMap.keySet(), addedAppIds);

        List<T> updatedApps = new ArrayList<>();
        List<T> addedApps = new ArrayList<>();
        T app = null;

        if (!updatedAppids.isEmpty()) {

            for (Long appId : updatedAppids) {
                if (!existingAppsMap.containsKey(appId)) {
                    logger.error("could not find app/tag with appId {} in database", appId);
                    continue;
                }

                app = appIdtoAppMap.get(appId);
                // IDs from the stored entity are copied onto the parsed one before comparison, so
                // isSame and the later update work on the parsed object carrying the stored
                // identity.
                existingAppsMap.get(appId).copyIdsToTarget(app);

                // Unchanged entities are skipped, so only differing rows reach
                // configurationEntityService.update.
                if (existingAppsMap.get(appId).isSame(app)) {
                    logger.debug("app/tag {} update - nothing changed", app.getName());
                } else {
                    updatedApps.add(app);
                }
            }
        }

        if (!addedAppIds.isEmpty()) {
            for (Long appId : addedAppIds) {
                addedApps.add(appIdtoAppMap.get(appId));
            }
        }

        // do actual persist separately
        logger.info("added apps/tags {}", addedApps.size());
        // Creates and updates are sent as two batch calls, each skipped when its list is empty.
        if (addedApps.size() > 0) {
            configurationEntityService.create(entityClass, addedApps, serviceParam);
            logger.info("saved {} added apps/tags to database", addedApps.size());
        }

        logger.info("updated apps/tags {}", updatedApps.size());
        if (updatedApps.size() > 0) {
            configurationEntityService.update(entityClass, updatedApps, serviceParam);
            logger.info("saved {} updated apps/tags to database", updatedApps.size());
        }
    }

    /**
     * parse tags info file
     *
     * @param appTagMap
     * @param appCategoryMap
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void parseTagInfo(Map<Long, ApplicationTag> appTagMap, Map<Long, ApplicationCategory> appCategoryMap)
            throws FileNotFoundException, IOException {

        String[] tagInfo;
        ApplicationTag appTag = null;
        ApplicationCategory appCategory = null;
        Long tagId = 0L;
        String tagName = EMPTY;
        // Relocated path of the tag info file; the try-with-resources closes the reader even when
        // a row throws.
        try (CSVReader reader = getReader(Utils.relocateFile(tagInfoFileLocation))) {
            while ((tagInfo = reader.readNext()) != null) {
                // Rows need exactly five columns: id, name, type, a value passed as the third
                // constructor argument, and a fifth that is not read.
                if (tagInfo.length != 5) {
                    logger.warn("ignoring line: {}", Arrays.toString(tagInfo));
                    continue;
                }

                try {
                    // A non-numeric id skips the row; rows with an empty name are skipped just
                    // below.
                    tagId = Long.parseLong(tagInfo[0]);
                } catch (NumberFormatException nfe) {
                    logger.warn("Invalid tagId: {}", Arrays.toString(tagInfo));
                    logger.warn("{}: {}", nfe.getClass().getSimpleName(), nfe.getMessage());
                    continue;
                }

                tagName = tagInfo[1];
                if (StringUtils.isEmpty(tagName)) {
                    logger.warn("ignoring line: {} as appName is empty", Arrays.toString(tagInfo));
                    continue;
                }

                // A repeated id of the same type replaces the earlier entry; any type other than
                // tag or category is logged and dropped.
                if (TAG.equalsIgnoreCase(tagInfo[2])) {
                    appTag = new ApplicationTag(tagId, tagName, tagInfo[3]);
                    appTagMap.put(tagId, appTag);
                } else if (CATEGORY.equalsIgnoreCase(tagInfo[2])) {
                    appCategory = new ApplicationCategory(tagId, tagName, tagInfo[3]);
                    appCategoryMap.put(tagId, appCategory);
                } else {
                    logger.warn("Ignoring unknown tag type {}", tagInfo[2]);
                }
            }
        }
    }

    /**
     * parses the app info file
     *
     * @param appIdToTagIdMap
     * @param appTagMap
     * @param appCategoryMap
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    private Map<Long, Application> parseAppIdInfo(Map<Long, Set<Long>> appIdToTagIdMap,
                                                  Map<Long, ApplicationTag> appTagMap, Map<Long, ApplicationCategory> appCategoryMap)
            throws FileNotFoundException, IOException {

        Map<Long, Application> appIdtoAppMap = new HashMap<Long, Application>();
        Long appId = 0L;
        Application app = null;
        int prodIndex;
        int riskIndex = 0;
        String[] appInfo = null;
        String appName = EMPTY;
        Set<ApplicationTag> tags = null;
        Set<ApplicationCategory> categories = null;
        Set<ApplicationType> types = null;

        try (CSVReader reader = getReader(Utils.relocateFile(appInfoFileLocation))) {
            while ((appInfo = reader.readNext()) != null) {
                // Rows need exactly fifteen columns; others are logged as errors and skipped.
                if (appInfo.length != 15) {
                    logger.error("ignoring line: {}", Arrays.toString(appInfo));
                    continue;
                }

                try {
                    appId = Long.parseLong(appInfo[0]);
                    // Column 7 is the productivity index and column 6 the risk index; a parse
                    // failure in any of the three numbers drops the whole row.
                    prodIndex = Integer.parseInt(appInfo[7]);
                    riskIndex = Integer.parseInt(appInfo[6]);
                } catch (NumberFormatException nfe) {
                    logger.error("unable to read app info: ", nfe);
                    continue;
                }

                appName = appInfo[1];
                if (StringUtils.isEmpty(appName)) {
                    logger.error("ignoring line: {} as appName is empty", Arrays.toString(appInfo));
                    continue;
                }
                // Fresh sets per row so no two applications share the same collection objects.
                tags = new HashSet<>();
                categories = new HashSet<>();
                types = new HashSet<>();
                // Each mapped ID is looked up in the tag map first, then the category map; an ID
                // found in neither is logged and skipped, and an app with no mapping gets empty
                // sets.
                if (appIdToTagIdMap.containsKey(appId)) {
                    for (Long tagId : appIdToTagIdMap.get(appId)) {
                        if (appTagMap.containsKey(tagId)) {
                            tags.add(appTagMap.get(tagId));
                        } else if (appCategoryMap.containsKey(tagId)) {
                            categories.add(appCategoryMap.get(tagId));
                        } else {
                            logger.error("Tag Id {} could not be found in both maps, ignoring it", tagId);
                        }
                    }
                } else {
                    logger.debug("appId {} not found in appTag map", appId);
                }

                // Flag columns count as set only when they equal "1": column 11 adds CLIENT, 10
                // SERVER, 12 WEBAPP. Example: columns 10, 11, 12 as "1","1","0" give {CLIENT,
                // SERVER}.
                if ("1".equalsIgnoreCase(appInfo[11])) {
                    types.add(ApplicationType.CLIENT);
                }
                if ("1".equalsIgnoreCase(appInfo[10])) {
                    types.add(ApplicationType.SERVER);
                }
                if ("1".equalsIgnoreCase(appInfo[12])) {
                    types.add(ApplicationType.WEBAPP);
                }

                // Column 2 becomes the third constructor argument and column 13 the final boolean,
                // true only for "1".
                app = new Application(appId, appName, appInfo[2], tags, categories, types,
                        ProductivityRank.fromInt(prodIndex), RiskRank.fromInt(riskIndex),
                        "1".equalsIgnoreCase(appInfo[13]));

                // A repeated app ID keeps only the last row read.
                appIdtoAppMap.put(appId, app);
            }
        }

        return appIdtoAppMap;
    }

    /**
     * Mapping utility
     *
     * @return map appId -> [tagIds]
     * @throws IOException
     */
    private Map<Long, Set<Long>> parseAppTagMappingInfo() throws IOException {
        Map<Long, Set<Long>> appIdToTagIdMap = new HashMap<>();
        Long appId = 0L;
        Long tagId = 0L;
        String[] appTagInfo = null;
        try (CSVReader reader = getReader(Utils.relocateFile(appTagFileLocation))) {
            while ((appTagInfo = reader.readNext()) != null) {
                // Rows need exactly three columns; only the first two, app ID then tag ID, are
                // used.
                if (appTagInfo.length != 3) {
                    logger.warn("ignoring line: {}", Arrays.toString(appTagInfo));
                    continue;
                }

                try {
                    appId = Long.parseLong(appTagInfo[0]);
                    tagId = Long.parseLong(appTagInfo[1]);
                } catch (NumberFormatException nfe) {
                    logger.warn("invalid app/tag id: {}", Arrays.toString(appTagInfo));
                    logger.warn("{}: {}", nfe.getClass().getSimpleName(), nfe.getMessage());
                    continue;
                }

                // Builds appId to set of tag IDs. Example: rows "5,10,x" and "5,11,x" give 5 ->
                // {10, 11}; a duplicate pair adds nothing since the value is a Set.
                if (!appIdToTagIdMap.containsKey(appId)) {
                    appIdToTagIdMap.put(appId, new HashSet<>());
                }
                appIdToTagIdMap.get(appId).add(tagId);
            }
        }
        return appIdToTagIdMap;
    }

    /**
     * Packages all files required for sending change data to HA peer.
     *
     * @return true if successful and false otherwise
     */
    public boolean createVDBPackage() throws TimeoutException {

        logger.info("createVDBPackage was called");

        // Write the bundle to the deploy_packages folder
        VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                "00000003-0000-0000-0000-000000000002", new RepositoryParam());
        // The archive name depends only on the stored current version; version "338" gives
        // "vdb-338.tgz".
        String vdbTarBallFilename = "vdb-" + vdbVersion.getVdbCurrentVersion() + VDB_HA_PACKAGE_SUFFIX;
        File vdbTarBall = new File(Utils.relocateFile(deployPackagesDirectory) + "/" + vdbTarBallFilename);

        // An existing archive with this name is taken as up to date, and nothing below runs.
        if (vdbTarBall.exists()) {
            //return true since no changes in the underlying vdb is detected
            return true;
        }

        // Create the deployPackages directory if it is missing
        File deployPackagesDirectoryFile = new File(Utils.relocateFile(deployPackagesDirectory));
        if (!deployPackagesDirectoryFile.exists()) {
            deployPackagesDirectoryFile.mkdirs();
        }

        // Create a tmp directory in deploy_packages directory as this is needed by the copyPKG call.
        String vdbPackageDirectory = deployPackagesDirectory + "/" + TMP;
        // The temp folder is deleted first so files from an earlier run do not end up in the
        // archive; a failed delete is only logged and the build carries on.
        File vdbPackageDirectoryFile = new File(Utils.relocateFile(vdbPackageDirectory));
        try {
            FileUtils.deleteDirectory(vdbPackageDirectoryFile);
        } catch (IOException e) {
            logger.error("Unable to delete vdbPackageDirectoryFile directory" + e.getMessage());
        }
        vdbPackageDirectoryFile.mkdirs();

        logger.info("Calling cmd: " + PACKAGE_COPY_FUNCTION_NAME + " to generate vdb package at " +
                vdbPackageDirectory);
        // The unrelocated temp path is what the copy command receives, while the file operations
        // here use the relocated path.
        String packageReturnCode = fetchUsingProcessTaskHelper(PACKAGE_COPY_FUNCTION_NAME,
                vdbPackageDirectory);

        // A null reply gets one retry after five seconds; a second null fails the build. A
        // non-null reply is not inspected further.
        if (packageReturnCode == null) {
            logger.info("Failed first attempt at copy package, trying again in a few seconds");
            try {
                // If this sleep is interrupted the exception is logged and the retry still runs
                // straight away.
                Thread.sleep(5000);
                // wait 5 seconds
            } catch (InterruptedException ie) {
                logger.info("Interrupted sleep waiting to retry vdb copy package");
            }

            packageReturnCode = fetchUsingProcessTaskHelper(PACKAGE_COPY_FUNCTION_NAME,
                    vdbPackageDirectory);
            if (packageReturnCode == null) {
                logger.error("Unable to package VDB bundle for required packages: " + packageReturnCode);
                return false;
            }
        }
        logger.info("Returned from SF::NGFW::AppID::copyPKG call.");

        // Expected to contain the vdb_lib folder after the copy step, since tar archives that
        // folder from here.
        File tarBallRoot = new File(Utils.relocateFile(vdbPackageDirectory));

        //Change the permission all contents in the temp dir 
        //recursively to www:www
        String[] recurChownCmd = {"/usr/bin/sudo", "/bin/chown", "-R",
                "www:www", tarBallRoot.getAbsolutePath()};
        // Each external step is run through sudo or tar with TIMEOUT_SECOND; a non-zero exit code
        // makes the method return false at that step.
        ProcessResponse response = processTaskHelper.executeWithTimeout(recurChownCmd, TIMEOUT_SECOND, true);

        if (response.getExitCode() != 0) {
            logger.error("Failed to alter permissions in VDB working directory " + response.getExitCode());
            return false;
        }

        //Now tar the temp dir
        String[] cmd = {"/bin/tar", "-czf", vdbTarBall.getAbsolutePath(), "-C", tarBallRoot.getAbsolutePath(),
                VDB_WORKING_DIRECTORY_NAME};

        // The -C option makes the archive hold vdb_lib at its top level rather than the full temp
        // path.
        response = processTaskHelper.executeWithTimeout(cmd, TIMEOUT_SECOND, true);

        if (response.getExitCode() != 0) {
            logger.error("Failed to create " + vdbTarBallFilename + " package for HA bundle. " + response
                    .getExitCode());
            return false;
        }

        //Change the permission on the ha tarball only after the tarball is generated
        String[] chownCmd = {"/usr/bin/sudo", "/bin/chown", "www:www", vdbTarBall.getAbsolutePath()};
        // chown needs to be executed as sudo user
        response = processTaskHelper.executeWithTimeout(chownCmd, TIMEOUT_SECOND, true);
        // The tarball's owner is changed only after tar has finished writing it.
        if (response.getExitCode() != 0) {
            logger.error("Failed to chown for deploy bundle " + vdbTarBall.getName() + response.getExitCode());
            return false;
        }

        try {
            // Reached only on success; when an earlier step returns false the temp folder stays
            // and is cleared at the start of the next call.
            FileUtils.deleteDirectory(vdbPackageDirectoryFile);
        } catch (IOException e) {
            logger.error("Unable to delete vdbPackageDirectoryFile directory" + e.getMessage());
        }

        // After a true return an archive with this name exists, so later calls return true at once
        // until the stored version changes.
        return true;
    }
}

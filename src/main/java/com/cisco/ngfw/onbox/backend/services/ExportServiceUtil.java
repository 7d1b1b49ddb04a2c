/*
 * Writes the whole configuration graph to an encrypted export file. exportConfig and
 * exportConfigByType run preExportValidation in a read-only transaction. exportConfigImpl then
 * writes a key=value header followed by three sections to finalFilename + "_tmp": management
 * entities, config entities, and metadata, each closed by a "-" line. The temp file passes through
 * the compressExportFile hook and is encrypted into the final file, and cleanUpExporterFiles
 * always removes the temp file. Entities are found as root nodes per class, each root's subgraph
 * is expanded by a database procedure, and the visitedNodes map, shared for one run, keeps any
 * node from being written twice.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.backend.services.exporter.EntityExporter;
import com.cisco.ngfw.onbox.backend.services.exporter.ExportSimpleModule;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
public class ExportServiceUtil {
    /**
     * Package prefix that convertEntity joins with an entity's simple class name and
     * EXPORTER_SUFFIX to find a dedicated exporter bean; the trailing dot is required for that
     * join.
     */
    final String EXPORTER_PACKAGE = "com.cisco.ngfw.onbox.backend.services.exporter.";

    /**
     * Status codes returned by exportConfigByType; any value other than RC_SUCCESS from
     * preExportValidation aborts the export and is passed back unchanged.
     */
    public static final long RC_SUCCESS = 0L;
    public static final long RC_ERROR = -1L;
    public static final long RC_ERROR_NOT_DEPLOYED = 0x1L;
    public static final long RC_ERROR_DEPLOYMENT_IN_PROGRESS = 0x1L;
    public static final String TEMP_FILE_SUFFIX = "_tmp";
    protected static final long DEFAULT_LOCK_TIMEOUT = 240000L; // 4 minutes
    /**
     * Maps graph node id to entity uuid for every node already handled in the current run, whether
     * or not it was written. exportConfigImpl clears it at the start of each export; the initial
     * capacity of 2048 only pre-sizes the table.
     */
    private final HashMap<Long, String> visitedNodes = new HashMap<>(2048);
    public static final String EXPORT_VERSION = "1.1";

    /**
     * Various types of export
     */
    public static enum ExportType {
        EXPORT_TYPE_BASELINE,
        EXPORT_TYPE_UPGRADE,
        EXPORT_TYPE_HA,
        EXPORT_TYPE_HA_DELTA
    }

    /**
     * States of the objects included in an export
     */
    public static enum ExportObjectState {
        EXPORT_STATE_DEPLOYED,
        EXPORT_STATE_COMMITTED,
        EXPORT_STATE_MIXED
    }

    /**
     * Written into the ExportDataFile header line by exportConfigImpl; with the default MIXED
     * value the header reads MIXED_STATE.
     */
    protected ExportObjectState exportObjectState = ExportObjectState.EXPORT_STATE_MIXED;

    static final String KEY = "exp";
    static final String ENCODE_ALGORITHM = "MD5";
    /**
     * Appended to a simple class name in convertEntity, e.g. Foo becomes FooExporter.
     */
    static final String EXPORTER_SUFFIX = "Exporter";
    @Autowired
    protected NgfwTemplate ngfwTemplate;
    @Autowired
    EntityRepository entityRepository;
    @Autowired
    public ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    ManagementEntityRepository managementEntityRepository;
    @Autowired
    SystemInformationRepository systemInformationRepository;
    @Autowired
    ApplicationContext applicationContext;
    @Autowired
    EntityExporter entityExporter;
    @Autowired
    protected Neo4jLabelsProvider neo4jLabelsProvider;
    @Autowired
    protected PlatformTransactionManager txManager;
    @Autowired
    DeploymentRepository deploymentRepository;

    /**
     * Monotonic timestamps in milliseconds, derived from System.nanoTime, that exportComplete
     * subtracts to report duration. Each one is recorded only while it is still zero.
     */
    protected long startTimeMilliSec = 0L;
    protected long endTimeMilliSec = 0L;
    /**
     * Written on its own line to close the header and each entity section, and appended after the
     * state on each record's info line.
     */
    protected static final String SECTION_MARKER = "-";
    // '+' is unlikely to occur in class names and will be used as separator to mark additional info such as object state.
    protected static final char ADDITIONAL_INFO_MARKER = '+';

    private static final Logger logger = LoggerFactory.getLogger(ExportServiceUtil.class);
    /**
     * Cypher template whose %s is replaced by the class's label string, so it returns nodes of
     * that class that no relationship of any type points to.
     */
    private static final String getNodesWithoutIncomingRelQueryFmt = "MATCH (n:%s) WHERE NOT (n)<--() RETURN n;";
    /**
     * Both %s receive the same label string: the query returns nodes pointed to by a
     * CompositeEntity, provided no node with the same labels points to them, or a NestedEntity
     * does.
     */
    private static final String getNodesWithIncomingCompositeRelQueryFmt =
            "MATCH (n:%s) WHERE (n)<--(:CompositeEntity) AND (NOT (n)<--(:%s) OR (n)<--(:NestedEntity)) " +
                    "RETURN n;";

    /**
     * Export entire configuration of the system to filename. Old data will be overwritten.
     *
     * @param finalFilename     the export filename, must be absolute path
     * @param exportVersion     the export version, if null as per schema
     * @param progressHandler   the handler to tell progress
     * @param param             the parameters
     * @return long value status
     * @throws NGFWApplicationException exception
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public long exportConfig(String finalFilename, String exportVersion, ProgressHandler progressHandler,
                             ImporterParam param) throws NGFWApplicationException {
        // Baseline export is the default type; all other behaviour is shared with
        // exportConfigByType.
        return exportConfigByType(ExportType.EXPORT_TYPE_BASELINE, finalFilename, exportVersion, progressHandler, param);
    }

    /**
     * Returns the non-zero code from preExportValidation, or 0 after the encrypted file is
     * written. Any exception removes both the final and temp files and is rethrown.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public long exportConfigByType(ExportType exportType, String finalFilename, String exportVersion,
                                   ProgressHandler progressHandler, ImporterParam param) throws NGFWApplicationException {
        // Example: "/data/cfg.exp" is first written as "/data/cfg.exp_tmp" and only reaches its
        // final name through encryption.
        String tmpFilename = finalFilename + TEMP_FILE_SUFFIX;

        // Converts nanoseconds to milliseconds, e.g. 5,000,000,000 ns becomes 5000 ms. The value
        // is only meaningful as a difference against endTimeMilliSec.
        if (0L == startTimeMilliSec) {
            startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        // Both implementation do use transaction for exporting config entities,
        // so we need to put a top level transaction
        try {
            // The same read-only definition is passed on so that the later per-section
            // transactions in writeEntitiesToFile are also read-only.
            DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
            defaultTransactionDefinition.setReadOnly(true);
            TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
            try {
                // A failed validation rolls back and deletes any old final file before returning
                // its code, so nothing is written.
                long rc = preExportValidation(exportType, progressHandler, param);
                if (rc != RC_SUCCESS) {
                    txManager.rollback(txStatus);
                    cleanUpExporterFiles(finalFilename, false);
                    return rc;
                }
                // The validation transaction is closed before writing starts; each export section
                // opens its own transaction.
                txManager.commit(txStatus);
            } catch (Exception ex) {
                // The exception is rethrown after cleanup, so callers see the original failure
                // rather than a status code.
                txManager.rollback(txStatus);
                logger.error("Unable to export configuration:" + ex.getMessage());
                cleanUpExporterFiles(finalFilename, false);
                throw ex;
            }

            // Writes the plain export into the temp file; on failure it has already deleted that
            // file and thrown NGFWApplicationException.
            exportConfigImpl(exportType, tmpFilename, exportVersion, progressHandler, defaultTransactionDefinition, param);

            // Compress if necessary
            String compressedFilename = compressExportFile(tmpFilename, finalFilename);

            // Encrypt final file, the temp file is cleared afterwards
            encryptExportFile(compressedFilename, finalFilename);
        } catch (Exception e) {
            // The final file is deleted here on failure; the finally block below runs as well and
            // removes the temp file in every case.
            cleanUpExporterFiles(finalFilename, false);
            throw e;
        } finally {
            // Passing true keeps the final file and deletes only the temp file, which encryption
            // has already consumed.
            cleanUpExporterFiles(finalFilename, true);
        }

        // Success is reported as the literal 0, equal to RC_SUCCESS.
        return 0L;
    }

    /**
     * Compress the tempFilename if necessary
     * @param tmpFilename the original information as it used to be.
     * @param finalFilename the target file
     * @return the filepath that is ready for encryption if specific compression algorithm
     */
    protected String compressExportFile(String tmpFilename, String finalFilename) {
        /**
         * Default will be do nothing. If overriding, compress the tmpFilename
         *
         */
        return tmpFilename;
    }

    /**
     * actual exported tempFilename
     * @param tmpFilename the file ready for final encryption
     * @param finalFilename the final destination
     */
    protected void encryptExportFile(String tmpFilename, String finalFilename) {
        // File encryption and move
        File fp = new File(tmpFilename);
        // The source is the possibly compressed temp file and the destination is the final export
        // path.
        File ef = new File(finalFilename);

        // A negative return from EncryptionUtil.encrypt is the failure signal; the caller's
        // cleanup then deletes both files.
        if (0 > EncryptionUtil.encrypt(EncryptionUtil.getEncryptionKeyBytesFromCache(), fp, ef)) {
            logger.error("Unable to perform final conversion of export file, Aborting export.");
            throw new ApplicationException("EXPORT.exportFail");
        }
    }

    /**
     * Implementation method to export filename with passed exportType and progressHandler.
     *
     * @param exportType            the export type
     * @param filename              the export filename, must be absolute path
     * @param exportVersion         the export version, if null as per schema
     * @param progressHandler       the handler to tell progress
     * @param param                 the parameters
     * @throws NGFWApplicationException exception
     */
    protected void exportConfigImpl(ExportType exportType, String filename, String exportVersion,
                                    ProgressHandler progressHandler,
                                    DefaultTransactionDefinition defaultTransactionDefinition,
                                    ImporterParam param) throws NGFWApplicationException {
        // Clears the node-tracking state left by a previous run on this component, so nodes
        // exported before are written again.
        visitedNodes.clear();

        // Loads the "default" system information, which supplies the header fields and, when
        // exportVersion is set, the masked software version.
        SystemInformation systemInformation = systemInformationRepository.getEntity("default", param);
        File exportFile = new File(filename);
        // Removes any stale temp file, so FileOutputStream starts from an empty file.
        FileUtil.safeDelete(exportFile);

        // Without an FTDSystemInformation entry this branch throws before the file is opened.
        if (null != exportVersion) {
            // This is a reverse importType. It needs to mask to previous schema version
            final FTDSystemInformation ftdSystemInformation = getSystemInfoByType(systemInformation, FTDSystemInformation.class)
                    .orElseThrow(() -> {
                        logger.error("Error in getting System Information object of type FTDSystemInformation");
                        return new NGFWApplicationException(
                                new ApplicationException("GENERAL.unknownError"));
                    });
            logger.info("Exporting data to an older SW Version (" + exportVersion + "). The current SW Version/schema will be masked ("
                    + ftdSystemInformation.getSoftwareVersion() + ").");
            // Overwrites the software version on the object looked up from systemInformation;
            // writeHeader reads the SW Version line through the same ofType lookup.
            ftdSystemInformation.setSoftwareVersion(exportVersion);
        }

        long total = 0;
        // The UTF-8 writer is closed by try-with-resources even when writing fails midway.
        try ( BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exportFile), "UTF8"))) {
            // The header is written before any entity, so the file starts with key=value lines and
            // a "-" line.
            writeHeader(writer, exportType, exportObjectState, systemInformation);

            logger.info("Performing a export: " + exportType);
            // The returned total covers both entity sections plus whatever exportAllMetadata
            // counts.
            total = writeEntitiesToFile(writer, defaultTransactionDefinition, exportVersion, progressHandler, param);
            writer.flush();
            writer.close();
            // Runs inside the try block, so an exception from the completion hook also fails the
            // export and deletes the temp file.
            exportComplete(exportType, param);

            if (null != progressHandler) {
                progressHandler.progressEvent("Export completed, all objects exported (" + Long.toString(total) + ")");
            }
        } catch (Exception ie) {
            if (null != progressHandler) {
                progressHandler.progressEvent("Unable to export system data configuration:" + ie.getMessage());
            }
            logger.error("Unable to export system data configuration:" + ie.getMessage(), ie);
            FileUtil.safeDelete(exportFile);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
        }
    }

    /**
     * In most cases, you don't need to override this function.
     *
     * Writes the system objects, the user objects and the metadata as separate sections.
     *
     * @return the number of exported objects
     * @throws Exception
     */
    protected long writeEntitiesToFile(BufferedWriter writer, DefaultTransactionDefinition defaultTransactionDefinition,
                                       String exportVersion, ProgressHandler progressHandler,
                                       ImporterParam param) throws Exception {
        long numObjects = 0L;
        long total = 0L;
        // A single mapper instance serializes every entity in all three sections, so its module
        // and introspector settings apply to all of them.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new ExportSimpleModule());
        // This override decides ignorability purely by member name, replacing the annotation check
        // the base introspector performs in this method.
        objectMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector(){
            @Override
            protected boolean _isIgnorable(Annotated a) {
                // Any member named getEoType, matched case-insensitively, is left out of the JSON;
                // every other member is serialized.
                if (a.getName().equalsIgnoreCase("getEoType")) {
                    return true;
                }
                return false;
            }
        });

        // Management entities are read in their own transaction, committed before config entities
        // are read in a second one.
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        try {
            // First export all objects inheriting from management entity
            numObjects = exportAllEntities(ManagementEntity.class, exportVersion, writer, objectMapper, param);
            logger.info("Exported " + numObjects + " managementEntities");
            if (null != progressHandler) {
                progressHandler.progressEvent("Processing... System objects exported (" + Long.toString(numObjects) + ")");
            }

            total = numObjects;
            // The template is cleared before commit, after all of this section's entities have
            // been serialized.
            ngfwTemplate.clear();
            txManager.commit(txStatus);
        } catch (Exception ex) {
            txManager.rollback(txStatus);
            logger.error("Unable to export configuration:" + ex.getMessage());
            throw ex;
        }

        // Ends the management section, so an empty section still produces its separator line.
        writer.write(SECTION_MARKER + '\n');
        txStatus = txManager.getTransaction(defaultTransactionDefinition);
        try {
            // Now export all objects inheriting from configuration entity
            numObjects = exportAllEntities(ConfigEntity.class, exportVersion, writer, objectMapper, param);

            logger.info("Exported " + numObjects + " configEntities");
            if (null != progressHandler) {
                progressHandler.progressEvent("Processing... User objects exported (" + Long.toString(numObjects) + ")");
            }

            total += numObjects;
            ngfwTemplate.clear();
            txManager.commit(txStatus);
        } catch (Exception ex) {
            txManager.rollback(txStatus);
            logger.error("Unable to export configuration:" + ex.getMessage(), ex);
            throw ex;
        }

        // Ends the config section; the metadata section follows and needs no transaction of its
        // own here.
        writer.write(SECTION_MARKER + '\n');

        // The default hook writes nothing and adds 0.
        total += exportAllMetadata(exportVersion, writer, objectMapper, param);

        return total;
    }

    /**
     * We shall put export business logic into this function. In most case, we might need
     * to export the meta table into the export file.
     */
    protected long exportAllMetadata(String exportVersion, BufferedWriter writer, ObjectMapper objectMapper, ImporterParam param)
        throws IOException, NGFWApplicationException {
        // Default contributes no metadata lines and a count of 0. An override writes its own lines
        // after the last section marker and returns how many it wrote.
        return 0L;
    }

    /**
     * Do business logic related pre-export validation. Most cases do not need handle all export will go
     * through this execution point
     */
    protected long preExportValidation(ExportType exportType, ProgressHandler progressHandler, ImporterParam param)
            throws NGFWApplicationException {
        // Default approves every export. A non-zero return becomes the result of
        // exportConfigByType and stops the export before any file is written.
        return 0L;
    }

    /**
     * Informs caller that the export operation has completed. User can override
     * this method to provide different implementation of the export completion
     * event.
     *
     * @param exportType       EntityExporter type indicating the export type, Baseline, HA procedure, or upgrade
     * @param param            paramter
     */
    protected void exportComplete(ExportType exportType, ImporterParam param) throws NGFWApplicationException {
        String msg;
        String deltaTime;

        // Recorded only while still zero, matching how startTimeMilliSec is set in
        // exportConfigByType.
        if (0L == endTimeMilliSec) {
            endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);
        // Requires a non-null param, since the user name is read from it for the log line.
        msg = "User (" + param.getUserName() + ") triggered export completed in " + deltaTime;
        logger.info(msg);
    }

    /**
     * Write header into export file, header consists of following
     * format specification:
     *
     * EXPORT_VER=1.1
     * EXPORT_TYPE=EXPORT_TYPE_BASELINE
     * BASELINE_EXPORT=20160505
     * databaseSchema=0.0
     * platformModel=ASA5508
     * modelId=72
     * SW Version=...
     * Schema Version=null
     * Geo Version=...
     * VDB Version=...
     * SRU Version=...
     * ExportDataFile=...
     *
     * @param writer
     *            Bufferedwrite stream
     * @param exportType
     *            Export type (baseline,upgrade)
     * @param exportObjectStatus
     *            Export object status (deployed , non-deployed etc.)
     * @param systemInformation
     *            System information object
     * @throws NGFWApplicationException
     *             Any appropriate exceptions
     */

    public void writeHeader(BufferedWriter writer, ExportType exportType,
                               ExportObjectState exportObjectStatus, SystemInformation systemInformation) throws NGFWApplicationException {
        try {
            // Export timestamp in UTC with second resolution, written as the 14-digit
            // BASELINE_EXPORT value.
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String startDateStr = df.format(new Date());
            writer.write("EXPORT_VER=" + EXPORT_VERSION + '\n');
            writer.write("EXPORT_TYPE=" + exportType + '\n');
            writer.write("BASELINE_EXPORT=" + startDateStr + '\n');
            writer.write("databaseSchema=0.0" + '\n');
            // The FTD system information is mandatory: without it the lambda builds
            // GENERAL.unknownError, which propagates unchanged, since only IOException is
            // translated below.
            final FTDSystemInformation ftdSystemInformation = getSystemInfoByType(systemInformation, FTDSystemInformation.class)
                    .orElseThrow(() -> {
                        logger.error("Error in getting System Information object of type FTDSystemInformation");
                        return new NGFWApplicationException(
                                new ApplicationException("GENERAL.unknownError"));
                    });
            writer.write("platformModel=" + ftdSystemInformation.getPlatformModel() + '\n');
            writer.write("modelId=" + ftdSystemInformation.getModelId() + '\n');
            writer.write("SW Version=" + ftdSystemInformation.getSoftwareVersion() + '\n');
            writer.write("Schema Version=null" + '\n');

            // Geo, VDB and SRU versions are optional; a missing entry yields an empty value, e.g.
            // "Geo Version=".
            String version = getSystemInfoByType(systemInformation, GeolocationVersion.class)
                    .map(GeolocationVersion::getGeolocationDbVersion)
                    .orElse("");
            writer.write("Geo Version=" + version + '\n');
            version = getSystemInfoByType(systemInformation, VDBVersion.class)
                    .map(VDBVersion::getVdbCurrentVersion)
                    .orElse("");
            writer.write("VDB Version=" + version + '\n');
            version = getSystemInfoByType(systemInformation, SRUVersion.class)
                    .map(SRUVersion::getSruVersion)
                    .orElse("");
            writer.write("SRU Version=" + version + '\n');
            // The value is written on the same line by the branch below.
            writer.write("ExportDataFile=");

            // Any other state, including null, is written as MIXED_STATE.
            if (ExportObjectState.EXPORT_STATE_DEPLOYED == exportObjectStatus) {
                writer.write("DEPLOYED_ONLY\n");
            } else if (ExportObjectState.EXPORT_STATE_COMMITTED == exportObjectStatus) {
                writer.write("COMMITTED_ONLY\n");
            } else {
                writer.write("MIXED_STATE\n");
            }

            // Finally put a mark down that header is done
            writer.write(SECTION_MARKER + '\n');
        } catch (IOException ex) {
            // Only I/O failures become EXPORT.exportFail here.
            logger.error("Unable to write header in export file:" + ex.getMessage());
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
        }
    }

    private <S extends IdEntity> long exportAllEntities(final Class<S> entityClass,
                                                        String exportVersion,
                                                        final BufferedWriter writer,
                                                        ObjectMapper objectMapper,
                                                        ImporterParam param) throws NGFWApplicationException {
        // Sets the reference depth on the shared param to 1 before root nodes are loaded.
        param.numRefLevels(1);
        long total = 0L;

        logger.info("Exporting all " + entityClass.getSimpleName());
        // Roots are nodes of this class that no relationship points to; every other exported node
        // is reached through a root's subgraph.
        Collection<S> rootEntities = getNodesWithoutIncomingRel(entityClass, param);
        logger.info("Total number of rootEntities-{} is {}", entityClass.getSimpleName(), rootEntities.size());
        // Null roots are skipped, and an empty result contributes 0 to the section count.
        if (null != rootEntities && 0 < rootEntities.size()) {
            for (S rootEntity : rootEntities) {
                if (null != rootEntity) {
                    logger.debug("Exporting unlinked node:" + rootEntity);
                    // Sums the records each subgraph actually wrote; nodes already in visitedNodes
                    // add nothing.
                    total += exportSubGraph(rootEntity, exportVersion, writer, param, objectMapper);
                }
            }
        }

        return total;
    }

    private <T extends IdEntity> long exportSubGraph(T startEntity,
                                                     String exportVersion,
                                                     BufferedWriter writer,
                                                     ImporterParam param,
                                                     ObjectMapper objectMapper)
            throws NGFWApplicationException {
        // Resets the reference depth to 1 for each subgraph before its candidates are fetched and
        // the start node is repopulated.
        param.numRefLevels(1);
        // The candidate query runs before the visited check, so a start node that was already
        // handled still triggers it.
        List<T> childNodes = findExportCandidates(startEntity);
        long total = 0L;

        String stateInfo = "";

        // A start node already handled in this run produces no records and returns 0.
        if (visitedNodes.containsKey(startEntity.getNodeId())) {
            return total;
        }

        // Nodes returned by the export procedure are written before the start node itself.
        for (IdEntity entity : childNodes) {
            if (visitedNodes.containsKey(entity.getNodeId())) {
                continue;
            }
            // Nodes are marked before the exportability check, so a rejected node is also never
            // reconsidered later in the run.
            visitedNodes.put(entity.getNodeId(), entity.getUuid());

            // isNodeExportable returns true in this class; an override can drop nodes here without
            // affecting the count.
            if (!isNodeExportable(entity.getClass(), entity)) {
                continue;
            }

            // Only ConfigEntity nodes update the state text. stateInfo starts empty, so a first
            // non-config node is written with "+,-".
            if (ConfigEntity.class.isAssignableFrom(entity.getClass())) {
                stateInfo = ((ConfigEntity) entity).getObjectState().toString();
            }

            try {
                // Each record has three lines: the fully qualified class name, the info line such
                // as "+DEPLOYED,-", and the JSON from convertEntity. total counts one per record.
                writer.write(entity.getClass().getName());
                writer.write('\n');
                writer.write(ADDITIONAL_INFO_MARKER);
                writer.write(stateInfo);
                writer.write("," + SECTION_MARKER);
                writer.write('\n');
                writer.write(convertEntity(entity.getClass(), objectMapper, entity, exportVersion, param));
                writer.write('\n');
                total++;
            } catch (IOException ex) {
                logger.error("Unable to export the Json object:" + entity);
                throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
            }
        }

        // The start node is tested after its subgraph, so a rejected start node still lets its
        // written candidates count.
        if (!isNodeExportable(startEntity.getClass(), startEntity)) {
            return total;
        }

        // The template is cleared and the start node reloaded through populateAny, so its JSON
        // comes from a freshly populated copy.
        ngfwTemplate.clear();
        // The reloaded object replaces the parameter; its runtime class picks the exporter used
        // below.
        startEntity = entityRepository.populateAny(startEntity);
        if (ConfigEntity.class.isAssignableFrom(startEntity.getClass())) {
            stateInfo = ((ConfigEntity) startEntity).getObjectState().toString();
        }

        // Same three-line record as for candidates, adding one to the subgraph total.
        try {
            writer.write(startEntity.getClass().getName());
            writer.write('\n');
            writer.write(ADDITIONAL_INFO_MARKER);
            writer.write(stateInfo);
            writer.write("," + SECTION_MARKER);
            writer.write('\n');
            writer.write(convertEntity(startEntity.getClass(), objectMapper, startEntity, exportVersion, param));
            writer.write('\n');
            total++;

            return total;
        } catch (IOException ex) {
            logger.error("Unable to export the Json object:" + startEntity.toString());
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
        }
    }

    /**
     * Default returns the given entity unchanged.
     */
    protected <T extends ConfigEntity> ConfigEntity modifyConfigEntityPreExport(final Class<T> entityClass, ConfigEntity entity) {
        return entity;
    }

    protected <S extends IdEntity> String convertEntity(final Class<S> entityClass,
                                                        ObjectMapper objectMapper,
                                                        IdEntity entity,
                                                        String exportVersion,
                                                        ImporterParam param) throws NGFWApplicationException {
        try {
            // The runtime class picks the exporter, e.g. entity class Foo resolves to the
            // FooExporter class in the exporter package.
            final String exporterName = EXPORTER_PACKAGE + entityClass.getSimpleName() + EXPORTER_SUFFIX;
            // The class is resolved by name first and then fetched as a Spring bean; only a
            // missing class falls back to the generic exporter.
            EntityExporter exporter = (EntityExporter) applicationContext.getBean(Class.forName(exporterName));
            return exporter.export(entityClass, objectMapper, exportVersion, entity, param);
        } catch (ClassNotFoundException ce) {
            // Classes without a dedicated exporter class are serialized by the injected generic
            // EntityExporter.
            return entityExporter.export(entityClass, objectMapper, exportVersion, entity, param);
        }
    }

    protected <S extends IdEntity> boolean isNodeExportable(Class<S> entityClass, IdEntity entity) {
        // Default exports every node; both exportSubGraph checks go through this hook.
        return true;
    }

    public <T extends IdEntity> Collection<T> getNodesWithoutIncomingRel(Class<T> entityClass, RepositoryParam repositoryParam) {
        // The label string from the provider is substituted directly into the query template; the
        // query runs with no parameters.
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        // repositoryParam does not affect the query; only the class's labels do.
        String query = String.format(getNodesWithoutIncomingRelQueryFmt, queryLabels);
        return Lists.newArrayList(ngfwTemplate.<T>query(entityClass, query, Collections.emptyMap()));
    }

    public <T extends IdEntity> Collection<T> getRootsWithIncomingCompositeRel(Class<T> entityClass, RepositoryParam repositoryParam) {
        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        // The label string fills both %s slots, the node match and the excluded-parent check.
        String query = String.format(getNodesWithIncomingCompositeRelQueryFmt, queryLabels, queryLabels);
        return Lists.newArrayList(ngfwTemplate.<T>query(entityClass, query, Collections.emptyMap()));
    }

    public <T extends IdEntity> List<T> findExportCandidates(T startEntity) {
        // Starts at one node by internal id, expands it with the cisco.entity.export procedure,
        // and populates the result one level deep. Only the subNodes column is used.
        final String exportQueryString = "MATCH (n:IdEntity) WHERE ID(n)={startId} "
                + "CALL cisco.entity.export(n) YIELD nodes AS subNodes, rels AS subRels "
                + "CALL cisco.entity.populate(subNodes, 1) YIELD nodes AS nodeBank, rels AS relBank "
                + "RETURN n, subNodes, subRels,  nodeBank, relBank";

        // The start node's graph id is bound to {startId}, so no id text is substituted into the
        // query.
        Map<String, Object> queryParam = Collections.singletonMap("startId", startEntity.getNodeId());
        List<T> childNodes = new ArrayList<T>();

        Result result = ngfwTemplate.query(exportQueryString, queryParam);
        // Takes subNodes from the first row only. No rows or a null column leaves the empty list,
        // so the subgraph adds no candidate records.
        if (null != result && result.iterator().hasNext() && null != result.iterator().next().get("subNodes")) {
            childNodes = (List<T>) result.iterator().next().get("subNodes");
        }

        return childNodes;
    }

    public void cleanUpExporterFiles(String filename, boolean success)
    {
        File fp;

        // If something went wrong delete the final file
        if (!success) {
            // On failure the final export file is removed as well.
            fp = new File(filename);
            if (null != fp && fp.exists()) {
                FileUtil.safeDelete(fp);
            }
        }

        // delete the temp file
        fp = new File(filename + TEMP_FILE_SUFFIX);
        // The temp file is derived from filename, so callers pass the final name, e.g.
        // "/data/cfg.exp" removes "/data/cfg.exp_tmp".
        if (null != fp && fp.exists()) {
            FileUtil.safeDelete(fp);
        }
    }


    private <T extends IdEntity> Optional<T> getSystemInfoByType(SystemInformation systemInformation, Class<T> tClass) {
        // Returns an Optional that is empty when systemInformation holds no entry of the requested
        // type; callers either throw or fall back to an empty string.
        return systemInformation.ofType(tClass);
    }

    /**
     * gives the progress to the caller
     */
    public interface ProgressHandler {
        void progressEvent(String event);
    }
}

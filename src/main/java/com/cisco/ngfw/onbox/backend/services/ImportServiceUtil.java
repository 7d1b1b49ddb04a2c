/*
 * Restores a configuration export into the graph in a single pass over one file: importConfig
 * decrypts it to a temporary copy, lets decompressFile choose the data file, parses the key=value
 * header into SysInfo, then inside one transaction runs preImportAction (by default wiping the
 * graph) and readEntities, which turns each three-line record into a configuration or management
 * entity and stores it. Two maps shared by every step link uuids to stored objects and exported
 * node ids to uuids, so a later record can resolve references to earlier ones. After commit,
 * validation and postImportAction run, and the temporary copy is removed in every case.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ExportServiceUtil.ExportObjectState;
import com.cisco.ngfw.onbox.backend.services.ExportServiceUtil.ExportType;
import com.cisco.ngfw.onbox.backend.services.importer.EntityImporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Reads back a configuration file written by ExportServiceUtil: the encrypted file is decrypted
 * (and decompressed by subclasses that compress), the header is parsed, then each record (class
 * name, '+' state line, JSON) is stored. Subclasses adapt the steps through the protected hooks.
 */
@Component
public class ImportServiceUtil {

    public static final long RC_SUCCESS = 0L;
    /**
     * Same suffix as the exporter, so the decrypted copy created here and the file
     * cleanupImportFiles deletes share one name: filename plus suffix.
     */
    public static final String TEMP_FILE_SUFFIX = ExportServiceUtil.TEMP_FILE_SUFFIX;
    protected static final long DEFAULT_LOCK_TIMEOUT = 240000L; // 4 minutes
    /**
     * Shared with ExportServiceUtil, so the separators written there are recognized here: it ends
     * the header, and readEntities skips it between records.
     */
    protected static final String SECTION_MARKER = ExportServiceUtil.SECTION_MARKER;
    /**
     * Every record's second line must start with this character; a record whose state line lacks
     * it fails the whole import.
     */
    protected static final char ADDITIONAL_INFO_MARKER = ExportServiceUtil.ADDITIONAL_INFO_MARKER;

    /**
     * Deletes every node with its relationships.
     */
    private static final String deleteAllQuery = "MATCH (n) OPTIONAL MATCH (n)-[r]-() DELETE r,n;";

    /**
     * Collaborators injected by Spring; subclasses reach them through these protected fields in
     * their hooks.
     */
    @Autowired
    protected NgfwTemplate neo4jTemplate;
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    protected ManagementEntityRepository managementEntityRepository;
    @Autowired
    protected ContainerEntityRepository containerEntityRepository;
    @Autowired
    protected SystemInformationRepository systemInformationRepository;
    @Autowired
    protected PlatformTransactionManager txManager;
    @Autowired
    protected ImportServiceUtilHelper importServiceUtilHelper;
    @Autowired
    protected EntityImporter entityImporter;

    private static final Logger logger = LoggerFactory.getLogger(ImportServiceUtil.class);

    /**
     * Import the configuration held in filename, as written by ExportServiceUtil.
     *
     * @param importType        the import type
     * @param filename          the import filename, must be absolute path
     * @param progressHandler   the handler to tell progress
     * @param param             the parameters
     * @return number of imported objects
     * @throws NGFWApplicationException exception
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public long importConfig(ExportType importType, String filename, ProgressHandler progressHandler,
                             ImporterParam param) throws NGFWApplicationException {
        // The decrypted working copy sits next to the import file; cleanupImportFiles derives the
        // same name from filename in the finally block.
        String tmpFilename = filename + TEMP_FILE_SUFFIX;
        long total = 0L;
        try {
            decryptFile(filename, tmpFilename);
            // The default returns tmpFilename unchanged; a subclass that compresses returns the
            // name of the file it unpacked to.
            String dataFilename = decompressFile(tmpFilename);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilename), "UTF8"))) {
                SysInfo sysInfo = new SysInfo();
                // readHeader consumes lines up to and including the section marker, leaving the
                // reader at the first record.
                readHeader(reader, sysInfo);
                // The software version is the one required header value; without it the file is
                // rejected before the graph is touched. It is later handed to every stored entity.
                if (null == sysInfo.getSoftwareVersion()) {
                    logger.error("Import file has no valid header: " + filename);
                    throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
                }
                if (null != progressHandler) {
                    progressHandler.progressEvent("Processing... Importing " + sysInfo.getExportType()
                            + " of SW Version " + sysInfo.getSoftwareVersion());
                }

                // Shared by preImportAction, every record and the validation: uuid to stored
                // object, and node id from the file to uuid, so a later record can resolve a
                // reference by its old id.
                Map<String, IdEntity> cachedObjectsByUuid = new HashMap<>();
                Map<Long, String> cachedUuidById = new HashMap<>();
                ExportObjectState exportObjectState = sysInfo.getExportObjectState();
                String linaChecksum;

                // The pre-import step and all records run in one transaction, so a failure in
                // either rolls it back before the exception is passed on.
                TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
                try {
                    linaChecksum = preImportAction(importType, exportObjectState, sysInfo, cachedObjectsByUuid, param);
                    total = readEntities(reader, sysInfo.getSoftwareVersion(), cachedObjectsByUuid, cachedUuidById, param);
                    txManager.commit(txStatus);
                } catch (Exception ex) {
                    txManager.rollback(txStatus);
                    throw ex;
                }

                // Runs after the commit, so a validation failure reports an import error but does
                // not undo the stored records.
                if (validateConfigPostImport()) {
                    validateImportedObjects(cachedObjectsByUuid, param);
                }
                // linaChecksum is whatever preImportAction returned, which is null with the
                // default hook.
                postImportAction(importType, exportObjectState, sysInfo.getSoftwareVersion(), linaChecksum, param);
            }
            if (null != progressHandler) {
                progressHandler.progressEvent("Import completed, all objects imported (" + total + ")");
            }
        } catch (IOException ex) {
            logger.error("Unable to import configuration:" + ex.getMessage(), ex);
            if (null != progressHandler) {
                progressHandler.progressEvent("Unable to import system data configuration:" + ex.getMessage());
            }
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        } finally {
            // Runs after success and failure alike, so the decrypted copy is removed either way.
            cleanupImportFiles(filename);
        }
        return total;
    }

    /**
     * Reads the records following the header until the end of the file and stores them.
     *
     * @return the number of stored objects
     */
    private long readEntities(BufferedReader reader, String originalSwVersion, Map<String, IdEntity> cachedObjectsByUuid,
                              Map<Long, String> cachedUuidById, ImporterParam param) throws IOException, NGFWApplicationException {
        // Unknown JSON properties are ignored, so a field present in the exported JSON but absent
        // from the current class does not fail the import.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Set<String> skipped = getClassesToBeSkippedImport();
        long total = 0L;
        String line;
        // Each record is three lines: the fully qualified class name, a state line starting with
        // ADDITIONAL_INFO_MARKER, and one line of JSON. Blank lines and section marker lines
        // between records are skipped.
        while (null != (line = reader.readLine())) {
            if (line.isEmpty() || SECTION_MARKER.equals(line)) {
                continue;
            }
            String className = line;
            String stateLine = reader.readLine();
            String json = reader.readLine();
            // A file that ends after the class name or after the state line, or whose second line
            // lacks the marker, fails the whole import, not only that record.
            if (null == stateLine || null == json || stateLine.isEmpty() || ADDITIONAL_INFO_MARKER != stateLine.charAt(0)) {
                logger.error("Truncated or malformed record for " + className);
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
            }
            Class<?> entityClass;
            try {
                // The class name must load in the running code; an unknown name fails the import.
                entityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                logger.error("Unknown class in import file: " + className);
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
            }
            // Matching is by simple name: a record for a.b.Foo is skipped when the set holds Foo.
            // Skipped records are not counted, and a null set from an override skips nothing.
            if (null != skipped && skipped.contains(entityClass.getSimpleName())) {
                logger.debug("Skipping import of " + className);
                continue;
            }
            JsonNode jsonTree = objectMapper.readTree(json);
            // ConfigEntity is checked first, so a class matching both types takes the
            // configuration path. A class matching neither is parsed but neither stored nor
            // counted.
            if (ConfigEntity.class.isAssignableFrom(entityClass)) {
                importConfigEntity((Class<ConfigEntity>) entityClass, objectMapper, jsonTree, originalSwVersion,
                        cachedObjectsByUuid, cachedUuidById, param);
            } else if (ManagementEntity.class.isAssignableFrom(entityClass)) {
                importManagementEntity((Class<ManagementEntity>) entityClass, objectMapper, jsonTree,
                        cachedObjectsByUuid, cachedUuidById, param);
            } else {
                logger.debug("Skipping import of non model entity " + className);
                continue;
            }
            // Counts only stored records: five records, one skipped and one of a non-model class,
            // give 3.
            total++;
        }
        return total;
    }

    /**
     * Configuration entities go through EntityImporter, which deserializes with the original
     * software version and the shared maps before storing the result.
     */
    private <T extends ConfigEntity> void importConfigEntity(Class<T> entityClass, ObjectMapper objectMapper, JsonNode jsonTree,
                                                             String originalSwVersion, Map<String, IdEntity> cachedObjectsByUuid,
                                                             Map<Long, String> cachedUuidById, ImporterParam param) throws NGFWApplicationException {
        T entity = entityImporter.deserializeConfigEntity(objectMapper, entityClass, jsonTree, originalSwVersion,
                cachedObjectsByUuid, cachedUuidById, param);
        entityImporter.store(entityClass, entity, originalSwVersion, cachedObjectsByUuid, cachedUuidById, param);
    }

    private <T extends ManagementEntity> void importManagementEntity(Class<T> entityClass, ObjectMapper objectMapper, JsonNode jsonTree,
                                                                     Map<String, IdEntity> cachedObjectsByUuid,
                                                                     Map<Long, String> cachedUuidById, ImporterParam param) throws IOException {
        T entity = objectMapper.treeToValue(jsonTree, entityClass);
        // The node id is still the one from the exported file here; mapping it to the uuid before
        // setNodeId below overwrites it lets later references by that old id be resolved.
        cachedUuidById.put(entity.getNodeId(), entity.getUuid());
        importServiceUtilHelper.populateFieldsFromUuidOrName(entity, cachedObjectsByUuid, cachedUuidById, param);
        // An object kept by preImportAction is replaced in place, anything else gets a new node.
        IdEntity existing = importServiceUtilHelper.findInstance(entity, param);
        entity.setNodeId(null == existing ? null : existing.getNodeId());
        // param must be a RepositoryParam, or the cast throws ClassCastException. persist returns
        // the stored instance, and that instance is cached so later lookups and validation see its
        // new node id.
        entity = managementEntityRepository.persist(entityClass, entity, (RepositoryParam) param);
        cachedObjectsByUuid.put(entity.getUuid(), entity);
    }

    /**
     * Checks that every stored object can be read back by its uuid.
     */
    private void validateImportedObjects(Map<String, IdEntity> cachedObjectsByUuid, ImporterParam param) throws NGFWApplicationException {
        // Covers everything cached, including objects preImportAction put in the map; the first
        // one not found fails the import, and an empty map passes.
        for (IdEntity entity : cachedObjectsByUuid.values()) {
            if (null == importServiceUtilHelper.findInstance(entity, param)) {
                logger.error("Imported object not found after import: " + entity);
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
            }
        }
    }

    /**
     * Decrypt srcFilename into dstFilename.
     */
    public static void decryptFile(String srcFilename, String dstFilename) throws NGFWApplicationException {
        // Only a negative result from EncryptionUtil.decrypt counts as failure; zero or more is
        // success. The key comes from the EncryptionUtil cache.
        if (0 > EncryptionUtil.decrypt(EncryptionUtil.getEncryptionKeyBytesFromCache(), new File(srcFilename), new File(dstFilename))) {
            logger.error("Unable to decrypt import file " + srcFilename);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }
    }

    /**
     * Reads the header written by ExportServiceUtil.writeHeader up to and including its end marker
     * into sysInfo. Unknown keys are ignored; missing keys stay null.
     */
    public static void readHeader(BufferedReader reader, SysInfo sysInfo) throws IOException {
        String line;
        // Stops at the section marker, which is consumed, or at end of file; a file without the
        // marker leaves the reader at its end, so readEntities then finds no records.
        while (null != (line = reader.readLine()) && !SECTION_MARKER.equals(line)) {
            // Splits at the first '=' only: "a=b=c" gives key "a" and value "b=c". A line without
            // '=' is ignored, and a repeated key keeps its last value.
            int sep = line.indexOf('=');
            if (0 > sep) {
                continue;
            }
            String key = line.substring(0, sep);
            String value = line.substring(sep + 1);
            switch (key) {
                case "EXPORT_VER": sysInfo.setExportVersion(value); break;
                case "EXPORT_TYPE": sysInfo.setExportType(value); break;
                case "BASELINE_EXPORT": sysInfo.setExportDate(value); break;
                case "platformModel": sysInfo.setPlatformModel(value); break;
                case "modelId": sysInfo.setModelId(value); break;
                case "SW Version": sysInfo.setSoftwareVersion(value); break;
                case "Geo Version": sysInfo.setGeolocationVersion(value); break;
                case "VDB Version": sysInfo.setVdbVersion(value); break;
                case "SRU Version": sysInfo.setSruVersion(value); break;
                case "ExportDataFile": sysInfo.setExportDataFile(value); break;
                default: break;
            }
        }
    }

    /**
     * Whether the imported objects are read back once the import is done.
     */
    protected boolean validateConfigPostImport() {
        // Subclasses override this to return false when the read-back in validateImportedObjects
        // is not wanted.
        return true;
    }

    /**
     * Class simple names that are not imported; none by default.
     */
    protected Set<String> getClassesToBeSkippedImport() {
        // Subclasses return simple class names, not fully qualified ones, since readEntities
        // compares against getSimpleName.
        return Collections.emptySet();
    }

    public <T extends Entity> boolean shouldSyncToPerl(Class<T> entityClass) {
        return importServiceUtilHelper.shouldSyncToPerl(entityClass);
    }

    /**
     * Runs before the records are read; the default removes the existing configuration.
     *
     * @return the lina checksum handed to postImportAction, null if none
     */
    protected String preImportAction(ExportType importType, ExportObjectState exportObjectState, SysInfo importedSystemInformation,
                                     Map<String, IdEntity> cachedObjectsByUuid, ImporterParam param) throws NGFWApplicationException {
        // Called by importConfig inside the import transaction, before any record is read;
        // returning null means postImportAction gets no checksum.
        deleteModelGraph();
        return null;
    }

    /**
     * Runs after all records are stored; nothing by default.
     */
    protected void postImportAction(ExportType importType, ExportObjectState exportObjectState,
                                    String originalSwVersion, String linaChecksum, ImporterParam param) throws NGFWApplicationException {
    }

    /**
     * Runs the delete-all query with an empty parameter map.
     */
    protected void deleteModelGraph() {
        neo4jTemplate.query(deleteAllQuery, Collections.emptyMap());
    }

    /**
     * Stores in each NAT rule container a map from rule UUID to rule signature.
     */
    protected void populateManualNatRuleSignatures(EntityList<ManualNatRuleContainer> manualNatRuleContainers, ImporterParam param) {
        // A null list does nothing; an empty one updates no container.
        if (null == manualNatRuleContainers) {
            return;
        }
        // Rules are read one reference level deep in the caller's draft mode and user name; the
        // update below uses the caller's param unchanged.
        RepositoryParam newParam = new RepositoryParam()
                .numRefLevels(1)
                .asDraft(param.getAsDraft())
                .userName(param.getUserName());
        for (ManualNatRuleContainer manualNatRuleContainer : manualNatRuleContainers.getEntities()) {
            // A fresh map per container replaces its previous signature map; if two rules shared a
            // uuid, the last one read would win.
            Map<String, String> signatureMap = new HashMap<>();
            List<ManualNatRule> natRules = containerEntityRepository.getContainedObjects(manualNatRuleContainer, null, null, newParam);
            for (ManualNatRule manualNatRule : natRules) {
                signatureMap.put(manualNatRule.getUuid(), manualNatRule.getRuleSignature());
            }
            manualNatRuleContainer.setRuleSignatureMap(signatureMap);
            configurationEntityRepository.update(ManualNatRuleContainer.class, manualNatRuleContainer, param);
        }
    }

    /**
     * Files are not compressed by default, so the decrypted file is read as is.
     *
     * @return the filename to read the records from
     */
    protected String decompressFile(String srcFilename) throws NGFWApplicationException {
        return srcFilename;
    }

    /**
     * Removes the decrypted working copy of filename.
     */
    protected void cleanupImportFiles(String filename) {
        // Only filename plus TEMP_FILE_SUFFIX is removed, and only when it exists; a missing file
        // is left alone without error.
        File fp = new File(filename + TEMP_FILE_SUFFIX);
        if (fp.exists()) {
            FileUtil.safeDelete(fp);
        }
    }

    /**
     * The header values of an import file.
     */
    public static class SysInfo {
        /**
         * Every field stays null unless readHeader met its key.
         */
        private String exportVersion;
        private String exportType;
        private String exportDate;
        private String platformModel;
        private String modelId;
        private String softwareVersion;
        private String geolocationVersion;
        private String vdbVersion;
        private String sruVersion;
        private String exportDataFile;

        public String getExportVersion() { return exportVersion; }
        public void setExportVersion(String exportVersion) { this.exportVersion = exportVersion; }
        public String getExportType() { return exportType; }
        public void setExportType(String exportType) { this.exportType = exportType; }
        public String getExportDate() { return exportDate; }
        public void setExportDate(String exportDate) { this.exportDate = exportDate; }
        public String getPlatformModel() { return platformModel; }
        public void setPlatformModel(String platformModel) { this.platformModel = platformModel; }
        public String getModelId() { return modelId; }
        public void setModelId(String modelId) { this.modelId = modelId; }
        public String getSoftwareVersion() { return softwareVersion; }
        public void setSoftwareVersion(String softwareVersion) { this.softwareVersion = softwareVersion; }
        public String getGeolocationVersion() { return geolocationVersion; }
        public void setGeolocationVersion(String geolocationVersion) { this.geolocationVersion = geolocationVersion; }
        public String getVdbVersion() { return vdbVersion; }
        public void setVdbVersion(String vdbVersion) { this.vdbVersion = vdbVersion; }
        public String getSruVersion() { return sruVersion; }
        public void setSruVersion(String sruVersion) { this.sruVersion = sruVersion; }
        public String getExportDataFile() { return exportDataFile; }
        public void setExportDataFile(String exportDataFile) { this.exportDataFile = exportDataFile; }

        /**
         * The object state written by ExportServiceUtil.writeHeader, MIXED unless the file holds
         * only deployed or only committed objects.
         */
        public ExportObjectState getExportObjectState() {
            // ExportDataFile=DEPLOYED_ONLY gives the deployed state and COMMITTED_ONLY the
            // committed state; a missing or any other value gives MIXED.
            if ("DEPLOYED_ONLY".equals(exportDataFile)) {
                return ExportObjectState.EXPORT_STATE_DEPLOYED;
            } else if ("COMMITTED_ONLY".equals(exportDataFile)) {
                return ExportObjectState.EXPORT_STATE_COMMITTED;
            }
            return ExportObjectState.EXPORT_STATE_MIXED;
        }
    }

    /**
     * gives the progress to the caller
     */
    public interface ProgressHandler {
        /**
         * Receives plain-text progress lines at the start and end of an import and on read
         * failure; importConfig accepts a null handler and then reports nothing.
         */
        void progressEvent(String event);
    }
}

package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ContainedObjectEntryMerger;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntries;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.LRUObjectCache;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The Context to hold information needed throughout the config import process.
 *
 */
public class CfgImportContext extends IdEntityImportContext {
    /**
     * Codes increase with the order of the steps, leaving gaps between them; 60 is not used.
     */
    public enum ConfigImportStepType {
        PRE_IMPORT_CHECK("pre-import validation", 10),
        PRE_IMPORT_SETUP("pre-import setup", 20),
        EXTRACT_INPUT_FILE("extract input file", 30),
        CONVERT_CONFIG_FILE("formalize input file", 40),
        IMPORT_OBJECTS("import objects", 50),
        VALIDATE_OBJECTS("validate imported objects", 70),
        POST_IMPORT_SETUP("post-import setup", 80);

        private final String stepName;
        private final int code;

        private ConfigImportStepType(String stepName, int code) {
            this.stepName = stepName;
            this.code = code;
        }

        public String getStepName() {
            return stepName;
        }

        public int getCode() {
            return code;
        }
    }

    /** Caches entities that are not contained objects */
    private LRUObjectCache objectCache = new LRUObjectCache(new Predicate<IdEntity>() {
        @Override
        public boolean test(IdEntity idEntity) {
            return idEntity == null ? false : !(idEntity instanceof ContainedObject);
        }
    });

    /** Current config import step */
    private ConfigImportStepType configImportStep = ConfigImportStepType.PRE_IMPORT_CHECK;

    /** All the entries for the file objects to be imported as provided by the input archive file */
    private List<FileObjectImportEntry> fileObjectImportEntries = new ArrayList<>();

    /** The neo4j database transaction handle */
    private Neo4jTransactionHandle neo4jTransactionHandle = null;

    /** The cache information for pre-import objects before the import starts */
    private IdEntityInfoEntries preImportIdEntityInfoCache = null;

    /** The param of this import job */
    private ConfigImporterParam importParam = null;

    /** The ObjectMapper to be used in config import */
    private ObjectMapper objectMapper = null;

    /** The {@link SqliteDbConverterWriter} instance for reading or writing sqlite db file */
    protected SqliteDbConverterWriter sqliteDbConverterWriter = null;

    /** Map from key (container's class simple name + "\t" + container's uuid, see
     *  {@link CfgImportContext#getContainedEntriesMapKey}) to the merged
     *  {@link ContainedObjectEntryMerger.ContainedObjectEntry} list of that container.
     */
    protected Map<String, List<ContainedObjectEntryMerger.ContainedObjectEntry>> containerTypeUuidToMergedContainedEntriesMap = null;

    /**
     *  Map container entity class type simple name + container uuid -> contained uuid list, before import.
     */
    protected Map<String, List<String>> containerToContainedUuidsPreImport = new HashMap<>();

    /**
     *  Map containedUuid -> containerUuid
     */
    protected Map<String, String> containedUuidToContainerUuidMapPreImport = new HashMap<>();

    /**
     *  Map containerUuid -> containerName
     */
    protected Map<String, String> containerUuidToNameMapPreImport = new HashMap<>();

    /**
     *  Map container entity class type simple name + container uuid -> contained uuid list,
     *  as desired by the import input file.
     */
    protected Map<String, List<String>> containerToContainedUuidsDesired = new HashMap<>();

    /**
     *  Map containedUuid -> id of the 'next_' relation of the contained object in DB pre-import
     */
    protected Map<String, Long> containedUuidToIdOfNextLinkMapPreImport = new HashMap<>();

    /**
     *  Map uuid -> class simple name of every container object that the import deletes
     */
    protected Map<String, String> allDeletedContainerUuidToTypeMap = new HashMap<>();

    /**
     *  Map containedUuid -> containerUuid, for the contained objects of the containers that the
     *  import deletes
     */
    protected Map<String, String> deletedContainedToContainerUuidMap = new HashMap<>();

    /** Build the map key used in fields of this class. */
    public static String getContainedEntriesMapKey(Class<?> containerClass, String containerUuid) {
        // Example: container class Foo with uuid abc gives the key "Foo\tabc". This is only
        // reversible by splitContainedEntriesMapKey if the uuid contains no tab.
        return containerClass.getSimpleName() + "\t" + containerUuid;
    }

    /** Split the map key used in fields of this class. */
    public static String[] splitContainedEntriesMapKey(String key) {
        // The regex "\\t" matches a tab character. {"Foo", "abc"} is returned for the key
        // "Foo\tabc".
        return key.split("\\t");
    }

    /** Entry class used to represent import file archive entry. */
    public static class FileObjectImportEntry {
        /** The name of the source file as described in the file archive */
        public String srcFileName = null;
        /** The destination path and file name in file system */
        public File destFileObject = null;

        public FileObjectImportEntry(String srcFileName, File destFileObject) {
            this.srcFileName = srcFileName;
            this.destFileObject = destFileObject;
        }
    }

    public void addFileObjectImportEntry(FileObjectImportEntry entry) {
        fileObjectImportEntries.add(entry);
    }

    public Iterable<FileObjectImportEntry> getFileObjectImportEntries() {
        return fileObjectImportEntries;
    }


    public ConfigImportStepType getConfigImportStep() {
        return configImportStep;
    }

    public CfgImportContext setConfigImportStep(ConfigImportStepType configImportStep) {
        this.configImportStep = configImportStep;
        return this;
    }

    public Neo4jTransactionHandle getNeo4jTransactionHandle() {
        return neo4jTransactionHandle;
    }

    public CfgImportContext setNeo4jTransactionHandle(
            Neo4jTransactionHandle neo4jTransactionHandle) {
        this.neo4jTransactionHandle = neo4jTransactionHandle;
        return this;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public CfgImportContext setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        return this;
    }

    private File tempFilesDir = null;
    private File inputTxtFile = null;
    private File outputSqliteFile = null;

    public File getTempFilesDir() {
        return tempFilesDir;
    }

    public CfgImportContext setTempFilesDir(File tempFilesDir) {
        this.tempFilesDir = tempFilesDir;
        return this;
    }

    public File getInputTxtFile() {
        return inputTxtFile;
    }

    public CfgImportContext setInputTxtFile(File inputTxtFile) {
        this.inputTxtFile = inputTxtFile;
        return this;
    }

    public File getOutputSqliteFile() {
        return outputSqliteFile;
    }

    public CfgImportContext setOutputSqliteFile(File outputSqliteFile) {
        this.outputSqliteFile = outputSqliteFile;
        return this;
    }

    public IdEntityInfoEntries getPreImportIdEntityInfoCache() {
        return preImportIdEntityInfoCache;
    }

    public CfgImportContext setPreImportIdEntityInfoCache(
            IdEntityInfoEntries preImportIdEntityInfoCache) {
        this.preImportIdEntityInfoCache = preImportIdEntityInfoCache;
        return this;
    }

    public ConfigImporterParam getImportParam() {
        return importParam;
    }

    public CfgImportContext setImportParam(ConfigImporterParam importParam) {
        this.importParam = importParam;
        return this;
    }

    public SqliteDbConverterWriter getSqliteDbConverterWriter() {
        return sqliteDbConverterWriter;
    }

    public void setSqliteDbConverterWriter(SqliteDbConverterWriter sqliteDbConverterWriter) {
        this.sqliteDbConverterWriter = sqliteDbConverterWriter;
    }

    public Map<String, List<ContainedObjectEntryMerger.ContainedObjectEntry>> getContainerTypeUuidToMergedContainedEntriesMap() {
        return containerTypeUuidToMergedContainedEntriesMap;
    }

    public void setContainerTypeUuidToMergedContainedEntriesMap(
            Map<String, List<ContainedObjectEntryMerger.ContainedObjectEntry>> containerTypeUuidToMergedContainedEntriesMap) {
        this.containerTypeUuidToMergedContainedEntriesMap = containerTypeUuidToMergedContainedEntriesMap;
    }

    public Map<String, List<String>> getContainerToContainedUuidsPreImport() {
        return containerToContainedUuidsPreImport;
    }

    public void setContainerToContainedUuidsPreImport(
            Map<String, List<String>> containerToContainedUuidsPreImport) {
        this.containerToContainedUuidsPreImport = containerToContainedUuidsPreImport;
    }

    public Map<String, String> getContainedUuidToContainerUuidMapPreImport() {
        return containedUuidToContainerUuidMapPreImport;
    }

    public void setContainedUuidToContainerUuidMapPreImport(
            Map<String, String> containedUuidToContainerUuidMapPreImport) {
        this.containedUuidToContainerUuidMapPreImport = containedUuidToContainerUuidMapPreImport;
    }

    public Map<String, String> getContainerUuidToNameMapPreImport() {
        return containerUuidToNameMapPreImport;
    }

    public void setContainerUuidToNameMapPreImport(
            Map<String, String> containerUuidToNameMapPreImport) {
        this.containerUuidToNameMapPreImport = containerUuidToNameMapPreImport;
    }

    public Map<String, List<String>> getContainerToContainedUuidsDesired() {
        return containerToContainedUuidsDesired;
    }

    public void setContainerToContainedUuidsDesired(
            Map<String, List<String>> containerToContainedUuidsDesired) {
        this.containerToContainedUuidsDesired = containerToContainedUuidsDesired;
    }

    /**
     * Get the container uuid for the containedUuid as from the desired (from import file)
     * container->contained relations
     *
     * @param containedUuid - the contained uuid to find the container for
     *
     * @return the container key, empty if none is found
     */
    public Optional<String> getContainerUuidByContainedUuid(String containedUuid) {
        // Does a linear scan over all desired containers and returns the first one whose list
        // holds the uuid, in HashMap iteration order. The value returned is the map key (class
        // name + tab + uuid), not a bare uuid.
        return containerToContainedUuidsDesired.entrySet().stream().filter((entry) ->
                entry.getValue().contains(containedUuid)).findFirst().map(Map.Entry::getKey);
    }

    public Map<String, Long> getContainedUuidToIdOfNextLinkMapPreImport() {
        return containedUuidToIdOfNextLinkMapPreImport;
    }

    public void setContainedUuidToIdOfNextLinkMapPreImport(Map<String, Long> containedUuidToIdOfNextLinkMapPreImport) {
        this.containedUuidToIdOfNextLinkMapPreImport = containedUuidToIdOfNextLinkMapPreImport;
    }

    /**
     * Incremented by callers on each DB commit; nothing in this class resets it.
     */
    protected int databaseCommitCount = 0;

    public int getDatabaseCommitCount() {
        return databaseCommitCount;
    }

    public void incrementDatabaseCommitCount() {
        ++ databaseCommitCount;
    }

    /** Used to track how many DB commits that ManagementEntity has invoked */
    protected int managementEntityDBCommitCount = 0;

    public int getManagementEntityDBCommitCount() {
        return managementEntityDBCommitCount;
    }

    public void incrementManagementEntityDBCommitCount() {
        ++ managementEntityDBCommitCount;
    }


    /** Maximum allowed number of uncommitted objects */
    protected int maxUncommittedEntityCount = 300;

    public int getMaxUncommittedEntityCount() {
        return maxUncommittedEntityCount;
    }

    public void setMaxUncommittedEntityCount(int maxUncommittedEntityCount) {
        this.maxUncommittedEntityCount = maxUncommittedEntityCount;
    }

    /**
     * False by default; the flag is only stored here, and its effect on failure handling lies with
     * the code that reads it.
     */
    private boolean forceDiscardPendingChangesUponFailure = false;

    public LRUObjectCache getObjectCache() {
        return objectCache;
    }

    public boolean getForceDiscardPendingChangesUponFailure() {
        return forceDiscardPendingChangesUponFailure;
    }

    public void setForceDiscardPendingChangesUponFailure(boolean forceDiscardPendingChangesUponFailure) {
        this.forceDiscardPendingChangesUponFailure = forceDiscardPendingChangesUponFailure;
    }

    public Map<String, String> getAllDeletedContainerUuidToTypeMap() {
        return allDeletedContainerUuidToTypeMap;
    }

    public void setAllDeletedContainerUuidToTypeMap(Map<String, String> allDeletedContainerUuidToTypeMap) {
        this.allDeletedContainerUuidToTypeMap = allDeletedContainerUuidToTypeMap;
    }

    public Map<String, String> getDeletedContainedToContainerUuidMap() {
        return deletedContainedToContainerUuidMap;
    }

    public void setDeletedContainedToContainerUuidMap(Map<String, String> deletedContainedToContainerUuidMap) {
        this.deletedContainedToContainerUuidMap = deletedContainedToContainerUuidMap;
    }
}

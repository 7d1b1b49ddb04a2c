package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityExportContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Export context for {@code SqliteCfgExporterBase}.
 *
 */
public class CfgExportContext extends IdEntityExportContext {

    //<D> Map: uuid(ManagementEntity.uuid) to Container entity (top-level Config-Entity like NetworkObject)
    private Map<String, ConfigEntity> uuidToContainerMap = null;

    //<D> Map: uuid(Head or Tail Contained entity) to containerUuid Mapping
    private Map<String, String> headTailContainedToContainerUuidMap = null;

    //<A> Map: containerUuid to Corresponding Contained-Entities that are exported.
    private Map<String, List<String>> containerToContainedUuidsMap = new HashMap<>();

    //<A> File-objects export info
    private List<FileObjectExportEntry> fileObjectExportEntries = new ArrayList<>();

    //<D> For delete export only, mapping from Contained entity to Container-entity
    private Map<String, String> deletedContainedToContainerUuidMap = null;

    // Temp Dir for export files
    private File tempFilesDir = null;

    // Sqlite DB File
    private File outputSqliteFile = null;

    // Output text file
    private File outputTxtFile = null;

    // Neo4J transaction handler.
    private Neo4jTransactionHandle neo4jTransactionHandle = null;

    // Export Input Param
    private ConfigExporterParam exportParam = null;

    //
    // Methods
    //

    /**
     * Look up a cached container entity by its UUID.
     * @param containerUuid a container's UUID
     */
    public ConfigEntity getContainerByUuid(String containerUuid) {
        // Null before a map is installed by setUuidToContainerMap, so every lookup returns null
        // until then rather than throwing.
        return uuidToContainerMap == null ? null : uuidToContainerMap.get(containerUuid);
    }

    //
    // uuidToContainerMap accessors
    //
    public void setUuidToContainerMap(Map<String, ConfigEntity> uuidToContainerMap) {
        // The map is stored by reference, so later changes made by the caller show through this
        // context.
        this.uuidToContainerMap = uuidToContainerMap;
    }

    //
    // deletedContainedToContainerUuidMap accessors
    //
    public Map<String, String> getDeletedContainedToContainerUuidMap() {
        return deletedContainedToContainerUuidMap;
    }

    public void setDeletedContainedToContainerUuidMap(Map<String, String> deletedContainedToContainerUuidMap) {
        this.deletedContainedToContainerUuidMap = deletedContainedToContainerUuidMap;
    }

    //
    // headTailContainedToContainerUuidMap accessors
    //
    public String getContainerUuidForHeadOrTailContained(String containedUuid) {
        // Null both when no map has been set and when the UUID is not a head or tail contained
        // entity; callers cannot tell these two cases apart.
        return headTailContainedToContainerUuidMap == null ? null
                : headTailContainedToContainerUuidMap.get(containedUuid);
    }

    public void setHeadTailContainedToContainerUuidMap(Map<String, String> headTailContainedToContainerUuidMap) {
        this.headTailContainedToContainerUuidMap = headTailContainedToContainerUuidMap;
    }

    //
    // containerToContainedUuidsMap accessors
    //
    public List<String> getContainedUuids(String containerUuid) {
        // Null when nothing was recorded for this container; this map starts empty, so unlike the
        // other lookups there is no null-map case.
        return containerToContainedUuidsMap.get(containerUuid);
    }

    public void setContainedUuids(String containerUuid, List<String> containedUuids) {
        // Replaces any list already stored for the container instead of merging with it.
        containerToContainedUuidsMap.put(containerUuid, containedUuids);
    }

    //
    // File-objects export info
    //
    public void addFileObjectExportEntry(FileObjectExportEntry entry) {
        fileObjectExportEntries.add(entry);
    }

    /**
     * Returns the live backing list, so entries added later during the same export still show up
     * when it is iterated.
     */
    public Iterable<FileObjectExportEntry> getFileObjectExportEntries() {
        return fileObjectExportEntries;
    }

    //
    // Getters/Setters
    //
    public File getTempFilesDir() {
        return tempFilesDir;
    }

    /**
     * Setters return this so the exporter can chain the temp dir, Sqlite file and text file in a
     * single expression.
     */
    public CfgExportContext setTempFilesDir(File tempFilesDir) {
        this.tempFilesDir = tempFilesDir;
        return this;
    }

    public File getOutputSqliteFile() {
        return outputSqliteFile;
    }

    public CfgExportContext setOutputSqliteFile(File outputSqliteFile) {
        this.outputSqliteFile = outputSqliteFile;
        return this;
    }

    public File getOutputTxtFile() {
        return outputTxtFile;
    }

    public CfgExportContext setOutputTxtFile(File outputTxtFile) {
        this.outputTxtFile = outputTxtFile;
        return this;
    }

    public Neo4jTransactionHandle getNeo4jTransactionHandle() {
        return neo4jTransactionHandle;
    }

    public CfgExportContext setNeo4jTransactionHandle(Neo4jTransactionHandle neo4jTransactionHandle) {
        this.neo4jTransactionHandle = neo4jTransactionHandle;
        return this;
    }

    public ConfigExporterParam getExportParam() {
        return exportParam;
    }

    public CfgExportContext setExportParam(ConfigExporterParam exportParam) {
        this.exportParam = exportParam;
        return this;
    }

    /**
     * Sub-class holds info for exported File-Objects.
     */
    public static class FileObjectExportEntry {

        /**
         * Source File Object necessary for compressing it to ZIP file
         */
        public File srcFileObject = null;

        /**
         * optional target file name in ZIP file.
         *
         * If it is null or empty, then source file name {@code srcFileObject.getName()} is used.
         */
        public String targetFileName = null;
    }
}

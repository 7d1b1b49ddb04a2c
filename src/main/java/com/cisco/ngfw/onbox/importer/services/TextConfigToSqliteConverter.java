package com.cisco.ngfw.onbox.importer.services;

import com.cisco.ngfw.onbox.backend.services.ImportServiceUtil;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExportDbWriter;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteToNeo4jImporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.utils.JsonUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Class for converting an encrypted FDM exported file (text format) to
 * a Sqlite db file (which will be used for later import).
 */
@Component
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class TextConfigToSqliteConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextConfigToSqliteConverter.class);
      
    private static final String DECRYPTED_FILE_EXT = ".decrypted";
    /**
     * Row counts per batch write, passed to the sqlite writer as-is.
     */
    protected int numEntitiesBatchWrite = 200;
    protected int numOrderEntriesBatchWrite = 1000;
    protected SqliteToNeo4jImporter.ImportProgressHandler progressHandler = null;
    
    public void setProgressHandler(SqliteToNeo4jImporter.ImportProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }
    
    protected void handleProgressMessage(String msg) {
        if (progressHandler != null) {
            progressHandler.handleImportMessage(msg);
        }        
    }
    
    /**
     * The TextConfigToSqliteConverter has one main public API, which is to convert
     * an old encrypted FDM JSON export file to a Sqlite file for further processing by other service.
     * 
     * @param inputConfigFile the original encrypted input JSON file (old FDM exported config file)
     * @param outputSqliteFile the output sqlite file to be written to
     * @throws InvalidExportPackageException
     * @throws SQLException 
     */
    public void convertPre630ExportConfigFile(File inputConfigFile, File outputSqliteFile) throws InvalidExportPackageException, SQLException, NGFWApplicationException {
        LOGGER.info ("convertOldFdmConfig() - Starts");
        
        // Decrypted the encrypted input JSON config file to a temp file
        File decryptedFile = decryptInputConfig(inputConfigFile);
                
        SqliteExportDbWriter sqliteWriter = null;
        boolean success = false;

        try {
            sqliteWriter = new SqliteExportDbWriter(outputSqliteFile, numEntitiesBatchWrite, numOrderEntriesBatchWrite);

            // Do the actual conversion from JSON entities to db entities (rows)
            doConvertEntries(decryptedFile, sqliteWriter);

            success = true;
        }
        finally
        {
            // Delete temp decrypted file
            LOGGER.info("Cleaning up temp file: {}", decryptedFile.getAbsolutePath());
            FileUtil.safeDelete(decryptedFile);

            if (!success && sqliteWriter != null) {
                // Close sqliteWrite on error path
                sqliteWriter.close();
            }
        }
        
        LOGGER.info ("convertOldFdmConfig() - Ends");
    }
        
    /**
     * Decrypt input PKG file and write to a temp file
     * 
     * @param inputConfigFile
     * @return the decrypted temp file
     * @throws TextConfigToSqliteConverter.InvalidExportPackageException 
     */
    protected File decryptInputConfig(File inputConfigFile) throws InvalidExportPackageException {
        // The temp file sits next to the input, so the input directory must be writable; an old
        // temp file is removed first so stale data is never read.
        String decryptedFileName = inputConfigFile.getAbsolutePath() + DECRYPTED_FILE_EXT;
        File decryptedFile = new File(decryptedFileName);
                
        // Remove pre-existing decrypted file
        if (decryptedFile.exists()) {
            LOGGER.info("Deleting pre-existing temp file: {}", decryptedFile.getAbsolutePath());
            FileUtil.safeDelete(decryptedFile);                
        }

        try {
            ImportServiceUtil.decryptFile(inputConfigFile.getAbsolutePath(), decryptedFileName);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Cannot decrypt input pkg file " + inputConfigFile.getAbsolutePath(), e);
            // Decryption failure becomes InvalidExportPackageException so callers can tell a bad
            // package apart from other import errors.
            throw new InvalidExportPackageException("Cannot decrypt pkg file", e);
        }
        
        return decryptedFile;
    }
    
    /**
     * Input layout after the header is repeated records of three lines: class name, one skipped
     * line, JSON payload, with "-" lines between sections.
     */
    protected void doConvertEntries(File decryptedConfigFile, SqliteExportDbWriter sqliteWriter) throws NGFWApplicationException, SQLException, InvalidExportPackageException {
        LOGGER.info("doConvertEntries() - Starts");
        
        ImportServiceUtil.SysInfo sysInfo = new ImportServiceUtil.SysInfo();
        String line;
        // Default order starts at 100 and rises by one per entity, so three entities get 100, 101
        // and 102.
        int sequence = 100;
    
        SqliteDbHandlerBase.ExportMetaInfo metaInfo = new SqliteDbHandlerBase.ExportMetaInfo();
        
        // Assume a FULL export file
        metaInfo.exportType = "FULL";

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(decryptedConfigFile.getAbsolutePath()), "UTF8"))) {
            ImportServiceUtil.readHeader(reader, sysInfo);
            if (sysInfo.getSoftwareVersion() == null) {
                // Failed to get systemInformation from decrypted test JSON file - probably the file is not a valid FDM exported file
                LOGGER.info("Failed to get softwareVersion from decrypted file, so probably input file is not a valid FDM exported config file");
                // A null software version in the header means the file is taken as not being an
                // FDM export.
                throw new InvalidExportPackageException("Invalid header info", null);
            }
            metaInfo.systemInformation = JsonUtils.serializeToJsonStr(sysInfo);
            
            while ((line = reader.readLine()) != null) {
                if ("-".equals(line) ) {
                    // skip the section boundary
                    continue;
                }
                String entityClassStr = line;
                
                // Get entity class for resolving whether ordering is needed
                Class entityClass = resolveEntityClass(entityClassStr);
                
                // This middle line of each record is read and thrown away.
                line = reader.readLine();
                String jsonPayload = reader.readLine();

                // deserialize the JSON payload
                HashMap<String, Object> deserializedMap = JsonUtils.deserializeToJsonObject(jsonPayload, HashMap.class);
                
                // Concrete implementation may want to modify the JSON payload for some reason,
                //   such as to add default values to missing fields (e.g. from older release)
                // so that the JSON payload can be safely imported. Base class (if called by
                //   subclass) should just return null for this call, which means no modification needed.
                String massagedJsonStr = processJsonObject(entityClassStr, entityClass, deserializedMap, jsonPayload);
                if (massagedJsonStr != null) {
                    jsonPayload = massagedJsonStr;
                }
                
                String uuid = null;
                // check if the object comes with 'id' or 'uuid' field, first check 'id' field
                if(deserializedMap.containsKey("id")) {
                    uuid = (String) deserializedMap.get("id");
                } else {
                    uuid = (String) deserializedMap.get("uuid");
                }
                if (StringUtils.isEmpty(uuid)) {
                    LOGGER.error("Failed to get id/uuid field from JSON string: {}", jsonPayload);
                    throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));                    
                }
                
                // Determine instance order               
                int instOrder = getInstanceOrder(jsonPayload, entityClassStr, entityClass, sequence);
                
                Object objectState = deserializedMap.get("objectState");
                // Every entity is stored as a CREATE row with -1 in the third column, using the
                // possibly modified payload.
                sqliteWriter.insertEntityRow(uuid, entityClassStr, -1, "CREATE", objectState==null? null : objectState.toString(), jsonPayload, null, null);
                sqliteWriter.insertInstanceOrderRow(uuid, instOrder);                
                
                // Process meta info entries that store in DB meta info table
                if (entityClass != null && DeployedConfigChecksum.class.isAssignableFrom(entityClass)) {
                    Object checksum = deserializedMap.get("checksum");
                    metaInfo.resultFullChecksum = checksum == null ? null : checksum.toString();
                }
                               
                sequence++;
            }

            // Write meta info to sqlite db - do this before flush (which commits transaction)
            sqliteWriter.insertMetaInfo(metaInfo);

            // Need call explicit flush since we are closing sqliteWriter after that.
            sqliteWriter.flushBatchUpdates();
        }
        catch (IOException ex) {
            LOGGER.error("Got IO exception while reading decrypted config file", ex);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));                
        }

        // With sequence starting at 100, subtracting 99 gives one more than the entries actually
        // read: three entries leave sequence at 103 and report 4.
        handleProgressMessage("Number of object entries converted: " + (sequence-99));
        LOGGER.info("doConvertEntries() - Ends: total number of entries inserted is {}", sequence-99);
    }
  
    // Subclass can override this method to determine instance order by itself
    protected int getInstanceOrder(String jsonPayload, String entityClassStr, 
            Class entityClass, int defaultSequence) {
        int instOrder = defaultSequence;
        if ( entityClass == null) {
            return instOrder;
        }
                
        if (SerializationKey.class.isAssignableFrom(entityClass)) {
            // Serialization keys don't need a specific order
            instOrder = 0;
        }
        return instOrder;        
    }
    
    protected Class resolveEntityClass(String entityClassStr) throws NGFWApplicationException {
        Class entityClass = null;
        try {
            // Class.forName needs the fully qualified name to be loadable on the classpath,
            // otherwise null is returned and no exception reaches the caller.
            entityClass = Class.forName(entityClassStr);
        }
        catch (ClassNotFoundException ce) {
            // skip if failed to resolve to a class type (since we only care about persistent entity classes here)
            LOGGER.info ("Failed to resolve to a class definition: {}", entityClassStr);
        }
        
        return entityClass;
    }

    
    // Subclass can override this method to modify the original JSON payload for some purpose,
    //   such as to add missing default data, change attribute name, etc.
    // If json entry is modified, return the new jsonPayload (string)
    // If no modification is needed, return null. 
    protected String processJsonObject(String entityClassStr, Class entityClass, HashMap<String, Object> deserializedJson, String origJsonPayload) throws NGFWApplicationException {
        return null;
    }

    
    /**
     * Checked exception for an input that cannot be decrypted or has no valid header.
     */
    public static class InvalidExportPackageException extends Exception {
        public InvalidExportPackageException(String message, Throwable cause) {
            super(message, cause);
        }
    }    
}

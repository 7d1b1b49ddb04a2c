/*
 * Turns the entity rows of an exported Sqlite file into the JSON text form of a config export. A
 * prototype instance must have setExportContext called before writeSqliteEntriesToTxtFile. That
 * method opens a SqliteCfgFileReader and a PrintWriter, writes the metadata object from
 * writeMetaInfoEntry, and then streams every row through toJson inside a row-handler callback. Any
 * failure while reading, parsing or writing becomes ConfigExportFailedException, and the reader is
 * closed on every path.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgToSqliteConverter;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Writes the entries of an exported Sqlite config file to the config text file: one JSON array
 * with a metadata entry first and then one identity-wrapper entry per entity, in dependency order,
 * in the form that CfgToSqliteConverter reads back on import.
 */
@Component
@Scope("prototype")
public class SqliteCfgToTxtFileWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteCfgToTxtFileWriter.class);

    /**
     * Supplies the ObjectMapper used for both the metadata entry and every entity entry.
     */
    @Autowired
    protected ConfigImpExpModelClassInfo configImpExpModelClassInfo;

    /**
     * Written as the apiVersion of the metadata entry of every export.
     */
    @Value("${rest.api.version}")
    protected String restApiVersion;

    /**
     * Names both the Sqlite input file and the text output file; it stays null until
     * setExportContext is called.
     */
    protected CfgExportContext exportContext;

    public void setExportContext(CfgExportContext exportContext) {
        this.exportContext = exportContext;
    }

    public void writeSqliteEntriesToTxtFile() throws ConfigExportFailedException {
        LOGGER.info("writeSqliteEntriesToTxtFile - Starts, sqlite file is {}, output file is {}",
                exportContext.getOutputSqliteFile().getName(), exportContext.getOutputTxtFile().getName());

        ObjectMapper objectMapper = configImpExpModelClassInfo.getJsonObjectMapper();

        // Declared outside the try so that the finally block can close it; if the constructor
        // throws, it stays null and closing is skipped.
        SqliteCfgFileReader reader = null;
        try {
            reader = new SqliteCfgFileReader(exportContext.getOutputSqliteFile());
            // The try-with-resources closes the writer before the finally block closes the reader,
            // and FileOutputStream replaces any existing content of the output file.
            try (PrintWriter txtWriter = new PrintWriter(new FileOutputStream(exportContext.getOutputTxtFile()))) {
                txtWriter.println("[");
                // The metadata entry is written with no leading comma, so every entity row can put
                // a comma in front of itself and the array stays valid JSON; with no rows the file
                // holds only [ metadata ].
                writeMetaInfoEntry(reader.getExportMetaInfo(), txtWriter, objectMapper);

                reader.getAllEntitiesInDependencyOrder(new SqliteDbHandlerBase.EntityRowHandlerBase() {
                    @Override
                    protected void processEntityRow(SqliteDbHandlerBase.EntityRow entityRow) {
                        // The output alternates comma and entity lines, for example "[", "{meta}",
                        // ",", "{entity}", "]".
                        txtWriter.println(',');
                        txtWriter.println(toJson(entityRow, objectMapper));
                    }
                });

                txtWriter.println("]");
                txtWriter.flush();
            }
        } catch (SQLException | IOException | NGFWApplicationException | IllegalStateException e) {
            LOGGER.error("Error writing sqlite entries to text file", e);
            throw new ConfigExportFailedException("Failed to write config text file", e);
        } finally {
            // A failure to close is only logged, so it never replaces an exception already being
            // thrown and never fails an export that succeeded.
            if (reader != null) {
                try {
                    reader.close();
                } catch (SQLException e) {
                    LOGGER.error("Error closing sqlite file reader", e);
                }
            }
        }

        LOGGER.info("writeSqliteEntriesToTxtFile - Ends");
    }

    /**
     * The type marker and the API version are always written; configType and exportType are added
     * only when the reader returned meta info with a non-null exportType.
     */
    protected void writeMetaInfoEntry(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, PrintWriter txtWriter,
            ObjectMapper objectMapper) throws IOException {
        Map<String, Object> metaMap = new LinkedHashMap<>();
        metaMap.put(CfgToSqliteConverter.TYPE_KEY, CfgToSqliteConverter.TYPE_VALUE_METADATA);
        metaMap.put("apiVersion", restApiVersion);
        if (exportMetaInfo != null && exportMetaInfo.exportType != null) {
            // A delta export writes DELTA_CONFIG and any other export writes FULL_CONFIG, next to
            // the raw exportType value.
            metaMap.put("configType", exportMetaInfo.isDeltaExport() ? "DELTA_CONFIG" : "FULL_CONFIG");
            metaMap.put("exportType", exportMetaInfo.exportType);
        }
        txtWriter.println(objectMapper.writer().writeValueAsString(metaMap));
    }

    /**
     * One entity entry: its action, the parent and index of a contained object, the old name of a
     * renamed one, and the entity's JSON as data.
     */
    protected static String toJson(SqliteDbHandlerBase.EntityRow entityRow, ObjectMapper objectMapper) {
        // A LinkedHashMap keeps insertion order, so every entry is written with type first and
        // data last.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put(CfgToSqliteConverter.TYPE_KEY, CfgToSqliteConverter.TYPE_VALUE_IDENTITYWRAPPER);
        // The Sqlite row action is mapped to its text-file action and written by enum name.
        entry.put("action", ConfigFileDataUtils.fromSqliteRowActionToTxtAction(entityRow.action).name());
        Map<String, String> params = entityRow.getParamMap();
        // When a row has no parameter map, the entry holds only type, action and data.
        if (params != null) {
            putIfPresent(entry, SqliteCfgExporterBase.PARENT_ID_PARAM, params.get(SqliteCfgExporterBase.PARENT_ID_PARAM));
            putIfPresent(entry, SqliteCfgExporterBase.PARENT_NAME_PARAM, params.get(SqliteCfgExporterBase.PARENT_NAME_PARAM));
            // The index is stored as a string parameter and written as a JSON number, so "3"
            // becomes 3; a non-numeric value throws NumberFormatException.
            String index = params.get(SqliteCfgExporterBase.INDEX_PARAM);
            if (index != null) {
                entry.put(SqliteCfgExporterBase.INDEX_PARAM, Integer.valueOf(index));
            }
            putIfPresent(entry, SqliteCfgExporterBase.OLD_NAME_PARAM, params.get(SqliteCfgExporterBase.OLD_NAME_PARAM));
        }
        try {
            // readTree parses the stored payload, so data is embedded as a JSON tree rather than
            // as an escaped string.
            entry.put("data", objectMapper.readTree(entityRow.jsonPayload));
            return objectMapper.writer().writeValueAsString(entry);
        } catch (IOException e) {
            // Wrapped in an unchecked exception so that it can leave the row callback;
            // writeSqliteEntriesToTxtFile turns it into ConfigExportFailedException.
            throw new IllegalStateException("Invalid json payload of entity " + entityRow.uuid, e);
        }
    }

    /**
     * A missing parameter leaves its key out of the entry entirely instead of writing null.
     */
    private static void putIfPresent(Map<String, Object> entry, String key, String value) {
        if (value != null) {
            entry.put(key, value);
        }
    }
}

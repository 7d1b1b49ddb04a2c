/*
 * Streams a JSON array of import entries from the context's input text file into a newly created
 * sqlite file and returns how many rows were written. convertCfgToSqlite drives the loop. An
 * optional leading metadata entry is checked against the device API version. Each later entry is
 * validated as a wrapper, and its data map is deserialized to a model class by
 * convertDataToIdEntity. The handler chosen for that class may skip the entry or adjust its
 * parameters. getAction, getState and getParamMap derive the row's action, state and parent or
 * index parameters. The importContext field supplies the files and the object mapper, must be set
 * before conversion, and also receives the writer and the export meta-info.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerBase;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerFactory;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.IdEntityReferenceDetail;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExporterBase;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Reads import entries from import text file (in json array format), uses the list of {@link ConfigImportHandlerBase}
 * instances to convert to and save the {@link IdEntity} instances into sqlite database in export format.
 *
 */
public class CfgToSqliteConverter extends SqliteExporterBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(CfgToSqliteConverter.class);

    /**
     * Device REST API version that a metadata entry's apiVersion must equal, ignoring case, for
     * the import to go on.
     */
    @Value ("${rest.api.version}")
    protected String restApiVersion;

    @Autowired
    protected ConfigImportHandlerFactory configImportHandlerFactory;

    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    /**
     * Null until setImportContext is called; convertCfgToSqlite, getParamMapOfContainedObject and
     * convertDataToIdEntity all dereference it, so it must be set first.
     */
    protected CfgImportContext importContext = null;

    /**
     * Optional top-level field of each array entry: metadata is honoured only in the first entry,
     * identitywrapper or an absent or empty value marks an entity entry, and any other value stops
     * the import.
     */
    public static final String TYPE_KEY = "type";
    public static final String TYPE_VALUE_METADATA = "metadata";
    public static final String TYPE_VALUE_IDENTITYWRAPPER = "identitywrapper";

    /**
     * Reads the json import text file set in importContext and write to sqlite database file set in importContext.
     * @return number of entities imported to sqlite database file.
     * @throws ConfigImportFailedException
     */
    public int convertCfgToSqlite() throws ConfigImportFailedException {
        // An existing output file is deleted first so the writer starts from an empty database
        // rather than adding to rows from an earlier run.
        File outputSqliteFile = importContext.getOutputSqliteFile();
        LOGGER.info("Read import text file and export to sqlite file - outputFile: {}", outputSqliteFile.getAbsolutePath());

        if (outputSqliteFile.exists()) {
            LOGGER.info("Output file exists, deleting it: {}", outputSqliteFile.getAbsolutePath());
            FileUtil.safeDelete(outputSqliteFile);
        }

        // Declared outside the try so the finally block can close the writer even when parsing or
        // inserting fails part way.
        SqliteDbConverterWriter sqliteDbConverterWriter = null;
        try {
            try {
                // The two batch sizes are inherited fields; the flushBatchUpdates call after the
                // loop writes out rows still pending from the last batch.
                sqliteDbConverterWriter =
                        new SqliteDbConverterWriter(
                            outputSqliteFile,
                            numEntitiesBatchWrite,
                            numOrderEntriesBatchWrite
                            );
            } catch (SQLException e1) {
                LOGGER.error("Error initializing SqliteDbConverterWriter", e1);
                throw new ConfigImportFailedException(e1);
            }
            // Stored on the context so that code which receives importContext, such as the import
            // handlers, can reach the same writer.
            importContext.setSqliteDbConverterWriter(sqliteDbConverterWriter);

            File inputTxtFile = importContext.getInputTxtFile();

            JsonFactory jsonFactory = new JsonFactory();
            // Comments are accepted so an import file carrying comments still parses.
            jsonFactory.enable(JsonParser.Feature.ALLOW_COMMENTS);

            // get reference to json parser for input text file
            JsonParser jsonParser = null;
            // The parser streams tokens, and readTree below consumes one array element at a time,
            // so only the current entry is held as a tree.
            jsonParser =jsonFactory.createParser(inputTxtFile);

            // Scroll till the start of json array
            if (jsonParser.nextToken() != JsonToken.START_ARRAY) {
                LOGGER.error("Input txt file does not start with json array");
                throw new ConfigImportFailedException("Input txt file is not a valid json array");
            }

            // Rows written here are tagged as part of a DELTA export through the meta-info kept on
            // the context.
            SqliteDbHandlerBase.ExportMetaInfo metaInfo = new SqliteDbHandlerBase.ExportMetaInfo();
            metaInfo.exportType = "DELTA";
            importContext.setExportMetaInfo(metaInfo);

            ObjectMapper objectMapper = getImportContext().getObjectMapper();

            // Maps fully qualified model class names to their type index; a class missing from the
            // map gets -1 in its row.
            Map<String, Integer> typeIndexMap = getModelTypeIndexMap();

            int count = 0;
            // Cleared after the first entry, so a metadata entry at any later position reaches the
            // type check below and aborts the import as an invalid type.
            boolean expectMetadata = true;
            // Iterate over entries in the json array
            while (jsonParser.nextToken() == JsonToken.START_OBJECT) {
                // Reads exactly one object; the loop ends at the first token that is not
                // START_OBJECT, normally the closing END_ARRAY.
                ObjectNode objectNode = objectMapper.readTree(jsonParser);

                String typeVal = ConfigFileDataUtils.getFieldAsString(objectNode, TYPE_KEY);
                // Surrounding whitespace is ignored, so a type of " metadata " still matches
                // below.
                typeVal = (typeVal == null) ? null : typeVal.trim();

                if (expectMetadata) {
                    expectMetadata = false;
                    // Expect checking supported version in the first object. Skip the rest of the checking if '"type":"metadata"' is not found there.
                    if (TYPE_VALUE_METADATA.equalsIgnoreCase(typeVal)) {
                        // The metadata entry is only checked, never inserted or counted. A first
                        // entry without that type falls through and is handled as an ordinary
                        // entity entry.
                        ImportMetadata metadata = objectMapper.treeToValue(objectNode, ImportMetadata.class);
                        hasCompatibleMetadata(metadata);
                        continue;
                    }
                }

                // 'type' in json entry is an optional field.
                if (!StringUtils.isEmpty(typeVal) && !TYPE_VALUE_IDENTITYWRAPPER.equalsIgnoreCase(typeVal)) {
                    // A missing or empty type counts as identitywrapper; any other value fails the
                    // whole import instead of skipping the entry.
                    String msg = "Invalid type in entity entry: " + typeVal;
                    throw new ConfigImportFailedException(msg);
                }

                // convert ObjectNode to ImportEntityWrapper pojo
                ImportEntityWrapper entityWrapper = objectMapper.treeToValue(objectNode, ImportEntityWrapper.class);

                try {
                    // Any validation failure is rethrown with only its message, so the import
                    // stops at the first bad wrapper.
                    entityWrapper.validateFields();
                } catch (Exception e) {
                    LOGGER.error("Invalid IdEntityWrapper object: " + e.getMessage());
                    throw new ConfigImportFailedException(e.getMessage());
                }

                // convert data node to specific IdEntity instance
                IdEntity idEntity = convertDataToIdEntity(entityWrapper.getData());

                // get specific import handler based on specific IdEntity instance class
                ConfigImportHandlerBase<IdEntity> importHandler = configImportHandlerFactory.getConfigImportHandler(idEntity.getClass());

                // The raw data node is passed to the handler and is also what the row stores as
                // its payload, id and name; the deserialized entity only picks the class, handler,
                // type index, action and state.
                JsonNode dataNode = objectNode.get("data");
                // run pre-conversion business logic against ImportEntityWrapper instance
                boolean shouldImport = importHandler.beforeConvertToSqliteEntry(idEntity.getClass(), dataNode, entityWrapper, importContext);
                // A handler can veto an entry; vetoed entries write no row and are not counted.
                if (!shouldImport) {
                    LOGGER.info("Skip importing entity type: {}, uuid: {}", idEntity.getKind(), idEntity.getUuid());
                    continue;
                }

                // The payload is the data node as it stands after the handler ran, not a
                // re-serialization of idEntity.
                String jsonPayload = objectMapper.writer().writeValueAsString(dataNode);

                Integer typeIndex = typeIndexMap.get(idEntity.getClass().getName());
                // A missing index is only logged; the row is still written with -1.
                if (typeIndex == null) {
                    LOGGER.warn("Failed to find type-index for class name: {}", idEntity.getClass().getName());
                }

                String action = getAction(idEntity, entityWrapper);
                String state = getState(idEntity, entityWrapper);

                String name=null;
                // Only ConfigEntity rows get a name; for every other entity the name argument
                // stays null.
                if (idEntity instanceof ConfigEntity) {
                    // for regular/singleton entity, we get name from json string
                    name = ConfigFileDataUtils.getFieldAsString(dataNode, "name");
                }

                Map<String, String> paramMap = getParamMap(idEntity, entityWrapper, importHandler);

                // The id is the data node's id field read as a string, and the type column gets
                // the simple class name rather than the qualified name used for the index lookup.
                sqliteDbConverterWriter.insertEntityRow(
                        ConfigFileDataUtils.getFieldAsString(dataNode, "id"),
                        idEntity.getClass().getSimpleName(),
                        ((typeIndex == null) ? -1 : typeIndex),
                        action,
                        state,
                        jsonPayload,
                        null,
                        paramMap,
                        name);

                // Counts only inserted rows, so skipped and metadata entries are excluded from the
                // returned total.
                ++count;
            }

            // After the loop the parser sits on the token that ended it. One more step should hit
            // end of input, which makes Jackson close the parser. If the parser is still open,
            // more content followed, for example a second array in "[...] [...]" or a non-object
            // element inside the array.
            jsonParser.nextToken();
            if (!jsonParser.isClosed()) {
                jsonParser.close();
                LOGGER.error("Input file contains more than a single json array");
                throw new ConfigImportFailedException("Input file must be a single json array");
            }

            // Without this call, rows still waiting in an unfinished batch would not be written
            // before the writer closes.
            sqliteDbConverterWriter.flushBatchUpdates();

            LOGGER.info("Total number of entities inserted to sqlite: {}", count);
            return count;
        } catch (SQLException e) {
            LOGGER.error("Got SQLException", e);
            throw new ConfigImportFailedException(e);
        } catch (IOException e) {
            // Read failures and JSON syntax errors both arrive here and are reported as a syntax
            // error in the input file.
            LOGGER.error("Error parsing input json file", e);
            throw new ConfigImportFailedException("Json syntax error in input txt file", e);
        } finally {
            // Close failures are only logged so they neither replace the count being returned nor
            // hide an exception already propagating.
            if (sqliteDbConverterWriter != null) {
                try {
                    sqliteDbConverterWriter.close();
                } catch (SQLException e) {
                    LOGGER.error("Error closing sqliteDbConverterWriter", e);
                }
            }
        }
    }

    /**
     * Interprets the wrapper's text action for this entity class, then turns the resulting
     * ActionType into the action string stored in the row.
     */
    protected String getAction(IdEntity idEntity, ImportEntityWrapper entityWrapper) {
        // get sqlite action string based on action in the entityWrapper and IdEntity type
        ActionType actionType = ConfigFileDataUtils.fromTxtActionToSqliteRowAction(entityWrapper.getAction(), idEntity.getClass());
        return SqliteExporterBase.actionTypeToSqliteAction(actionType);
    }

    /**
     * Config entities are stored in COMMITTED state; any other IdEntity gets a null state column.
     */
    protected String getState(IdEntity idEntity, ImportEntityWrapper entityWrapper) {
        if (idEntity instanceof ConfigEntity) {
            return SqliteExporterBase.objectStateToSqliteState(ObjectState.COMMITTED);
        } else {
            return null;
        }
    }

    /**
     * Contained objects take their parameters from getParamMapOfContainedObject. Other entities
     * get parentId, parentName and index only when those values are non-empty. In both cases
     * oldName is added when present, and then the handler may change or replace the map.
     */
    protected Map<String, String> getParamMap(IdEntity idEntity,
                                              ImportEntityWrapper entityWrapper,
                                              ConfigImportHandlerBase<IdEntity> importHandler)
    throws ConfigImportFailedException {
        Map<String, String> paramMap = null;

        if (idEntity instanceof ContainedObject) {
            paramMap = getParamMapOfContainedObject(idEntity, entityWrapper);
        } else {
            paramMap = new HashMap<>();
            if (StringUtils.isNotEmpty(entityWrapper.getParentId())) {
                paramMap.put("parentId", entityWrapper.getParentId());
            }
            if (StringUtils.isNotEmpty(entityWrapper.getParentName())) {
                paramMap.put("parentName", entityWrapper.getParentName());
            }
            String idxStr = entityWrapper.getIndexOrAtAsString();
            if (StringUtils.isNotEmpty(idxStr)) {
                paramMap.put("index", idxStr);
            }
        }

        String oldName = entityWrapper.getOldName();
        if (StringUtils.isNotEmpty(oldName)) {
            paramMap.put("oldName", oldName);
        }

        // The handler's return value replaces the local map, so it must be non-null for the
        // isEmpty check below.
        paramMap = importHandler.updateParamMapFromImportEntry(idEntity, entityWrapper, importContext, paramMap);

        // Example: a non-contained entity with no parent, index or oldName, and nothing added by
        // its handler, yields null, so its row carries no parameters.
        return paramMap.isEmpty() ? null : paramMap;
    }

    /**
     * Blank parentId or parentName values become null and the others are trimmed. When both are
     * null and the class has exactly one container class, that container's singleton supplies
     * parentId; if it is still null, the import fails. The returned map always holds the keys
     * parentId, parentName and index, and any of them may map to null.
     */
    protected Map<String, String> getParamMapOfContainedObject(IdEntity idEntity, ImportEntityWrapper entityWrapper)
    throws ConfigImportFailedException {
        String parentId = StringUtils.isBlank(entityWrapper.getParentId()) ? null : entityWrapper.getParentId().trim();
        String parentName = StringUtils.isBlank(entityWrapper.getParentName()) ? null : entityWrapper.getParentName().trim();

        if (null == parentId && null == parentName) {
            // For contained object, either parentId or parentName is required; when there is exactly one
            // container class, fall back to its singleton instance as parent.
            List<?> list = ConfigImpExpModelClassInfo.getContainerObjectClasses((Class<? extends ContainedObject>) idEntity.getClass());
            List<Class> containerClzSet = (List<Class>) list;
            // With zero or several container classes no single parent can be inferred, so the
            // entry itself has to name one.
            if (containerClzSet.size() == 1) {
                Class<?> containerClz = containerClzSet.get(0);
                ConfigImportHandlerBase containerHandler = configImportHandlerFactory.getConfigImportHandler(containerClz);
                IdEntityReferenceDetail singletonRef = containerHandler.findSingletonObjectReferenceDetail(getImportContext(), containerClz);
                if (singletonRef != null) {
                    parentId = singletonRef.getEntityUuid();
                }
            }
            if (parentId == null) {
                // The whole wrapper is rendered in the log to identify the offending entry, while
                // the exception carries the log-message form of the same JSON.
                String jsonStr = ConfigFileDataUtils.toJsonString(entityWrapper, getImportContext().getObjectMapper());
                LOGGER.error("Must specify parentId or parentName for entity: {}", jsonStr);
                throw new ConfigImportFailedException(
                        "Must specify parent id or parent name for contained-object entity: " + ConfigFileDataUtils.toLogMessageString(jsonStr));
            }
        }

        String index = entityWrapper.getIndexOrAtAsString();

        Map<String, String> paramMap = new HashMap<>(4);
        paramMap.put("parentId", parentId);
        paramMap.put("parentName", parentName);
        paramMap.put("index", index);
        return paramMap;
    }

    /**
     * Returns normally when the metadata's apiVersion is blank or equals restApiVersion ignoring
     * case, and throws otherwise, which ends the import.
     */
    protected void hasCompatibleMetadata(ImportMetadata metadataFromInput) throws ConfigImportFailedException {
        if (StringUtils.isBlank(metadataFromInput.getApiVersion())) {
            LOGGER.info("Skip api-version checking as apiVersion from metadata entry is blank");
            return;
        }

        // if case-insensitive matching fails, consider version in import text as incompatible.
        if (!restApiVersion.equalsIgnoreCase(metadataFromInput.getApiVersion())) {
            String msg = "api version " + metadataFromInput.getApiVersion() + " in import file does not match device api version " + restApiVersion;
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }
    }

    /**
     * The data map's type field selects the model class through idEntityClassNameUtil, and the
     * object mapper then converts the map into that class. A missing type, an unknown type and a
     * failed conversion each throw ConfigImportFailedException carrying the data as JSON.
     */
    protected IdEntity convertDataToIdEntity(Map<String, Object> data)
    throws ConfigImportFailedException {
        ObjectMapper objectMapper = getImportContext().getObjectMapper();

        if (! data.containsKey("type")) {
            String jsonStr = ConfigFileDataUtils.toJsonString(data, objectMapper);
            LOGGER.error("Cannot find type in JSON data object: {}", jsonStr);
            throw new ConfigImportFailedException("Input JSON data object does not have field 'type': " +
                    ConfigFileDataUtils.toLogMessageString(jsonStr));
        }

        String entityType = (String) data.get("type");
        Class<?> modelClass = idEntityClassNameUtil.getModelClassByType(entityType);
        if (null == modelClass) {
            String jsonStr = ConfigFileDataUtils.toJsonString(data, objectMapper);
            LOGGER.error("Unable to find model class from type {}, data object is {}", entityType, jsonStr);
            throw new ConfigImportFailedException("Invalid type '" + entityType + "' in JSON data object: " +
                    ConfigFileDataUtils.toLogMessageString(jsonStr));
        }

        IdEntity idEntity = null;
        try {
            // Throwable is caught so any failure here, including the cast to IdEntity, ends as an
            // import failure naming the requested type.
            idEntity = (IdEntity) objectMapper.convertValue(data, modelClass);
        } catch (Throwable e) {
            String jsonStr = ConfigFileDataUtils.toJsonString(data, objectMapper);
            LOGGER.error("Error deserializing JSON string " + jsonStr, e);
            throw new ConfigImportFailedException("Failed to deserialize to type '" + entityType +
                    "' with JSON data object: " + ConfigFileDataUtils.toLogMessageString(jsonStr));
        }
        return idEntity;
    }

    public CfgImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(CfgImportContext importContext) {
        this.importContext = importContext;
    }
}

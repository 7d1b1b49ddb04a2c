package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ImportServiceUtil;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for per-entity upgrade handlers used on import. Every hook defaults to a pass-through, so a
 * subclass overrides only the stages it needs.
 */
public abstract class UpgradeHandler {

    static final String TOKEN_SEPARATOR = "\"";
    static final String ATTRIB_TERMINATOR = ":";
    private static final String TYPE = "type";

    @Autowired
    ImportServiceUtil importServiceUtil;

    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    /**
     * Repository options for upgrade imports: no nested references are resolved (0 levels), and
     * the operation is forced.
     */
    protected static final RepositoryParam PARAM_0_REF_LEV =
    new RepositoryParam().numRefLevels(0).requestSource(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)
            .forceOperation(true);
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeHandler.class);

    /**
     * First hook, run on the raw JSON string. The default returns the input unchanged. Overrides
     * in this package return null after creating the entity themselves.
     */
    public <T extends Entity> String preTransform(Class<T> entityClass, ObjectMapper objectMapper,
            String jsonRepresentation, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, ImporterParam param) throws NGFWApplicationException {
        return jsonRepresentation;
    }

    /**
     * Transform the given tree to a newer version.
     * 
     * @param entityClass, the class of the JSON representation.
     * @param objectMapper, the ObjectMapper used for ( de)serialization.
     * @param jsonRepresentation, JSON tree to be transformed.
     * @param originalSwVersion, the original version for which this handler was invoked.
     * @param handlersMap, of handlers that support a sub-class's transformation.
     * @param context, helper object to function before performing a tree transformation.
     * @throws NGFWApplicationException
     * @return, the transformed JSON tree.
     */
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
            JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {

        // A null tree, for example from a failed stringToJsonNode, ends the import with
        // EXPORT.importFail instead of a later NullPointerException.
        if (null != jsonRepresentation) {
            return updateJson(jsonRepresentation, originalSwVersion, handlersMap, param);
        } else {
            LOGGER.error("Unable to convert json:" + jsonRepresentation);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }
    }

    /**
     * 
     * @param originalModelClass, Class<? extends IdEntity>, The Model class of the original JSON string, as
     *        returned by the original ConfigEntityHandler for this entity.
     * @param originalJson, String, the original Json string for this entity (before any processing by any
     *        handlers
     * @param originalSwVersion, String, version from which this handler was invoked.
     * @param transJsonTree, JsonNode, the transformed json tree for this entity.
     * @return Class<? extends IdEntity> - The Model class that will be used for the next POJO mapping.
     * @throws NGFWApplicationException
     */
    public Class<? extends IdEntity> getModelClassOfTransformedTree(
            Class<? extends IdEntity> originalModelClass, String originalJson, String originalSwVersion,
            JsonNode transJsonTree) throws NGFWApplicationException {

        // The type field is needed only when the model class is still unknown. A known class is
        // returned even if the tree has no type field.
        if (originalModelClass == null) {

            Class<? extends IdEntity> modelClass = null;

            JsonNode typeNode = transJsonTree.get(TYPE);
            if (typeNode == null) {
                /*
                 * Type attribute is not present in transformed JsonNode, throw an exception. Get
                 * original Json string for printing.
                 */
                LOGGER.error("Transformed Json tree does not have class type field. Handler is"
                        + " {}, original Json-string is {}", getClass().getSimpleName(), originalJson);
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
            }

            String typeStr = typeNode.asText();
            // The lookup uses the simple class name, so the type value must match a model class
            // name exactly.
            modelClass = idEntityClassNameUtil.getModelClassBySimpleName(typeStr);

            if (modelClass == null) {
                /*
                 * Entry in map could not be found, throw exception.
                 */
                LOGGER.error("Invalid transformed type field {}. Handler is"
                        + " {}, original Json-string is {}", typeStr,
                        getClass().getSimpleName(), originalJson);
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
            }

            return modelClass;
        } else {

            /*
             * Model class is already known. Just return original class. ("kind" field may not be
             * present in the transformed JsonTree in this case, so this is important).
             */

            return originalModelClass;
        }
    }

    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param)
            throws NGFWApplicationException {
        return entity;
    }

    public <T extends Entity> T postSaveData(Class<T> entityClass, T entity, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param)
            throws NGFWApplicationException {
        return entity;
    }

    /**
     * True for entity classes that implement SyncToPerl, including subclasses and implementers.
     */
    protected <T extends Entity> boolean shouldSyncToPerl(Class<T> entityClass) {
        if (SyncToPerl.class.isAssignableFrom(entityClass)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null instead of throwing on a parse failure, so callers must check for null. The
     * whole input string is written to the error log.
     */
    public static final JsonNode stringToJsonNode(ObjectMapper objectMapper, String jsonRepresentation) {
        try {
            return objectMapper.readTree(jsonRepresentation);
        } catch (IOException ie) {
            LOGGER.error("Unable to convert string to jsonTree:" + ie.getMessage() + " "
                    + jsonRepresentation);
            return null;
        }
    }

    /**
     * Returns null when serialization fails.
     */
    public static final String jsonNodeToString(ObjectMapper objectMapper, JsonNode jsonNode) {
        try {
            return objectMapper.writeValueAsString(jsonNode);
        } catch (JsonProcessingException ie) {
            LOGGER.error("Unable to convert JsonNode to string:" + ie.getMessage());
            return null;
        }
    }

    /**
     * The node must be an ObjectNode, or the cast throws ClassCastException. If the old attribute
     * is missing, nothing changes. An existing newAttribute is overwritten.
     */
    public static final JsonNode renameAttributeInJsonNode(JsonNode node, String oldAttribute,
            String newAttribute) {
        if (null != node) {
            ObjectNode obj = (ObjectNode) node;
            if (null != obj.get(oldAttribute)) {
                // Copying before removing keeps the value. Removing first would make the second
                // get return null.
                obj.set(newAttribute, obj.get(oldAttribute));
                obj.remove(oldAttribute);

            }
        }
        return node;
    }

    /**
     * Recursively visits the direct child objects and array elements of the node, using the
     * handler registered for each child's class name and falling back to this handler. The node is
     * changed in place and also returned.
     */
    public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            ImporterParam param) throws NGFWApplicationException {

        JsonNodeType nodeType;

        if (null != node) {

            for (JsonNode element : node) {

                nodeType = element.getNodeType();
                if (JsonNodeType.OBJECT == nodeType) {
                    String className = null;
                    JsonNode jNode = null;
                    // For version 6.1.0 sources, direct children carry their class in "kind".
                    // Later versions use "type".
                    if (originalSwVersion.startsWith("6.1.0")) {
                        jNode = element.get("kind");
                    } else {
                        jNode = element.get(TYPE);
                    }
                    // Child objects without a class field are skipped, so their subtrees are not
                    // upgraded.
                    if (null != jNode) {
                        className = jNode.asText();
                        UpgradeHandler handler = handlersMap.get(className);
                        if (null != handler) {
                            handler.updateJson(element, originalSwVersion, handlersMap, param);
                        } else {
                            handler = this;

                            handler.updateJson(element, originalSwVersion, handlersMap, param);

                        }

                    }
                } else if (JsonNodeType.ARRAY == nodeType) {
                    for (JsonNode arrayNode : element) {

                        JsonNodeType arrayNodeType = arrayNode.getNodeType();
                        if (JsonNodeType.OBJECT == arrayNodeType) {
                            String className = null;
                            // Array elements try "kind" first and then "type" for every version,
                            // unlike direct children.
                            JsonNode jNode = arrayNode.get("kind");
                            if (null == jNode) {
                                jNode = arrayNode.get(TYPE);
                            }
                            if (null != jNode) {
                                className = jNode.asText();
                                if (null != className) {
                                    UpgradeHandler handler = handlersMap.get(className);

                                    if (null == handler) {
                                        handler = this;

                                    }

                                    handler.updateJson(arrayNode, originalSwVersion, handlersMap, param);
                                }
                            } else {
                                LOGGER.debug("Json string witout a type identifier:");
                            }
                        } else if (JsonNodeType.ARRAY == arrayNodeType) {
                            /*
                             * Currently the model doesn't support Array of Arrays. This case is not expected.
                             */
                            LOGGER.error("Array of Arrays not supported:" + arrayNode.toString());
                        }
                    }
                }
            }
        }
        // Renaming runs after the children are handled, so child handlers still see the old "kind"
        // and "uuid" names. Each level renames its own node as the recursion returns.
        if (originalSwVersion.startsWith("6.1.0")) {
            renameAttributeInJsonNode(node, "uuid", "id");
            renameAttributeInJsonNode(node, "kind", TYPE);
        }

        return node;
    }

}

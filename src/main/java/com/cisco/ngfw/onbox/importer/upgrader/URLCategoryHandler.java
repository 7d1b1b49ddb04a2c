/*
 * For exports from the listed older versions, URL category records are not passed on. Each
 * record's "id" text and "urlCategoryId" number are stored in the injected
 * URLCategoryMigrationCache. preTransform then returns null instead of the JSON, both after
 * caching and when parsing fails. For any other version the JSON string is returned unchanged for
 * normal import.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.importer.upgrader.cache.URLCategoryMigrationCache;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("URLCategoryHandler")
public class URLCategoryHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(URLCategoryHandler.class);

    /**
     * The map inside this bean collects record id to category number pairs taken from the
     * old-format records.
     */
    @Autowired
    URLCategoryMigrationCache urlCategoryMigrationCache;

    @Override
    public <T extends Entity> String preTransform(Class<T> entityClass, ObjectMapper objectMapper, String jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, ImporterParam param) throws NGFWApplicationException {

        if (originalSwVersion.startsWith("6.2.3") ||
            originalSwVersion.startsWith("6.2.2") ||
            originalSwVersion.startsWith("6.2.1") || 
            originalSwVersion.startsWith("6.2.0") ||
            originalSwVersion.startsWith("6.1.0") || 
            originalSwVersion.startsWith("6.3.0") || 
            originalSwVersion.startsWith("6.4.0")) {

            // This uses an exact class comparison, so a subclass of URLCategory is also rejected
            // and yields null.
            if (!entityClass.equals(URLCategory.class)) {
                LOGGER.error("Handler being used for an in invalid class:" + entityClass.getSimpleName());
                return null;
            }
            JsonNode jsonNode = stringToJsonNode(objectMapper, jsonRepresentation);
            if(null != jsonNode){
                // The key is the record's textual id. A second record with the same id replaces
                // the earlier number, following Map.put semantics.
                urlCategoryMigrationCache.getBrightCloudUrlCategoriesMap().put(jsonNode.get("id").textValue(), jsonNode.get("urlCategoryId").intValue());
            }else{
                LOGGER.error("Could not convert string to json!. Skipping object");
            }
            // Null is returned for every record in these versions, whether it was cached or logged
            // as unparseable.
            return null;
        }
        return jsonRepresentation;
    }
}

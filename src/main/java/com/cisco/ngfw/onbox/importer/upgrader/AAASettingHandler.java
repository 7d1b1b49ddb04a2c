/*
 * Adjusts an imported AAA setting's JSON tree before handing it to the generic ConfigEntityHandler
 * transformation. When the identity source group is anything other than one fixed group id, and
 * useLocal names neither AFTER nor BEFORE, useLocal is overwritten with BEFORE; otherwise the tree
 * passes through unchanged.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.auth.UseLocal;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("AAASettingHandler")
public class AAASettingHandler extends ConfigEntityHandler {

    private static Logger logger = LoggerFactory.getLogger(AAASettingHandler.class);

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
            JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {


        JsonNode useLocal = jsonRepresentation.get("useLocal");
        logger.info("In transform tree for AAASetting");
        // The one fixed group id is exempt, and its useLocal value is kept whatever it is; every
        // other group goes through the check below.
        if(!"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(jsonRepresentation.get("identitySourceGroup").get("id").asText())){
            // This is a substring match on the value's text, so any value containing AFTER or
            // BEFORE is left alone, and any other value becomes BEFORE.
            if(!useLocal.asText().contains(UseLocal.AFTER.toString()) && !useLocal.asText().contains(UseLocal.BEFORE.toString())){
                logger.info("Changing AAASetting to BEFORE");
                ((ObjectNode)jsonRepresentation).replace("useLocal", objectMapper.valueToTree(UseLocal.BEFORE));
                logger.info("Replacing the useLocal field to Before for AAASetting ");
            }
        }

        // Delegates only after the edit, so the base handler processes the rewritten useLocal.
        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
    }
}

/*
 * Rewrites the raw JSON text of a DeploymentInfo entity before it is parsed during import.
 * preTransform first checks the entity class and returns null for any other class. For exports
 * whose source version starts with "6.1.0", it swaps every occurrence of one fixed UUID string for
 * another by plain text replacement. For all other versions it returns the JSON unchanged.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.Entity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * TARGET_CLASS proxy mode makes Spring inject a class-based proxy for this bean rather than the
 * bean instance itself.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("DeploymentInfoHandler")
public class DeploymentInfoHandler extends ManagementEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentInfoHandler.class);

    @Override
    public <T extends Entity> String preTransform(Class<T> entityClass, ObjectMapper objectMapper, String jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, ImporterParam param) throws NGFWApplicationException {

        // The comparison is by simple name, so a class with the same simple name in another
        // package also passes.
        if(!DeploymentInfo.class.getSimpleName().equals(entityClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
            return null;
        }

        // Matching is by prefix, so "6.1.0" followed by any suffix qualifies, while "6.1.1" does
        // not.
        if(originalSwVersion.startsWith("6.1.0"))
        {
            String START_DEPLOYMENT_INFO_UUID = "00000002-0000-0000-0000-000000000001";
            String ORIGINAL_DEPLOYMENT_INFO_UUID = "00000001-0000-0000-0000-000000000005";
            // 6.1.0 exports use a different deployment info UUID; map it to the current one
            jsonRepresentation = jsonRepresentation.replace(ORIGINAL_DEPLOYMENT_INFO_UUID, START_DEPLOYMENT_INFO_UUID);
        }

        return jsonRepresentation;
    }
}

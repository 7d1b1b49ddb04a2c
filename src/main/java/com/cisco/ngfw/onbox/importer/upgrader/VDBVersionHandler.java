/*
 * Replaces imported VDB version data from releases beginning 6.1.0 through 6.2.2 with a freshly
 * built VDBVersion record. preTransform parses the stored JSON, copies its date, version and build
 * fields onto an object with a fixed uuid and blanks the two revision fields. It then creates that
 * object through the repository and returns null. JSON from other versions is returned unchanged,
 * and a mismatched entity class is logged and yields null.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.VDBVersion;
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
@Component("VDBVersionHandler")
public class VDBVersionHandler extends ManagementEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VDBVersionHandler.class);
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public <T extends Entity> String preTransform(Class<T> entityClass, ObjectMapper objectMapper,
            String jsonRepresentation, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, ImporterParam param)
            throws NGFWApplicationException {

        if (!VDBVersion.class.getSimpleName().equals(entityClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
            return null;
        }

        // If the original version is not one of these then don't transform the data
        if (!originalSwVersion.startsWith("6.2.2") &&
            !originalSwVersion.startsWith("6.2.1") &&
            !originalSwVersion.startsWith("6.2.0") &&
            !originalSwVersion.startsWith("6.1.0"))
        {
            // Unlike the User handler, 6.2.3 is not in this list, so data from that release passes
            // through unchanged.
            return jsonRepresentation;
        }

        JsonNode jsonNode = ConfigEntityHandler.stringToJsonNode(objectMapper, jsonRepresentation);
        VDBVersion vdbVersionObj = new VDBVersion();

        // The uuid is a fixed constant, so every upgraded record gets the same id whatever the old
        // JSON held.
        vdbVersionObj.setUuid("00000003-0000-0000-0000-000000000002");
        // A JSON null in any of these four fields becomes an empty string through the default
        // given to asText.
        vdbVersionObj.setLastSuccessVDBDate(jsonNode.get("lastSuccessVDBDate").asText(""));
        vdbVersionObj.setVdbCurrentVersion(jsonNode.get("vdbCurrentVersion").asText(""));
        vdbVersionObj.setVdbReleaseDate(jsonNode.get("vdbReleaseDate").asText(""));
        vdbVersionObj.setVdbCurrentBuild(jsonNode.get("vdbCurrentBuild").asText(""));
        // These fields are not present in the older vdb version data
        vdbVersionObj.setAppIDRevision("");
        vdbVersionObj.setNavlRevision("");

        // This should call create rather than create or update
        vdbVersionObj = configurationEntityRepository.create(VDBVersion.class, vdbVersionObj, param);

        // Null is returned once the record has been created above, so this path hands no JSON back
        // to its caller.
        return null;
    }
}

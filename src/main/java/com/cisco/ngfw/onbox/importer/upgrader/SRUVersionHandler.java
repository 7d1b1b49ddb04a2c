/*
 * Moves SRU version data out of an older management entity into a standalone SRUVersion record
 * during import. preTransform first rejects any entity class whose simple name is not SRUVersion,
 * returning null. For exports from 6.1.0, 6.2.0, 6.2.1 or 6.2.2, it reads the version and
 * last-success date from the JSON and creates the record with a fixed UUID through the repository.
 * It then returns null instead of JSON. Other exports have their JSON returned unchanged.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Handler to create the singleton SRUVersion object from an older management entity
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SRUVersionHandler")
public class SRUVersionHandler extends ManagementEntityHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SRUVersionHandler.class);

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public <T extends Entity> String preTransform(Class<T> entityClass, ObjectMapper objectMapper,
            String jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            ImporterParam param) throws NGFWApplicationException
    {
        // Check if we are being called for valid class (object deserialized is SRUVersion)
        if (!SRUVersion.class.getSimpleName().equals(entityClass.getSimpleName())) {
            // The check compares simple names, not Class objects.
            LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
            return null;
        }

        // For 622 or 621 or 620 or 610, we will have SRUVersion in Management Entity and need to copy it to the Singleton
        if (originalSwVersion.startsWith("6.2.2")
                || originalSwVersion.startsWith("6.2.1")
                || originalSwVersion.startsWith("6.2.0")
                || originalSwVersion.startsWith("6.1.0")) {

            JsonNode jsonNode = ConfigEntityHandler.stringToJsonNode(objectMapper, jsonRepresentation);
            SRUVersion sruVersionObj = new SRUVersion();
            // asText("") falls back to an empty string when the field holds a JSON null. The
            // checksum is set to empty in every case.
            sruVersionObj.setSruVersion(jsonNode.get("sruVersion").asText(""));
            sruVersionObj.setLastSuccessSRUDate(jsonNode.get("lastSuccessSRUDate").asText(""));
            sruVersionObj.setSoMd5Checksum("");
            // The UUID is fixed, so every import targets the same record identity rather than a
            // new random one.
            sruVersionObj.setUuid("00000003-0000-0000-0000-000000000001");

            sruVersionObj = configurationEntityRepository.create(SRUVersion.class, sruVersionObj, param);

            return null;
        }
        // Exports from 6.2.3 onward, and any other version prefix, keep their JSON untouched.
        return jsonRepresentation;
    }
}

/*
 * For exports from source versions 6.1.0 through 6.2.3, takes the geolocation version out of the
 * normal import path. preTransform parses the raw JSON and copies three version and date fields
 * into a new GeolocationVersion with a fixed UUID. It then creates that entity through the
 * configuration repository and returns null. For every other version prefix, it returns the JSON
 * text unchanged.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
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
@Component("GeolocationVersionHandler")
public class GeolocationVersionHandler extends ManagementEntityHandler {

    private  static final Logger LOGGER = LoggerFactory.getLogger(GeolocationVersionHandler.class);

    /**
     * Spring injects this repository, which is used to create the entity directly instead of
     * through the usual save.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    // For sources 6.1.0/6.2.0/6.2.1/6.2.2/6.2.3 the geolocation version is created directly
    // with a fixed UUID instead of being imported
    @Override
    public <T extends Entity> String preTransform(Class<T> entityClass, ObjectMapper objectMapper, String jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, ImporterParam param) throws NGFWApplicationException {
        // Matching is by prefix, so any suffix after these five version strings also qualifies,
        // while "6.2.4" or "6.3.0" return early.
        if(!originalSwVersion.startsWith("6.2.3") && !originalSwVersion.startsWith("6.2.2")
                && !originalSwVersion.startsWith("6.2.1")  && !originalSwVersion.startsWith("6.2.0")
                && !originalSwVersion.startsWith("6.1.0"))
        {
            return jsonRepresentation;
        }

        // The parsing helper comes from ConfigEntityHandler, even though this class extends
        // ManagementEntityHandler.
        JsonNode jsonNode = ConfigEntityHandler.stringToJsonNode(objectMapper, jsonRepresentation);

        GeolocationVersion geolocationVersion = new GeolocationVersion();
        // asText("") gives an empty string when the field is JSON null, but each of the three
        // fields must still be present, because get returns null for a missing one.
        geolocationVersion.setGeolocationDbVersion(jsonNode.get("geolocationDbVersion").asText(""));
        geolocationVersion.setLastSuccessGeolocationDate(jsonNode.get("lastSuccessGeolocationDate").asText(""));
        geolocationVersion.setCountryCodeMapVersion(jsonNode.get("countryCodeMapVersion").asText(""));
        geolocationVersion.setUuid("e2822936-b3ff-11e5-b2b0-75809939b187");
        // The entity is created here with the given import param, so it already exists when the
        // null return below skips the usual save.
        configurationEntityRepository.create(GeolocationVersion.class, geolocationVersion, param);

        // return null so it wont save to configuration database
        return null;

    }

}

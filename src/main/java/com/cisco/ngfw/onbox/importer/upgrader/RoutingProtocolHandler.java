/*
 * Gives imported routing protocols a unique name before their JSON is transformed. For exports
 * from 6.3.0 or 6.4.0, it reads the name from the JSON and loads every stored RoutingProtocol. It
 * then appends a growing numeric suffix until no stored protocol has that name, and writes the new
 * name back into the raw string before calling the base preTransform. Other versions pass through
 * with only a debug log.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
it is an abstraction for handlers related to routing protocols.We have defined
a name pre transformation step. When importing from 630 or 640, a name that is
already used by an existing routing protocol gets a numeric suffix so that it
becomes unique.
 */
public abstract class RoutingProtocolHandler extends ConfigEntityHandler {

    private static Logger logger = LoggerFactory.getLogger(RoutingProtocolHandler.class);
    private final ConfigurationEntityRepository configurationEntityRepository;
    protected static final String NAME = "name";

    /**
     * The constructor is package-private, so only subclasses in this package supply the repository
     * used for the duplicate lookup.
     */
    RoutingProtocolHandler(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public <T extends Entity> String preTransform(Class<T> entityClass,
                                                  ObjectMapper objectMapper, String jsonRepresentation, String originalSwVersion,
                                                  Map<String, UpgradeHandler> handlersMap, ImporterParam param)
            throws NGFWApplicationException {
        if (originalSwVersion.startsWith("6.3.0") ||
                originalSwVersion.startsWith("6.4.0")) {
            JsonNode jsonNode = stringToJsonNode(objectMapper, jsonRepresentation);
            String objName = jsonNode.get(NAME).asText();
            EntityList<RoutingProtocol> entities = configurationEntityRepository.getAll(RoutingProtocol.class, param);
            int dupIndex = 1;
            // The AtomicReference gives the lambda below an effectively final holder whose value
            // the loop can still change.
            AtomicReference<String> nameObj = new AtomicReference<>(objName);
            // Suffixes accumulate rather than replace each other. With "ospf" and "ospf1" stored,
            // "ospf" becomes "ospf1" and then "ospf12". A name of 128 or more characters is first
            // cut to 127.
            while (entities.getEntities().stream().anyMatch(obj
                    -> Objects.equals(obj.getName(), nameObj.get()))) {
                if (nameObj.get().length() >= 128) {
                    nameObj.set(nameObj.get().substring(0, 127));
                }
                nameObj.set(nameObj.get()+dupIndex);
                dupIndex++;
            }
            // String.replace rewrites every occurrence of the exact compact text "name":"value";
            // any spacing around the colon would prevent a match.
            jsonRepresentation = jsonRepresentation.replace("\"" + NAME + "\":\"" + objName + "\"",
                    "\"" + NAME + "\":\"" + nameObj.get() + "\"");
        } else {
            logger.debug("Name upgrade is applicable for only for 630 or 640 version.");
        }
        return super.preTransform(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, param);
    }
}

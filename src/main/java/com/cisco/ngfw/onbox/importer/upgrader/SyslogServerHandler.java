/*
 * Brings syslog server entries from older exports up to the current model in two stages.
 * updateJson works on the raw JSON tree: for 6.1.0 exports it renames two attributes, then hands
 * the tree to the shared ConfigEntityHandler logic. transformObject works on the bound
 * SyslogServer entity and corrects it in place. A port that is neither 514 nor in 1025-65535 is
 * reset to 514, and a missing protocol becomes UDP.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SyslogServerProtocolType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SyslogServerHandler")
public class SyslogServerHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyslogServerHandler.class);

    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            ImporterParam param) throws NGFWApplicationException {
        // This is a prefix match, so a value such as "6.1.0-53" qualifies. Every other version
        // skips the renames.
        if (originalSwVersion.startsWith("6.1.0")) {
            String r1 = "syslogServerIpAddress";
            String r2 = "host";
            renameAttributeInJsonNode(node, r1, r2);

            r1 = "portNumber";
            r2 = "port";
            renameAttributeInJsonNode(node, r1, r2);
        }
        // The base handler runs for every version, including after the renames, so its own upgrade
        // steps still apply.
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion, Map<
            String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param) throws
            NGFWApplicationException {

        // The cast assumes the entity bound for this handler is a SyslogServer; any other type
        // throws ClassCastException here.
        SyslogServer syslogServer = (SyslogServer) entity;

        try {
            // Reset the port to the default when it is neither 514 nor within 1025-65535
            Integer syslogServerPort = Integer.parseInt(syslogServer.getPortNumber());
            // Worked values: 514 and 2000 are kept, while 80, 1024 and 70000 are all replaced by
            // 514.
            if ((syslogServerPort != 514) && ((syslogServerPort < 1025) || (syslogServerPort > 65535))) {
                syslogServer.setPortNumber(String.valueOf(514));
                LOGGER.info(String.format("Setting Syslog server port number to default: %s. " +
                        "Current port number %d is not default and does not fall in the range 1025-65535", 514,
                        syslogServerPort));
            }
        } catch (NumberFormatException nfe) {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text.
            // Such a port is logged and left as it was, and the protocol default below is still
            // applied.
            LOGGER.error("Could not parse SyslogServer port number. Reason: " + nfe.getMessage());
        }

        // Set the default protocol of UDP when none is specified
        SyslogServerProtocolType protocol = syslogServer.getProtocol();
        if (protocol == null) {
            syslogServer.setProtocol(SyslogServerProtocolType.UDP);
            LOGGER.info(String.format("Setting Syslog server protocol to default: udp. " +
                            "Currently no protocol type is specified  and its mandatory going forward",
                    protocol));
        }

        // The same instance is returned, now changed in place.
        return entity;
    }
}

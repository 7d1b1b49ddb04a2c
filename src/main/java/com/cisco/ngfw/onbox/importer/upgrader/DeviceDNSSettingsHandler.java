/*
 * Adjusts the device DNS settings JSON before the common config-entity transform runs. It first
 * stamps a fixed name and id onto the object. It then checks the dnsServerGroup reference against
 * the DNS server groups already in the repository for this import param. With no groups, the
 * reference is removed; otherwise, if the first group returned has one particular name, the
 * reference id is set to a fixed value. The same edited node object is what super.transformTree
 * receives.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Iterables;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DeviceDNSSettingsHandler")
public class DeviceDNSSettingsHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDNSSettingsHandler.class);

    /**
     * Spring injects this repository; it is queried with the import param to find which DNS server
     * groups exist.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper, JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param ) throws NGFWApplicationException {
        ObjectNode deviceDnsSettings = (ObjectNode) jsonRepresentation;
        handleDNSServerGroup(deviceDnsSettings, param);
        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
    }

    // If no DNS server group exists, drop the reference so that resolving the ObjRef during import does not fail
    private void handleDNSServerGroup(ObjectNode deviceDnsSettings, ImporterParam importerParam) {
        // The name and id are overwritten whatever the export held, so every imported settings
        // object takes this fixed identity.
        deviceDnsSettings.put("name", "DeviceDNSSettings");
        deviceDnsSettings.put("id", "00000014-0000-0000-0000-000000000001");

        if (deviceDnsSettings.has("dnsServerGroup")) {
            // getAll is only called when a reference is present, so exports without a
            // dnsServerGroup cause no repository read.
            EntityList<DNSServerGroup> dnsServerGroupList = configurationEntityRepository.getAll(DNSServerGroup.class, importerParam);
            if (dnsServerGroupList.getCount() > 0) {   // Not empty
                // Only the first entity of the list is examined; with several groups, the
                // repository's ordering decides which one that is.
                DNSServerGroup dnsServerGroup = Iterables.get(dnsServerGroupList.getEntities(), 0);
                // The cast requires the reference to be a JSON object.
                ObjectNode dnsServerGroupNode = (ObjectNode) deviceDnsSettings.get("dnsServerGroup");
                // When the first group's name differs from this literal, the reference keeps the
                // id it had in the export.
                if(dnsServerGroup.getName().equals("CiscoUmbrellaDNSServerGroup")) {  // Change the ID, based on Name
                    dnsServerGroupNode.put("id","00000012-0000-0000-0000-000000000001");
                }
            }
            else {
                deviceDnsSettings.remove("dnsServerGroup");
            }
        }
    }
}

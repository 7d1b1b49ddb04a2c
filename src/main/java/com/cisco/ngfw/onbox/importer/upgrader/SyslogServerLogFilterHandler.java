/*
 * Reshapes the JSON of a syslog server log filter before the shared tree transformation runs. When
 * the filter has no dataLogging object, one is built with type "datasyslogserverlogging" and the
 * older flat fields are moved into it. On SSP hardware that object also gets a platform log level
 * copied from the severity level. Independently, a filter lacking fileMalwareLogging receives a
 * default object carrying only its type. All edits change the passed tree in place, and that tree
 * then goes to ConfigEntityHandler.transformTree.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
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
@Component("SyslogServerLogFilterHandler")
public class SyslogServerLogFilterHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyslogServerLogFilterHandler.class);
    private static final String LOGGING_ENABLED = "loggingEnabled";
    private static final String CUSTOM_LOGGING_LIST = "customLoggingList";
    private static final String SYSLOG_SERVERS = "syslogServers";
    private static final String SEVERITY_LOG_LEVEL = "severityLogLevel";
    private static final String PLATFORM_LOG_LEVEL = "platformLogLevel";
    private static final String SYSLOG_SERVER = "syslogServer";
    /**
     * This mapper is used only by createFileMalwareNode; transformTree builds dataLogging with the
     * mapper passed in as a parameter.
     */
    final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The new node holds only a type field; no logging settings are filled in.
     */
    private JsonNode createFileMalwareNode(){
        ObjectNode newNode =  objectMapper.createObjectNode();
        newNode.put("type","filemalwaresyslogserverlogging");
        return newNode;
    }

    /**
     * Moves the old top-level logging fields into a data logging object when none is present,
     * and adds a default file/malware logging object when none is present.
     */
    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper, JsonNode
            jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler>
            handlersMap, IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        // The filter is expected under the "syslogServerLogFilter" key. It is cast to ObjectNode
        // because the moves below need set and remove.
        ObjectNode syslogServerLogFilter = (ObjectNode) jsonRepresentation.get("syslogServerLogFilter");
        // An existing dataLogging means the filter already has the new layout, so the move is
        // skipped entirely and fields are never moved twice.
        if (null == syslogServerLogFilter.get("dataLogging")) {
            ObjectNode datalogging = objectMapper.createObjectNode();
            datalogging.put("type", "datasyslogserverlogging");
            if ( null != syslogServerLogFilter.get(LOGGING_ENABLED)) {
                datalogging.set(LOGGING_ENABLED, syslogServerLogFilter.get(LOGGING_ENABLED));
                // The field is removed after copying, so after the move it exists only inside
                // dataLogging.
                syslogServerLogFilter.remove(LOGGING_ENABLED);
            }
            // Unlike the other fields, severityLogLevel is copied but kept at the top level. The
            // SSP check that follows reads it from there.
            if ( null != syslogServerLogFilter.get(SEVERITY_LOG_LEVEL)) {
                datalogging.set(SEVERITY_LOG_LEVEL, syslogServerLogFilter.get(SEVERITY_LOG_LEVEL));
            }
            if ( null != syslogServerLogFilter.get(CUSTOM_LOGGING_LIST)) {
                datalogging.set(CUSTOM_LOGGING_LIST, syslogServerLogFilter.get(CUSTOM_LOGGING_LIST));
                syslogServerLogFilter.remove(CUSTOM_LOGGING_LIST);
            }
            if ( null != syslogServerLogFilter.get(SYSLOG_SERVERS) ) {
                datalogging.set(SYSLOG_SERVERS, syslogServerLogFilter.get(SYSLOG_SERVERS));
                syslogServerLogFilter.remove(SYSLOG_SERVERS);
            }

            //on SSP platforms the platform log level follows the data severity level
            if ((null != syslogServerLogFilter.get(SEVERITY_LOG_LEVEL)) && isSSPPlatform())
                datalogging.set(PLATFORM_LOG_LEVEL,syslogServerLogFilter.get(SEVERITY_LOG_LEVEL));
            // dataLogging is attached only after all copies are done, and this happens even if
            // none of the old fields were present.
            syslogServerLogFilter.set("dataLogging", datalogging);
        }

        // This check does not depend on the dataLogging branch, so the default is also added to
        // filters that already had dataLogging.
        if ( null == syslogServerLogFilter.get("fileMalwareLogging") ){
            JsonNode fileMalware = createFileMalwareNode();
            syslogServerLogFilter.set("fileMalwareLogging",fileMalware);
        }
        // The base class receives jsonRepresentation itself, which already carries the edits made
        // above.
        return super.transformTree(entityClass,objectMapper,jsonRepresentation,
                originalSwVersion,handlersMap,context,param);
    }

    /**
     * This returns true when the system property "application.hwprofile" contains "ssp-platform"
     * anywhere in its value.
     */
    private boolean isSSPPlatform() {
        return ((String) System.getProperties().get("application.hwprofile")).contains("ssp-platform");
    }
}

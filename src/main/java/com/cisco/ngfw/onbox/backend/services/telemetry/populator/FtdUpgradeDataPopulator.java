/*
 * Reads the whole JSON file at a configured, relocated path and appends its root object to the
 * message under "ftdUpgradeData" as an ordered map. Unlike the statistics populators, no sub-key
 * is extracted: the entire root is sent. Any failure while locating, reading or parsing the file
 * is logged and an empty map is appended instead.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FtdUpgradeDataPopulator implements TelemetryPopulator {

    private static final Logger LOGGER = LoggerFactory.getLogger(FtdUpgradeDataPopulator.class);
    /**
     * Reused for every read; the mapper holds no per-call state here.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Public and field-injected, so the path can also be assigned directly without Spring.
     */
    @Value("${telemetry.ftd_upgrade_telemetry_json}")
    public String ftdUpgradeTelemetryJson;

    private static final String FTD_UPGRADE_DATA = "ftdUpgradeData";

    @Override
    public void populateObject(final SseMessage.Builder messageBuilder) {
        final Map<String, Object> ftdUpgradeDataMap = collectFtdUpgradeData();
        messageBuilder.append(FTD_UPGRADE_DATA, ftdUpgradeDataMap);
    }

    private Map<String, Object> collectFtdUpgradeData() {
        JsonNode substatsNode = getJsonNodeFromTelemetryJsonFile();
        if (substatsNode != null) {
            // The root must be a JSON object; a LinkedHashMap keeps its fields in file order. A
            // non-object root throws here, outside the try.
            final Map<String, Object> jsonToMap = objectMapper.convertValue(substatsNode, new TypeReference<LinkedHashMap<String, Object>>() {});
            return jsonToMap;
        }
        // Collections.emptyMap is immutable, so receivers must not add to it.
        return Collections.emptyMap();
    }

    private JsonNode getJsonNodeFromTelemetryJsonFile() {
        try {
            // Relocation is inside the try here, so its failures are also caught; the log below
            // shows the configured path, not the relocated one.
            String relocatedFile = getRelocatedFile(ftdUpgradeTelemetryJson);
            File ftdUpgradeTelemetryJsonFile = new File(relocatedFile);
            JsonNode rootNode = objectMapper.readTree(ftdUpgradeTelemetryJsonFile);
            return rootNode;
        } catch (Exception e) {
            LOGGER.error("Unable to parse " + ftdUpgradeTelemetryJson + ", " + e.toString() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Protected hook that subclasses can override to change how the configured path is mapped to a
     * real file.
     */
    protected String getRelocatedFile(String systemFile) {
        return Utils.relocateFile(systemFile);
    }
}

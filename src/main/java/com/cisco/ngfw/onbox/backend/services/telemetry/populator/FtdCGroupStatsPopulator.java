/*
 * Reads a JSON file whose path comes from configuration, takes the value under
 * "ftdMemoryCGroupStatistics" and appends it to the message under that same key as a list of maps.
 * The configured path is first passed through Utils.relocateFile. A missing key, unreadable file
 * or malformed JSON yields an empty list, so the key is still appended.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FtdCGroupStatsPopulator implements TelemetryPopulator {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * One ObjectMapper is reused for every read; Jackson mappers are safe to share once
     * configured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private String telemetryJson;

    /**
     * This key is used both to find the array in the file and to name it in the message.
     */
    private static final String CGROUP_STATS  = "ftdMemoryCGroupStatistics";

    @Autowired
    public FtdCGroupStatsPopulator(@Value("${telemetry.ftd_cgroup_telemetry_json}") final String cgroupStatsFilePath) {
        this.telemetryJson = cgroupStatsFilePath;
    }

    @Override
    public void populateObject(SseMessage.Builder messageBuilder) {
        List<Map<String, Object>> statsList = collectCgroupStatistics();
        messageBuilder.append(CGROUP_STATS, statsList);
    }

    private List<Map<String, Object>> collectCgroupStatistics() {
        JsonNode statsNode = extractJsonNodeFromTelemetryFile();

        if (statsNode != null) {
            // The node must be an array of objects; this conversion is outside the try, so a type
            // mismatch propagates to the caller instead of becoming an empty list.
            final List<Map<String, Object>> jsonToMap = objectMapper.convertValue(statsNode, new TypeReference<List<Map<String, Object>>>() {});
            return jsonToMap;
        }

        // Reached when the file could not be read or parsed, or the root has no such field.
        return Collections.emptyList();
    }

    private JsonNode extractJsonNodeFromTelemetryFile() {
        // Relocation runs outside the try, so an exception here is not caught below.
        final String relocatedFile = Utils.relocateFile(telemetryJson);
        try {
            final File fileObject = new File(relocatedFile);
            final JsonNode rootNode = objectMapper.readTree(fileObject);
            final JsonNode statsNode = rootNode.get(CGROUP_STATS);
            return statsNode;
        } catch (Exception e) {
            LOGGER.error("Unable to parse " + relocatedFile + ", " + e.toString() + ": " + e.getMessage());
            return null;
        }
    }
}

/*
 * Reads a JSON file whose path comes from the telemetry.snort3_telemetry_json property, after
 * passing the path through Utils.relocateFile. The object under the SNORT3_STATS key is appended
 * to the message under that same key as an insertion-ordered map. An unreadable or unparsable
 * file, or a missing key, yields an empty map, so the key is always appended.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SnortStatisticsPopulator implements TelemetryPopulator {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * A single ObjectMapper is shared across calls. Reading and converting with an already
     * configured mapper is thread-safe in Jackson.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private String snort3TelemetryJson;
    private static final String SNORT3_STATS = "snort3RuntimeStatistics";

    @Autowired
    public SnortStatisticsPopulator(@Value("${telemetry.snort3_telemetry_json}") String snort3TelemetryFilePath) {
        snort3TelemetryJson = snort3TelemetryFilePath;
    }

    @Override
    public void populateObject(SseMessage.Builder messageBuilder) {
        Map<String, Object> snort3StatsMap = collectSnort3Statistics();
        messageBuilder.append(SNORT3_STATS, snort3StatsMap);
    }

    private Map<String, Object> collectSnort3Statistics() {
        JsonNode substatsNode = getJsonNodeFromTelemetryJsonFile();
        // The node is null both when parsing failed and when the root has no SNORT3_STATS field.
        if (substatsNode != null) {
            // The TypeReference keeps the JSON field order by producing a LinkedHashMap instead of
            // Jackson's default map.
            Map<String, Object> jsonToMap = objectMapper.convertValue(substatsNode,
                    new TypeReference<LinkedHashMap<String, Object>>() { });
            return jsonToMap;
        }
        // This shared empty map cannot be modified.
        return Collections.emptyMap();
    }

    private JsonNode getJsonNodeFromTelemetryJsonFile() {
        // The path is relocated on each call, so the file is re-read and the current contents are
        // reported every time.
        String relocatedFile = Utils.relocateFile(snort3TelemetryJson);

        try {
            File snort3TelemetryJsonFile = new File(relocatedFile);
            JsonNode rootNode = objectMapper.readTree(snort3TelemetryJsonFile);
            // get returns null when the field is absent, and that null reaches
            // collectSnort3Statistics.
            JsonNode substatsNode = rootNode.get(SNORT3_STATS);
            return substatsNode;
        } catch (Exception e) {
            LOGGER.error("Unable to parse " + relocatedFile + ", " + e.toString() + ": " + e.getMessage());
            return null;
        }
    }
}

package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The class which translates SRU IntrusionPolicyDTOs to JSON Layer data for exporting to SNORTDB.
 */
@Component
public class IntrusionLayerSnortExporter extends IntrusionObjectSnortExporter {

    /**
     * The object is left open so that advanced_configs and rule_configs can be appended before the
     * closing brace.
     */
    private static final String LAYER_FIXED_DATA_TEMPLATE = "{\"shared\":0,\"desc\":\"DESCVAL\",\"name\":\"NAMEVAL\"";
    private static final String RULE_CONFIGS_UUID_STR = "\":{\"uuid\":\"";
    private static final String DESCVAL_REGEX = "DESCVAL";
    private static final String NAMEVAL_REGEX = "NAMEVAL";
    private static final char END_CURLYBRACKET_CHAR = '}';
    private static final String RULE_CONFIGS_STR = ",\"rule_configs\":{";
    private static final String RULE_CONFIGS_STATE_STR = "\",\"state\":";
    private static final char DOUBLEQUOTE_CHAR = '\"';
    private static Logger logger = LoggerFactory.getLogger(IntrusionLayerSnortExporter.class);

    public IntrusionLayerSnortExporter(final SRUIntrusionPolicyRepository sruIntrusionPolicyRepository,
                                 final SRUObjectMapper sruObjectMapper) {
        super(sruIntrusionPolicyRepository, sruObjectMapper);
    }

    /**
     * This method converts the Policy to a JSON and inserts it into the SnortDB
     * @param intrusionPolicy The {@link IntrusionPolicy} object that needs to be converted
     * @param intrusionRuleMetaDataMap Map from Rule ID to rule metadata
     * @param ruleIdToUuidMap Map from Rule ID to Rule UUID
     * @param dbOperations Database to write the layer into
     */
    public void exportObject(final IntrusionPolicy intrusionPolicy, final Map<Long, IntrusionRuleMetaData> intrusionRuleMetaDataMap,
                             final Map<Long, String> ruleIdToUuidMap,
                             final BaseDbOperations dbOperations) {
        final StringBuilder jsonData = new StringBuilder();
        generateIntrusionLayerJson(intrusionPolicy, intrusionRuleMetaDataMap, ruleIdToUuidMap, jsonData);
        insertJsonIntoDatabase(intrusionPolicy, jsonData, IntrusionObjectSnortExporter.INTRUSIONLAYER_TYPE, dbOperations);
    }

    /**
     * Formats an IntrusionPolicy object into a Json in SNORTDB format
     * @param intrusionPolicy IntrusionPolicy object to be deployed
     * @param layerJson Json object which will contain the deployment string in SNORTDB format
     * @param intrusionRuleMetaDataMap Map from Rule ID to rule metadata
     * @param ruleIdToUuidMap Map from Rule ID to Rule UUID
     */
    private void generateIntrusionLayerJson(final IntrusionPolicy intrusionPolicy, final Map<Long, IntrusionRuleMetaData> intrusionRuleMetaDataMap,
                                            final Map<Long, String> ruleIdToUuidMap, final StringBuilder layerJson) {
        // The placeholders are replaced with replaceFirst, so the JSON-escaped policy name is quoted
        // to be taken literally as a regex replacement string.
        final String escapedName = StringEscapeUtils.escapeJson(intrusionPolicy.getName());
        String fixedStr = LAYER_FIXED_DATA_TEMPLATE.replaceFirst(NAMEVAL_REGEX, Matcher.quoteReplacement(escapedName));
        // NAMEVAL is replaced first, so a policy name that contains "DESCVAL" is itself changed by
        // this second replacement.
        fixedStr = fixedStr.replaceFirst(DESCVAL_REGEX, Matcher.quoteReplacement(escapedName + " Layer"));

        layerJson.append(fixedStr);

        logger.info("generateIntrusionLayerJson: Generating layer advanced_configs.");
        appendAdvancedConfigs(intrusionPolicy, layerJson);
        logger.info("generateIntrusionLayerJson: Generating layer rule_configs using " + intrusionRuleMetaDataMap.size() + " rules.");
        // Append per-rule state configs.
        appendRuleConfigs(intrusionRuleMetaDataMap, ruleIdToUuidMap, layerJson);

        // Closes the object opened by the fixed template.
        layerJson.append(END_CURLYBRACKET_CHAR);
    }

    /**
     * Checks for advanced configs in the given policy
     * @param intrusionPolicy IntrusionPolicy object to be deployed
     * @param layerJson Json object which contains advanced_config strings in SNORTDB format
     */
    private void appendAdvancedConfigs(final IntrusionPolicy intrusionPolicy, final StringBuilder layerJson) {
        String advConfig = getAdvancedConfig(intrusionPolicy);
        if (StringUtils.isNotEmpty(advConfig)) {
            layerJson.append(ADVANCED_CONFIGS_STR + advConfig);
        }
    }

    /**
     * Appends rule config objects to a layer object
     * @param ruleMap Map from Rule ID to rule metadata
     * @param ruleIdToUuidMap Map from Rule ID to Rule UUID
     * @param layerJson Json object which contains rule_config strings in SNORTDB format
     */
    private void appendRuleConfigs(final Map<Long, IntrusionRuleMetaData> ruleMap, Map<Long, String> ruleIdToUuidMap, final StringBuilder layerJson) {
        // With an empty map no rule_configs key is written at all.
        final Iterator<Map.Entry<Long, IntrusionRuleMetaData>> ruleIterator = ruleMap.entrySet().iterator();
        if (ruleIterator.hasNext()) {
            layerJson.append(RULE_CONFIGS_STR);
            do {
                final Map.Entry<Long, IntrusionRuleMetaData> mapPair = ruleIterator.next();

                // The state is written as its enum ordinal, so reordering the state enum changes
                // the numbers written.
                final int tmpState = mapPair.getValue().getState().ordinal();
                // A rule ID missing from the UUID map gives null, which is written as the text
                // null inside quotes.
                final String tmpUuid = ruleIdToUuidMap.get(mapPair.getKey());

                // Each entry has the form "<uuid>":{"uuid":"<uuid>","state":<n>}, keyed and tagged
                // by the same UUID.
                layerJson.append(DOUBLEQUOTE_CHAR + tmpUuid + RULE_CONFIGS_UUID_STR + tmpUuid + RULE_CONFIGS_STATE_STR + String.valueOf(tmpState) + END_CURLYBRACKET_CHAR);
                layerJson.append(COMMA_CHAR);
            } while (ruleIterator.hasNext());
            // Drops the comma left after the last entry before closing rule_configs.
            removeTrailingComma(layerJson);
            layerJson.append(END_CURLYBRACKET_CHAR);
        }
    }
}

/*
 * Builds the JSON text of an intrusion PDL object for one intrusion policy and hands it to the
 * inherited insertJsonIntoDatabase under the type "IntrusionPDL". exportObject fills one shared
 * StringBuilder by calling generateIntrusionPDLJson, which appends sections in a fixed order: the
 * name/description template, advanced_configs, rule_configs, dependencies, layer_info, and finally
 * the closing brace. Every section after the template starts with its own leading comma, so the
 * appends must stay in this order. The rule map should already hold only the rules to export, and
 * ruleIdToUuidMap supplies each rule's UUID.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *
 *         Unidentified patterns/tokens in the fixed data templates are marked here: DESCVAL - pdl description NAMEVAL - pdl name UUIDVAL - pdl uuid REVISIONVAL - pdl revision
 *
 */
@Component
public class IntrusionPDLSnortExporter extends IntrusionObjectSnortExporter {

    /**
     * The template is left without its closing brace on purpose, because later sections are
     * appended inside the same object and generateIntrusionPDLJson closes it last.
     */
    private static final String PDL_FIXED_DATA_TEMPLATE = "{\"targets\":{},\"mode\":1,\"name\":\"NAMEVAL\","
            + "\"desc\":\"DESCVAL\",\"r3_config\":{},\"shared\":1,\"read_only\":1";
    /**
     * These fragments are joined in processRuleList to form one entry, for example
     * "U":{"uuid":"U","state":1,"state_source_id":"L","layer_status":1}, where U is the rule UUID
     * and L is the layer UUID.
     */
    private static final String RULE_CONFIGS_UUID_STR = "\":{\"uuid\":\"";
    private static final String DESCVAL_REGEX = "DESCVAL";
    private static final String NAMEVAL_REGEX = "NAMEVAL";
    private static final String UUID_REGEX = "UUIDVAL";
    private static final String REVISION_REGEX = "REVISIONVAL";
    private static final char END_CURLYBRACKET_CHAR = '}';
    private static final String DEPENDENCIES_STR = ",\"dependencies\":[";
    private static final char SQUAREBRACKET_CLOSE = ']';
    private static final String RULE_CONFIGS_STR = ",\"rule_configs\":{";
    private static final String RULE_CONFIGS_STATE_STR = "\",\"state\":";
    private static final String RULE_CONFIGS_SRCID_STR = ",\"state_source_id\":\"";
    private static final String RULE_NOALERT_STR = ",\"noalert\":1";
    private static final String RULE_CONFIGS_LAYER_STAT = "\",\"layer_status\":1";
    private static final char DOUBLEQUOTE_CHAR = '\"';
    /**
     * UUIDVAL occurs twice, as the map key and as the uuid value, so appendLayerInfo uses
     * replaceAll for it and replaceFirst for the other tokens.
     */
    private static final String PDL_LAYERINFO_STR =
            ",\"layer_info\":{\"UUIDVAL\":{\"revision\":\"REVISIONVAL\",\"desc\":\"DESCVAL\",\"name\":\"NAMEVAL\","
                    + "\"uuid\":\"UUIDVAL\"}}";
    /**
     * Key that appendAdvancedConfigs writes into every advanced config entry, set to the policy's
     * layer UUID.
     */
    private static final String RESOURCEID_STR = "source_id";
    private static Logger logger = LoggerFactory.getLogger(IntrusionPDLSnortExporter.class);


    /**
     * This mapper is distinct from the one passed to the superclass and is used only to parse and
     * re-serialize the advanced configs.
     */
    private final SRUObjectMapper sruObjectMapper;


    public IntrusionPDLSnortExporter(SRUIntrusionPolicyRepository sruIntrusionPolicyRepository,
            SRUObjectMapper baseSruObjectMapper, SRUObjectMapper sruObjectMapper) {
        super(sruIntrusionPolicyRepository, baseSruObjectMapper);
        this.sruObjectMapper = sruObjectMapper;
    }

    public void exportObject(IntrusionPolicy intrusionPolicy, Map<Long, IntrusionRuleMetaData> intrusionRuleMetaDataMap,
            Map<Long, String> ruleIdToUuidMap, BaseDbOperations dbOperations) {
        StringBuilder jsonData = new StringBuilder();
        generateIntrusionPDLJson(intrusionPolicy, intrusionRuleMetaDataMap, ruleIdToUuidMap, jsonData);
        insertJsonIntoDatabase(intrusionPolicy, jsonData, "IntrusionPDL", dbOperations);
    }

    /**
     * Both name and description are taken from the policy name; the description is the name
     * followed by " PDL".
     */
    private void generateIntrusionPDLJson(IntrusionPolicy intrusionPolicy,
            Map<Long, IntrusionRuleMetaData> intrusionRuleMetaDataMap, Map<Long, String> ruleIdToUuidMap,
            StringBuilder pdlJson) {
        // replaceFirst treats the replacement as a regex replacement, so the policy name is
        // JSON-escaped and then quoted as a literal replacement before it is inserted.
        String fixedStr = PDL_FIXED_DATA_TEMPLATE.replaceFirst(NAMEVAL_REGEX, jsonReplacement(intrusionPolicy.getName()));
        fixedStr = fixedStr.replaceFirst(DESCVAL_REGEX, jsonReplacement(intrusionPolicy.getName() + " PDL"));
        pdlJson.append(fixedStr);
        logger.info("Generating PDL advanced_configs.");
        appendAdvancedConfigs(intrusionPolicy, pdlJson);
        logger.info(
                "Generating pdl rule_configs and dependencies using " + intrusionRuleMetaDataMap.size() + " rules.");
        processRuleList(intrusionPolicy.getLayerUuid(), intrusionRuleMetaDataMap, ruleIdToUuidMap, pdlJson);
        logger.info("Adding layer info to PDL object.");
        appendLayerInfo(intrusionPolicy, pdlJson);
        // Closes the top-level object that PDL_FIXED_DATA_TEMPLATE opened.
        pdlJson.append(END_CURLYBRACKET_CHAR);
    }

    /**
     * Each call generates a new revision through UUIDUtils.generateVersion, so repeated exports of
     * the same policy get different revisions.
     */
    private void appendLayerInfo(IntrusionPolicy intrusionPolicy, StringBuilder pdlJson) {
        String fixedStr = PDL_LAYERINFO_STR.replaceAll(UUID_REGEX, intrusionPolicy.getLayerUuid());
        fixedStr = fixedStr.replaceFirst(REVISION_REGEX, UUIDUtils.generateVersion());
        fixedStr = fixedStr.replaceFirst(NAMEVAL_REGEX, jsonReplacement(intrusionPolicy.getName()));
        fixedStr = fixedStr.replaceFirst(DESCVAL_REGEX, jsonReplacement(intrusionPolicy.getName() + " Layer"));
        pdlJson.append(fixedStr);
    }

    /**
     * Escapes quotes, backslashes and control characters for JSON without adding surrounding
     * quotes, then escapes \ and $ for regex replacement; for the name a"b, the replacement text
     * becomes a\\"b and the output reads a\"b.
     */
    private static String jsonReplacement(String value) {
        return Matcher.quoteReplacement(new String(JsonStringEncoder.getInstance().quoteAsString(value)));
    }

    /**
     * Every child of the parsed root is cast to ObjectNode, so each element must be a JSON object,
     * and any existing source_id is overwritten with the layer UUID. If the re-serialized text is
     * blank, no advanced_configs key is written.
     */
    private void appendAdvancedConfigs(IntrusionPolicy intrusionPolicy, StringBuilder pdlJson) {
        String advConfig = getAdvancedConfig(intrusionPolicy);
        JsonNode rootNode = sruObjectMapper.stringToJsonNode(advConfig);
        Iterator<JsonNode> nodeIterator = rootNode.iterator();
        while (nodeIterator.hasNext()) {
            ObjectNode objNode = (ObjectNode) nodeIterator.next();
            objNode.put(RESOURCEID_STR, intrusionPolicy.getLayerUuid());
        }

        advConfig = sruObjectMapper.jsonNodeToString(rootNode);

        if (StringUtils.isNotBlank(advConfig)) {
            pdlJson.append(",\"advanced_configs\":" + advConfig);
        }
    }

    /*
     * Appends the rule_configs object for all rules, then the collected preprocessor dependencies.
     */
    private void processRuleList(String intrusionLayerUuid, Map<Long, IntrusionRuleMetaData> ruleMap,
            Map<Long, String> ruleIdToUuidMap, StringBuilder pdlJson) {
        // A LinkedHashSet drops a dependency named by several rules while keeping the order in
        // which it was first seen.
        LinkedHashSet<String> dependenciesSet = new LinkedHashSet<String>();
        pdlJson.append(RULE_CONFIGS_STR);
        Iterator<Entry<Long, IntrusionRuleMetaData>> ruleIterator = ruleMap.entrySet().iterator();
        // With an empty rule map nothing is appended and removeTrailingComma is skipped, which
        // leaves "rule_configs":{}.
        if (ruleIterator.hasNext()) {
            do {
                Entry<Long, IntrusionRuleMetaData> mapPair = ruleIterator.next();
                // The numeric state written is the enum ordinal, so it depends on the declaration
                // order of the state enum.
                int tmpState = mapPair.getValue().getState().ordinal();
                // A rule with no entry in ruleIdToUuidMap gets the text null as its UUID.
                String tmpUuid = ruleIdToUuidMap.get(mapPair.getKey());

                StringBuilder ruleStr = new StringBuilder(
                        DOUBLEQUOTE_CHAR + tmpUuid + RULE_CONFIGS_UUID_STR + tmpUuid + RULE_CONFIGS_STATE_STR
                                + String.valueOf(tmpState) + RULE_CONFIGS_SRCID_STR + intrusionLayerUuid
                                + RULE_CONFIGS_LAYER_STAT
                                + (mapPair.getValue().getEnabledDueToDependency() ? (RULE_NOALERT_STR) : "")
                                + END_CURLYBRACKET_CHAR);
                pdlJson.append(ruleStr);
                // A comma is added after each entry, and removeTrailingComma removes the last one
                // once the loop ends.
                pdlJson.append(',');
                String[] ruleDependencies = mapPair.getValue().getPreProcessorDependencies();
                // A rule with a null dependency array contributes nothing.
                for (int i = 0; ruleDependencies != null && i < ruleDependencies.length; i++) {
                    dependenciesSet.add(ruleDependencies[i]);
                }

            } while (ruleIterator.hasNext());
            removeTrailingComma(pdlJson);
        }
        pdlJson.append(END_CURLYBRACKET_CHAR);
        appendDependenciesStr(dependenciesSet, pdlJson);
    }


    /**
     * Writes each collected dependency as a quoted string; for example, the set {a, b} yields
     * ,"dependencies":["a","b"].
     */
    private void appendDependenciesStr(LinkedHashSet<String> dependenciesSet, StringBuilder pdlJson) {
        pdlJson.append(DEPENDENCIES_STR);
        Iterator<String> myiterator = dependenciesSet.iterator();
        while (myiterator.hasNext()) {
            pdlJson.append(DOUBLEQUOTE_CHAR + myiterator.next() + DOUBLEQUOTE_CHAR + ',');
        }
        removeTrailingComma(pdlJson);
        pdlJson.append(SQUAREBRACKET_CLOSE);
    }

}

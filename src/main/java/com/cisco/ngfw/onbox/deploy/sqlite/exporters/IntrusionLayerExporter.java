package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IntrusionLayerExporter extends IntrusionObjectExporter {
    
    private static Logger logger = LoggerFactory.getLogger(IntrusionLayerExporter.class);
    
    /* Intrusion Layer data Templates */
    private static final String LAYER_FIXED_DATA_TEMPLATE
            = "{\"shared\":0,\"desc\":\"DESCVAL\",\"name\":\"NAMEVAL\"";
    /**
     * Closes the rule key and opens its object, so each rule comes out as
     * "uuid":{"uuid":"uuid","state":n}.
     */
    private static final String RULE_CONFIGS_UUID_STR = "\":{\"uuid\":\"";
    private static final String DESCVAL_REGEX = "DESCVAL";
    private static final String NAMEVAL_REGEX = "NAMEVAL";
    /* close curly bracket */
    private static final char END_CURLYBRACKET_CHAR = '}';
    private static final String RULE_CONFIGS_STR = ",\"rule_configs\":{";
    private static final String RULE_CONFIGS_STATE_STR = "\",\"state\":";
    private static final char DOUBLEQUOTE_CHAR = '"';

    
    /**
     * Export the intrusionPolicy and compute the IntrusionLayer object
     * @param connection Connection to exporter DB
     * @param intrusionPolicy IntrusionPolicy which is to be exported.
     * @param intrusionRuleMetaDataMap Complete list of rules that are enabled
     * @param ruleIdToUuidMap map of rules ID and UUID
     * @param deployRuntime runtime of the deployment
     * @throws SQLException
     */
    public void exportObject(Connection connection, IntrusionPolicy intrusionPolicy,
            Map<Long, IntrusionRuleMetaData> intrusionRuleMetaDataMap, Map<Long, String> ruleIdToUuidMap, DeployRuntime deployRuntime) throws SQLException {
        try (PreparedStatement insertObjectStatement = connection.prepareStatement(OBJECT_INSERT_STATEMENT)) {
            StringBuilder jsonData = new StringBuilder();
            generateIntrusionLayerJson(intrusionPolicy, intrusionRuleMetaDataMap, ruleIdToUuidMap, jsonData, deployRuntime);
            insertJsonIntoDatabase(intrusionPolicy, jsonData, insertObjectStatement, INTRUSIONLAYER_TYPE);
        }
    }
    
    /**
     * Generates Intrusion Layer's json 
     * @param intrusionPolicy IntrusionPolicy which is to be exported.
     * @param intrusionRuleMetaDataMap Complete list of rules that are enabled
     * @param ruleIdToUuidMap Map of rule ID and UUID
     * @param layerJson StringBuilder the Intrusion Layer json is appended to
     * @param deployRuntime runtime of the deployment
     */
    private void generateIntrusionLayerJson(IntrusionPolicy intrusionPolicy,  Map<Long, IntrusionRuleMetaData> intrusionRuleMetaDataMap,
                                           Map<Long, String> ruleIdToUuidMap, StringBuilder layerJson, DeployRuntime deployRuntime) {
        
        // Start with template 
        String fixedStr = LAYER_FIXED_DATA_TEMPLATE.replaceFirst(NAMEVAL_REGEX, Matcher.quoteReplacement(StringEscapeUtils.escapeJson(intrusionPolicy.getName())));
        // The description is the policy name plus " Layer"; a policy named "Default" gives
        // "Default Layer". The description is the policy's name, not its own description field.
        fixedStr = fixedStr.replaceFirst(DESCVAL_REGEX, Matcher.quoteReplacement(StringEscapeUtils.escapeJson(intrusionPolicy.getName() + " Layer")));
        layerJson.append(fixedStr);
        
        logger.info("generateIntrusionLayerJson: Generating layer advanced_configs.");
        appendAdvancedConfigs(intrusionPolicy, layerJson, deployRuntime);
        logger.info("generateIntrusionLayerJson: Generating layer rule_configs using " + intrusionRuleMetaDataMap.size() + " rules.");
        appendRuleConfigs(intrusionRuleMetaDataMap, ruleIdToUuidMap, layerJson);
        
        // Closes the object opened by LAYER_FIXED_DATA_TEMPLATE, so it has to come after every
        // appended section.
        layerJson.append(END_CURLYBRACKET_CHAR);
    }
    
    
    /**
     * Append Advanced configs from intrusion policy object to generate Intrusion Layer's json 
     * @param intrusionPolicy IntrusionPolicy which is to be exported.
     * @param layerJson StringBuilder which has generated Intrusion Layer json
     * @param deployRuntime runtime of the deployment
     */
    private void appendAdvancedConfigs(IntrusionPolicy intrusionPolicy, StringBuilder layerJson, DeployRuntime deployRuntime) {
    	
    	// Get advanced config 
        String advConfig = getAdvancedConfig(intrusionPolicy, deployRuntime);
        // getAdvancedConfig returns "{}" when no config exists, which is not empty, so in that
        // case the key is still written with an empty object.
        if (StringUtils.isNotEmpty(advConfig)) {
            layerJson.append(ADVANCED_CONFIGS_STR + advConfig);
        }
    }
    
    /**
     * Append Rule Configs to generate Intrusion Layer's json 
     * @param ruleMap rules which are to be exported
     * @param ruleIdToUuidMap map of rules ID and UUID
     * @param layerJson StringBuilder which has generated Intrusion Layer json
     */
    private void appendRuleConfigs(Map<Long, IntrusionRuleMetaData> ruleMap, 
            Map<Long, String> ruleIdToUuidMap, StringBuilder layerJson) {
        // check the ruleList is empty
        Iterator<Map.Entry<Long, IntrusionRuleMetaData>> ruleIterator = ruleMap.entrySet().iterator();
        // With no rules, the rule_configs key is left out entirely instead of being written as an
        // empty object.
        if (ruleIterator.hasNext()) {
            layerJson.append(RULE_CONFIGS_STR);
            // append each rule data
            do {  
                Map.Entry<Long, IntrusionRuleMetaData> mapPair = ruleIterator.next();
                
                // The state is written as the enum ordinal, so reordering the state enum constants
                // changes the exported values.
                int tmpState = mapPair.getValue().getState().ordinal(); 
                // A rule id missing from ruleIdToUuidMap gives null, which is written as the text
                // null inside both the key and the uuid.
                String tmpUuid = ruleIdToUuidMap.get(mapPair.getKey());
                
                layerJson.append(DOUBLEQUOTE_CHAR + tmpUuid + RULE_CONFIGS_UUID_STR + tmpUuid + 
                        RULE_CONFIGS_STATE_STR + String.valueOf(tmpState) + END_CURLYBRACKET_CHAR);
                layerJson.append(COMMA_CHAR);
            } while (ruleIterator.hasNext());
            // Each entry is followed by a comma; the one after the last entry is removed before
            // the map is closed.
            removeTrailingComma(layerJson);
            layerJson.append(END_CURLYBRACKET_CHAR);
        }
    }

}

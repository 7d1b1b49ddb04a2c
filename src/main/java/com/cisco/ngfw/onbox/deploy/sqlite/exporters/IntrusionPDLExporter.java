package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPDLExporter extends IntrusionObjectExporter {
    
    private static Logger logger = LoggerFactory.getLogger(IntrusionPDLExporter.class);
    
    /* Intrusion PDL data Templates */
    private static final String PDL_FIXED_DATA_TEMPLATE
            = "{\"targets\":{},\"mode\":1,\"name\":\"NAMEVAL\",\"desc\":\"DESCVAL\",\"r3_config\":{},\"shared\":1,\"read_only\":1";
    private static final String RULE_CONFIGS_UUID_STR = "\":{\"uuid\":\"";
    private static final String DESCVAL_REGEX = "DESCVAL";
    private static final String NAMEVAL_REGEX = "NAMEVAL";
    private static final String UUID_REGEX = "UUIDVAL";
    private static final String REVISION_REGEX = "REVISIONVAL";
    /* close curly bracket */
    private static final char END_CURLYBRACKET_CHAR = '}';
    private static final String DEPENDENCIES_STR = ",\"dependencies\":[";
    private static final char SQUAREBRACKET_CLOSE = ']';
    private static final String RULE_CONFIGS_STR = ",\"rule_configs\":{";
    private static final String RULE_CONFIGS_STATE_STR = "\",\"state\":";
    private static final String RULE_CONFIGS_SRCID_STR = ",\"state_source_id\":\"";
    private static final String RULE_NOALERT_STR = ",\"noalert\":1";
    private static final String RULE_CONFIGS_LAYER_STAT = "\",\"layer_status\":1";
    private static final char DOUBLEQUOTE_CHAR = '"';
    private static final String PDL_LAYERINFO_STR = ",\"layer_info\":{\"UUIDVAL\":{\"revision\":\"REVISIONVAL\",\"desc\":\"DESCVAL\",\"name\":\"NAMEVAL\",\"uuid\":\"UUIDVAL\"}}";
    private static final String RESOURCEID_STR = "source_id";
    
    
    @Autowired
    SRUObjectMapper sruObjectMapper;
    /**
     * Export the intrusionPolicy and compute the IntrusionPDL and MetaData
     * @param connection Connection to exporter DB
     * @param intrusionPolicy IntrusionPolicy which is to be exported.
     * @param intrusionRuleMetaDataMap Complete list of rules that are enabled
     * @param ruleIdToUuidMap Map of rule ID and UUID
     * @param deployRuntime runtime of the deployment
     * @throws SQLException
     */
    public void exportObject(Connection connection, IntrusionPolicy intrusionPolicy,
            Map<Long, IntrusionRuleMetaData> intrusionRuleMetaDataMap, Map<Long, String> ruleIdToUuidMap, DeployRuntime deployRuntime) throws SQLException {
        
        try (PreparedStatement insertObjectStatement = connection.prepareStatement(OBJECT_INSERT_STATEMENT)) {
            StringBuilder jsonData = new StringBuilder();
            generateIntrusionPDLJson(intrusionPolicy, intrusionRuleMetaDataMap, ruleIdToUuidMap, jsonData, deployRuntime);
            insertJsonIntoDatabase(intrusionPolicy, jsonData, insertObjectStatement, INTRUSIONPDL_TYPE);
        }
    }

    private void generateIntrusionPDLJson(IntrusionPolicy intrusionPolicy, Map<Long, IntrusionRuleMetaData> intrusionRuleMetaDataMap, Map<Long, String> ruleIdToUuidMap, StringBuilder pdlJson, DeployRuntime deployRuntime) {
               
        // Fixed Str
        String fixedStr = PDL_FIXED_DATA_TEMPLATE.replaceFirst(NAMEVAL_REGEX,  Matcher.quoteReplacement(StringEscapeUtils.escapeJson(intrusionPolicy.getName())));
        // The description is the name plus " PDL"; a policy named "Default" gives "Default PDL".
        fixedStr = fixedStr.replaceFirst(DESCVAL_REGEX, Matcher.quoteReplacement(StringEscapeUtils.escapeJson(intrusionPolicy.getName() + " PDL")));
        pdlJson.append(fixedStr);
        
        logger.info("Generating PDL advanced_configs.");
        appendAdvancedConfigs(intrusionPolicy, pdlJson, deployRuntime);
        logger.info("Generating pdl rule_configs and dependencies using " + intrusionRuleMetaDataMap.size() + " rules.");
        // Rules are tagged with the layer uuid as their state_source_id, which ties the PDL's
        // rules to the layer row exported separately.
        processRuleList(intrusionPolicy.getLayerUuid(), intrusionRuleMetaDataMap, ruleIdToUuidMap, pdlJson);
        logger.info("Adding layer info to PDL object.");
        appendLayerInfo(intrusionPolicy, pdlJson);
        pdlJson.append(END_CURLYBRACKET_CHAR);
    }

    
    /**
     * Append layer info to generate PDL json 
     * @param intrusionPolicy intrusion policy which is to be deployed
     * @param pdlJson StringBuilder which has generated PDL json
     */
    private void appendLayerInfo(IntrusionPolicy intrusionPolicy, StringBuilder pdlJson) {
        // replaceAll is used because UUIDVAL appears twice, as the layer_info key and as its uuid
        // field; the other placeholders appear once each.
        String fixedStr = PDL_LAYERINFO_STR.replaceAll(UUID_REGEX, Matcher.quoteReplacement(intrusionPolicy.getLayerUuid()));
        // A fresh revision is generated on every export, so two exports of the same policy produce
        // different JSON.
        fixedStr = fixedStr.replaceFirst(REVISION_REGEX, Matcher.quoteReplacement(UUIDUtils.generateVersion()));
        fixedStr = fixedStr.replaceFirst(NAMEVAL_REGEX,  Matcher.quoteReplacement(StringEscapeUtils.escapeJson(intrusionPolicy.getName())));
        fixedStr = fixedStr.replaceFirst(DESCVAL_REGEX, Matcher.quoteReplacement(StringEscapeUtils.escapeJson(intrusionPolicy.getName() + " Layer")));
        pdlJson.append(fixedStr);
    }
    
    /**
     * Append Advanced configs from intrusion policy object to generate PDL json 
     * @param intrusionPolicy intrusion policy which is to be deployed
     * @param pdlJson StringBuilder which has generated PDL json
     * @param deployRuntime runtime of the deployment
     */
    private void appendAdvancedConfigs(IntrusionPolicy intrusionPolicy, StringBuilder pdlJson, DeployRuntime deployRuntime) {
    	
		// Get advanced config 	
    	String advConfig = getAdvancedConfig(intrusionPolicy, deployRuntime);
    	// set the source_id of each advanced config node to the layer uuid
    	JsonNode rootNode = sruObjectMapper.stringToJsonNode(advConfig);
		// Iterating the root visits its field values; each one is cast to ObjectNode, so an
		// advanced config entry that is not an object throws a ClassCastException here.
		Iterator<JsonNode> nodeIterator = rootNode.iterator();
		while (nodeIterator.hasNext()) {
			ObjectNode objNode = (ObjectNode)nodeIterator.next();
			// Every advanced config entry, alerting_syslog included, is stamped with the layer
			// uuid as its source_id.
			objNode.put(RESOURCEID_STR, intrusionPolicy.getLayerUuid());
		}	
		advConfig = sruObjectMapper.jsonNodeToString(rootNode);
        if (StringUtils.isNotBlank(advConfig)) {
            pdlJson.append(ADVANCED_CONFIGS_STR + advConfig);
        }
        
    }
    
    /**
     * Process Rule list to generate PDL json 
     * with dependencies and rule list with layer uuid
     * @param intrusionLayerUuid intrusion Layer to be deployed
     * @param ruleMap list of rule IDs which are to be deployed
     * @param ruleIdToUuidMap map of rule ID and UUID
     * @param pdlJson StringBuilder which has generated PDL json 
     */
    private void processRuleList(String intrusionLayerUuid, Map<Long, IntrusionRuleMetaData> ruleMap, 
            Map<Long, String> ruleIdToUuidMap, StringBuilder pdlJson) {
        
        LinkedHashSet<String> dependenciesSet = new LinkedHashSet<String>();
        // Unlike the layer JSON, rule_configs is always written, and it is an empty object when
        // there are no rules.
        pdlJson.append(RULE_CONFIGS_STR);
        Iterator<Map.Entry<Long, IntrusionRuleMetaData>> ruleIterator = ruleMap.entrySet().iterator();
        // check the ruleList is empty
        if (ruleIterator.hasNext()) {
            do {  
                
                Map.Entry<Long, IntrusionRuleMetaData> mapPair = ruleIterator.next();
                
                int tmpState = mapPair.getValue().getState().ordinal(); 
                String tmpUuid = ruleIdToUuidMap.get(mapPair.getKey());
                
                StringBuilder ruleStr = new StringBuilder(DOUBLEQUOTE_CHAR + tmpUuid + RULE_CONFIGS_UUID_STR + tmpUuid + RULE_CONFIGS_STATE_STR + 
                        String.valueOf(tmpState) + RULE_CONFIGS_SRCID_STR + intrusionLayerUuid + 
                        RULE_CONFIGS_LAYER_STAT + (mapPair.getValue().getEnabledDueToDependency() ? RULE_NOALERT_STR : StringUtils.EMPTY) + 
                        END_CURLYBRACKET_CHAR);
                pdlJson.append(ruleStr);
                pdlJson.append(COMMA_CHAR);
                
                //build the dependencies array
                String[] ruleDependencies = mapPair.getValue().getPreProcessorDependencies();
                // The null check lets rules without preprocessor dependencies through; the set
                // drops duplicates and keeps the order of first occurrence.
                for(int i = 0; ruleDependencies != null && i < ruleDependencies.length; i++){
                    dependenciesSet.add(ruleDependencies[i]);
                }
            } while (ruleIterator.hasNext());
            removeTrailingComma(pdlJson);
        }
        pdlJson.append(END_CURLYBRACKET_CHAR);
        // Dependencies are gathered while the rules are walked, so they can only be written after
        // rule_configs is closed.
        appendDependenciesStr(dependenciesSet, pdlJson);
    }
    
    /**
     * Append dependencies str to generate PDL json 
     * @param dependenciesSet Dependencies set of uuids
     * @param pdlJson StringBuilder which has generated PDL json
     */
    private void appendDependenciesStr(LinkedHashSet<String> dependenciesSet, StringBuilder pdlJson) {
        pdlJson.append(DEPENDENCIES_STR);
        
        // appending dependencies to deployment file string
        Iterator<String> myiterator = dependenciesSet.iterator(); 
        while(myiterator.hasNext()){ 
            pdlJson.append(new StringBuilder().append(DOUBLEQUOTE_CHAR).append(myiterator.next()).append(DOUBLEQUOTE_CHAR).append(COMMA_CHAR).toString()); 
        } 
        // With an empty set nothing precedes the bracket except '[', so no comma is removed and
        // the result is "dependencies":[].
        removeTrailingComma(pdlJson);
        pdlJson.append(SQUAREBRACKET_CLOSE);
    }
}

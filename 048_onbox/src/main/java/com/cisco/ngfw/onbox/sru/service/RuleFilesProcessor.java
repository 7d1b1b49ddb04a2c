package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.services.IntrusionRuleService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleInfo;
import com.cisco.ngfw.onbox.models.IntrusionRuleUuidInfo;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.sru.parser.IPSMapFileParser;
import com.cisco.ngfw.onbox.sru.parser.RuleParser;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton that turns one unpacked rules directory into intrusion rule records. Callers
 * pass one ruleInfoSet through every directory and then to deleteUnreferencedRules, because
 * matched rules are removed from it as they are saved.
 */
@Component
public class RuleFilesProcessor {
    // 5 minutes
    private final long RULE_UPDATE_TIMEOUT = 1000 * 60 * 5;
    private static final String LOGGING_DELIMITER = ", ";

    public static final String HA_RULE_UUID_FILENAME = "/ha-rules-uuid.map";
    public static final String RULES_UUID_FILENAME = "/rules-uuid.map";
    public static final String RULES_DECODERS_UUID_FILENAME = "/decoder-rules-uuid.map";

    @Autowired
    RuleParser ruleParser;
    @Autowired
    IPSMapFileParser ipsMapFileParser;
    @Autowired
    IntrusionRuleService intrusionRuleService;
    @Autowired
    LockManager lockManager;

    private static Logger logger = LoggerFactory.getLogger(RuleFilesProcessor.class);

    /**
     * Processes all the rule and map files in the specified directory
     * 
     * @param ruleDirectory directory of the rule and map files
     * 
     * @throw ApplicationException if an error occurs in processing the files or saving to database
     */
    public void processDirectory(File ruleDirectory, HashMap<String, IntrusionRuleInfo> ruleInfoSet,
            SRUUpdateType updateType) {
        // Built once per directory and reused for every rules file, so every save in this call is
        // marked as not coming from a client request.
        ServiceParam param = new ServiceParam().fromClientRequest(false);
        if (!ruleDirectory.exists()) {
            logger.error("Unable to find rules in directory " + ruleDirectory.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError");
        }
        File mapFile = null;
        if (updateType == SRUUpdateType.HA_SRU_UPDATE) {
            // The HA map file sits beside the rule directory, in its parent, rather than inside
            // it.
            mapFile = new File(ruleDirectory.getParent() + HA_RULE_UUID_FILENAME);
        } else {
            // check for the other map files
            mapFile = new File(ruleDirectory.getAbsolutePath() + RULES_UUID_FILENAME);
            if (!mapFile.exists()) {
                mapFile = new File(ruleDirectory.getAbsolutePath() + RULES_DECODERS_UUID_FILENAME);
                if (!mapFile.exists()) {
                    logger.error("Unable to find map file in rules directory");
                    throw new ApplicationException("VAL.sruImportError");
                }
            }
        }
        logger.trace("Processing map file " + mapFile.getAbsolutePath());
        Map<String, IntrusionRuleUuidInfo> ruleToUuidMap = processMapFile(mapFile);

        // process all the rules
        Arrays.stream(Optional.ofNullable(ruleDirectory.listFiles()).orElse(new File[]{}))
                .forEach(currentFile -> {
                    if (currentFile.isFile()) {
                        // Checked before the ".rules" match, because "deleted.rules" would
                        // otherwise be imported as live rules.
                        if (currentFile.getName().equals("deleted.rules")) {
                            logger.trace("Skipping deleted rules");
                        }
                        else if (currentFile.getName().contains(".rules")) {
                            logger.trace("Processing rules file " + currentFile.getAbsolutePath());
                            // A parse or save failure throws out of the loop and stops the
                            // remaining files.
                            List<IntrusionRule> rules = processRuleFile(currentFile, ruleInfoSet, updateType);
                            populateRuleUuids(rules, ruleToUuidMap);
                            try {
                                createOrUpdateRules(rules, ruleInfoSet, param);
                            } catch (NGFWApplicationException ae) {
                                logger.error("Unable to save rule, dropping " + rules.size() + " rules, " + ae.getMessage());
                                throw new ApplicationException("VAL.sruImportError");
                            }
                        }
                    }
                });
    }

    /**
     * Processes a list of intrusion rules. If the rule already exists, it is updated. Otherwise, it is created
     * 
     * @param rules rules to update/create
     * @param ruleInfoSet current set database of intrusion rules
     * @param param service param
    */
    protected void createOrUpdateRules(List<IntrusionRule> rules, HashMap<String, IntrusionRuleInfo> ruleInfoSet, ServiceParam param)
            throws NGFWApplicationException {
        // The lock is taken once per rules file rather than once per directory. A null return
        // means the timeout passed, and nothing has been written at that point.
        Object lock = lockManager.acquireWriteLock(RULE_UPDATE_TIMEOUT);
        if (null == lock) {
            logger.error("Unable to obtain a lock to update the rules");
            throw new ApplicationException("VAL.sruImportError");
        }
        try {
            // db is empty -- fresh install import
            if (null == ruleInfoSet || ruleInfoSet.isEmpty()) {
                intrusionRuleService.create(rules, param);
                return;
            }

            StringBuilder createdRulesLog = new StringBuilder("Created Rules:");
            StringBuilder updatedRulesLog = new StringBuilder("Updated Rules:");
            boolean hasCreatedRule = false;
            boolean hasUpdatedRule = false;

            List<IntrusionRule> rulesToCreate = new ArrayList<>();
            for (IntrusionRule rule : rules) {
                // The key has the form "gid:sid", for example "1:2000", with no revision, so a new
                // revision of an existing rule is an update, not a create.
                String gidSidHash = new String(rule.getGid() + ":" + rule.getSid());
                if (ruleInfoSet.containsKey(gidSidHash)) {
                    // pass in the node id of the rule to be updated
                    rule.setNodeId(ruleInfoSet.get(gidSidHash).getNodeId());
                    intrusionRuleService.update(rule, param);
                    updatedRulesLog.append(LOGGING_DELIMITER);
                    updatedRulesLog.append(gidSidHash);
                    hasUpdatedRule = true;
                    // Removing the key marks the rule as still referenced, so
                    // deleteUnreferencedRules leaves it alone. The same key appearing again later
                    // is then treated as a create.
                    ruleInfoSet.remove(gidSidHash);
                }
                else { // create
                    rulesToCreate.add(rule);
                    createdRulesLog.append(LOGGING_DELIMITER);
                    createdRulesLog.append(gidSidHash);
                    hasCreatedRule = true;
                }
            }
            if (hasCreatedRule) {
                logger.info(createdRulesLog.toString());
            }
            if (hasUpdatedRule) {
                logger.info(updatedRulesLog.toString());
            }
            // Called even when the list is empty. Updates above are saved one at a time, while
            // creates are batched after the loop.
            intrusionRuleService.create(rulesToCreate, param);
        } finally {
            lockManager.releaseWriteLock(lock);
        }
    }

    /**
     * Deletes the rules that remain in the rule info set, i.e. those not referenced by the processed rule files
     * 
     * @param ruleInfoSet remaining database intrusion rules
     */
    @WriteLock(timeout = RULE_UPDATE_TIMEOUT)
    public void deleteUnreferencedRules(HashMap<String, IntrusionRuleInfo> ruleInfoSet) throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().fromClientRequest(false);

        List<Long> nodeIdsToDelete = new ArrayList<>();
        StringBuilder deletedRuleLog = new StringBuilder("Deleting Rules: ");

        for (String gidSidHash : ruleInfoSet.keySet()) {
            nodeIdsToDelete.add(ruleInfoSet.get(gidSidHash).getNodeId());
            deletedRuleLog.append(LOGGING_DELIMITER);
            deletedRuleLog.append(gidSidHash);
        }
        if (!nodeIdsToDelete.isEmpty()) {
            logger.info(deletedRuleLog.toString());
            intrusionRuleService.deleteRuleAndRelations(nodeIdsToDelete);
        }
    }

    /**
     * Parses the rules in the specified file
     * 
     * @param file file to parse the rules
     * @return list of intrusion rules
     * @throw ApplicationException if an error occurs in reading the file
     */
    protected List<IntrusionRule> processRuleFile(File file, HashMap<String, IntrusionRuleInfo> ruleInfoSet, SRUUpdateType updateType) {
        URI targetFile = file.toURI();
        List<IntrusionRule> ruleList;
        try {
            // ruleInfoSet and updateType are passed through to the parser, which can use them
            // while parsing.
            ruleList = ruleParser.parseFile(targetFile, ruleInfoSet, updateType);
        } catch (IOException ioe) {
            logger.error("Unable to process file " + file.getName(), ioe);
            throw new ApplicationException("VAL.sruImportError");
        }
        // An I/O failure is rethrown as ApplicationException with the cause kept only in the log.
        logger.info("Rules Read in " + ruleList.size() + " rules from " + targetFile.toString());
        return ruleList;
    }

    /**
     * @param file file to map the rules
     * @return map key of gid:sid:rev - uuid_rev
     */
    protected Map<String, IntrusionRuleUuidInfo> processMapFile(File file) {
        URI targetFile = file.toURI();
        Map<String, IntrusionRuleUuidInfo> newMapEntries = ipsMapFileParser.parseFile(targetFile);
        logger.info("Map Read in " + newMapEntries.size() + " map entries from " + targetFile.toString());
        return newMapEntries;
    }

    /**
     * Assigns the uuids to rules
     * 
     * @param ruleList rules to assign uuid to
     * @param ruleToUuidMap map of gid:sid:rev to uuid
     */
    protected void populateRuleUuids(List<IntrusionRule> ruleList, Map<String, IntrusionRuleUuidInfo> ruleToUuidMap) {
        for (IntrusionRule rule : ruleList) {
            // A rule whose key is not in the map keeps its current uuid fields, and only an error
            // is logged.
            String gidSidRevHash = null;
            // rules with gid 1 or 3 are keyed without the gid
            if (rule.getGid().equals(1) || rule.getGid().equals(3)) {
                gidSidRevHash = rule.getSid() + ":" + rule.getRevision();
            }
            else {
                gidSidRevHash = rule.getGid() + ":" + rule.getSid() + ":" + rule.getRevision();
            }
            if (ruleToUuidMap.containsKey(gidSidRevHash)) {
                IntrusionRuleUuidInfo uuidInfo = ruleToUuidMap.get(gidSidRevHash);
                rule.setUuid(uuidInfo.getUuid());
                rule.setRevisionUuid(uuidInfo.getRevUuid());
            }
            else {
                logger.error("Unable to find uuid for rule " + rule.getMsg() + " " + gidSidRevHash);
            }
        }

    }
}

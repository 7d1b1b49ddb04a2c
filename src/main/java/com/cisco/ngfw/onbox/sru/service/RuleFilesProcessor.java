/*
 * Imports a directory of intrusion rule files. It picks a uuid map file based on the update type
 * and parses it into a map keyed by gid and sid. It then reads each rules file through the rule
 * parser in batches, stamps uuids onto each batch, and creates or updates the rules while holding
 * a write lock from the lock manager. The caller's ruleInfoSet is shared state: every updated rule
 * is removed from it. Whatever is left is what deleteUnreferencedRules deletes, so that method
 * only makes sense after the directory has been processed. Every saved rule's gid, sid and uuid
 * are also added to the flow bit processor's cache.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Imports intrusion rule files and their uuid map files, creating, updating and deleting rules under a write lock.
 */
@Component
public class RuleFilesProcessor {
    private final long RULE_UPDATE_TIMEOUT = 300_000L;      // SRU timeout is 5 minutes
    /**
     * Passed to acquireWriteLock in createOrUpdateRules together with a retry count of 3.
     */
    private static final long RULE_UPDATE_RETRY_TIMEOUT = 120_000L;
    private static final String LOGGING_DELIMITER = ", ";
    /**
     * HA updates look for this file in the parent of the rules directory. The other two names are
     * looked up inside the rules directory itself, and rules-uuid.map is tried before
     * decoder-rules-uuid.map.
     */
    public static final String HA_RULE_UUID_FILENAME = "/ha-rules-uuid.map";
    public static final String RULES_UUID_FILENAME = "/rules-uuid.map";
    public static final String RULES_DECODERS_UUID_FILENAME = "/decoder-rules-uuid.map";

    /**
     * Counts only non-null rules taken from the parser iterator, so a batch never holds more than
     * 250 rules.
     */
    private static final int RULE_BATCH_SIZE = 250;
    @Autowired
    RuleParser ruleParser;
    @Autowired
    FlowBitProcessor flowBitProcessor;
    @Autowired
    IPSMapFileParser ipsMapFileParser;
    @Autowired
    IntrusionRuleService intrusionRuleService;
    @Autowired
    LockManager lockManager;
    /**
     * Largest number of rules passed to a single intrusionRuleService.create call. For example, a
     * batch of 250 with a page size of 100 is created as 100, 100 and then 50.
     */
    @Value("${sruImporter.ruleRelationPage.size}")
    public Long ruleRelationPageSize;
    private static Logger logger = LoggerFactory.getLogger(RuleFilesProcessor.class);

    /**
     * Throws ApplicationException if the directory does not exist, or, for non-HA updates, if
     * neither map file exists. Rules are saved batch by batch, and each batch takes its own write
     * lock.
     */
    public void processDirectory(File ruleDirectory, Map<String, IntrusionRuleInfo> ruleInfoSet, SRUUpdateType updateType) {
        ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        logger.info("process directory " + ruleDirectory);
        if (!ruleDirectory.exists()) {
            logger.error("Unable to find rules in directory " + ruleDirectory.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        File mapFile = null;
        if ((updateType == SRUUpdateType.HA_SRU_UPDATE) || (updateType == SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            mapFile = new File(ruleDirectory.getParent() + HA_RULE_UUID_FILENAME);
        } else {
            mapFile = new File(ruleDirectory.getAbsolutePath() + RULES_UUID_FILENAME);
            if (!mapFile.exists()) {
                mapFile = new File(ruleDirectory.getAbsolutePath() + RULES_DECODERS_UUID_FILENAME);
                if (!mapFile.exists()) {
                    logger.error("Unable to find map file in rules directory");
                    throw new ApplicationException("VAL.sruImportError", new String[0]);
                }
            }
        }
        logger.trace("Processing map file " + mapFile.getAbsolutePath());
        Map<String, IntrusionRuleUuidInfo> ruleToUuidMap = processMapFile(mapFile);

        // listFiles returns null when the path is not a readable directory, and Optional turns
        // that into an empty array, so no files are processed. Only regular files whose names
        // contain ".rules" are read, with deleted.rules skipped, in whatever order listFiles
        // returns them.
        Arrays.stream(Optional.ofNullable(ruleDirectory.listFiles()).orElse(new File[0]))
                .forEach(currentFile -> {
                    if (currentFile.isFile()) {
                        if (currentFile.getName().equals("deleted.rules")) {
                            logger.trace("Skipping deleted rules");
                        } else {
                            if (currentFile.getName().contains(".rules")) {
                                logger.trace("Processing rules file " + currentFile.getAbsolutePath());

                                Iterator<IntrusionRule> ruleFileIterator = processRuleFile(currentFile, ruleInfoSet, updateType);
                                // The outer loop refills a batch until the iterator is exhausted.
                                // A file yielding 600 rules gives batches of 250, 250 and 100.
                                // Null entries are skipped without being counted, so a tail made
                                // only of nulls produces an empty batch, which is ignored.
                                while (ruleFileIterator.hasNext()) {
                                    int counter = 0;
                                    List<IntrusionRule> rules = new ArrayList<>();
                                    while (ruleFileIterator.hasNext() && counter < RULE_BATCH_SIZE) {
                                        IntrusionRule rule = ruleFileIterator.next();
                                        if (rule != null) {
                                            rules.add(rule);
                                            counter++;
                                        }
                                    }
                                    if (CollectionUtils.isNotEmpty(rules)) {
                                        int size = rules.size();
                                        // Uuids must be set before saving, because
                                        // createOrUpdateRules puts rule.getUuid() into the gid/sid
                                        // cache.
                                        populateRuleUuids(rules, ruleToUuidMap);
                                        try {
                                            createOrUpdateRules(rules, ruleInfoSet, param);
                                        } catch (NGFWApplicationException ae) {
                                            // A failed batch aborts the whole directory import.
                                            // Batches saved by earlier calls are not undone here.
                                            // A lock failure throws ApplicationException rather
                                            // than NGFWApplicationException, so it passes through
                                            // this catch unwrapped.
                                            logger.error("Unable to save rule, dropping " + size + " rules, " + ae.getMessage());
                                            throw new ApplicationException("Error saving rules. ", ae, new String[0]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
        // Reached only if every file was processed without an exception.
        ruleToUuidMap.clear();
    }

    /**
     * Two modes. With a null or empty ruleInfoSet, every rule is created. Otherwise each rule is
     * updated if its "gid:sid" key is in ruleInfoSet and created if not. Both the rules list and
     * ruleInfoSet can be modified by this method.
     */
    protected void createOrUpdateRules(List<IntrusionRule> rules, Map<String, IntrusionRuleInfo> ruleInfoSet, ServiceParam param) throws NGFWApplicationException {
        Object lock = lockManager.acquireWriteLock(RULE_UPDATE_RETRY_TIMEOUT, 3);
        if (null == lock) {
            logger.error("Unable to obtain a lock to update the rules");
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }
        try {
            /*
            if ruleInfoSet passed is null or empty then all the rules are created.
             */
            if (null == ruleInfoSet || ruleInfoSet.isEmpty()) {
                // Consumes the caller's list page by page. subList is a view of the list, and
                // removeAll drops the page's elements, so the loop ends once the final short page
                // is the whole list.
                List<IntrusionRule> partialRules = null;
                while(rules.size() != 0) {
                    if(rules.size() >= ruleRelationPageSize) {
                        partialRules = rules.subList(0, ruleRelationPageSize.intValue());
                    } else {
                        partialRules = rules;
                    }
                    intrusionRuleService.create(partialRules, param);
                    partialRules.forEach(irRule ->
                            flowBitProcessor.addToGidSidUuidMapCache(irRule.getGid(), irRule.getSid(), irRule.getUuid()));
                    rules.removeAll(partialRules);
                }
                return;
            }
            // The log builders collect "gid:sid" keys and are written only if at least one rule
            // fell into that category.
            StringBuilder createdRulesLog = new StringBuilder("Created Rules:");
            StringBuilder updatedRulesLog = new StringBuilder("Updated Rules:");
            boolean hasCreatedRule = false;
            boolean hasUpdatedRule = false;
            List<IntrusionRule> rulesToCreate = new ArrayList<>();
            for (IntrusionRule rule : rules) {
                StringBuilder sb = new StringBuilder().append(rule.getGid()).append(':').
                        append(rule.getSid());
                String gidSidHash = sb.toString();
                // The key here is always "gid:sid", unlike populateRuleUuids, which uses the sid
                // alone for gid 1 and 3. If the same gid:sid appears twice in one run, the second
                // one misses, because the first removed the key, and is queued for creation.
                if (ruleInfoSet.containsKey(gidSidHash)) {
                    // update it
                    rule.setNodeId(ruleInfoSet.get(gidSidHash).getNodeId());
                    intrusionRuleService.update(rule, param);
                    flowBitProcessor.addToGidSidUuidMapCache(rule.getGid(), rule.getSid(), rule.getUuid());
                    updatedRulesLog.append(LOGGING_DELIMITER);
                    updatedRulesLog.append(gidSidHash);
                    hasUpdatedRule = true;
                    // remove from info, so we can delete the rest at the end
                    ruleInfoSet.remove(gidSidHash);
                } else {
                    // create it new rule
                    // add it to list for batch create at end
                    rulesToCreate.add(rule);
                    createdRulesLog.append(LOGGING_DELIMITER);
                    createdRulesLog.append(gidSidHash);
                    hasCreatedRule = true;
                    /* Create the rules in batches of at most ruleRelationPageSize. */
                    if(rulesToCreate.size() >= ruleRelationPageSize) {
                        intrusionRuleService.create(rulesToCreate, param);
                        rulesToCreate.forEach(irRule ->
                                flowBitProcessor.addToGidSidUuidMapCache(irRule.getGid(), irRule.getSid(), irRule.getUuid()));
                        rulesToCreate = new ArrayList<>();
                    }

                }
            }
            if (hasCreatedRule) {
                logger.info(createdRulesLog.toString());
            }
            if (hasUpdatedRule) {
                logger.info(updatedRulesLog.toString());
            }
            // Any rules to create still in the list
            if (rulesToCreate.size() > 0) {
                intrusionRuleService.create(rulesToCreate, param);
                rulesToCreate.forEach(irRule ->
                        flowBitProcessor.addToGidSidUuidMapCache(irRule.getGid(), irRule.getSid(), irRule.getUuid()));
                rulesToCreate.clear();
            }
        }
        finally{
            // Released in finally so a failed create or update never leaves the write lock held.
            lockManager.releaseWriteLock(lock);
        }

    }

    /**
     * Deletes every rule still left in ruleInfoSet, meaning those that no processed file updated.
     * Their node ids go into a single deleteRuleAndRelations call, and no call is made when the
     * map is empty. The map itself is not modified.
     */
    @WriteLock(timeout = RULE_UPDATE_TIMEOUT)
    public void deleteUnreferencedRules(Map<String, IntrusionRuleInfo> ruleInfoSet) throws NGFWApplicationException {

        ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Delete rules left in info, only call if there are rules to delete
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
     * Passes ruleInfoSet and updateType on to the parser and returns its iterator as is. An
     * IOException is logged and rethrown as ApplicationException.
     */
    protected Iterator<IntrusionRule> processRuleFile(File file, Map<String, IntrusionRuleInfo> ruleInfoSet, SRUUpdateType updateType) {
        Iterator<IntrusionRule> ruleList;
        URI targetFile = file.toURI();
        try {
            ruleList = ruleParser.parseFile(targetFile, ruleInfoSet, updateType);
        } catch (IOException ioe) {
            logger.error("Unable to process file " + file.getName(), ioe);
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        logger.info("Read in rules from " + targetFile.toString());

        return ruleList;
    }

    /**
     * Returns the parser's map directly. The result must not be null, since size() is called on it
     * for the log line.
     */
    protected Map<String, IntrusionRuleUuidInfo> processMapFile(File file) {
        Map<String, IntrusionRuleUuidInfo> newMapEntries;
        URI targetFile = file.toURI();

        newMapEntries = ipsMapFileParser.parseFile(targetFile);

        logger.info("Map Read in " + newMapEntries.size() + " map entries from " + targetFile.toString());

        return newMapEntries;
    }

    /**
     * Builds the lookup key per rule. Gid 1 or 3 uses the sid alone: gid 1, sid 2000 gives "2000".
     * Any other gid uses "gid:sid": gid 119, sid 5 gives "119:5". When a key is missing, an error
     * is logged and the rule keeps whatever uuid and revision uuid it already had.
     */
    protected void populateRuleUuids(List<IntrusionRule> ruleList, Map<String, IntrusionRuleUuidInfo> ruleToUuidMap) {
        String gidSidHash = null;
        for (IntrusionRule rule : ruleList) {
            if (rule.getGid().equals(1) || rule.getGid().equals(3)) {
                StringBuilder sb = new StringBuilder().append(rule.getSid());
                gidSidHash = sb.toString();
            } else {
                StringBuilder sb = new StringBuilder().append(rule.getGid()).append(':').
                        append(rule.getSid());
                gidSidHash = sb.toString();
            }
            if (ruleToUuidMap.containsKey(gidSidHash)) {
                IntrusionRuleUuidInfo uuidInfo = ruleToUuidMap.get(gidSidHash);
                rule.setUuid(uuidInfo.getUuid());
                rule.setRevisionUuid(uuidInfo.getRevUuid());
            } else {
                // Just log it
                logger.error("Unable to find uuid for rule " + rule.getMsg() + " " + gidSidHash);
            }
        }
    }
}

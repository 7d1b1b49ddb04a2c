/*
 * Imports rule files from an unpacked directory into the database. processDirectory picks a UUID
 * map file by update type and parses it, then streams each rules file through RuleParser in
 * batches of up to 250 non-null rules. Each batch gets UUIDs from the map and is passed to
 * createOrUpdateRules, which holds a write lock per batch and creates or updates rules in pages.
 * Update matching removes entries from the caller's ruleInfoSet, so whatever stays in that map
 * afterwards is what deleteUnreferencedRules deletes. Every create or update is also recorded in
 * FlowBitProcessor's gid/sid/UUID cache.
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

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Loads snort rules from text file into DB
 */
@Component
public class RuleFilesProcessor {

    /**
     * File name used for the rule UUID mapping file
     */
    public static final String HA_RULE_UUID_FILENAME = "/ha-rules-uuid.map";
    /**
     * Looked up first for non-HA updates; the decoder map file below is tried only when this one
     * is absent.
     */
    public static final String RULES_UUID_FILENAME = "/rules-uuid.map";
    public static final String RULES_DECODERS_UUID_FILENAME = "/decoder-rules-uuid.map";
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleFilesProcessor.class);

    private static final String LOGGING_DELIMITER = ", ";
    /**
     * Caps how many parsed rules processDirectory collects from one file before handing them to
     * createOrUpdateRules; ruleRelationPageSize then splits each batch further for the service
     * calls.
     */
    private static final int RULE_BATCH_SIZE = 250;
    /**
     * Passed to acquireWriteLock together with the value 3 for every createOrUpdateRules batch.
     */
    private static final long RULE_UPDATE_RETRY_TIMEOUT = 120000L;
    private static final long RULE_UPDATE_TIMEOUT = 300000L; // 5 minutes

    private final FlowBitProcessor flowBitProcessor;
    private final IntrusionRuleService intrusionRuleService;
    private final IPSMapFileParser ipsMapFileParser;
    private final LockManager lockManager;
    private final RuleParser ruleParser;
    /**
     * Page size for intrusionRuleService.create calls, read from the property
     * sruImporter.ruleRelationPage.size.
     */
    private final Long ruleRelationPageSize;

    @Autowired
    public RuleFilesProcessor(final FlowBitProcessor flowBitProcessor, final IntrusionRuleService intrusionRuleService,
            final IPSMapFileParser ipsMapFileParser, final LockManager lockManager, final RuleParser ruleParser,
            @Value("${sruImporter.ruleRelationPage.size}") final Long ruleRelationPageSize) {
        this.flowBitProcessor = flowBitProcessor;
        this.intrusionRuleService = intrusionRuleService;
        this.ipsMapFileParser = ipsMapFileParser;
        this.lockManager = lockManager;
        this.ruleParser = ruleParser;
        this.ruleRelationPageSize = ruleRelationPageSize;
    }

    /**
     * Import rules from the given directory.
     *
     * @param ruleDirectory
     *            Directory to find rules
     * @param ruleInfoSet
     *            the set of rule/uuid pairs
     */
    public void processDirectory(final File ruleDirectory, final Map<String, IntrusionRuleInfo> ruleInfoSet,
            SRUUpdateType updateType) {
        // Internal request source with no user name; the same param is used for every batch in the
        // directory.
        ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        LOGGER.info("process directory " + ruleDirectory);

        if (!ruleDirectory.exists()) {
            LOGGER.error("Unable to find rules in directory " + ruleDirectory.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError");
        }

        File mapFile = null;
        // HA updates read the map from the parent directory, e.g. rules in /x/rules use
        // /x/ha-rules-uuid.map, and skip the existence check done for other update types.
        if (updateType == SRUUpdateType.HA_SRU_UPDATE || updateType == SRUUpdateType.HA_FORCED_SRU_UPDATE) {
            mapFile = new File(ruleDirectory.getParent() + HA_RULE_UUID_FILENAME);
        } else {
            mapFile = new File(ruleDirectory.getAbsolutePath() + RULES_UUID_FILENAME);
            if (!mapFile.exists()) {
                mapFile = new File(ruleDirectory.getAbsolutePath() + RULES_DECODERS_UUID_FILENAME);
                if (!mapFile.exists()) {
                    LOGGER.error("Unable to find map file in rules directory");
                    throw new ApplicationException("VAL.sruImportError");
                }
            }
        }

        LOGGER.trace("Processing map file " + mapFile.getAbsolutePath());
        final Map<String, IntrusionRuleUuidInfo> ruleToUuidMap = processMapFile(mapFile);
        // listFiles returns null on an I/O error or when the path is not a directory; that case is
        // treated as an empty directory.
        Arrays.stream(Optional.ofNullable(ruleDirectory.listFiles()).orElse(new File[] {})).forEach(currentFile -> {
            if (currentFile.isFile()) {
                if (currentFile.getName().equals("deleted.rules")) {
                    LOGGER.trace("Skipping deleted rules");
                } else if (currentFile.getName().contains(".rules")) {
                    LOGGER.trace("Processing rules file " + currentFile.getAbsolutePath());
                    final Iterator<IntrusionRule> ruleFileIterator = processRuleFile(currentFile, ruleInfoSet,
                            updateType);
                    // The outer loop restarts the batch until the iterator is exhausted; null
                    // elements are skipped without counting, so 600 non-null rules produce batches
                    // of 250, 250 and 100.
                    while (ruleFileIterator.hasNext()) {
                        int counter = 0;
                        List<IntrusionRule> rules = new ArrayList<>();
                        while (ruleFileIterator.hasNext() && counter < RULE_BATCH_SIZE) {
                            final IntrusionRule rule = ruleFileIterator.next();
                            if (rule != null) {
                                rule.setIsSystemDefined(true);
                                rules.add(rule);
                                counter++;
                            }
                        }
                        
                        if (CollectionUtils.isNotEmpty(rules)) {
                            int size = rules.size();
                            // UUIDs must be assigned before persisting, because the create and
                            // update calls and the flowbit cache take the rule's UUID as it
                            // stands.
                            populateRuleUuids(rules, ruleToUuidMap);
                            try {
                                // Each batch takes and releases the lock on its own, so batches
                                // saved before a failure stay saved.
                                createOrUpdateRules(rules, ruleInfoSet, param);
                            } catch (NGFWApplicationException ae) {
                                LOGGER.error(
                                        "Unable to save rule, dropping " + size + " rules, " + ae.getMessage());
                                // The checked exception is wrapped because the forEach lambda
                                // cannot throw it; the unchecked exception stops every remaining
                                // file.
                                throw new ApplicationException("Error saving rules. ", ae);
                            }
                        }
                    }
                }
            }
        });
        ruleToUuidMap.clear();
    }

    /**
     * Creates or updates rules in the DB
     * @param rules
     * @param ruleInfoSet
     * @throws NGFWApplicationException
     */
    protected void createOrUpdateRules(final List<IntrusionRule> rules, final Map<String, IntrusionRuleInfo> ruleInfoSet,
            final ServiceParam param) throws NGFWApplicationException {
        // A null return means no lock was obtained, and the import fails; the finally block below
        // releases the lock on every path after this point.
        final Object lock = lockManager.acquireWriteLock(RULE_UPDATE_RETRY_TIMEOUT, 3);
        if (null == lock) {
            LOGGER.error("Unable to obtain a lock to update the rules");
            throw new ApplicationException("VAL.sruImportError");
        }

        try {
            // If map is null or empty, this is a bootstrap
            if (null == ruleInfoSet || ruleInfoSet.isEmpty()) {
                List<IntrusionRule> partialRules = null;
                while (rules.size() != 0) {
                    if (rules.size() >= ruleRelationPageSize) {
                        partialRules = rules.subList(0, ruleRelationPageSize.intValue());
                    } else {
                        partialRules = rules;
                    }

                    intrusionRuleService.create(partialRules, param);
                    partialRules.forEach(irRule -> flowBitProcessor.addToGidSidUuidMapCache(irRule.getGid(),
                            irRule.getSid(), irRule.getUuid()));

                    // Removing the created page shrinks the list until the loop ends; when the
                    // whole list was the page, this empties it.
                    rules.removeAll(partialRules);
                }

                return;
            }

            StringBuilder createdRulesLog = new StringBuilder("Created Rules:");
            StringBuilder updatedRulesLog = new StringBuilder("Updated Rules:");
            boolean hasCreatedRule = false;
            boolean hasUpdatedRule = false;

            List<IntrusionRule> rulesToCreate = new ArrayList<>();
            for (final IntrusionRule rule : rules) {
                // The key has the form gid:sid, e.g. gid 5 and sid 12 give "5:12", and must match
                // the keys of ruleInfoSet.
                final String gidSidHash = new StringBuilder().append(rule.getGid()).append(':').append(rule.getSid())
                        .toString();

                // update
                if (ruleInfoSet.containsKey(gidSidHash)) {
                    // The existing node id makes the update target the stored rule. The key is
                    // then removed from ruleInfoSet, so entries left in the map are the rules no
                    // file mentioned.
                    rule.setNodeId(ruleInfoSet.get(gidSidHash).getNodeId());
                    intrusionRuleService.update(rule, param);
                    flowBitProcessor.addToGidSidUuidMapCache(rule.getGid(), rule.getSid(), rule.getUuid());

                    updatedRulesLog.append(LOGGING_DELIMITER);
                    updatedRulesLog.append(gidSidHash);
                    hasUpdatedRule = true;

                    // remove it from set since map entries remaining in the set need to be deleted
                    ruleInfoSet.remove(gidSidHash);
                }
                // create in a batch
                else {
                    rulesToCreate.add(rule);
                    createdRulesLog.append(LOGGING_DELIMITER);
                    createdRulesLog.append(gidSidHash);
                    hasCreatedRule = true;

                    // create in a batch when the list reaches the page size
                    if (rulesToCreate.size() >= ruleRelationPageSize) {
                        // Flushes a full page immediately, so the pending list never holds more
                        // than ruleRelationPageSize rules.
                        intrusionRuleService.create(rulesToCreate, param);
                        rulesToCreate.forEach(irRule -> flowBitProcessor.addToGidSidUuidMapCache(irRule.getGid(),
                                irRule.getSid(), irRule.getUuid()));

                        // A new list replaces the flushed one because the forEach above has
                        // already used the old one.
                        rulesToCreate = new ArrayList<>();
                    }
                }
            }   // for each rule

            // log any create and update in the batch
            if(hasCreatedRule) {
                LOGGER.info(createdRulesLog.toString());
            }
            if(hasUpdatedRule) {
                LOGGER.info(updatedRulesLog.toString());
            }

            // and create leftover rules
            if(rulesToCreate.size() > 0 ) {
                // Creates the partial page left when the pending count did not reach the page
                // size.
                intrusionRuleService.create(rulesToCreate, param);
                rulesToCreate.forEach(irRule -> flowBitProcessor.addToGidSidUuidMapCache(irRule.getGid(),
                        irRule.getSid(), irRule.getUuid()));

                rulesToCreate.clear();
            }
        } finally {
            lockManager.releaseWriteLock(lock);
        }
    }

    /**
     * Deletes every rule still left in ruleInfoSet, so it only gives the intended result after
     * processDirectory has removed every matched key from the same map.
     */
    @WriteLock(timeout = RULE_UPDATE_TIMEOUT)
    public void deleteUnreferencedRules(final Map<String, IntrusionRuleInfo> ruleInfoSet)
            throws NGFWApplicationException {
        final ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // remaining map entries need to be deleted along with their relations
        final List<Long> nodeIdsToDelete = new ArrayList<Long>();
        final StringBuilder deletedRuleLog = new StringBuilder("Deleting Rules: ");
        for (String gidSidHash : ruleInfoSet.keySet()) {
            // Node ids come from the stored entries, and the same loop builds the log line of
            // gid:sid keys.
            nodeIdsToDelete.add(ruleInfoSet.get(gidSidHash).getNodeId());
            deletedRuleLog.append(LOGGING_DELIMITER);
            deletedRuleLog.append(gidSidHash);
        }

        // An empty map leads to no service call and no log line.
        if (!nodeIdsToDelete.isEmpty()) { // log and only remove if unreferenced rules exist
            LOGGER.info(deletedRuleLog.toString());
            intrusionRuleService.deleteRuleAndRelations(nodeIdsToDelete);
        }
    }

    /**
     * Loads rules from a file
     *
     * @param file
     * @param ruleInfoSet
     */
    protected Iterator<IntrusionRule> processRuleFile(final File file, final Map<String, IntrusionRuleInfo> ruleInfoSet,
            SRUUpdateType updateType) {

        final URI targetFile = file.toURI();
        final Iterator<IntrusionRule> ruleList;
        try {
            // IOException becomes the unchecked ApplicationException "VAL.sruImportError"; the
            // returned iterator may yield null rules, which processDirectory skips.
            ruleList = ruleParser.parseFile(targetFile, ruleInfoSet, updateType);
        } catch (IOException ioe) {
            LOGGER.error("Unable to process file " + file.getName(), ioe);
            throw new ApplicationException("VAL.sruImportError");
        }

        LOGGER.info("Read in rules from " + targetFile.toString());
        return ruleList;
    }

    /**
     * Parses the map file into memory
     *
     * @param file
     */
    protected Map<String, IntrusionRuleUuidInfo> processMapFile(final File file) {
        final URI targetFile = file.toURI();

        // The parsed map is keyed the same way populateRuleUuids builds its lookup keys.
        final Map<String, IntrusionRuleUuidInfo> newMapEntries = ipsMapFileParser.parseFile(targetFile);

        LOGGER.info("Map Read in " + newMapEntries.size() + " map entries from " + targetFile.toString());
        return newMapEntries;
    }

    /**
     * Populates UUIDs based on rule data and map entries
     *
     * @param ruleList
     * @param ruleToUuidMap
     */
    protected void populateRuleUuids(final List<IntrusionRule> ruleList, final Map<String, IntrusionRuleUuidInfo> ruleToUuidMap) {
        for (final IntrusionRule rule : ruleList) {
            String gidSidHash = null;
            // Gid 1 and 3 are looked up by sid alone, e.g. gid 1 and sid 2000 use "2000"; any
            // other gid uses "gid:sid", e.g. "5:12".
            if (rule.getGid().equals(1) || rule.getGid().equals(3)) {
                gidSidHash = new StringBuilder().append(rule.getSid()).toString();
            } else {
                gidSidHash = new StringBuilder().append(rule.getGid()).append(':').append(rule.getSid()).toString();
            }

            // A hit sets both the rule UUID and the revision UUID from the map entry.
            if (ruleToUuidMap.containsKey(gidSidHash)) {
                final IntrusionRuleUuidInfo uuidInfo = ruleToUuidMap.get(gidSidHash);
                rule.setUuid(uuidInfo.getUuid());
                rule.setRevisionUuid(uuidInfo.getRevUuid());
            } else {
                // A miss is only logged; the rule keeps the UUID it came in with and still reaches
                // the database.
                LOGGER.error("Unable to find uuid for rule " + rule.getMsg() + " " + gidSidHash);
            }
        }
    }
}

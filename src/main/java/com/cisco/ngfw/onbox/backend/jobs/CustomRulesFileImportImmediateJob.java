package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.backend.validators.IntrusionRuleValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.audit.AuditCustomRulesFileImportSummaryEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditCustomRulesFileImportSummaryData;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityCreate;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.enums.RuleImportMode;
import com.cisco.ngfw.onbox.models.sru.models.CustomRulesFileImportImmediate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.JobHistoryCustomRulesFileImport;
import com.cisco.ngfw.onbox.models.sru.models.RuleImportMeta;
import com.cisco.ngfw.onbox.utils.IntrusionRuleGroupUtils;
import com.cisco.ngfw.onbox.utils.IntrusionRuleUtils;
import com.cisco.ngfw.onbox.utils.RuleImportFileUtils;
import com.cisco.ngfw.utils.SqliteBackedList;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.bouncycastle.util.Strings;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class CustomRulesFileImportImmediateJob
        extends NgfwJob<CustomRulesFileImportImmediate, JobHistoryCustomRulesFileImport> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRulesFileImportImmediateJob.class);

    /**
     * The maximum number of rules to hold in memory during rule creates and updates. Without proper precautions,
     * this can lead to an out of memory error (if too many large rules are in memory at once).
     * <p>
     * This value determines how often rules are persisted to the database. Backing the tracking collections
     * with SqliteBackedLists further protects us from out of memory errors.
     */
    @Value("${ips.ruleUpload.maxBatchSize:250}")
    private int maxBatchSize;

    /**
     * The maximum number of string items to hold in memory for any collection that is
     * backed by an sqlite on-disk database
     */
    @Value("${ips.ruleimport.maxSqliteItemsInMem:50}")
    private int maxSqliteItemsInMem;

    @Autowired
    AuditService auditService;

    @Autowired
    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;

    @Autowired
    private IntrusionRuleGroupRepository intrusionRuleGroupRepository;

    @Autowired
    private IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;

    @Autowired
    private IntrusionRuleValidator intrusionRuleValidator;

    @Autowired
    private IntrusionRuleGroupUtils intrusionRuleGroupUtils;

    @Autowired
    private JobHistoryEntityRepository jobHistoryEntityRepository;

    @Override
    public boolean run(CustomRulesFileImportImmediate jobExecution, JobHistoryCustomRulesFileImport jobHistory,
                       JobExecutionContext context) throws JobExecutionException {

        // Did we complete successfully?  Assume not, as we want to be as graceful as possible as we handle files
        // here.
        boolean success = false;

        LOGGER.info("CustomRulesFileImportImmediateJob - start");

        // internal repository param as we may have access to many rule groups
        RepositoryParam<?> repositoryParam = RepositoryParam.internal();
        // Keep track of what rule groups we are removing and adding.
        Set<String> importingGroupUuids = jobExecution.getRuleGroups();
        Collection<IntrusionRuleGroup> groups =
                intrusionRuleGroupRepository.getCustomRuleGroupsByUuids(importingGroupUuids, repositoryParam);

        File jobDirectory;
        try {
            jobDirectory = RuleImportFileUtils.getOrCreateDirectoryForJob(jobExecution);
        } catch (NGFWApplicationException e) {
            LOGGER.error("unexpected error when creating or getting directory for job", e);
            throw new JobExecutionException("GENERAL.unknownError");
        }

        // we need to store whether or not the rule is associated or unassociated for each group so we can audit it
        Map<String, Pair<SqliteBackedList<String>, SqliteBackedList<String>>> groupRelationUpdates = new HashMap<>();
        for(String groupId : importingGroupUuids) {
            File associatedDb = new File(jobDirectory, groupId + "-associated.db");
            SqliteBackedList<String> added = new SqliteBackedList<>(associatedDb, true, maxSqliteItemsInMem);
            File unassociatedDb = new File(jobDirectory, groupId + "-unassociated.db");
            SqliteBackedList<String> deleted = new SqliteBackedList<>(unassociatedDb, true, maxSqliteItemsInMem);
            groupRelationUpdates.put(groupId, Pair.of(added, deleted));
        }

        SqliteBackedList<String> gidSidInFile = new SqliteBackedList<>(
                new File(jobDirectory, "gidSidInFile.db"), true, maxSqliteItemsInMem
        );

        // Setup sqlite backed audit tracking collections
        SqliteBackedList<AuditEntityChange> ruleChangeList = new SqliteBackedList<>(new File(jobDirectory,
                "changeList.db"), true, maxSqliteItemsInMem);
        SqliteBackedList<String> added = new SqliteBackedList<>(new File(jobDirectory, "added.db"), true, maxSqliteItemsInMem);
        SqliteBackedList<String> updated = new SqliteBackedList<>(new File(jobDirectory, "updated.db"), true, maxSqliteItemsInMem);
        SqliteBackedList<String> deleted = new SqliteBackedList<>(new File(jobDirectory, "deleted.db"), true, maxSqliteItemsInMem);
        SqliteBackedList<String> skipped = new SqliteBackedList<>(new File(jobDirectory, "skipped.db"), true, maxSqliteItemsInMem);
        SqliteBackedList<String> associated = new SqliteBackedList<>(new File(jobDirectory, "associated.db"), true, maxSqliteItemsInMem);
        SqliteBackedList<String> unassociated = new SqliteBackedList<>(new File(jobDirectory, "unassociated.db"), true, maxSqliteItemsInMem);

        BufferedReader reader = null;
        try {

            Map<String, IntrusionRule> rulesToCreate = new HashMap<>();
            Map<String, IntrusionRule> rulesToUpdate = new HashMap<>();
            // keeps track of the ruleID to rule meta and groups to add relationships to.
            Map<String, Pair<RuleImportMeta, Set<String>>> rulesToAddGroups = new HashMap<>();

            File stdoutFile = RuleImportFileUtils.getStdoutFileForJob(jobExecution);
            reader = new BufferedReader(new FileReader(stdoutFile));
            // keep looping until we have finished processing the file.
            String line = reader.readLine();
            while(line != null) {
                // Keep track of the rules we are looking at in this iteration.
                List<IntrusionRule> ruleBatch = new ArrayList<>();
                // Go up to batch size of lines, or until we are done processing the lines.

                while(line != null && ruleBatch.size() < maxBatchSize) {
                    // Read in an IntrusionRule
                    IntrusionRule rule = IntrusionRuleUtils.readJsonStringIntrusionRule(line, null);

                    // Check to make sure the rule is valid and does not create any collisions
                    List<MessageData> validations = intrusionRuleValidator.validateCustomRule(rule);
                    // A rule joins the batch only when validation returns no messages. The first
                    // invalid line throws and ends the whole import, so rules already persisted in
                    // earlier batches stay in the database and are still audited in the finally
                    // block.
                    if (! CollectionUtils.isNotEmpty(validations)) {
                        ruleBatch.add(rule);
                    } else {
                        // If the rule is not valid, then fail the entire import
                        throw new JobExecutionException(new ValidationException(validations));
                    }
                    line = reader.readLine();
                }
                // The existing rule meta is looked up once per batch by gid:sid. New rules are
                // added to this map below, so a gid:sid repeated later in the same batch is
                // matched against the new revision instead of being queued as a second create.
                Map<String, RuleImportMeta> gidSidMeta = intrusionRuleRepositorySnort3.getGidSidToMetaMapping(ruleBatch);

                for(IntrusionRule rule : ruleBatch) {
                    String gidSid = IntrusionRuleUtils.basicRuleName(rule.getGid(), rule.getSid());
                    gidSidInFile.add(gidSid);
                    RuleImportMeta meta = gidSidMeta.get(gidSid);
                    if(meta == null) {
                        // we don't have this rule at all. we will make it fresh
                        rulesToCreate.put(gidSid, rule);
                        // build new meta object because it doesn't exist
                        meta = new RuleImportMeta();
                        meta.setRuleRev(rule.getRevision());
                        // A new rule's meta records every importing group as new, so later group
                        // audit and cache rebuilds treat all of them as added relationships.
                        meta.getNewGroupIds().addAll(importingGroupUuids);
                        gidSidMeta.put(gidSid, meta);
                    } else if(rule.getRevision() > meta.getRuleRev()) {
                        // the file has a newer version of the rule, we will update("save") the whole rule.
                        // we need to get the UUID so we can save changes to the right place.
                        rule.setUuid(meta.getRuleID());
                        rulesToUpdate.put(gidSid, rule);
                        // we need to know which groups we are adding so the cache can be rebuilt.
                        meta.getNewGroupIds().addAll(Sets.difference(importingGroupUuids, meta.getOldGroupIds()));
                        meta.setRuleRev(rule.getRevision());
                    } else if(! meta.getAllGroupIDs().containsAll(importingGroupUuids)) {
                        // same revision, but we aren't already associated with this group
                        // we need to add new relationship
                        // we need to know which groups we are adding so the cache can be rebuilt.
                        meta.getNewGroupIds().addAll(Sets.difference(importingGroupUuids, meta.getOldGroupIds()));
                        // The map is keyed by rule ID, so a rule appearing twice before the next
                        // flush keeps a single entry holding its latest group set.
                        rulesToAddGroups.put(meta.getRuleID(), Pair.of(meta, meta.getNewGroupIds()));
                    } else {
                        // the rule revision is the same, and we are already a part of this repository and group.
                        // we skip this rule. Add to the list of things we skipped because it is same revision.
                        skipped.add(gidSid);
                    }
                }
                // Each flush empties its input map, so the next batch starts with empty create,
                // update and association maps.
                createRules(rulesToCreate.values(), importingGroupUuids, added, ruleChangeList, repositoryParam);
                // updateRules reads gidSidMeta for the UUID and group IDs, so it has to run with
                // the meta map built for this same batch.
                updateRules(rulesToUpdate.values(), gidSidMeta, updated, ruleChangeList, groupRelationUpdates, repositoryParam);
                addGroupsToRules(rulesToAddGroups, associated, groupRelationUpdates);
            }

            //If user has selected the REPLACE mode for file import, delete all rules that are not specified in the rules file
            if(jobExecution.getRuleImportMode() == RuleImportMode.REPLACE) {
                // must be custom rule group, so we know this is exactly one string
                String importingGroupUuid = importingGroupUuids.iterator().next();
                // Any gid:sid in the group that is not listed in the file is either deleted
                // outright or unlinked from this group.
                deleteMissingRules(importingGroupUuid, gidSidInFile, deleted, unassociated, ruleChangeList, repositoryParam);
            }
            success = true;
        } catch (JobExecutionException | ValidationException e) {
            throw e;
        } catch (Exception e) {
            // Wrap any unexpected error in a generic failure.
            LOGGER.error("unexpected error during job execution", e);
            throw new JobExecutionException(new MessageData("GENERAL.unknownError", new String[]{}).getMessage());
        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.error("error closing stream", e);
                }
            }

            // Group stats are rebuilt even after a failure, because earlier batches may already
            // have changed the group contents.
            try {
                // regardless of any errors we have, check if we need to rebuild group stats.
                intrusionRuleGroupUtils.updateContainedRules(groups, false, repositoryParam);
            } catch (Exception e) {
                LOGGER.error("unexpected exception while updating contained rules", e);
            }

            // no matter what we need to notify we are done
            if(success) {
                updateJobHistoryMessage("VAL.customRulesFileImportSuccess");
            } else {
                updateJobHistoryMessage("VAL.customRulesFileImportFailure");
            }

            LOGGER.info("sending garbage collection request to system");
            System.gc();
            // make a best effort to audit the action
            try {
                // Pass in jobHistory to be updated with audit lists
                handleAudit(jobExecution, jobHistory, added, updated, deleted, skipped, associated, unassociated, ruleChangeList, groupRelationUpdates, groups);
            } catch (Exception e) {
                LOGGER.error("unexpected error when handling audit", e);
            }
            // The job directory holds the sqlite files backing the tracking lists. It is removed
            // only after the audit has read them.
            try {
                RuleImportFileUtils.deleteDirectoryForJob(jobExecution);
            } catch (NGFWApplicationException e) {
                LOGGER.error("failed to delete directory for job", e);
            }
            LOGGER.info("sending garbage collection request to system");
            System.gc();
            LOGGER.info("CustomRulesFileImportImmediateJob - end");
        }
        // Returns true on every path that reaches the end. Failures are reported by the thrown
        // exception instead.
        return true;
    }

    /**
     * Persists the pending new rules linked to every importing group. It records a gid:sid in the
     * added list and an audit create entry for each rule the repository returns. The entries are
     * added in creation order.
     */
    private void createRules(Collection<IntrusionRule> toCreate, Set<String> importingGroupIDs, SqliteBackedList<String> addedRules,
                             SqliteBackedList<AuditEntityChange> ruleChangeList, RepositoryParam<?> repositoryParam) {
        if(CollectionUtils.isEmpty(toCreate)) {
            return;
        }
        Collection<IntrusionRule> created = intrusionRuleRepositorySnort3.create(toCreate, importingGroupIDs, false, repositoryParam);

        //capture rules created
        for (IntrusionRule rule : created) {
            addedRules.add(IntrusionRuleUtils.basicRuleName(rule.getGid(), rule.getSid()));

            // build the audit change right after the create, so the change order is kept.
            List<ValueAdd> valueAddList = new ArrayList<>();
            valueAddList.add(new ValueAdd("gid", rule.getGid().toString()));
            valueAddList.add(new ValueAdd("sid", rule.getSid().toString()));
            valueAddList.add(new ValueAdd("rev", rule.getRevision().toString()));
            valueAddList.add(new ValueAdd("msg", rule.getMsg()));
            valueAddList.add(new ValueAdd("ruleData", rule.getRuleData()));
            // The UUID is read from the created copy returned by the repository, since the input
            // rules have none yet.
            BaseEntityDiff diff = new EntityCreate(rule.getUuid(), rule.getKind(), rule.getName(), null, valueAddList);
            AuditEntityChange change = new AuditEntityChange(diff);
            change.setAuditEventId(rule.getUuid());
            ruleChangeList.add(change);
        }
        // Clearing the caller's map values view empties rulesToCreate itself, so created rules are
        // not created again in the next batch.
        toCreate.clear();
    }

    /**
     * Saves each pending newer-revision rule over its stored copy. The old copy is read first so
     * the audit diff can show old and new revision, ruleData and, if it changed, msg.
     */
    private void updateRules(Collection<IntrusionRule> toUpdate, Map<String, RuleImportMeta> gidSidMeta, SqliteBackedList<String> updated,
                             SqliteBackedList<AuditEntityChange> ruleChangeList, Map<String, Pair<SqliteBackedList<String>, SqliteBackedList<String>>> groupRelationUpdates, RepositoryParam<?> repositoryParam) {
        if(CollectionUtils.isEmpty(toUpdate)) {
            return;
        }
        // updated rules
        for(IntrusionRule rule : toUpdate) {
            String gidSid = IntrusionRuleUtils.basicRuleName(rule.getGid(), rule.getSid());
            RuleImportMeta meta = gidSidMeta.get(gidSid);
            rule.setUuid(meta.getRuleID());
            // first extract audit information by getting the old rule
            IntrusionRule oldRule = intrusionRuleRepositorySnort3.getObjectByUuid(rule.getUuid(), repositoryParam);
            intrusionRuleRepositorySnort3.updateOptimized(rule, meta.getAllGroupIDs(), false, repositoryParam);
            // build the audit change right after the update, so the change order is kept.
            List<ValueUpdate> updateList = new ArrayList<>();
            updateList.add(new ValueUpdate("rev", oldRule.getRevision().toString(), rule.getRevision().toString()));
            updateList.add(new ValueUpdate("ruleData", oldRule.getRuleData(), rule.getRuleData()));
            if (! oldRule.getMsg().equals(rule.getMsg())) {
                updateList.add(new ValueUpdate("msg", oldRule.getMsg(), rule.getMsg()));
            }
            BaseEntityDiff diff = new EntityUpdate(rule.getUuid(), rule.getKind(), rule.getName(), null,
                    null, updateList, null, null, null);
            AuditEntityChange change = new AuditEntityChange(diff);
            ruleChangeList.add(change);
            //capture rules updated
            updated.add(gidSid);
            // Add the rule associations to each of the groups we need to update
            for(String groupId : meta.getNewGroupIds()) {
                // Every group ID in meta comes from the importing set, and groupRelationUpdates
                // has an entry for each of those, so get does not return null.
                groupRelationUpdates.get(groupId).getFirst().add(gidSid);
            }
        }
        LOGGER.info("updated {} rules", toUpdate.size());
        // we need to clear the rules we just updated
        toUpdate.clear();
    }

    /**
     * Links rules that were skipped for content (same or older revision) to the importing groups
     * they were missing. It uses the stored rule action and records each link in the associated
     * and per-group lists.
     */
    private void addGroupsToRules(Map<String, Pair<RuleImportMeta, Set<String>>> rulesToAddGroups,
                                  SqliteBackedList<String> associatedRules,
                                  Map<String, Pair<SqliteBackedList<String>, SqliteBackedList<String>>> groupRelationUpdates) {
        if(MapUtils.isEmpty(rulesToAddGroups)) {
            return;
        }
        // build group relationships with rules.
        for(String ruleID : rulesToAddGroups.keySet()) {
            Pair<RuleImportMeta, Set<String>> pair = rulesToAddGroups.get(ruleID);
            RuleImportMeta meta = pair.getFirst();
            Set<String> groupIds = pair.getSecond();
            intrusionRuleRepositorySnort3.addRuleToGroupRelationships(ruleID, meta.getRuleAction(), groupIds);
            String gidSid = IntrusionRuleUtils.basicRuleName(meta.getGid(), meta.getSid());
            associatedRules.add(gidSid);
            for(String groupId : groupIds) {
                groupRelationUpdates.get(groupId).getFirst().add(gidSid);
            }
        }
        rulesToAddGroups.clear();
    }

    /**
     * Used by REPLACE mode. It removes from the import group every rule whose gid:sid was not in
     * the file. A rule found in no other group is deleted, with its policy overrides cleared
     * first. A rule shared with other groups only loses its link to this group.
     */
    private void deleteMissingRules(String importingGroupUuid, SqliteBackedList<String> gidSidInFile,
                                    SqliteBackedList<String> deleted, SqliteBackedList<String> unassociated,
                                    SqliteBackedList<AuditEntityChange> ruleChangeList, RepositoryParam<?> param) {
        // to delete rules, we need to be able to look at all the policies
        // so now we ask for internal repository param
        RepositoryParam<?> policyParam = RepositoryParam.internal();
        // only look at user policies, not system defined
        FilterCriteria systemDefinedCriteria = new FilterCriteria("issystemdefined", "false", FilterCriteria.Operator.EQUALS.getOperator());
        policyParam.setFilterCriterias(Collections.singletonList(systemDefinedCriteria));
        // The -1 limits ask for all policies. The result is the set of rule IDs that any user
        // policy overrides.
        Set<String> overriddenRuleIds = intrusionPolicyRepositorySnort3
                .getAll(Collections.emptyList(), -1L, -1L, policyParam)
                .getEntities()
                .stream()
                .map(IntrusionPolicy::getOverridenSignatures)
                .flatMap(m -> m.keySet().stream())
                .collect(Collectors.toSet());

        // pull the rules that are only in the group we are working with. only those rules get deleted,
        // the others just lose their relationship to this group
        Set<String> rulesWithOnlyThisGroup = new HashSet<>(intrusionRuleGroupRepository.getUniqueRulesForGroup(importingGroupUuid));

        // collect the rules that are in the group that we used for import - but not in the imported file
        Map<String, String> gidSidToId = intrusionRuleRepositorySnort3.getGidSidToUuidMappingFromUuid(
                intrusionRuleRepositorySnort3.getAllRuleUuidsByGroupUuid(importingGroupUuid));

        // gidSidInFile may be larger than memory allows, so it is streamed from its sqlite store.
        // Each entry removes a rule that the file keeps.
        Iterator<String> iterator = gidSidInFile.iterator();
        while(iterator.hasNext()) {
            gidSidToId.remove(iterator.next());
        }

        for(Map.Entry<String, String> entry : gidSidToId.entrySet()) {
            String gidSid = entry.getKey();
            String ruleId = entry.getValue();
            // This is a rule ID lookup, matching the IDs returned by getUniqueRulesForGroup.
            if(rulesWithOnlyThisGroup.contains(ruleId)) {
                // check to see if it also in the overriddenRules and if so remove the overrides
                if(overriddenRuleIds.contains(ruleId)) {
                    // must clear the overrides before we delete the rules.
                    String[] gidSidArr = Strings.split(gidSid, ':');
                    int gid = Integer.parseInt(gidSidArr[0]);
                    int sid = Integer.parseInt(gidSidArr[1]);
                    intrusionPolicyRepositorySnort3.clearRuleOverrides(ruleId, gid, sid, param);
                }
                // rule only exists in one group, delete the rule
                IntrusionRule rule = intrusionRuleRepositorySnort3.delete(ruleId, false, false, param);
                // this rule is now considered deleted.
                deleted.add(gidSid);
                List<ValueDelete> deleteList = new ArrayList<>();
                deleteList.add(new ValueDelete("gid", rule.getGid().toString()));
                deleteList.add(new ValueDelete("sid", rule.getSid().toString()));
                deleteList.add(new ValueDelete("rev", rule.getRevision().toString()));
                deleteList.add(new ValueDelete("msg", rule.getMsg()));
                deleteList.add(new ValueDelete("ruleData", rule.getRuleData()));
                BaseEntityDiff diff = new EntityDelete(rule.getUuid(), rule.getKind(), rule.getName(), deleteList, null);
                AuditEntityChange change = new AuditEntityChange(diff);
                change.setAuditEventId(rule.getUuid());
                ruleChangeList.add(change);
            } else {
                // the rule exists in multiple groups, remove this rule-group relationship
                // we keep the rule because it is used in another group
                intrusionRuleRepositorySnort3.deleteRuleGroupRelationship(ruleId, importingGroupUuid, false, param);
                unassociated.add(gidSid);
            }
        }
    }

    /**
     * Copies the tracking lists into the job history and builds one audit update per affected
     * group. It then logs a summary event carrying the per-rule changes and saves the history. It
     * runs after the import, whether the import finished or not.
     */
    private void handleAudit(CustomRulesFileImportImmediate jobExecution,
                             JobHistoryCustomRulesFileImport jobHistory,
                             SqliteBackedList<String> added,
                             SqliteBackedList<String> updated,
                             SqliteBackedList<String> deleted,
                             SqliteBackedList<String> skipped,
                             SqliteBackedList<String> associated,
                             SqliteBackedList<String> unassociated,
                             SqliteBackedList<AuditEntityChange> sqliteChangeList,
                             Map<String, Pair<SqliteBackedList<String>, SqliteBackedList<String>>> groupRelationUpdates,
                             Collection<IntrusionRuleGroup> groups) {
        // put all items into read_only mode, which will trigger flushing the collections to disk.
        // If any lists are read from after this, they should behave correctly, but more slowly as they are read from disk.
        added.enterReadOnlyMode();
        updated.enterReadOnlyMode();
        deleted.enterReadOnlyMode();
        skipped.enterReadOnlyMode();
        associated.enterReadOnlyMode();
        unassociated.enterReadOnlyMode();
        // The history lists are filled by streaming the sqlite lists, so each one is read from
        // disk once.
        Iterator<String> iterator = added.iterator();
        while (iterator.hasNext()) {
            jobHistory.getAddedRules().add(iterator.next());
        }
        iterator = updated.iterator();
        while (iterator.hasNext()) {
            jobHistory.getUpdatedRules().add(iterator.next());
        }
        iterator = deleted.iterator();
        while (iterator.hasNext()) {
            jobHistory.getDeletedRules().add(iterator.next());
        }
        iterator = skipped.iterator();
        while (iterator.hasNext()) {
            jobHistory.getSkippedRules().add(iterator.next());
        }
        iterator = associated.iterator();
        while (iterator.hasNext()) {
            jobHistory.getAssociatedRules().add(iterator.next());
        }
        iterator = unassociated.iterator();
        while (iterator.hasNext()) {
            jobHistory.getUnassociatedRules().add(iterator.next());
        }

        // every group also gains the added rules and loses the deleted and unassociated ones
        for (Pair<SqliteBackedList<String>, SqliteBackedList<String>> addedDeleted : groupRelationUpdates.values()) {
            for (String ruleName : jobHistory.getAddedRules()) {
                addedDeleted.getFirst().add(ruleName);
            }
            for (String ruleName : jobHistory.getDeletedRules()) {
                addedDeleted.getSecond().add(ruleName);
            }
            for (String ruleName : jobHistory.getUnassociatedRules()) {
                addedDeleted.getSecond().add(ruleName);
            }
            // place into read only mode
            addedDeleted.getFirst().enterReadOnlyMode();
            addedDeleted.getSecond().enterReadOnlyMode();
        }
        // For each of the groups, build a groupUpdate object and put it in the sqliteChangeList
        for (IntrusionRuleGroup group : groups) {
            // grab relevant info about what groups were affected by our import.
            Pair<SqliteBackedList<String>, SqliteBackedList<String>> addedDeleted = groupRelationUpdates.get(group.getUuid());
            // if there were no relationship changes, then we skip auditing this group.
            if(addedDeleted.getFirst().size() == 0 && addedDeleted.getSecond().size() == 0) {
                continue;
            }

            // build entity changes for each group
            List<ValueAdd> valueAddList = new ArrayList<>();
            iterator = addedDeleted.getFirst().iterator();
            while(iterator.hasNext()) {
                valueAddList.add(new ValueAdd("containedRules", iterator.next()));
            }
            List<ValueDelete> valueDeleteList = new ArrayList<>();
            iterator = addedDeleted.getSecond().iterator();
            while(iterator.hasNext()) {
                valueDeleteList.add(new ValueDelete("containedRules", iterator.next()));
            }
            EntityUpdate groupUpdate = new EntityUpdate(group.getUuid(), group.getKind(), group.getName(), null, null, null, valueAddList, valueDeleteList, null);
            AuditEntityChange groupChange = new AuditEntityChange(groupUpdate);
            // we add it to audit changes after each group iteration so that the order of the events are maintained.
            groupChange.setAuditEventId(group.getUuid());
            // Group updates are appended after all rule changes, so in the audit the rule entries
            // come before the group entries.
            sqliteChangeList.add(groupChange);
        }

        // The summary counts come from the filled history lists. For example, 3 created and 2
        // skipped rules give added=3 and skipped=2.
        AuditCustomRulesFileImportSummaryData summaryData = new AuditCustomRulesFileImportSummaryData(
                jobHistory.getAddedRules().size(), jobHistory.getUpdatedRules().size(), jobHistory.getDeletedRules().size(),
                jobHistory.getSkippedRules().size(), jobHistory.getAssociatedRules().size(), jobHistory.getUnassociatedRules().size()
        );
        AuditCustomRulesFileImportSummaryEvent event = new AuditCustomRulesFileImportSummaryEvent(jobExecution.getIpAddress(), jobExecution.getUser(),
                System.currentTimeMillis(), CustomRulesFileImportImmediateJob.class.getSimpleName(), null, null, summaryData);
        event.setSqliteBackedChanges(sqliteChangeList);
        auditService.log(event);
        // The history is saved last, after the audit log, with the lists filled above. An
        // exception before this point leaves the stored history without them.
        jobHistoryEntityRepository.update(JobHistoryCustomRulesFileImport.class, jobHistory, RepositoryParam.internal());
    }
}

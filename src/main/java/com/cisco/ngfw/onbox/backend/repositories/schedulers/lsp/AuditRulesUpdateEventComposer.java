/*
 * Converts an intrusion rule update into an audit event with one entity-change diff per affected
 * item. composeEvent stores the new LSP version and the counts on the event data. It then appends,
 * in order, a version diff, a create diff for each added rule, a delete diff for each deleted rule
 * and an update diff for each changed-rule map. Each diff is wrapped in an AuditEntityChange
 * tagged with the rule's or the version's id.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.lsp;

import com.cisco.ngfw.onbox.models.audit.AuditRulesUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditRulesUpdateData;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityCreate;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AuditRulesUpdateEventComposer {
    /**
     * Selects the create branch in convertIntrusionRuleToBaseEntityDiff, compared ignoring case.
     * Any other type string, DELETE included, takes the delete branch.
     */
    private final String CREATE = "create";
    private final String DELETE = "delete";
    /**
     * These keys of an update map identify the rule instead of describing a changed field. They
     * are read for the diff header and kept out of its value list.
     */
    private final List<String> NON_OLD_NEW_VALUE_TYPES = ImmutableList.of("uuid", "kind", "name");

    /**
     * All three collections must be non-null, since each is iterated directly; an empty one adds
     * no diffs. The counts are stored as given and are not checked against the collection sizes.
     */
    public AuditRulesUpdateEvent composeEvent(String sourceIp,
                                              String userName,
                                              String entityKind,
                                              String entityId,
                                              String entityName,
                                              Collection<IntrusionRule> addedList,
                                              Collection<Map<String, Map<String, String>>> updatedList,
                                              Collection<IntrusionRule> deletedList,
                                              long addCount, long deleteCount, long updateCount,
                                              String oldLspVersion,
                                              String newLspVersion,
                                              String versionId) {
        AuditRulesUpdateData rulesUpdateData = new AuditRulesUpdateData();
        rulesUpdateData.setLspVersion(newLspVersion);
        rulesUpdateData.setRuleCount(addCount, deleteCount, updateCount);

        AuditRulesUpdateEvent rulesUpdateEvent = new AuditRulesUpdateEvent(sourceIp, userName, entityKind, entityId, entityName, rulesUpdateData);

        final List<AuditEntityChange> entityChangesList = new ArrayList<>();
        // The version diff always comes first, so the list has one entry more than the total
        // number of rules and update maps passed in.
        entityChangesList.addAll(convertLspVersionDiffToBaseEntityDiff(versionId, oldLspVersion, newLspVersion));
        entityChangesList.addAll(convertIntrusionRuleToBaseEntityDiff(addedList, CREATE));
        entityChangesList.addAll(convertIntrusionRuleToBaseEntityDiff(deletedList, DELETE));
        entityChangesList.addAll(convertUpdateListToBaseEntityDiff(updatedList));

        rulesUpdateEvent.setEntityChanges(entityChangesList);
        return rulesUpdateEvent;
    }

    private AuditEntityChange convertBaseEntityDiffToAuditEntityChange(BaseEntityDiff diff, String id) {
        AuditEntityChange entityChanges = new AuditEntityChange(diff);
        entityChanges.setAuditEventId(id);
        return entityChanges;
    }

    /**
     * Each rule becomes one diff with five fields: gid, sid, revision, msg and ruleData. gid, sid
     * and revision must be non-null because toString is called on them, while msg and ruleData are
     * passed as they are. The rule's uuid is also used as the audit event id.
     */
    private List<AuditEntityChange> convertIntrusionRuleToBaseEntityDiff(Collection<IntrusionRule> list, String entityType) {
        Iterator<IntrusionRule> iterator = list.iterator();
        List<AuditEntityChange> entityChangesList = new ArrayList<>();
        while (iterator.hasNext()) {
            IntrusionRule rule = iterator.next();
            BaseEntityDiff diff;
            if (CREATE.equalsIgnoreCase(entityType)) {
                List<ValueAdd> entityList = new ArrayList<>();
                entityList.add(new ValueAdd("gid", rule.getGid().toString()));
                entityList.add(new ValueAdd("sid", rule.getSid().toString()));
                entityList.add(new ValueAdd("rev", rule.getRevision().toString()));
                entityList.add(new ValueAdd("msg", rule.getMsg()));
                entityList.add(new ValueAdd("ruleData", rule.getRuleData()));

                diff = new EntityCreate(rule.getUuid(), rule.getKind(), rule.getName(), null, entityList);
            } else {
                List<ValueDelete> entityList = new ArrayList<>();
                entityList.add(new ValueDelete("gid", rule.getGid().toString()));
                entityList.add(new ValueDelete("sid", rule.getSid().toString()));
                entityList.add(new ValueDelete("rev", rule.getRevision().toString()));
                entityList.add(new ValueDelete("msg", rule.getMsg()));
                entityList.add(new ValueDelete("ruleData", rule.getRuleData()));

                diff = new EntityDelete(rule.getUuid(), rule.getKind(), rule.getName(), entityList, null);
            }
            entityChangesList.add(convertBaseEntityDiffToAuditEntityChange(diff, rule.getUuid()));
        }

        return entityChangesList;
    }

    /**
     * Each map is keyed by field name, and each value is a map holding oldValue and newValue
     * strings. For example, {uuid:{newValue:u1}, kind:{newValue:intrusionrule}, name:{newValue:r},
     * msg:{oldValue:a, newValue:b}} gives one update diff for u1 with a single msg change from a
     * to b.
     */
    private List<AuditEntityChange> convertUpdateListToBaseEntityDiff(Collection<Map<String, Map<String, String>>> updatedList) {
        List<AuditEntityChange> entityChangesList = new ArrayList<>();
        Iterator updatedListIterator = updatedList.iterator();
        while(updatedListIterator.hasNext()) {
            Map<String, Map<String, String>> entity  = (Map<String, Map<String, String>>) updatedListIterator.next();
            List<ValueUpdate> entityList = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> entry : entity.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (!NON_OLD_NEW_VALUE_TYPES.contains(key)) {
                    Map<String, String> oldNewValues = (Map<String, String>) value;
                    // If oldValue or newValue is missing, String.valueOf turns it into the text
                    // null instead of failing.
                    entityList.add(new ValueUpdate(key, String.valueOf(oldNewValues.get("oldValue")), String.valueOf(oldNewValues.get("newValue"))));
                }
            }
            // The uuid, kind and name entries must each be present with a newValue. A missing
            // entry throws NullPointerException.
            BaseEntityDiff diff = new EntityUpdate(entity.get("uuid").get("newValue"), entity.get("kind").get("newValue"), entity.get("name").get("newValue"),
                    null, null, entityList, null, null, null);
            entityChangesList.add(convertBaseEntityDiffToAuditEntityChange(diff, entity.get("uuid").get("newValue")));
        }

        return entityChangesList;
    }

    /**
     * The version change is recorded as an update of a single version field, under the given
     * version id, with kind intrusionrule and name LSP Version.
     */
    private List<AuditEntityChange> convertLspVersionDiffToBaseEntityDiff(String entityId, String oldLspVersion, String newLspVersion) {
        List<AuditEntityChange> entityChangeList = new ArrayList<>();
        List<ValueUpdate> entityList = new ArrayList<>();
        entityList.add(new ValueUpdate("version", oldLspVersion, newLspVersion));
        BaseEntityDiff diff = new EntityUpdate(/* uuid */entityId, /* kind */"intrusionrule", /* name */"LSP Version", null, null, entityList, null, null, null);
        entityChangeList.add(convertBaseEntityDiffToAuditEntityChange(diff, entityId));
        return entityChangeList;
    }

}

/*
 * Validates create, update and delete requests for intrusion rule groups, and only when Snort 3 is
 * enabled; otherwise each of these actions yields a single RuleGroupSnort2NotAllowed message.
 * Create and update first run their own check, then share createUpdateCommonValidation for name
 * uniqueness and fields a group may not set. Delete reads the request attributes cascadeDelete and
 * disableInAllPolicies to decide whether orphan rules and policies that enable the group block the
 * request. Problems are collected as MessageData lists rather than thrown. A static helper checks
 * getAll filter criteria against a fixed map of field names to allowed operators.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleGroupValidator
    extends ConfigEntityValidator<IntrusionRuleGroup>
{
    private final CommonRules commonRules;
    /**
     * Every validate method consults this first; its Snort 3 flag decides whether any other check
     * runs.
     */
    private final SnortRepository snortRepository;
    /**
     * Supplies the name lookup for duplicate checks and, on delete, both the rules unique to a
     * group and the policies that enable it.
     */
    private final IntrusionRuleGroupRepository intrusionRuleGroupRepository;
    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private final IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;

    @Autowired
    public IntrusionRuleGroupValidator(CommonRules commonRules,
                                       IntrusionRuleGroupRepository intrusionRuleGroupRepository,
                                       IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3,
                                       IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                       SnortRepository snortRepository)
    {
        this.commonRules = commonRules;
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
        this.snortRepository = snortRepository;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IntrusionRuleGroup entity, ValidationContext context)
        throws ValidationException
    {
        List<MessageData> msgs = new ArrayList<>();
        if (snortRepository.isSnort3Enabled()) {
            // A null result means the update targets a group that is not stored, which is reported
            // as an invalid uuid.
            IntrusionRuleGroup entityInDb = context.getObjectByUuidFromDb(IntrusionRuleGroup.class, entity.getUuid(), context.getParam());
            if (entityInDb == null) {
                // The uuid is HTML4-escaped before it is placed into the message arguments.
                String escapedUuid = StringEscapeUtils.escapeHtml4(entity.getUuid());
                msgs.add(new MessageData("VAL.invalidUuid", new String[]{escapedUuid}));
            }
            // The common checks still run after an unknown uuid, so every problem is reported in
            // one response.
            msgs.addAll(createUpdateCommonValidation(action, entity, context));
        } else {
            msgs.add(new MessageData("VAL.RuleGroupSnort2NotAllowed", new String[]{}));
        }
        return msgs;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, IntrusionRuleGroup entity, ValidationContext context)
    {
        List<MessageData> msgs = new ArrayList<>();
        if (snortRepository.isSnort3Enabled()) {
            // A uuid supplied by the client is rejected on create unless the request comes from
            // config import/export.
            if (entity.getUuid() != null &&
                !context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
                msgs.add(new MessageData("VAL.RuleGroupCustomIDNotAllowed", new String[]{}));
            }
            msgs.addAll(createUpdateCommonValidation(action, entity, context));
        } else {
            msgs.add(new MessageData("VAL.RuleGroupSnort2NotAllowed", new String[]{}));
        }
        return msgs;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, IntrusionRuleGroup entity, ValidationContext context)
    {
        List<MessageData> msgs = new ArrayList<>();
        if (snortRepository.isSnort3Enabled()) {
            // Boolean.parseBoolean gives false for a missing (null) attribute and for any text
            // other than "true" in any letter case, so both options are off by default.
            boolean cascadeDelete = Boolean.parseBoolean((String) context.getParam().getRequestAttributes().get("cascadeDelete"));
            boolean forceDelete = Boolean.parseBoolean((String) context.getParam().getRequestAttributes().get("disableInAllPolicies"));
            // These are rules that belong only to this group. For example, a group holding two
            // such rules, deleted without cascadeDelete, gets one OrphanRuleExist message listing
            // both uuids.
            List<String> intrusionRuleUuidList = intrusionRuleGroupRepository.getUniqueRulesForGroup(entity.getUuid());
            if (!cascadeDelete) {
                if (CollectionUtils.isNotEmpty(intrusionRuleUuidList)) {
                    MessageData messageData = new MessageData("VAL.OrphanRuleExist", new String[]{});
                    messageData.setExpressionVariables(new String[]{entity.getName(), intrusionRuleUuidList.toString()});
                    msgs.add(messageData);
                }
            } else {
                // With cascadeDelete, orphan rules are allowed unless a custom policy overrides
                // them. The helper returns null when there are none, hence the emptiness guard.
                List<MessageData> messageDatas = validateContainedOrphanRuleCanBeDeleted(intrusionRuleUuidList, entity.getName());
                if (CollectionUtils.isNotEmpty(messageDatas)) {
                    msgs.addAll(messageDatas);
                }
            }
            // This check runs independently of the cascade branch. With cascadeDelete=true and
            // disableInAllPolicies absent, both the override messages and the
            // enabled-under-policies message can be returned together.
            if (!forceDelete) {
                List<String> intrusionPolicyUuidList = intrusionRuleGroupRepository.getPolicyUuidsWithGroupEnabled(entity.getUuid());
                if (CollectionUtils.isNotEmpty(intrusionPolicyUuidList)) {
                    MessageData messageData = new MessageData("VAL.RuleGroupEnabledUnderPolicies", new String[]{});
                    messageData.setExpressionVariables(new String[]{entity.getName(), intrusionPolicyUuidList.toString()});
                    msgs.add(messageData);
                }
            }
        } else {
            msgs.add(new MessageData("VAL.RuleGroupSnort2NotAllowed", new String[]{}));
        }
        return msgs;
    }

    @Override
    protected List<MessageData> validateDependentChange(IntrusionRuleGroup entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context)
    {
        // Produces no messages for dependent changes; it returns null, not an empty list.
        return null;
    }

    // Common validations for create and update
    protected List<MessageData> createUpdateCommonValidation(ActionType action, IntrusionRuleGroup entity, ValidationContext context)
    {
        List<MessageData> msgs = new ArrayList<>();
        // Upgrade import/export requests skip every check below, so the method returns an empty
        // list for them.
        if (!context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
            IntrusionRuleGroup ruleGroup = intrusionRuleGroupRepository.getObjectByName(entity.getName(), RepositoryParam.internal());
            if (ruleGroup != null) {
                // Any name match is a duplicate on create. On edit, a match counts only when it
                // belongs to a different uuid, so a group saved under its own unchanged name
                // passes.
                if (action == ActionType.CREATE ||
                    (action == ActionType.EDIT && !entity.getUuid().equals(ruleGroup.getUuid()))) {
                    msgs.add(new MessageData("VAL.duplicateName", new String[]{entity.getName()}));
                }
            }
            // Child groups and both security levels must be left unset. Each failure adds its own
            // message, so several can be reported at once.
            if (CollectionUtils.isNotEmpty(entity.getChildGroups())) {
                msgs.add(new MessageData("VAL.RuleGroupChildNotAllowed", new String[]{}));
            }
            if (entity.getDefaultSecurityLevel() != null) {
                msgs.add(new MessageData("VAL.RuleGroupDefaultSecurityLevelNotAllowed", new String[]{}));
            }
            if (entity.getOverrideSecurityLevel() != null) {
                msgs.add(new MessageData("VAL.RuleGroupOverrideSecurityLevelNotAllowed", new String[]{}));
            }
        }
        return msgs;
    }

    /***************************************** Filter Validations for getAll *********************************************/
    private static final ImmutableMap<String, Pair<ImmutableSet<FilterCriteria.Operator>,Class>> GET_RULE_GROUP_SUPPORTED_FILTER_COMBINATIONS
            = ImmutableMap.<String, Pair<ImmutableSet<FilterCriteria.Operator>,Class>>builder()
            .put("issystemdefined", Snort3ValidatorUtils.BOOLEAN_COMBINATIONS)
            .put("fts", Snort3ValidatorUtils.FTS_COMBINATIONS)
            .put("name", Snort3ValidatorUtils.NAME_COMBINATIONS)
            .put("uuid", Snort3ValidatorUtils.STRING_COMBINATIONS_NO_SIMILAR)
            .build();

    /**
     * Accepts filters only on issystemdefined, fts, name and uuid, each restricted to the operator
     * set and value class paired with it in the map above.
     */
    public static void validateGetRuleGroupFilters(List<FilterCriteria> filterCriteriaList) throws NGFWApplicationException
    {
        // Validation runs on the list returned by transformCommaSepFilterCriteria, not on the raw
        // criteria.
        List<FilterCriteria> filterCriterias = IntrusionPolicyUtils.transformCommaSepFilterCriteria(filterCriteriaList);
        // Problems surface here as a thrown NGFWApplicationException, unlike the instance methods,
        // which return messages.
        Snort3ValidatorUtils.validateFilterCriteria(filterCriterias, GET_RULE_GROUP_SUPPORTED_FILTER_COMBINATIONS);
    }

    private List<MessageData> validateContainedOrphanRuleCanBeDeleted(List<String> ruleUuids, String ruleGroupName)
    {
        // The same param is used both to fetch policies and to resolve rule names, so both lookups
        // share its filter.
        RepositoryParam param = IntrusionPolicyUtils.getIsSystemDefinedFalseRepoParam();
        Collection<IntrusionPolicy> customPoliciesCollection = intrusionPolicyRepositorySnort3.getAll(param).getEntities();
        List<MessageData> msgRuleCanBeDeleted = new ArrayList<>();
        // For each policy, the group's orphan rule uuids that are keys of its overridden-signature
        // map are collected, and a policy with any such match gets one message naming those rules
        // and the policy.
        customPoliciesCollection.forEach(intrusionPolicy -> {
            List<String> overriddenRuleUuidList = new ArrayList<>();
            for (String uuid : ruleUuids) {
                if (intrusionPolicy.getOverridenSignatures().containsKey(uuid)) {
                    overriddenRuleUuidList.add(uuid);
                }
            }
            if (CollectionUtils.isNotEmpty(overriddenRuleUuidList)) {
                // Uuids are turned into rule names only for policies with a match, which avoids a
                // lookup per policy when nothing is overridden.
                List<String> intrusionRuleNames = intrusionRuleRepositorySnort3.getObjectsByUuids(overriddenRuleUuidList, param)
                        .stream()
                        .map(IntrusionRule::getName)
                        .collect(Collectors.toList());
                MessageData msg1 = new MessageData("VAL.RuleAreOverriddenUnderPolicy", new String[]{});
                msg1.setExpressionVariables(new String[]{intrusionRuleNames.toString(), intrusionPolicy.getName()});
                msgRuleCanBeDeleted.add(msg1);
            }
        });
        // A header message naming the group is placed before the per-policy messages. For example,
        // two policies overriding orphan rules produce three messages: the header, then one for
        // each policy.
        if (CollectionUtils.isNotEmpty(msgRuleCanBeDeleted)) {
            List<MessageData> returnedMsg = new ArrayList<>();
            MessageData msg = new MessageData("VAL.RuleGroupHasOrphanRuleHasOverride", new String[]{});
            msg.setExpressionVariables(new String[]{ruleGroupName});
            returnedMsg.add(msg);
            returnedMsg.addAll(msgRuleCanBeDeleted);
            return returnedMsg;
        }
        // Null signals that no override blocks the cascade; validateDelete checks for this before
        // adding the result.
        return null;
    }
}

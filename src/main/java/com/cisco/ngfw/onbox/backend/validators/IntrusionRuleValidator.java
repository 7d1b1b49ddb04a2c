/*
 * Checks intrusion rules before create, update and delete, validates custom-rule fields and group
 * references, compares two rule inputs for consistency, and checks the query filters used to list
 * rules. When Snort 3 is off, create and update only require a uuid. When Snort 3 is on, they add
 * no messages. Delete is refused unless Snort 3 is on; it then rejects system-defined rules and
 * rules that any non-system-defined policy overrides. The custom-rule checks are layered:
 * validateCustomRule, then validateCustomRuleAndGroups, then the create or update entry point.
 * Each layer appends to the list returned by the layer below.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.security.util.FieldUtils;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleValidator extends ConfigEntityValidator<IntrusionRule> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleValidator.class);
    /**
     * Custom rules must use this gid. A null gid is quietly set to it instead of being reported.
     */
    private static final int ALLOWED_GID = 1;
    /**
     * Lowest sid a custom rule may carry. A null sid or anything below it, such as 999999, is
     * reported.
     */
    private static final int MIN_SID = 1000000;
    /**
     * Matched with List.contains, so the case must match: "alert" passes and "Alert" fails.
     */
    private static final List<String> ALLOWED_ACTIONS = ImmutableList.of("alert", "drop");
    /**
     * Names of declared IntrusionRule fields that validateInputConsistency reads reflectively and
     * casts to Integer. A renamed field silently drops out of the comparison.
     */
    private static final List<String> INTRUSION_RULE_NUMERIC_FIELDS = ImmutableList.of("sid", "gid", "revision");
    /**
     * Same as above for fields cast to String.
     */
    private static final List<String> INTRUSION_RULE_STRING_FIELDS = ImmutableList.of("msg", "action");
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private final IntrusionPolicyUtils intrusionPolicyUtils;
    private final IntrusionRuleGroupRepository intrusionRuleGroupRepository;
    private final SnortRepository snortRepository;

    @Autowired
    public IntrusionRuleValidator(ConfigurationEntityRepository configurationEntityRepository,
                                  IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                  IntrusionPolicyUtils intrusionPolicyUtils,
                                  IntrusionRuleGroupRepository intrusionRuleGroupRepository,
                                  SnortRepository snortRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionPolicyUtils = intrusionPolicyUtils;
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        this.snortRepository = snortRepository;
    }

    /**
     * In Snort 3 mode this returns an empty list. In Snort 2 mode only a missing uuid is reported.
     */
    @Override
    public List<MessageData> validateCreate(ActionType action, IntrusionRule entity, ValidationContext context) {
        List<MessageData> messageData = new ArrayList<>();
        if (!snortRepository.isSnort3Enabled()) {
            checkNullUuid(entity, messageData);
        }
        return messageData;
    }

    /**
     * Mirrors validateCreate: only the uuid is checked, and only in Snort 2 mode.
     */
    @Override
    public List<MessageData> validateUpdate(ActionType action, IntrusionRule entity, ValidationContext context) {
        List<MessageData> messageData = new ArrayList<>();
        if (!snortRepository.isSnort3Enabled()) {
            checkNullUuid(entity, messageData);
        }
        return messageData;
    }

    @Override
    public List<MessageData> validateDelete(ActionType action, IntrusionRule entity, ValidationContext context) {
        // Snort 2 callers get an exception here rather than a message list.
        if (!snortRepository.isSnort3Enabled()) { // Not supported in Snort2
            throw new UnsupportedOperationException();
        }
        List<MessageData> messageData = new ArrayList<>();
        checkNullUuid(entity, messageData);
        //If rule is not system defined
        if (!entity.getIsSystemDefined()) {
            List<MessageData> tmp = validateRuleCanBeDeleted(entity);
            if (CollectionUtils.isNotEmpty(tmp)) {
                messageData.addAll(tmp);
            }
        } else {
            messageData.add(new MessageData("VAL.sysDefinedRuleCantChange", new String[0]));
        }
        return messageData;
    }

    @Override
    public List<MessageData> validateDependentChange(IntrusionRule entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // No dependent-change checks are made, and null is returned instead of a list.
        return null;
    }

    /**
     * A null or empty uuid adds VAL.invalidUuid to the caller's list. The same list is returned,
     * and callers here ignore the return value.
     */
    private List<MessageData> checkNullUuid(IntrusionRule rule, List<MessageData> messageData) {
        if (StringUtils.isEmpty(rule.getUuid())) {
            LOGGER.error("Attempting to create a rule without a uuid" + rule.getMsg());
            MessageData msg = new MessageData("VAL.invalidUuid", new String[]{"UUID-REQUIRED"});
            messageData.add(msg);
        }
        return messageData;
    }

    /**
     * Runs the field and group checks, then rejects the rule if any rule with the same name is
     * found through an internal repository lookup.
     */
    public List<MessageData> validateCustomRulesCreate(IntrusionRule rule) {
        List<MessageData> messageData = validateCustomRuleAndGroups(rule);
        IntrusionRule existingRule =
                configurationEntityRepository.getObjectByName(IntrusionRule.class, rule.getName(), RepositoryParam.internal());
        if (existingRule != null) {
            messageData.add(new MessageData("VAL.RuleNameMustUnique", new String[]{rule.getName()}));
        }
        return messageData;
    }

    /**
     * The revision must grow when the rule data changed. For example, oldRevision 3 with a new
     * revision of 3 and changed data is reported, while 4 passes. A null revision skips this
     * check, but validateCustomRule has already reported it.
     */
    public List<MessageData> validateCustomRulesUpdate(IntrusionRule newRule, int oldRevision, boolean isRuleDataSame) {
        List<MessageData> messageData = validateCustomRuleAndGroups(newRule);
        if (newRule.getRevision() != null && oldRevision >= newRule.getRevision() && !isRuleDataSame) {
            messageData.add(new MessageData("VAL.ruleRevisionMustBeLarger", new String[0]));
        }
        return messageData;
    }

    /**
     * Adds group checks on top of validateCustomRule. An empty or null group set is reported, and
     * so are entries that match no custom rule group.
     */
    private List<MessageData> validateCustomRuleAndGroups(IntrusionRule rule) {
        List<MessageData> messageData = new ArrayList<>(validateCustomRule(rule));
        Set<String> ruleGroupNames = rule.getGroupNames();
        if (CollectionUtils.isEmpty(ruleGroupNames)) {
            messageData.add(new MessageData("VAL.NeedAtLeastOneRuleGroup", new String[0]));
        } else {
            StringBuilder invalidRuleGroupSB = new StringBuilder();
            // One-element array holding the separator: empty before the first bad entry, then a
            // comma.
            String[] prefix = new String[]{""};
            // Holds the uuids of the groups the repository returns. The entries of getGroupNames
            // are compared against these uuids below.
            List<String> ruleGroupActualNameList =
                    intrusionRuleGroupRepository.getCustomRuleGroupsByNames(ruleGroupNames,
                                    RepositoryParam.internal()).stream()
                            .map(IdEntity::getUuid)
                            .collect(Collectors.toList());
            // The scan runs only when the counts differ. For example, the set {a,b} with one group
            // returned whose uuid is a yields "b". When the counts are equal, nothing is reported.
            if (ruleGroupActualNameList.size() != ruleGroupNames.size()) {
                for (String s : ruleGroupNames) {
                    if (!ruleGroupActualNameList.contains(s)) {
                        LOGGER.error("could not find rule group with ID provided");
                        invalidRuleGroupSB.append(prefix[0]);
                        invalidRuleGroupSB.append(s);
                        prefix[0] = ",";
                    }
                }
            }
            if (StringUtils.isNotEmpty(invalidRuleGroupSB.toString())) {
                messageData.add(new MessageData("VAL.InvalidRuleGroupName", new String[]{invalidRuleGroupSB.toString()}));
            }
        }
        return messageData;
    }

    /**
     * Collects every failing field instead of stopping at the first. It also mutates the rule by
     * filling in a missing gid, so callers see gid 1 afterwards.
     */
    public List<MessageData> validateCustomRule(IntrusionRule rule) {
        List<MessageData> messages = new ArrayList<>();
        if (rule.getGid() == null) {
            rule.setGid(ALLOWED_GID);
        } else if (rule.getGid() != ALLOWED_GID) {
            messages.add(new MessageData("VAL.CustomRuleGidInvalidValue", new String[]{String.valueOf(ALLOWED_GID)}));
        }

        if (rule.getSid() == null || rule.getSid() < MIN_SID) {
            MessageData msg = new MessageData("VAL.CustomRuleMinSidValue", new String[0]);
            // The minimum goes into the expression variables, while the argument array stays
            // empty.
            msg.setExpressionVariables(new String[]{String.valueOf(MIN_SID)});
            messages.add(msg);
        }

        if (rule.getRevision() == null || rule.getRevision() < 1) {
            messages.add(new MessageData("VAL.RuleMustHaveValidRevision", new String[0]));
        }

        if (StringUtils.isEmpty(rule.getMsg())) {
            messages.add(new MessageData("VAL.RuleMsgEmpty", new String[]{rule.getName()}));
        }

        // A null action fails too, and the null is passed on as the first expression variable.
        if (rule.getAction() == null || !ALLOWED_ACTIONS.contains(rule.getAction())) {
            MessageData msg = new MessageData("VAL.NoValidAction", new String[0]);
            msg.setExpressionVariables(new String[]{rule.getAction(), rule.getName()});
            messages.add(msg);
        }

        // The class type is checked only when the rule sets one and the set of class types in the
        // LSP is non-empty. An empty or null set accepts any class type.
        Set<String> lspClasses = intrusionPolicyUtils.getRuleClassTypesInLsp();
        if (rule.getClassType() != null &&
                CollectionUtils.isNotEmpty(lspClasses) &&
                !lspClasses.contains(rule.getClassType())) {
            MessageData msg = new MessageData("VAL.InvalidClassType", new String[0]);
            // The class types are fetched again to list the accepted choices in the message.
            String options = String.join(", ", intrusionPolicyUtils.getRuleClassTypesInLsp());
            msg.setExpressionVariables(new String[]{rule.getName(), options});
            messages.add(msg);
        }

        return messages;
    }

    /**
     * Compares selected fields of the input against the rule data, reading inputObject's own
     * declared fields reflectively; inherited fields are not visited. It returns one message
     * naming every mismatched field, or null when all match. Java does not specify the order of
     * getDeclaredFields, so the order of names in the message can vary.
     */
    public MessageData validateInputConsistency(IntrusionRule inputObject, IntrusionRule ruleDataInput) {
        List<String> inconsistentField = new ArrayList<>();
        Field[] fields = inputObject.getClass().getDeclaredFields();
        for (Field f : fields) {
            String fieldName = f.getName();
            try {
                if (INTRUSION_RULE_STRING_FIELDS.contains(fieldName)) {
                    String value = (String) FieldUtils.getFieldValue(inputObject, fieldName);
                    String ruleDataValue = (String) FieldUtils.getFieldValue(ruleDataInput, fieldName);
                    // An empty or null string in the input is treated as unset and never compared.
                    if (StringUtils.isNotEmpty(value)) {
                        if (!StringUtils.equals(value, ruleDataValue)) {
                            inconsistentField.add(fieldName);
                        }
                    }
                } else if (INTRUSION_RULE_NUMERIC_FIELDS.contains(fieldName)) {
                    Integer value = (Integer) FieldUtils.getFieldValue(inputObject, fieldName);
                    Integer ruleDataValue = (Integer) FieldUtils.getFieldValue(ruleDataInput, fieldName);
                    // A numeric input that is null, 0 or negative is skipped. For example, sid
                    // 1000001 against 1000002 lists "sid", while revision 0 is ignored.
                    if (value != null && value > 0) {
                        // If the rule data has null for a numeric field that the input sets,
                        // the field is reported as inconsistent.
                        if (ruleDataValue == null || value.intValue() != ruleDataValue.intValue()) {
                            inconsistentField.add(fieldName);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                // An unreadable field is skipped, not reported as inconsistent.
                LOGGER.info("Field" + fieldName + " is null or not accessible, skip the validation for this field.");
            }
        }
        if (CollectionUtils.isNotEmpty(inconsistentField)) {
            // List.toString renders the names as, for example, "[sid, msg]".
            return new MessageData("VAL.InputInconsistent", new String[]{inconsistentField.toString()});
        }
        return null;
    }

    /**
     * Scans every non-system-defined Snort 3 policy for an override entry keyed by this rule's
     * uuid.
     */
    private List<MessageData> validateRuleCanBeDeleted(@NotNull IntrusionRule rule) {
        List<MessageData> messageData = new ArrayList<>();
        RepositoryParam param = IntrusionPolicyUtils.getIsSystemDefinedFalseRepoParam();
        Collection<IntrusionPolicy> policies = intrusionPolicyRepositorySnort3.getAll(param).getEntities();
        List<String> overriddenPolicies = new ArrayList<>();
        for (IntrusionPolicy policy : policies) {
            if (policy.getOverridenSignatures().containsKey(rule.getUuid())) {
                overriddenPolicies.add(policy.getName());
            }
        }
        if (CollectionUtils.isNotEmpty(overriddenPolicies)) {
            // Joins the matching policy names with commas and no spaces: policies P1 and P2 give
            // "P1,P2".
            StringBuilder sb = new StringBuilder();
            String prefix = "";
            for (String s : overriddenPolicies) {
                sb.append(prefix);
                prefix = ",";
                sb.append(s);
            }
            MessageData msg = new MessageData("VAL.CannotDeleteOverriddenRule", new String[0]);
            msg.setExpressionVariables(new String[]{rule.getUuid(), sb.toString()});
            messageData.add(msg);
        }
        return messageData;
    }

    /**
     * Keys are lowercase because validateFilterCriteria lowercases each criterion key before
     * lookup. gid and sid are typed as String, so their values are never parsed as numbers, and
     * only EQUALS and NOTEQUALS are allowed on them.
     */
    private static final ImmutableMap<String, Pair<ImmutableSet<FilterCriteria.Operator>, Class>> GET_RULE_SUPPORTED_FILTER_COMBINATIONS =
            ImmutableMap.<String, Pair<ImmutableSet<FilterCriteria.Operator>, Class>>builder()
                    .put("issystemdefined", Snort3ValidatorUtils.BOOLEAN_COMBINATIONS)
                    .put("fts", Snort3ValidatorUtils.FTS_COMBINATIONS)
                    .put("gid", Snort3ValidatorUtils.STRING_COMBINATIONS_NO_SIMILAR)
                    .put("sid", Snort3ValidatorUtils.STRING_COMBINATIONS_NO_SIMILAR)
                    .put("uuid", Snort3ValidatorUtils.STRING_COMBINATIONS_NO_SIMILAR)
                    .put("intrusionrulegroup", Snort3ValidatorUtils.STRING_COMBINATIONS_NO_SIMILAR)
                    .build();

    /**
     * Throws on the first criterion with an unknown key, a disallowed operator or a bad value.
     * Comma-separated criteria are rewritten by transformCommaSepFilterCriteria first, so the
     * table is applied to the rewritten list.
     */
    public static void validateGetRuleFilters(List<FilterCriteria> filterCriteriaList)
            throws NGFWApplicationException {
        List<FilterCriteria> filterCriterias = IntrusionPolicyUtils.transformCommaSepFilterCriteria(filterCriteriaList);
        Snort3ValidatorUtils.validateFilterCriteria(filterCriterias, GET_RULE_SUPPORTED_FILTER_COMBINATIONS);
    }
}

/*
 * Records an audit event for intrusion-policy rule and rule-group override changes, built from the
 * arguments of the intercepted updateRules, updateRule and updateRuleGroup calls. execute
 * dispatches on the method name and checks parameter types, then the log methods cast the
 * positional arguments and load the policy by UUID, raising a validation error if it is absent.
 * For each rule or group, the state currently stored (override, else default) is paired with the
 * requested state as a ValueUpdate, and these are grouped into one MapUpdate per kind. The
 * MapUpdates are wrapped in a single EntityUpdate diff and logged through the context's events
 * service with the caller's IP address and user name.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.utils.SRUUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.MapUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuditEntityUpdateIntrusionPolicyAdvice extends AuditAdvice {
    /**
     * Attribute label on each rule-state ValueUpdate; SEC_LEVEL plays the same role for rule-group
     * security levels.
     */
    private static final String RULE_STATE_NAME = "State";
    private static final String SEC_LEVEL = "Security Level";

    /**
     * Batch size for the Snort 3 rule-state lookup, read from the updateRules.maxBatchSize
     * property; Guava's Iterators.partition rejects values below 1 with IllegalArgumentException.
     */
    @Value("${updateRules.maxBatchSize}")
    private int maxBatchSize;

    /**
     * Reads single rules one call at a time when Snort 3 is not enabled.
     */
    @Autowired
    @Qualifier("intrusionPolicyServiceSnort2")
    private IntrusionPolicyService intrusionPolicyServiceSnort2;
    /**
     * Used by getGroupUpdate for every rule-group lookup, whether or not Snort 3 is enabled.
     */
    @Autowired
    @Qualifier("intrusionPolicyServiceSnort3")
    private IntrusionPolicyService intrusionPolicyServiceSnort3;

    /**
     * Loads the policy being updated by UUID in getUpdatedPolicy.
     */
    @Autowired
    private SRUUtils sruUtils;

    /**
     * Answers the batched UUID-to-rule lookups on the Snort 3 path of getRuleUpdate.
     */
    @Autowired
    private IntrusionPolicyRepositorySnort3 ipsRepoSnort3;

    /**
     * Its isSnort3Enabled flag picks which rule lookup path getRuleUpdate takes.
     */
    @Autowired
    SnortRepository snortRepository;
    
    /**
     * Passes AdviceExecutionOrder.BEFORE to the base advice; stored states read in getRuleUpdate
     * and getGroupUpdate are set against the requested states taken from the arguments.
     */
    public AuditEntityUpdateIntrusionPolicyAdvice() {
        super(AdviceExecutionOrder.BEFORE);
    }

    /**
     * A name listed here but lacking a case in execute would still match, then fall through the
     * switch and log nothing.
     */
    private static final List<String> METHODS_TO_INTERCEPT = ImmutableList.of(
            "updateRules", "updateRule", "updateRuleGroup");

    @Override
    public boolean matches(AuditAdviceContext context) {
        // Matching uses the method name alone; parameter types are checked later in execute.
        return METHODS_TO_INTERCEPT.contains(context.getMethodName());
    }

    @Override
    protected void execute(AuditAdviceContext auditAdviceContext) throws NGFWApplicationException {

        MethodSignature signature = auditAdviceContext.getSignature();
        Object[] arguments = auditAdviceContext.getArguments();

        // The Class arrays give the expected parameter order, and the log methods cast arguments
        // by the same positions, so both must change together.
        switch (auditAdviceContext.getMethodName()) {
            case "updateRules":
                checkMethodParamTypes(signature, new Class[]{IntrusionPolicyRuleUpdate.class, ServiceParam.class});
                logUpdateRulesEvent(auditAdviceContext, arguments[0], arguments[1]);
            break;
            case "updateRule":
                checkMethodParamTypes(signature, new Class[]{String.class, IntrusionRule.class, ServiceParam.class});
                logUpdateRuleEvent(auditAdviceContext, arguments[0], arguments[1], arguments[2]);
            break;
            case "updateRuleGroup":
                checkMethodParamTypes(signature, new Class[]{String.class, IntrusionRuleGroup.class, ServiceParam.class});
                logUpdateRuleGroupEvent(auditAdviceContext, arguments[0], arguments[1], arguments[2]);
            break;
        }
    }

    /**
     * Both the rule configs and the rule-group configs of one IntrusionPolicyRuleUpdate go into a
     * single event.
     */
    private void logUpdateRulesEvent(AuditAdviceContext auditAdviceContext, Object... args) throws NGFWApplicationException {
        IntrusionPolicyRuleUpdate intrusionPolicyRuleUpdate = (IntrusionPolicyRuleUpdate) args[0];
        ServiceParam param = (ServiceParam) args[1];

        IntrusionPolicy updatedPolicy = getUpdatedPolicy(intrusionPolicyRuleUpdate.getUuid(), param);
        logRulesEvent(updatedPolicy, intrusionPolicyRuleUpdate.getRuleConfigs(), intrusionPolicyRuleUpdate.getRuleGroupConfigs(), param, auditAdviceContext);
    }

    /**
     * Wraps the rule in a one-element IntrusionRuleConfig list to reuse getRuleUpdate; the
     * requested state is the rule's override state, so a null one fails there with
     * VAL.IntrusionRuleOverrideStateCannotBeNull.
     */
    private void logUpdateRuleEvent(AuditAdviceContext auditAdviceContext, Object... args) throws NGFWApplicationException {
        String policyUuid =  (String) args[0];
        IntrusionRule intrusionRule =  (IntrusionRule) args[1];
        ServiceParam param = (ServiceParam) args[2];

        IntrusionPolicy updatedPolicy = getUpdatedPolicy(policyUuid, param);
        logRuleEvent(updatedPolicy, Collections.singletonList(new IntrusionRuleConfig(
                        intrusionRule.getUuid(),
                        intrusionRule.getOverrideState(),
                        intrusionRule.getName())),
                param,
                auditAdviceContext);
    }

    /**
     * Same shape as the rule case, with the group's override security level as the requested
     * level; a null one fails in getGroupUpdate with VAL.MustSpecifySecurityLevelForRuleGroup.
     */
    private void logUpdateRuleGroupEvent(AuditAdviceContext auditAdviceContext, Object... args) throws NGFWApplicationException {
        String policyUuid =  (String) args[0];
        IntrusionRuleGroup intrusionRuleGroup =  (IntrusionRuleGroup) args[1];
        ServiceParam param = (ServiceParam) args[2];

        IntrusionPolicy updatedPolicy = getUpdatedPolicy(policyUuid, param);
        logRuleGroupEvent(updatedPolicy, Collections.singletonList(new IntrusionRuleGroupConfig(
                        intrusionRuleGroup.getUuid(),
                        intrusionRuleGroup.getOverrideSecurityLevel())),
                param,
                auditAdviceContext);
    }

    /**
     * Either list may be null or empty and is then skipped; if both are, no event is logged.
     * Example: two rule configs and no group configs give one MapUpdate named overrideRules
     * holding two ValueUpdates.
     */
    private void logRulesEvent(IntrusionPolicy updatedPolicy, List<IntrusionRuleConfig> ruleConfigs, List<IntrusionRuleGroupConfig> groupConfigs, ServiceParam param, AuditAdviceContext auditAdviceContext) throws NGFWApplicationException {
        String id = updatedPolicy.getUuid();
        String ip = param.getIpAddress();
        String userName = param.getUserName();
        String kind = updatedPolicy.getKind();
        String name = updatedPolicy.getName();
        List<MapUpdate> mapUpdates = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(ruleConfigs)) {
            mapUpdates.add(getRuleUpdate(id, ruleConfigs, param));
        }
        if (CollectionUtils.isNotEmpty(groupConfigs)) {
            mapUpdates.add(getGroupUpdate(id, groupConfigs, param));
        }
        if (CollectionUtils.isEmpty(mapUpdates)) {
            return;
        }

        ImmutableList<AuditEntityChange> auditEntityChanges = createAuditEntityChanges(id, mapUpdates, kind, name);
        AuditEntityUpdateEvent event = new AuditEntityUpdateEvent(ip, userName, kind, id, name);
        event.setEntityChanges(auditEntityChanges);
        // Reached only after every lookup and check has passed, so an exception above leaves no
        // partial event.
        auditAdviceContext.eventsService.log(event);
    }

    /**
     * Always builds exactly one MapUpdate from the given rule configs; lookup or validation errors
     * from getRuleUpdate propagate before any event is logged.
     */
    private void logRuleEvent(IntrusionPolicy updatedPolicy, List<IntrusionRuleConfig> ruleConfigs, ServiceParam param, AuditAdviceContext auditAdviceContext) throws NGFWApplicationException {
        String id = updatedPolicy.getUuid();
        String ip = param.getIpAddress();
        String userName = param.getUserName();
        String kind = updatedPolicy.getKind();
        String name = updatedPolicy.getName();

        List<MapUpdate> mapUpdate = ImmutableList.of(getRuleUpdate(id, ruleConfigs, param));
        if (CollectionUtils.isEmpty(mapUpdate)) {
            return;
        }
        ImmutableList<AuditEntityChange> auditEntityChanges = createAuditEntityChanges(id, mapUpdate, kind, name);
        AuditEntityUpdateEvent event = new AuditEntityUpdateEvent(ip, userName, kind, id, name);
        event.setEntityChanges(auditEntityChanges);
        auditAdviceContext.eventsService.log(event);
    }

    /**
     * Mirror of logRuleEvent for rule groups, building one overridenRuleGroups MapUpdate.
     */
    private void logRuleGroupEvent(IntrusionPolicy updatedPolicy, List<IntrusionRuleGroupConfig> ruleConfigs, ServiceParam param, AuditAdviceContext auditAdviceContext) throws NGFWApplicationException {
        String id = updatedPolicy.getUuid();
        String ip = param.getIpAddress();
        String userName = param.getUserName();
        String kind = updatedPolicy.getKind();
        String name = updatedPolicy.getName();

        List<MapUpdate> mapUpdate = ImmutableList.of(getGroupUpdate(id, ruleConfigs, param));
        if (CollectionUtils.isEmpty(mapUpdate)) {
            return;
        }
        ImmutableList<AuditEntityChange> auditEntityChanges = createAuditEntityChanges(id, mapUpdate, kind, name);
        AuditEntityUpdateEvent event = new AuditEntityUpdateEvent(ip, userName, kind, id, name);
        event.setEntityChanges(auditEntityChanges);
        auditAdviceContext.eventsService.log(event);
    }

    /**
     * Returns one MapUpdate named overrideRules with a State ValueUpdate per config, in the
     * configs' order, going from the stored state to the requested one. A config whose rule is not
     * found or whose state is null raises a ValidationException wrapped in
     * NGFWApplicationException.
     */
    private MapUpdate getRuleUpdate(String policyId, List<IntrusionRuleConfig> updatedRule, ServiceParam param)
            throws NGFWApplicationException {
        List<ValueUpdate> updateList = new ArrayList<>();
        if (snortRepository.isSnort3Enabled()) {
        List<String> ruleConfigUuids = updatedRule.stream()
                .map(IntrusionRuleConfig::getUuid)
                .collect(Collectors.toList());
        // The flag is set on a copy, so the caller's ServiceParam, which the advised method reads
        // after this advice, is left as it was.
        RepositoryParam<?> lookupParam = new RepositoryParam<>();
        lookupParam.copyParamsFrom(param);
        lookupParam.putCustomParam("compressed", true);
        // Filled from every batch before any config is validated. With 250 UUIDs and maxBatchSize
        // 100, the partition issues three lookups of 100, 100 and 50 UUIDs, and each returned rule
        // is stored as its effective state.
        Map<String, IntrusionRuleState> ruleUuidToStateMap = new HashMap<>();
        // Look up the current rule states in batches
        Iterators.partition(ruleConfigUuids.iterator(), maxBatchSize).forEachRemaining(ruleUuids ->
                ipsRepoSnort3.getUuidToRuleMap(policyId, ruleUuids, lookupParam).forEach((uuid, rule) ->
                        ruleUuidToStateMap.put(uuid, IntrusionRuleState.get(getStateValue(rule)))));
        for (IntrusionRuleConfig ruleConfig : updatedRule) {
            String [] messageArgs = {IntrusionRule.class.getSimpleName(), ruleConfig.getUuid()};
            // A UUID returned by no batch stays unmapped and is rejected here, before the
            // null-state check.
            IntrusionRuleState intrusionRuleState = ruleUuidToStateMap.get(ruleConfig.getUuid());
            if (intrusionRuleState == null) {
                throw new NGFWApplicationException(
                        new ValidationException("VAL.entityNotFoundWithUuid", messageArgs));
            }
            if (ruleConfig.getState() == null) {
                throw new NGFWApplicationException(
                        new ValidationException("VAL.IntrusionRuleOverrideStateCannotBeNull", messageArgs));
            }
            // Both sides end up as String forms of IntrusionRuleState values; the stored side was
            // already converted when the map was filled.
            Integer intrusionRuleStateUpdatedValue = Integer.valueOf(ruleConfig.getState().getValue());
            String intrusionRuleStateString = String.valueOf(intrusionRuleState);
            String intrusionRuleUpdatedState = String.valueOf(IntrusionRuleState.get(intrusionRuleStateUpdatedValue));
            ValueUpdate ruleUpdate = new ValueUpdate(RULE_STATE_NAME, intrusionRuleStateString, intrusionRuleUpdatedState);
            updateList.add(ruleUpdate);
            }
        } else{
            for (IntrusionRuleConfig ruleConfig : updatedRule) {
                // Snort 2 path: one service call per rule, with the caller's ServiceParam passed
                // unchanged.
                IntrusionRule intrusionRule = intrusionPolicyServiceSnort2.getRule(policyId, ruleConfig.getUuid(), param);
                if (intrusionRule == null) {
                    String [] messageArgs = {IntrusionRule.class.getSimpleName(),ruleConfig.getUuid()};
                    throw new NGFWApplicationException(
                            new ValidationException("VAL.entityNotFoundWithUuid", messageArgs));
                }
                if (ruleConfig.getState() == null) {
                    String [] messageArgs = {IntrusionRule.class.getSimpleName(),ruleConfig.getUuid()};
                    throw new NGFWApplicationException(
                            new ValidationException("VAL.IntrusionRuleOverrideStateCannotBeNull", messageArgs));
                }
                Integer intrusionRuleStateUpdatedValue = Integer.valueOf(ruleConfig.getState().getValue());
                String intrusionRuleState= String.valueOf(IntrusionRuleState.get(getStateValue(intrusionRule)));
                String intrusionRuleUpdatedState= String.valueOf(IntrusionRuleState.get(intrusionRuleStateUpdatedValue));
                ValueUpdate ruleUpdate = new ValueUpdate(RULE_STATE_NAME, intrusionRuleState, intrusionRuleUpdatedState);
                updateList.add(ruleUpdate);
            }
        }
        // The list is empty only if updatedRule is empty; IntrusionRule's simple name is passed as
        // the third argument.
        return new MapUpdate("overrideRules", updateList, IntrusionRule.class.getSimpleName());
    }

    /**
     * Reads groups through the Snort 3 service, one call per config, and returns one
     * overridenRuleGroups MapUpdate of Security Level changes in config order. A missing group is
     * checked before a null requested level.
     */
    private MapUpdate getGroupUpdate(String policyId, List<IntrusionRuleGroupConfig> updateGroups, ServiceParam param) throws NGFWApplicationException {
        List<ValueUpdate> updateList = new ArrayList<>();
        for (IntrusionRuleGroupConfig groupConfig : updateGroups) {
            String[] messageArgs = {IntrusionRuleGroup.class.getSimpleName(), groupConfig.getUuid()};
            IntrusionRuleGroup intrusionRuleGroup = intrusionPolicyServiceSnort3.getRuleGroupByUuid(policyId, groupConfig.getUuid(), param);
            if (intrusionRuleGroup == null) {
                throw new NGFWApplicationException(
                        new ValidationException("VAL.entityNotFoundWithUuid", messageArgs));
            }
            if (groupConfig.getSecurityLevel() == null) {
                throw new NGFWApplicationException(
                        new ValidationException("VAL.MustSpecifySecurityLevelForRuleGroup", messageArgs));
            }
            int intrusionRuleStateUpdatedValue = groupConfig.getSecurityLevel().getValue();

            // The stored level comes from getSecurityLevelValue, and both sides become String
            // forms of SecurityLevel values.
            String securityLevelState = String.valueOf(SecurityLevel.get(getSecurityLevelValue(intrusionRuleGroup)));
            String securityLevelUpdateState = String.valueOf(SecurityLevel.get(intrusionRuleStateUpdatedValue));
            ValueUpdate ruleUpdate = new ValueUpdate(SEC_LEVEL, securityLevelState, securityLevelUpdateState);
            updateList.add(ruleUpdate);
        }
        return new MapUpdate("overridenRuleGroups", updateList, IntrusionRuleGroup.class.getSimpleName());
    }

    /**
     * Effective state before the update: the override state if set, else the default state,
     * returned as its integer value; when both are null, getValue throws NullPointerException.
     */
    private Integer getStateValue(IntrusionRule intrusionRule) {
        IntrusionRuleState overrideState = intrusionRule.getOverrideState();
        IntrusionRuleState stateBeforeUpdate = Optional.ofNullable(overrideState).orElse(intrusionRule.getDefaultState());
        return Integer.valueOf(stateBeforeUpdate.getValue());
    }

    /**
     * Same fallback for rule groups: the override security level if set, else the default one.
     */
    private Integer getSecurityLevelValue(IntrusionRuleGroup intrusionRuleGroup) {
        SecurityLevel overrideState = intrusionRuleGroup.getOverrideSecurityLevel();
        SecurityLevel stateBeforeUpdate = Optional.ofNullable(overrideState).orElse(intrusionRuleGroup.getDefaultSecurityLevel());
        return stateBeforeUpdate.getValue();
    }

    /**
     * Builds a diff carrying only identity (id, kind, name) and the map updates, with the other
     * five EntityUpdate arguments null; the result always holds exactly one AuditEntityChange.
     */
    private ImmutableList<AuditEntityChange> createAuditEntityChanges(String id, List<MapUpdate> values, String kind, String name) {
        EntityUpdate diff = new EntityUpdate(id, kind, name, null, null, null, null, null, values);
        return ImmutableList.of(new AuditEntityChange(diff));
    }

    /**
     * param is cast to RepositoryParam, so a ServiceParam that is not one at runtime throws
     * ClassCastException. A null result becomes VAL.entityNotFoundWithUuid with the
     * IntrusionPolicy type name and the UUID as message arguments.
     */
    private IntrusionPolicy getUpdatedPolicy(String uuid, ServiceParam param) throws NGFWApplicationException {
        IntrusionPolicy updatedPolicy = sruUtils.getIntrusionPolicySnort2v3ByUuid(uuid, (RepositoryParam) param);
        if (updatedPolicy == null) {
            String [] messageArgs = {IntrusionPolicy.class.getSimpleName(), uuid};
            throw new NGFWApplicationException(
                    new ValidationException("VAL.entityNotFoundWithUuid", messageArgs));
        }
        return updatedPolicy;
    }
}

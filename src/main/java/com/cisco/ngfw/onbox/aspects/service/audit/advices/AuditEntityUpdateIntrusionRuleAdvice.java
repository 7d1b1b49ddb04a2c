/*
 * Audits intrusion rule state changes made through any call named updateRules, logging one update
 * event per changed rule. execute checks that the call takes an IdEntity and a ServiceParam.
 * logEvent then loads the target policy and, for each rule config in the request, builds an event.
 * Each event's single entity change is a State value update, from the rule's stored state to the
 * requested state. The requester's IP address and user name come from the ServiceParam and are
 * copied onto every event.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Advice to log Intrusion Policy Rule State Updates
 */
@Component
public class AuditEntityUpdateIntrusionRuleAdvice extends AuditAdvice {

    /**
     * Field name used for the one ValueUpdate that each event carries.
     */
    private static final String RULE_STATE_NAME = "State";

    @Autowired
    private IntrusionPolicyService intrusionPolicyService;

    /**
     * Passing BEFORE to the superclass sets this advice's execution order. getRuleUpdate treats
     * the rule read from the service as the state before the update, so that read must happen
     * before the update is stored.
     */
    public AuditEntityUpdateIntrusionRuleAdvice(){
        super(AdviceExecutionOrder.BEFORE);
    }

    @Override
    public boolean matches(AuditAdviceContext context) {
        // Selection is by method name alone; the parameter types are checked later, in execute.
        return "updateRules".equals(context.getMethodName());
    }

    @Override
    protected void execute(AuditAdviceContext context) {
        MethodSignature signature = context.getSignature();
        Object[] arguments = context.getArguments();
        // Verifies the signature before logEvent's positional casts rely on argument 0 being the
        // rule update and argument 1 the service parameters.
        checkMethodParamTypes(signature, IdEntity.class, ServiceParam.class);
        logEvent(context, arguments[0], arguments[1]);
    }

    private void logEvent(AuditAdviceContext context, Object ... args) {
        // there is always 2 args.
        IntrusionPolicyRuleUpdate intrusionPolicyRuleUpdate = (IntrusionPolicyRuleUpdate) args[0];
        ServiceParam param = (ServiceParam) args[1];
        // The policy is fetched once and shared by all events, supplying their id, kind, name and
        // class.
        IntrusionPolicy updatedPolicy = intrusionPolicyService.getObjectByUuid(intrusionPolicyRuleUpdate.getUuid(), param);
        // Each rule config is audited as its own event; an empty list logs no event.
        intrusionPolicyRuleUpdate.getRuleConfigs().stream().forEach(updatedRuleConfig -> {
            AuditEntityUpdateEvent event = createAuditEntityUpdateEvent(updatedPolicy, updatedRuleConfig, param);
            context.eventsService.log(event);
        });
    }

    private AuditEntityUpdateEvent createAuditEntityUpdateEvent(IntrusionPolicy updatedPolicy, IntrusionRuleConfig updatedRule, ServiceParam param) {

        String id = updatedPolicy.getUuid();
        String ip = param.getIpAddress();
        String userName = param.getUserName();
        String kind = updatedPolicy.getKind();
        String name = updatedPolicy.getName();
        Class<? extends IntrusionPolicy> policyClass = updatedPolicy.getClass();

        List<ValueUpdate> valuesUpdated = getRuleUpdate(id, updatedRule, param);

        ImmutableList<AuditEntityChange> auditEntityChanges = createAuditEntityChanges(id, valuesUpdated, kind, name);
        AuditEntityUpdateEvent event = new AuditEntityUpdateEvent(ip, userName, policyClass, kind, id, name);

        event.setEntityChanges(auditEntityChanges);
        return event;
    }

    private List<ValueUpdate> getRuleUpdate(String policyId, IntrusionRuleConfig updatedRule, ServiceParam param) {

       // The rule is looked up within the policy by the config's uuid to obtain its current state.
       IntrusionRule intrusionRule = intrusionPolicyService.getRule(policyId, updatedRule.getUuid(), param);

       // Old and new states both pass through IntrusionRuleState.get with an integer code, so each
       // is recorded as the text of the looked-up state rather than as the raw number.
       Integer intrusionRuleStateUpdatedValue = Integer.valueOf(updatedRule.getState().getValue());
       String intrusionRuleState = String.valueOf(IntrusionRuleState.get(getStateValue(intrusionRule)));
       String intrusionRuleUpdatedState = String.valueOf(IntrusionRuleState.get(intrusionRuleStateUpdatedValue));

       ValueUpdate ruleUpdate = new ValueUpdate(RULE_STATE_NAME, intrusionRuleState, intrusionRuleUpdatedState);
        return ImmutableList.of(ruleUpdate);
    }

    private Integer getStateValue(IntrusionRule intrusionRule) {

        IntrusionRuleState overrideState = intrusionRule.getOverrideState();
        // An override state wins over the default. A rule with default X and override Y reports Y
        // as the old value, and falls back to X only when no override is set.
        IntrusionRuleState stateBeforeUpdate = Objects.nonNull(overrideState) ? overrideState : intrusionRule.getDefaultState();

        return Integer.valueOf(stateBeforeUpdate.getValue());
    }

    private ImmutableList<AuditEntityChange> createAuditEntityChanges(String id, List<ValueUpdate> values, String kind, String name) {
        // Only id, kind, name and the value updates are filled; the other slots of the
        // EntityUpdate are left null.
        EntityUpdate diff = new EntityUpdate(id, kind, name, null, null, values, null,null);
        return ImmutableList.of(new AuditEntityChange(diff));
    }
}

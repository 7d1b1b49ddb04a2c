/*
 * Validates the access policy on create, update and delete, and returns its findings as a list of
 * MessageData violations. Creation is rejected when any access policy already exists. Deletion is
 * rejected unconditionally. Create and update both check the default action: it must be present,
 * its allowed action depends on whether an intrusion policy is set, its event logging must fit the
 * action, a syslog server is not allowed when logging is off, and an intrusion policy named "No
 * Rules Active" is refused. The public static logging check can also be called for other rule
 * bases.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.AcRuleAction;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.EventLogAction;
import com.cisco.ngfw.onbox.models.AccessDefaultAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessPolicyValidator extends ConfigEntityValidator<AccessPolicy> {
    private static Logger logger = LoggerFactory.getLogger(AccessPolicyValidator.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    SnortRepository snortRepository;

    @Override
    public List<MessageData> validateDependentChange(AccessPolicy entity, ConfigEntity target, String relName,
                                                     int traversalDepth, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, AccessPolicy entity, ValidationContext context) {
        // Only the number of existing policies is used, so the lookup is built with zero reference
        // levels and with the caller's user name.
        RepositoryParam repositoryParam = new RepositoryParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(0);

        List<MessageData> constraintViolations = new ArrayList<>(1);
        Collection<AccessPolicy> containerList = configurationEntityRepository.getAll(AccessPolicy.class,
                repositoryParam).getEntities();
        // A single existing policy is enough to make CREATE invalid. The default action is still
        // checked afterwards, so one call can return both the invalid-action message and
        // default-action messages.
        if(containerList.size()>0){
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);
        }

        validateDefaultAction(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, AccessPolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);

        validateDefaultAction(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, AccessPolicy entity, ValidationContext context) {
        // Delete returns the invalid-action message without looking at the entity.
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    public boolean notifyDependent() {
        return false;
    }

    private void validateDefaultAction(AccessPolicy accessPolicy, List<MessageData> constraintViolations,
                     ValidationContext context) {
        AccessDefaultAction defaultAction = accessPolicy.getDefaultAction();

        // default action must be provided
        if(defaultAction == null) {
            MessageData messageData = new MessageData("VAL.acPolicyDefaultActionIsNull",
                    accessPolicy,
                    new String[0]);
            constraintViolations.add(messageData);
            return;
        }

        // If IPS is null then default action can be deny or trust. If IPS is set then
        // default action can only be permit
        if(defaultAction.getIntrusionPolicy() == null) {
            if(defaultAction.getAction() != AcRuleAction.DENY && defaultAction.getAction() != AcRuleAction.TRUST) {
                // A missing action is reported as the label "NULL" because calling toString on
                // null would throw.
                String actionLabel = (defaultAction.getAction() == null) ? "NULL" : defaultAction.getAction().toString();
                MessageData messageData = new MessageData("VAL.acPolicyInvalidDefaultActionWithNullIps",
                        accessPolicy,
                        new String[]{actionLabel});
                constraintViolations.add(messageData);
            }
        } else if(defaultAction.getAction() != AcRuleAction.PERMIT) {
            String actionLabel = (defaultAction.getAction() == null) ? "NULL" : defaultAction.getAction().toString();
            MessageData messageData = new MessageData("VAL.acPolicyInvalidDefaultActionWithIps",
                    accessPolicy,
                    new String[]{actionLabel});
            constraintViolations.add(messageData);
        }

        // check logging
        EventLogAction eventLogAction = defaultAction.getEventLogAction();
        // The logging check runs even after an action violation has been recorded, so all problems
        // are gathered in a single pass.
        checkEventLogActionAndRuleAction(accessPolicy, constraintViolations,
                eventLogAction, defaultAction.getAction());

        // if logging is off then can't have syslog
        if(eventLogAction == EventLogAction.LOG_NONE && defaultAction.getSyslogServer() != null) {
            MessageData messageData = new MessageData("VAL.acPolicySyslogOnWithEventLogOff",
                    "eventLogAction",
                    accessPolicy);
            constraintViolations.add(messageData);
        }

        // The null check comes first because the intrusion policy may be absent. The name
        // comparison is exact and case-sensitive.
        if (null != defaultAction.getIntrusionPolicy() && "No Rules Active".equals(defaultAction.getIntrusionPolicy().getName())) {
            MessageData violationData = new MessageData("VAL.acPolicyInvalidIPS",
                    new String[]{});
            constraintViolations.add(violationData);

        }
    }

    /**
     * Any access control rule base (rule, default action) must use this validation to
     * validate their event log action and access control rule action settings.
     *
     * @param constraintViolations a list of constraints already detected. this validation
     *                             may append to the list.
     * @param eventLogAction       the set log action
     * @param ruleAction           the configured rule action
     */
    public static void checkEventLogActionAndRuleAction(ConfigEntity violatingEntity,
                                                        List<MessageData> constraintViolations,
                                                        EventLogAction eventLogAction,
                                                        AcRuleAction ruleAction) {
        // A null log action is reported with "NULL" and returns before the switch, because
        // switching on a null enum throws NullPointerException.
        if(eventLogAction == null) {
            MessageData violationData = new MessageData("VAL.acRuleInvalidLoggingValue",
                    violatingEntity,
                    new String[]{"NULL"});
            constraintViolations.add(violationData);
            return;
        }

        switch(eventLogAction) {
            // Logging at flow start is rejected whatever the rule action is.
            case LOG_FLOW_START: {
                MessageData violationData = new MessageData("VAL.acRuleLogAtBeginningNotAllowed",
                        violatingEntity,
                        new String[]{});
                constraintViolations.add(violationData);
                break;
            }
            case LOG_FLOW_END: {
                // For example, LOG_FLOW_END with DENY adds acRuleLogEndNotAllowedWithDeny, while
                // LOG_FLOW_END with PERMIT or TRUST adds nothing.
                if(ruleAction == AcRuleAction.DENY) {
                    MessageData violationData = new MessageData("VAL.acRuleLogEndNotAllowedWithDeny",
                            violatingEntity,
                            new String[]{});
                    constraintViolations.add(violationData);
                }
                break;
            }
            // Logging at both ends or not at all is accepted for every rule action.
            case LOG_BOTH:
            case LOG_NONE:
                break;
            // Any other enum constant is reported as an invalid logging value, with its name as
            // the message argument.
            default: {
                MessageData violationData = new MessageData("VAL.acRuleInvalidLoggingValue",
                        violatingEntity,
                        new String[]{eventLogAction.toString()});
                constraintViolations.add(violationData);
                break;
            }
        }
    }

}

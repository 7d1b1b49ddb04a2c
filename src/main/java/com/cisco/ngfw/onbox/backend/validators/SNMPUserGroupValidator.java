/*
 * Validates SNMP user groups on create and update, reporting a duplicate name and any space in the
 * name as MessageData entries. Update first looks the group up by the incoming name, and the name
 * rules run only if that lookup finds something; otherwise the single result is an invalid-name
 * message. The duplicate check is delegated to the shared CommonRules component supplied through
 * the constructor.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.snmp.SNMPUserGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SNMPUserGroupValidator extends ConfigEntityValidator<SNMPUserGroup> {

    private final CommonRules commonRules;
    private final static String FIELD_NAME = "name";

    @Autowired
    public SNMPUserGroupValidator(final CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SNMPUserGroup entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validateName(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SNMPUserGroup entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Used only as a flag for whether the name lookup failed; its contents are never returned.
        List<MessageData> existenceViolations = new ArrayList<>();

        // The lookup is by the incoming name, so an update that renames a group to a name not yet
        // stored finds nothing and fails with invalidObjectName.
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName())
                .numRefLevels(0).includeCurrent(false);

        Collection<SNMPUserGroup> existingEntities = context.getObjectsByName(SNMPUserGroup.class, entity.getName(),
                contextParam);

        if (existingEntities.isEmpty()) {
            existenceViolations.add(new MessageData("VAL.invalidObjectName", new String[] {FIELD_NAME, null, ""}));
        }

        if (existenceViolations.isEmpty()) {
            validateName(entity, constraintViolations, context);
        } else {
            // When the lookup fails, duplicate and space checks are skipped, so the caller gets
            // exactly this one message.
            constraintViolations.add(new MessageData("VAL.invalidObjectName", new String[] {FIELD_NAME, null, ""}));
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SNMPUserGroup entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // Returns null rather than an empty list for dependent changes.
        return null;
    }

    private void validateName(SNMPUserGroup entity, List<MessageData> constraintViolations, ValidationContext context) {
        constraintViolations.addAll(
                commonRules.checkForDuplicateName(SNMPUserGroup.class, entity.getName(), entity.getUuid(), context));
        // For example "ops team" is rejected, while "ops_team" passes this check.
        if (entity.getName().contains(" ")) {
            constraintViolations.add(new MessageData("VAL.snmpUserGroupNameCannotContainSpaces", FIELD_NAME, entity));
        }
    }
}

/*
 * Restricts changes to domain name groups. Create, delete and dependent changes return null
 * without checking anything. An update adds one violation when the group fails the global group
 * name test in DomainNamesValidationUtils, so only groups that pass that test can be updated.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.DomainNamesValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Validator class for {@link DomainNameGroup}.
 */
@Component
public class DomainNameGroupValidator extends ConfigEntityValidator<DomainNameGroup> {
    private static Logger logger = LoggerFactory.getLogger(DomainNameGroupValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, DomainNameGroup entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DomainNameGroup entity,
            ValidationContext context) {
        // The capacity is one because validateDomainNameGroupHasValidName adds at most one
        // message; an update that passes returns this list empty, not null.
        List<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        validateDomainNameGroupHasValidName(constraintViolations, entity);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(DomainNameGroup entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, DomainNameGroup entity, ValidationContext context) {
        return null;
    }

    private void validateDomainNameGroupHasValidName(List<MessageData> constraintViolations,
                                                                  DomainNameGroup domainNameGroup) {
        // A passing group leaves the list untouched; any other group adds the message
        // VAL.DomainNameGroupIsNotEqualToGlobalWhiteOrGlobalBlackList with the group and its name
        // as arguments, and the refusal is logged at error level.
        if (DomainNamesValidationUtils.isNameCorrespondsToGlobalGroup(domainNameGroup)) {
            return;
        }
        logger.error("DomainNameGroup is not equal to global white or black list," +
                " it's allowed only to change domain names.");
        constraintViolations.add(new MessageData(
                "VAL.DomainNameGroupIsNotEqualToGlobalWhiteOrGlobalBlackList",
                domainNameGroup, domainNameGroup.getName()));
    }
}

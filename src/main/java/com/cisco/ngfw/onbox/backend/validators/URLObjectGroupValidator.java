/*
 * Validates URL object groups on create and update. It combines the duplicate-name rule with a
 * check that the group holds at least one URL. Both checks append to the same list, so one entity
 * can get two messages. Dependent changes yield null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.URLObjectBase;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class URLObjectGroupValidator extends ConfigEntityValidator<URLObjectGroup> {

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               URLObjectGroup entity, ValidationContext context) {
        // Keyed on URLObjectBase.class, the same type that URLObjectValidator uses, so groups are
        // name-checked under the same lookup type as single URL objects.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLObjectBase.class, entity.getName(),
                "", context);
        isValid(entity, constraintViolations);
        return constraintViolations;
    }

    /**
     * Despite its name, this returns nothing. It appends VAL.emptyGroup to the list passed in,
     * which must therefore be mutable.
     */
    private void isValid(URLObjectGroup entity, List<MessageData> constraintViolations) {
        // Both a null list and an empty list count as an empty group. The null test comes first,
        // so isEmpty() is never called on null.
        if (entity.getUrls() == null || entity.getUrls().isEmpty()) {
            // The entity itself is passed along with an empty argument array.
            MessageData violationData = new MessageData("VAL.emptyGroup", entity, new String[0]);
            constraintViolations.add(violationData);
        }
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               URLObjectGroup entity, ValidationContext context) {

        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLObjectBase.class, entity.getName(),
                entity.getUuid(), context);
        // Applies the same non-empty rule on update, so an edit that removes every URL is
        // rejected.
        isValid(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(URLObjectGroup entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // No dependent-change checks. Null stands for no violations.
        return null;
    }

}

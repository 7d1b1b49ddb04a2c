/*
 * Checks analytics center entities before they are saved. On create, it asks CommonRules for
 * violations of the name-uniqueness rule, keyed on this entity class and the entity's name, and
 * returns them. Update and delete add no checks of their own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.facregistration.FirepowerAnalyticsCenter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FirepowerAnalyticsCenterValidator extends ManagementEntityValidator<FirepowerAnalyticsCenter> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FirepowerAnalyticsCenterValidator.class);

    @Autowired
    private CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType actionType, FirepowerAnalyticsCenter firepowerAnalyticsCenter, ManagementEntityValidationContext context) {
        return checkForDuplicateNameOnCreate(firepowerAnalyticsCenter, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType actionType, FirepowerAnalyticsCenter firepowerAnalyticsCenter, ManagementEntityValidationContext context) {
        // Update adds no checks here and returns null rather than a list.
        return null;
    }

    @Override
    protected  List<MessageData> validateDelete(ActionType actionType, FirepowerAnalyticsCenter firepowerAnalyticsCenter, ManagementEntityValidationContext context) {
        // Delete, like update, adds no checks and returns null.
        return null;
    }

    private List<MessageData> checkForDuplicateNameOnCreate(FirepowerAnalyticsCenter firepowerAnalyticsCenter, ManagementEntityValidationContext context) {
        // Any violations, or null, come straight from CommonRules; this method only adds logging
        // on top.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(FirepowerAnalyticsCenter.class, firepowerAnalyticsCenter.getName(), "", context);
        // CollectionUtils.isNotEmpty treats null and empty alike, so the warning is logged only
        // when at least one violation came back.
        if (CollectionUtils.isNotEmpty(constraintViolations)) {
            LOGGER.warn("Duplicate name validation failed for {} ", firepowerAnalyticsCenter.getName());
        }
        return constraintViolations;
    }
}

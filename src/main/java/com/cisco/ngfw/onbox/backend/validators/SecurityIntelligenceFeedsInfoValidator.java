/*
 * Allows at most one feeds info object to be created. Create looks up all existing instances
 * through the management validation context and rejects the new one if any exists, while update
 * and delete return null without checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SecurityIntelligenceFeedsInfoValidator checks that only one instance of the
 * SecurityIntelligenceFeedsInfo object exists.
 */
@Component
public class SecurityIntelligenceFeedsInfoValidator
                        extends ManagementEntityValidator<SecurityIntelligenceFeedsInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityIntelligenceFeedsInfoValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, SecurityIntelligenceFeedsInfo entity,
                                               ManagementEntityValidationContext context) {

        Collection<SecurityIntelligenceFeedsInfo> sifeedsLastUpdateList =
                context.getAll(SecurityIntelligenceFeedsInfo.class, new ContextParam());

        ArrayList<MessageData> constraintViolations = new ArrayList<>();

        // This fires when one or more instances already exist. With none stored, create returns an
        // empty list and passes, and the next create fails. The message key VAL.invalidAction
        // carries the action name CREATE as its only argument, and the rejection is logged at
        // error level.
        if (sifeedsLastUpdateList.size() > 0) {
            LOGGER.error("More than one instance of Security Intelligence Feeds Info object found.");
            MessageData messageData = new MessageData("VAL.invalidAction",
                    new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SecurityIntelligenceFeedsInfo entity,
                                               ManagementEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SecurityIntelligenceFeedsInfo entity,
                                               ManagementEntityValidationContext context) {
        return null;
    }
}

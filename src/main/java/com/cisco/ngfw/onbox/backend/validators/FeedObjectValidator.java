/*
 * Adds a rule linking the checksum URL to the update frequency on top of the feed object name
 * check. Create and update first collect the base duplicate-name violations, then append any
 * checksum violation to that same list and return it.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedUpdateFrequency;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator for FeedObject.
 */
public abstract class FeedObjectValidator<T extends FeedObject> extends FeedObjectBaseValidator<T> {
    private static Logger logger = LoggerFactory.getLogger(FeedObjectValidator.class);

    public FeedObjectValidator(CommonRules commonRules) {
        super(commonRules);
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {
        // The base result is appended to below, so it must be a non-null, modifiable list.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        validateChecksumUrl(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);
        validateChecksumUrl(entity, constraintViolations);
        return constraintViolations;
    }

    private void validateChecksumUrl(FeedObject entity, List<MessageData> constraintViolations) {
        FeedUpdateFrequency updateFrequency = entity.getUpdateFrequency();
        String checksumUrl = entity.getChecksumURL();
        // Only the five-minute frequency requires a checksum URL; any other frequency, including
        // null, skips the check. Example: FIVE_MINS with checksum "" or null adds
        // VAL.checksumUrlHasToBeMandatory on field checksumUrl, while a single space passes
        // because isEmpty does not trim.
        if (updateFrequency == FeedUpdateFrequency.FIVE_MINS) {
            if (checksumUrl == null || checksumUrl.isEmpty()) {
                logger.info("checksumUrl has to be mandatory if updateFrequency is "
                        + FeedUpdateFrequency.FIVE_MINS);
                MessageData messageData = new MessageData("VAL.checksumUrlHasToBeMandatory",
                        "checksumUrl", entity);
                constraintViolations.add(messageData);
            }
        }
    }
}

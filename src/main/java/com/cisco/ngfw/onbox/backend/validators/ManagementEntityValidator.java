package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Base class to validate general ManagementEntity objects. <BR/>
 * Implementations provide
 * <ul>
 * <li>validateCreate()</li>
 * <li>validateUpdate()</li>
 * <li>validateDelete()</li>
 * </ul>
 * which are called depending on the action being validated.
 *
 */
@Component
public abstract class ManagementEntityValidator<T extends ManagementEntity> extends EntityValidator<T, ManagementEntityValidationContext>
{

    private static Logger logger = LoggerFactory.getLogger(ManagementEntityValidator.class);

    /**
     * Validation methods that place restrictions on input entity instances. Any violations will be collected
     * and returned in a list.
     *
     * @return the violations, or null if none
     */
    @Override
    protected abstract List<MessageData> validateCreate(ActionType action, T entity, ManagementEntityValidationContext context);

    @Override
    protected abstract List<MessageData> validateUpdate(ActionType action, T entity, ManagementEntityValidationContext context);

    @Override
    protected abstract List<MessageData> validateDelete(ActionType action, T entity, ManagementEntityValidationContext context);

    /**
     * Entry point for validating the ManagementEntity objects.
     * <p/>
     * This method will invoke checkReferencedEntities() and then validateCreate(), validateUpdate()
     * or validateDelete() depending on the action.
     *
     * @param action
     * @param object
     * @param validationContext
     * @return the collected violations, or null if none
     */
    @Override
    public final List<MessageData> validateEntity(ActionType action, T object,
                                                  ManagementEntityValidationContext validationContext) {

        // Reference violations are collected first, and the action-specific ones are added after
        // them, so all problems are returned together.
        List<MessageData> referenceMsgs = checkReferencedEntities(action, object, validationContext);
        List<MessageData> messageData =  new ArrayList<>();
        if (referenceMsgs != null) {   //if referenceMsgs not null, add to messageData
            messageData.addAll(referenceMsgs);
        }
        // return the messageData if action failed with any violation records
        // Then we can get all the violated entities at one time.
        switch (action) {
            case CREATE:
            case CREATE_CONTAINED: {
                List<MessageData> createMsgs = validateCreate(action, object, validationContext);
                if (createMsgs != null) {   //if createMsgs not null, add to messageData
                    messageData.addAll(createMsgs);
                }
                // Client requests may not supply a UUID on create; internal creates may.
                if (validationContext.getParam().isFromClientRequest() && object.getUuid() != null) {
                    //generate violation data
                    MessageData violationData = new MessageData("VAL.createWithUuid", new String[]{});
                    logger.error("Validation failed, attempting to create a new object while specifying a UUID");
                    messageData.add(violationData);
                }
                break;
            }
            case EDIT:
            case EDIT_CONTAINED: {
                List<MessageData> editMsgs = validateUpdate(action, object, validationContext);
                if (editMsgs != null) {   //if editMsgs not null, add to messageData
                    messageData.addAll(editMsgs);
                }
                break;
            }
            case DEL:
            case DEL_CONTAINED: {
                List<MessageData> deleteMsgs = validateDelete(action, object, validationContext);
                if (deleteMsgs != null) {   //if deleteMsgs not null, add to messageData
                    messageData.addAll(deleteMsgs);
                }
                break;
            }
            default:
                break;

        }
        // Callers get null rather than an empty list when there are no violations.
        return (messageData != null && !messageData.isEmpty()) ? messageData : null;
    }

}

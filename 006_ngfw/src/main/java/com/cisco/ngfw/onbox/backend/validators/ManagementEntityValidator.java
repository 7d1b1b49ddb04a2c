/*
 * Base for validators of ManagementEntity subtypes: the final validateEntity sends each action to
 * the subclass hook for create, update or delete, with plain and contained variants sharing a
 * hook, and gathers what the hook returns into one list. Creation also gets a shared check that
 * rejects a UUID sent by a REST client. The result is null when nothing was found, so callers read
 * null as a pass.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public abstract class ManagementEntityValidator<T extends ManagementEntity> extends EntityValidator<T, ManagementEntityValidationContext> {

  private static Logger logger = LoggerFactory.getLogger(ManagementEntityValidator.class);

  @Override
  protected abstract List<MessageData> validateCreate(ActionType action, T entity, ManagementEntityValidationContext validationContext);
  @Override
  protected abstract List<MessageData> validateUpdate(ActionType action, T entity, ManagementEntityValidationContext validationContext);
  @Override
  protected abstract List<MessageData> validateDelete(ActionType action, T entity, ManagementEntityValidationContext validationContext);

  @Override
  public final List<MessageData> validateEntity(ActionType action, T object, ManagementEntityValidationContext validationContext) {
    List<MessageData> messageData = new ArrayList<>();

    // Any action other than CREATE, EDIT or DEL, plain or contained, adds nothing and ends up
    // returning null.
    switch (action) {
      case CREATE:
      case CREATE_CONTAINED:
        List<MessageData> createMsgs = validateCreate(action, object, validationContext);
        // A hook may return null instead of an empty list; both mean no violations.
        if (null != createMsgs) {
          messageData.addAll(createMsgs);
        }
        // REST clients must not specify a UUID when creating an object
        if (validationContext.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT) && (object.getUuid() != null)) {
          MessageData violationData = new MessageData("VAL.createWithUuid");
          logger.error("Validation failed, attempting to create a new " +
                  "object while specifying a UUID");
          messageData.add(violationData);
        }
        break;
      // Edits get only the subclass check; the UUID rule applies to creation alone.
      case EDIT:
      case EDIT_CONTAINED:
        List<MessageData> editMsgs = validateUpdate(action, object, validationContext);
        if (null != editMsgs) {
          messageData.addAll(editMsgs);
        }
        break;
      case DEL:
      case DEL_CONTAINED:
        List<MessageData> deleteMsgs = validateDelete(action, object, validationContext);
        if (null != deleteMsgs) {
          messageData.addAll(deleteMsgs);
        }
        break;
    }
    // An empty list is turned into null, so a create, edit or delete that passes returns null just
    // like an unhandled action.
    return messageData != null && !messageData.isEmpty() ? messageData : null;
  }
}

/*
 * Base for operational-entity validators whose final validateEntity hands a plain CREATE, EDIT or
 * DEL to the matching subclass hook and collects the messages.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OperationalEntityValidator<T extends OperationalEntity> extends EntityValidator<T, OperationalEntityValidationContext> {

  private static Logger logger = LoggerFactory.getLogger(OperationalEntityValidator.class);

  @Override
  public final List<MessageData> validateEntity(ActionType action, T object, OperationalEntityValidationContext validationContext) {
    List<MessageData> messageData = new ArrayList<>();
    // Only the plain actions are handled here; contained variants and any other action leave the
    // list empty.
    switch (action) {
      case CREATE:
        List<MessageData> createMsgs = validateCreate(action, object, validationContext);
        if (null != createMsgs) {
          messageData.addAll(createMsgs);
        }
        break;
      case EDIT:
        List<MessageData> editMsgs = validateUpdate(action, object, validationContext);
        if (null != editMsgs) {
          messageData.addAll(editMsgs);
        }
        break;
      case DEL:
        List<MessageData> deleteMsgs = validateDelete(action, object, validationContext);
        if (null != deleteMsgs) {
          messageData.addAll(deleteMsgs);
        }
        break;
    }
    // Unlike the management validator, the result is never null: a passing or unhandled action
    // returns an empty list.
    return messageData;
  }
}

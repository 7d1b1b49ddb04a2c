/*
 * Validates FilePolicy entities as a Spring component. Create and update each run the CommonRules
 * duplicate-name check with FilePolicy as the fixed type and return its violations directly. The
 * empty UUID on create and the entity's UUID on update are the only difference between them.
 * Dependent changes always yield an empty list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@ConfigEntityValidator} for {@ FilePolicy} entities.
 */
@Component
public class FilePolicyValidator extends ConfigEntityValidator<FilePolicy> {

  private static Logger logger = LoggerFactory.getLogger(FilePolicyValidator.class);

  @Autowired
  CommonRules commonRules;

  @Override
  protected List<MessageData> validateCreate(ActionType action, FilePolicy entity,
      ValidationContext context) {
    List<MessageData> constraintViolations =
        commonRules.checkForDuplicateName(FilePolicy.class, entity.getName(), "", context);

    return constraintViolations;
  }

  @Override
  protected List<MessageData> validateUpdate(ActionType action, FilePolicy entity,
      ValidationContext context) {
    // Same check as create, except the policy's own UUID is passed in place of the empty string.
    List<MessageData> constraintViolations =
        commonRules.checkForDuplicateName(FilePolicy.class, entity.getName(), entity.getUuid(), context);

    return constraintViolations;
  }

  @Override
  protected List<MessageData> validateDependentChange(FilePolicy entity, ConfigEntity target,
      String relName, int traversalDepth, ValidationContext context) {

    // The capacity of 1 only sizes the backing array; nothing is added, so this path reports no
    // violations.
    ArrayList<MessageData> constraintViolations = new ArrayList<>(1);

    return constraintViolations;
  }
}

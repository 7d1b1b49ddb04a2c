package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.List;

/**
 * This interface denotes a Validation Rule for a configurable entity.
 */

public interface ValidationRule {
    /***
     * This method performs some validation(s) on the entity. This method is expected
     * to return a list of Validation error messages.
     * If there are no validation errors then return an empty list.
     *
     * @param entity   Configurable entity that needs to be validated
     * @param context  Context which stores the in-memory models for all the configurable entities
     * @return         List of validation error messages
     */
    List<MessageData> validate(ConfigEntity entity, ValidationContext context);
}

/*
 * Declares one method that checks an inspection engine toggle within a validation context and
 * returns message keys.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.sru.models.ToggleInspectionEngine;

import java.util.List;

public interface SnortToggleDependentValidator {
    List<MessageData> validateVRFWithSnort3(ToggleInspectionEngine toggleSnort2Snort3, BaseValidationContext context);

}

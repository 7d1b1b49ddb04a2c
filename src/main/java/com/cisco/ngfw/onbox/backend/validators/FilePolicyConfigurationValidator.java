/*
 * Enforces ordering between the configuration's file-size limits on create and update, while
 * dependent changes return null. Two independent comparisons each may add one violation, so a
 * request can receive zero, one or two messages.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.FilePolicyConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class FilePolicyConfigurationValidator extends ConfigEntityValidator<FilePolicyConfiguration> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, FilePolicyConfiguration entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        validateInterfieldMinMaxSHA256(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, FilePolicyConfiguration entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        validateInterfieldMinMaxSHA256(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    public List<MessageData> validateDependentChange(FilePolicyConfiguration entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    /**
     * Both comparisons are strict, so equal values pass: min 100, max 100 and disableSha256 100
     * give no violations. With min 200, max 100 and disableSha256 50, min exceeds max and 50 is
     * below 100, so both messages are added, the min/max one first.
     */
    private void validateInterfieldMinMaxSHA256(FilePolicyConfiguration entity, List<MessageData> constraintViolations){
        long minFileSizeAdvancedFileInspection = entity.getMinFileSizeAdvancedFileInspection();
        long maxFileSizeAdvancedFileInspection = entity.getMaxFileSizeAdvancedFileInspection();
        long disableSha256ForLargerFiles = entity.getDisableSha256ForLargerFiles();

        if(minFileSizeAdvancedFileInspection > maxFileSizeAdvancedFileInspection){
            MessageData messageData = new MessageData("VAL.minCantBeGreaterThanMax", "maxFileSizeAdvancedFileInspection", "null");
            constraintViolations.add(messageData);
        }

        // The SHA-256 cutoff must be at least the maximum inspected size. This comparison ignores
        // the minimum and runs whether or not the first check failed.
        if(disableSha256ForLargerFiles < maxFileSizeAdvancedFileInspection){
            MessageData messageData = new MessageData("VAL.disableSha256CantBeLesserThanMaxFileSize", "disableSha256ForLargerFiles", "null");
            constraintViolations.add(messageData);
        }


    }
}

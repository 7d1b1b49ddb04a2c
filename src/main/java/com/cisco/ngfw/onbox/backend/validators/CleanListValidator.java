/*
 * Validates clean lists when they are created: first a duplicate-name check through CommonRules,
 * then a file-type check in FilePolicyUtils, with both appending to the same list. The update and
 * dependent-change hooks return null without checking anything. The file-list directory and
 * timeout are injected from properties alongside a ProcessTaskHelper.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.utils.FilePolicyUtils;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.filepolicy.CleanList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CleanListValidator extends ConfigEntityValidator<CleanList>{

    @Autowired
    CommonRules commonRules;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    @Value("${fileList.location}")
    private String rootDir;

    @Value("${fileList.timeout.millis}")
    private long timeout;

    @Override
    protected List<MessageData> validateCreate(ActionType action, CleanList entity, ValidationContext context) {
        // One is only an initial capacity, and the list grows if both checks add messages. Because
        // the name check runs first, its messages come before any file-type messages.
        List<MessageData> constraintViolations = new ArrayList<>(1);
        validateCleanListDuplicateName(entity, constraintViolations, context);
        FilePolicyUtils.validateUploadedFileType(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, CleanList entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(CleanList entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    private void validateCleanListDuplicateName(CleanList shaList, List<MessageData> constraintViolations, ValidationContext context){
        // Trimming means names that differ only by surrounding spaces count as the same. The
        // list's own uuid is passed with the name, and any violations found are appended.
        final List<MessageData> testNameViolations = commonRules.checkForDuplicateName(CleanList.class, shaList.getName().trim(), shaList.getUuid(), context);
        if(!testNameViolations.isEmpty()){
            constraintViolations.addAll(testNameViolations);
        }
    }
}

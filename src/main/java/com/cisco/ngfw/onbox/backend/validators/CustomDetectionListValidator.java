/*
 * Validates custom detection lists on creation with two steps that share one result list. The name
 * is checked for duplicates through CommonRules, and then FilePolicyUtils checks the uploaded
 * file's type. Updates and dependent changes return null unchecked. The file-list location and
 * timeout are injected from properties, and a ProcessTaskHelper is wired in.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.utils.FilePolicyUtils;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.filepolicy.CustomDetectionList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CustomDetectionListValidator extends ConfigEntityValidator<CustomDetectionList> {
    @Autowired
    CommonRules commonRules;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    @Value("${fileList.location}")
    private String rootDir;

    @Value("${fileList.timeout.millis}")
    private long timeout;

    @Override
    protected List<MessageData> validateCreate(ActionType action, CustomDetectionList entity, ValidationContext context) {
        // The initial capacity of one does not cap the result, because both steps may add
        // messages. The name violations always precede the file-type violations.
        List<MessageData> constraintViolations = new ArrayList<>(1);
        validateCustomDetectionListDuplicateName(entity, constraintViolations, context);
        FilePolicyUtils.validateUploadedFileType(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, CustomDetectionList entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(CustomDetectionList entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    private void validateCustomDetectionListDuplicateName(CustomDetectionList shaList, List<MessageData> constraintViolations, ValidationContext context){
        // The trimmed name is compared, so " list" and "list" collide. The entity's uuid is passed
        // with it, and the caller's list is extended only when the returned list is non-empty.
        final List<MessageData> testNameViolations = commonRules.checkForDuplicateName(CustomDetectionList.class, shaList.getName().trim(), shaList.getUuid(), context);
        if(!testNameViolations.isEmpty()){
            constraintViolations.addAll(testNameViolations);
        }
    }
}

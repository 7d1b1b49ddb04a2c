/*
 * Validates file policies before they are created or updated, and collects violation messages
 * instead of throwing. Create and update run the same two checks in the same order, license first
 * and then name, so a request that lacks the license and reuses a name gets both messages in that
 * order. The delete and dependent-change hooks inspect nothing and return null. License state is
 * read from the shared NGFWCache entry "license", and name uniqueness is handed to CommonRules.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilePolicyValidator extends ConfigEntityValidator<FilePolicy> {
    @Autowired
    CommonRules commonRules;

    @Autowired
    private NGFWCache cache;

    @Override
    protected List<MessageData> validateCreate(ActionType action, FilePolicy entity, ValidationContext context) {
        // Both helpers append into this one list, so every failing rule is reported together
        // rather than stopping at the first.
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        validateLicense(entity, constraintViolations);
        validateDuplicateFilePolicy(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, FilePolicy entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        validateLicense(entity, constraintViolations);
        validateDuplicateFilePolicy(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, FilePolicy entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(FilePolicy entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context){
        return null;
    }

    /**
     * The name is trimmed before the lookup, so " Default " is checked as "Default". The entity's
     * own uuid is passed along with it. Violations are copied into the caller's list only when the
     * check returns some.
     */
    private void validateDuplicateFilePolicy(FilePolicy filePolicy, List<MessageData> constraintViolations, ValidationContext context){
        final List<MessageData> testNameViolations = commonRules.checkForDuplicateName(
                FilePolicy.class,
                filePolicy.getName().trim(), filePolicy.getUuid(), context);
        if(!testNameViolations.isEmpty()){
            constraintViolations.addAll(testNameViolations);
        }
    }

    private void validateLicense(FilePolicy entity, List<MessageData> constraintViolations) {
        // The cache returns an untyped value, hence the raw cast. A missing THREAT key and a
        // THREAT key mapped to null are treated alike, and each adds the violation with the
        // policy's name and the entity as arguments.
        Map<LicenseType, License> licenses = (Map) cache.getKey("license");
        if (licenses.get(LicenseType.THREAT) == null) {
            MessageData violationData = new MessageData("VAL.invalidThreatLicenseForFilePolicy", entity.getName(), entity);
            constraintViolations.add(violationData);
        }
    }
}

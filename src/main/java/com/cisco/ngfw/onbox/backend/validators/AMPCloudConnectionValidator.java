/*
 * Checks an AMPCloudConnection against the installed licenses on update only. The create, delete
 * and dependent-change hooks return null without looking at the entity. An update adds a single
 * violation when the license map, read from the shared cache under "license", has no MALWARE
 * entry.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.filepolicy.AMPCloudConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AMPCloudConnectionValidator extends ConfigEntityValidator<AMPCloudConnection> {
    @Autowired
    NGFWCache cache;

    @Override
    protected List<MessageData> validateCreate(ActionType action, AMPCloudConnection entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, AMPCloudConnection entity, ValidationContext context) {
        // A fresh list is built on each call and returned even when empty, so a licensed update
        // yields an empty list rather than null.
        List<MessageData> constraintViolations = new ArrayList<>();
        validateLicense(constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, AMPCloudConnection entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(AMPCloudConnection entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    private void validateLicense(List<MessageData> constraintViolations) {
        // The raw cast treats the cached value as a map keyed by LicenseType. Only MALWARE is
        // looked at, so other licenses make no difference. The message carries an empty argument
        // array and does not refer to the entity.
        Map<LicenseType, License> licenses = (Map) cache.getKey("license");
        if (licenses.get(LicenseType.MALWARE) == null){
            MessageData violationData = new MessageData("VAL.InvalidMalwareLicenseForCloudRegistration", new String[]{});
            constraintViolations.add(violationData);
        }
    }
}

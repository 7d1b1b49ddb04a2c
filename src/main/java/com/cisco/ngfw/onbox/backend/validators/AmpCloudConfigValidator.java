/*
 * Guards updates to AmpCloudConfig, a management entity validated with a management context, on
 * whether a MALWARE license is present in the shared cache. Create and delete return null without
 * checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.filepolicy.AmpCloudConfig;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AmpCloudConfig validator rules
 *
 */
@Component
public class AmpCloudConfigValidator extends ManagementEntityValidator<AmpCloudConfig> {
    @Autowired
    NGFWCache cache;

    @Override
    protected List<MessageData> validateCreate(ActionType action, AmpCloudConfig entity, ManagementEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, AmpCloudConfig entity, ManagementEntityValidationContext context) {
        // The license map is fetched from the cache on every update call rather than held in a
        // field.
        Map<LicenseType, License> licenses = (Map) cache.getKey("license");
        if (licenses.get(LicenseType.MALWARE) == null) {
            // Unlike the config-entity validators here, the list is built only on failure. It
            // holds exactly one message, and a licensed update returns null instead of an empty
            // list.
            ArrayList<MessageData> constraintViolations = new ArrayList<>();
            MessageData violationData = new MessageData("VAL.invalidMalwareLicense", new String[] {});
            constraintViolations.add(violationData);
            return constraintViolations;
        }
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, AmpCloudConfig entity, ManagementEntityValidationContext context) {
        return null;
    }
}

/*
 * Validates the single DeviceHostname object. Create is refused once any DeviceHostname already
 * exists. Update requires that a dotted hostname's last label contains at least one letter. Delete
 * and dependent changes are not checked and return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceHostnameValidator extends ConfigEntityValidator<DeviceHostname> {
    private static Logger logger = LoggerFactory.getLogger(DeviceHostnameValidator.class);

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Override
    protected List<MessageData> validateCreate(ActionType action, DeviceHostname entity, ValidationContext context) {
        int count = 0;
        try {
            // If the lookup throws, the error is logged, count stays 0 and the create is allowed.
            count = configurationEntityService.getAll(DeviceHostname.class, new ServiceParam()).getEntities().size();
        } catch (NGFWApplicationException e) {
            logger.error("Error retrieving DeviceHostName", e);
        }
        if (0 != count) { // create is valid only if the DeviceHostName object
                          // does not exist
            logger.error("DeviceHostname object already exists");
            ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
            // The message carries the action name CREATE as its argument.
            MessageData messageData = new MessageData("VAL.invalidAction", new String[] { ActionType.CREATE.toString() });
            constraintViolations.add(messageData);
            return constraintViolations;
        }
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DeviceHostname entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        // Splits on a literal dot. Java's split drops trailing empty strings, so "fw.local."
        // yields ["fw", "local"] and passes. A name without dots, such as "firewall", skips the
        // check.
        String[] hostnameDomainParts = entity.getHostname().split("\\.");
        int domainPartsLength = hostnameDomainParts.length;
        if (domainPartsLength > 1) {
            // matches() tests the whole label, so the pattern accepts a label with a letter
            // anywhere. Example: "fw.example.123" has last label "123", which has no letter, so
            // VAL.invalidTopLevelDomainName is added.
            if (hostnameDomainParts[domainPartsLength - 1].matches(".*[a-zA-Z].*") == false) {
                constraintViolations.add(new MessageData("VAL.invalidTopLevelDomainName", new String[0]));
            }
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, DeviceHostname entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(DeviceHostname entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        return null;
    }

}

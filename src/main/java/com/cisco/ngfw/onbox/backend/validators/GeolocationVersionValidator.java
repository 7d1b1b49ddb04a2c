/*
 * Validates geolocation version config objects so that at most one can exist. Creation is refused
 * with a VAL.invalidAction message, carrying the CREATE action name as its argument, once any
 * GeolocationVersion is already in the validation context. Updates and dependent changes are
 * accepted without checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Geolocation Version Validator
 *
 */
@Component
public class GeolocationVersionValidator extends ConfigEntityValidator<GeolocationVersion> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, GeolocationVersion entity, ValidationContext context) {
        // The lookup passes a fresh ContextParam with nothing set. A single existing version is
        // enough to fail creation.
        Collection<GeolocationVersion> geolocationVersions = context.getAll(GeolocationVersion.class, new ContextParam());
        if (geolocationVersions.size() > 0) {
            ArrayList<MessageData> constraintViolations = new ArrayList<>(1);

            MessageData messageData = new MessageData("VAL.invalidAction",
                                                      new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);
            return constraintViolations;
        }
        // When no version exists there are no violations, and null is returned rather than an
        // empty list.
        return null;
    }

    /**
     * Validate update operations
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, GeolocationVersion entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(GeolocationVersion entity, ConfigEntity target, String relName,
        int traversalDepth, ValidationContext context) {
        return null;
    }
}

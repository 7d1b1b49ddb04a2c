/*
 * Validates a request to test identity services engine connectivity. On create, it rejects the
 * request when the secondary server equals the primary. Update and delete add no checks and return
 * null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.TestIdentityServicesEngineConnectivity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TestIdentityServicesEngineConnectivityValidator
        extends OperationalEntityValidator<TestIdentityServicesEngineConnectivity> {
    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               TestIdentityServicesEngineConnectivity entity,
                                               OperationalEntityValidationContext context) {
        // Capacity 1 because the only check adds at most one message.
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1) ;
        validatePrimaryAndSecondaryIseAddress(entity, constraintViolations);
        return constraintViolations;
    }

    private void validatePrimaryAndSecondaryIseAddress(
            final TestIdentityServicesEngineConnectivity entity,
            ArrayList<MessageData> constraintViolations) {
        // A null secondary server skips the comparison entirely, so a request with only a primary
        // always passes. This also keeps equals from being called on null.
        if (entity.getSecondaryIseServer() != null) {
            if (entity.getSecondaryIseServer().equals(entity.getPrimaryIseServer())) {
                MessageData messageData = new MessageData("VAL.primaryAndSecondaryIseConflict", new String[0]);
                constraintViolations.add(messageData);
            }
        }
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               TestIdentityServicesEngineConnectivity entity,
                                               OperationalEntityValidationContext context) {
        // Update and delete return null rather than an empty list.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action,
                                               TestIdentityServicesEngineConnectivity entity,
                                               OperationalEntityValidationContext context) {
        return null;
    }
}

/*
 * Validates serialization keys. A key can be created only if no key already exists at a fixed
 * UUID, and a present key can never be deleted. Update does no checking and returns null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SerializationKeyValidator extends ManagementEntityValidator<SerializationKey> {

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, final SerializationKey entity,
            final ManagementEntityValidationContext context) {
        // Creation is decided only by the fixed-UUID lookup. Nothing about the entity's own fields
        // is checked.
        return checkForDuplicateUUID(entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, final SerializationKey entity,
            final ManagementEntityValidationContext context) {
        // Returns null, not an empty list, so callers of update receive no list at all.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, final SerializationKey entity,
            final ManagementEntityValidationContext context) {
        // A null entity yields null. Any non-null entity yields exactly one
        // VAL.cannotDeleteEncryptionKey violation, which blocks deletion in every case.
        List<MessageData> constraintViolations = null;
        if (entity != null) {
            constraintViolations = new ArrayList<>(1);
            MessageData violationData = new MessageData("VAL.cannotDeleteEncryptionKey", new String[] {});
            constraintViolations.add(violationData);
        }
        return constraintViolations;
    }

    private List<MessageData> checkForDuplicateUUID(SerializationKey entity,
            ManagementEntityValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<MessageData>(1);

        // Looks up by user name without following references. includeCurrent is set to false for
        // this lookup.
        final ContextParam contextParam = new ContextParam()
                .userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);

        // The lookup always uses the same fixed UUID, not the entity's UUID. Any existing key
        // stored there therefore blocks creating another key, whatever UUID the new one carries.
        final SerializationKey existingEntity = context.getObjectByUuid(SerializationKey.class,
                "6adc7474-37f8-482b-a9d2-8e0e34d1628a", contextParam);
        if (null != existingEntity) {
            MessageData violationData = new MessageData("VAL.dupSerializationKeyUuid", entity, new String[] {});
            constraintViolations.add(violationData);
        }

        return constraintViolations;
    }
}

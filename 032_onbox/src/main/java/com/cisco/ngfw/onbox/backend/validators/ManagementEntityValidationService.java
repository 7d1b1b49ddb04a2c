/*
 * Supplies the delete check of the generic validation service. It turns a raw delete identifier
 * into a stored ManagementEntity before any type-specific rules run. Input that is not a String,
 * or a String that matches no stored entity, yields a single VAL.invalidInput message instead.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generic validation service instance to be used for validation operations on all management entity types.
 * Deletes are validated by looking up the entity by its UUID and running the custom validator on it.
 *
 */
@Component
public class ManagementEntityValidationService extends EntityValidationService {

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Override
    protected List<MessageData> validateDelete(Object object) {
        List<MessageData> violations = null;
        if (object != null && (object instanceof String)) {
            // The lookup uses the ManagementEntity base class, so a UUID of any management entity
            // type can be found.
            ManagementEntity managementEntity = managementEntityRepository.getObjectByUuid(ManagementEntity.class, (String)object, new RepositoryParam());

            if (managementEntity == null) {
                violations = new ArrayList<MessageData>(1);
                // The unknown UUID is used as both the message object and its argument.
                violations.add(new MessageData("VAL.invalidInput", object, new String[]{(String)object}));
                return violations;

            }

            // Runs the type-specific delete rules on the loaded entity with a fresh parameter
            // object.
            return validateCustomValidator(ActionType.DEL, managementEntity, new RepositoryParam());
        } else {
            violations = new ArrayList<MessageData>(1);
            String objectStr;
            // A null input is reported with the text "null", because toString cannot be called on
            // it.
            if (object == null) {
                objectStr = "null";
            } else {
                objectStr = object.toString();
            }
            violations.add(new MessageData("VAL.invalidInput", object, new String[]{objectStr}));
            return violations;
        }
    }
}

/*
 * Supplies shared validation for feed-object entities: create and update both hand the entity's
 * name to the injected CommonRules duplicate-name check and return its violations unchanged. The
 * two paths differ only in the identifier passed, which is an empty string on create and the
 * entity's own UUID on update. Dependent changes return null rather than a list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class FeedObjectBaseValidator<T extends FeedObjectBase> extends ConfigEntityValidator<T> {
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {

        // The runtime class of the entity, not the bound type T, is passed as the type whose names
        // are compared.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(entity.getClass(),
            entity.getName(), "", context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {

        // Unlike create, the entity's UUID accompanies its name into the same check.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(entity.getClass(),
            entity.getName(), entity.getUuid(), context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }
}

/*
 * Registers LocalIdentitySource with the shared validator framework as a Spring component, but its
 * create, update and dependent-change hooks each return null without reading the entity, context
 * or target, so no type-specific rule runs for it here.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LocalIdentitySourceValidator extends ConfigEntityValidator<LocalIdentitySource> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, LocalIdentitySource entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, LocalIdentitySource entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(LocalIdentitySource entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

}

/*
 * Spring component that validates URLObjectBase entities by name uniqueness alone. Create and
 * update both call the shared duplicate-name rule keyed on URLObjectBase.class and return its
 * result directly. Dependent changes are not checked.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.URLObjectBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class URLObjectBaseValidator extends ConfigEntityValidator<URLObjectBase> {

    @Autowired
    CommonRules commonRules;
    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               URLObjectBase entity, ValidationContext context) {
        // The empty third argument distinguishes create from update.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLObjectBase.class, entity.getName(),
                "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               URLObjectBase entity, ValidationContext context) {

        // Passes the entity's uuid where create passes the empty string.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLObjectBase.class, entity.getName(),
                entity.getUuid(), context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(URLObjectBase entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // Returns null, meaning no violations for dependent changes.
        return null;
    }

}

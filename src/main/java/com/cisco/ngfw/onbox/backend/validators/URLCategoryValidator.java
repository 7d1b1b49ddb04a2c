/*
 * Spring component that validates URLCategory entities by name uniqueness only. Create and update
 * both delegate to the shared duplicate-name rule and return its list unchanged. Dependent changes
 * yield null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class URLCategoryValidator extends ConfigEntityValidator<URLCategory> {

    /**
     * Injected repository; none of the methods shown here read it.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;
    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               URLCategory entity, ValidationContext context) {
        // The result of the duplicate-name check is the whole verdict. The empty third argument
        // marks the create case.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLCategory.class, entity.getName(),
                "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               URLCategory entity, ValidationContext context) {

        // Differs from create only in passing the entity's uuid as the third argument.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLCategory.class, entity.getName(),
                entity.getUuid(), context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(URLCategory entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {

        // No dependent-change rules for categories. Null stands for no violations.
        return null;
    }

}

/*
 * Validates single URL objects on create and update. It parses the url with java.net.URI and also
 * runs the duplicate-name rule keyed on URLObjectBase.class. Any URL-syntax message is appended
 * after the duplicate-name results. Dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.URLObject;
import com.cisco.ngfw.onbox.models.URLObjectBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class URLObjectValidator extends ConfigEntityValidator<URLObject> {

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               URLObject entity, ValidationContext context) {
        // Syntax is checked before the name lookup, but its message is added only after the lookup
        // returns, so it ends up last in the list.
        MessageData msgData = validateUrlValue(entity.getUrl());
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLObjectBase.class, entity.getName(),
                "", context);

        // A null from validateUrlValue means the url parsed, so nothing is added.
        if (msgData != null) {
            constraintViolations.add(msgData);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               URLObject entity, ValidationContext context) {
        // Same sequence as create. Only the uuid argument to the name check differs.
        MessageData msgData = validateUrlValue(entity.getUrl());
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLObjectBase.class, entity.getName(),
                entity.getUuid(), context);
        if (msgData != null) {
            constraintViolations.add(msgData);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(URLObject entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // Returns null, meaning no violations for dependent changes.
        return null;
    }

    private MessageData validateUrlValue(String url) {
        try {
            URI.create(url);
        } catch(IllegalArgumentException iae) {
            return new MessageData("VAL.invalidURL", new String[0]);
        }
        return null;
    }

}

/*
 * Validates static route entry containers so that at most one can exist. A create is refused with
 * one invalid-action message when the context lookup, made for the requesting user with
 * includeCurrent set to false, returns any container. Updates and dependent changes return null
 * rather than a message list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaticRouteEntryContainerValidator extends ConfigEntityValidator<StaticRouteEntryContainer> {

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, StaticRouteEntryContainer entityToValidate, ValidationContext ctx) {

        //Check if StaticRouteEntryContainer is already in repository
        //If it is there, deny this creation and send response to client to update the container
        ContextParam contextParam = new ContextParam()
                .userName(ctx.getParam().getUserName())
                .numRefLevels(1)
                .includeCurrent(false);
        List<MessageData> constraintViolations = new ArrayList<>();

        // The lookup follows one reference level. Because includeCurrent is false, the result is
        // meant to hold containers other than the one being created.
        Collection<StaticRouteEntryContainer> staticRouteEntryContainers =
                ctx.getAll(StaticRouteEntryContainer.class, contextParam);
        // Any container found, whatever its content, fails the create. The message carries the
        // CREATE action name as its single argument, and an empty list means the create passes.
        if (staticRouteEntryContainers.size() > 0) {
            MessageData messageData = new MessageData("VAL.invalidAction",
                    new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);

        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, StaticRouteEntryContainer entityToValidate, ValidationContext ctx) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(StaticRouteEntryContainer entityToValidate, ConfigEntity dependentEntity, String field, int level, ValidationContext ctx) {
        return null;
    }
}

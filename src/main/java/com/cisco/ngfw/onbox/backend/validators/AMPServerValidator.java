/*
 * Blocks REST clients from creating, updating or deleting AMPServer entries that are flagged
 * system-defined. All three actions route to one shared check, so the rule is the same for each,
 * while dependent changes are not checked. Requests from other sources, and entries not flagged
 * system-defined, pass with an empty list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.filepolicy.AMPServer;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AMPServerValidator extends ConfigEntityValidator<AMPServer> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, AMPServer entity, ValidationContext context) {
        return systemDefinedvalidationCheck(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, AMPServer entity, ValidationContext context) {
        return systemDefinedvalidationCheck(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, AMPServer entity, ValidationContext context) {
        return systemDefinedvalidationCheck(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDependentChange(AMPServer entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    private List<MessageData> systemDefinedvalidationCheck(ActionType action, AMPServer entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // The system-defined flag is tested first, so the request source is consulted only for
        // flagged entries. REST_CLIENT is the only source listed: a REST delete of a flagged
        // server gets the violation, while the same delete from another source gets none.
        if (entity.getSystemDefined() && context.getParam().isFromEitherOf(
                new RepositoryParam.RequestSourceType[]{RepositoryParam.RequestSourceType.REST_CLIENT})) {
            constraintViolations.add(new MessageData("VAL.systemDefinedObject", new String[]{}));
        }
        return constraintViolations;
    }
}

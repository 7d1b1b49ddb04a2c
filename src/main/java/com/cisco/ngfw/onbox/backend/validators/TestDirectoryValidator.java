/*
 * Spring-managed validator for TestDirectory operations that never reports a violation. Create
 * yields an empty list, and update and delete yield null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.TestDirectory;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Validator class for Test Active Directory action.
 */
@Component
public class TestDirectoryValidator extends OperationalEntityValidator<TestDirectory> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, TestDirectory entity, OperationalEntityValidationContext context) {
        // An empty mutable list, so create always passes with zero violations.
        List<MessageData> constraintViolations = new ArrayList<>() ;

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, TestDirectory entity, OperationalEntityValidationContext context) {
        // Update, like delete, returns null instead of an empty list, so callers have to accept
        // both forms as no violations.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, TestDirectory entity, OperationalEntityValidationContext context) {
        return null;
    }
}

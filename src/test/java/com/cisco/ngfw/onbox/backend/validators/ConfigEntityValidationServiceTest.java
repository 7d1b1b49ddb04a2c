/*
 * Checks that a contained create refuses a FileRule flagged as system defined, with the
 * VAL.systemDefinedObject message. The validator factory returns null for every class, so no
 * entity-specific validator is found. The context is set on the service before validating and
 * cleared in finally so it does not stay on the service.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ConfigEntityValidationServiceTest {

    /**
     * A REST client may not create a contained object marked as system defined, just as with a
     * plain create.
     */
    @Test
    void containedCreateOfSystemDefinedObjectIsRefused() {
        ConfigEntityValidationService service = new ConfigEntityValidationService();
        // No custom validator is registered for the entity.
        service.ngfwValidatorFactory = new NGFWValidatorFactory() {
            @Override
            public <T extends IdEntity> EntityValidator validatorFor(Class<T> entityClass) {
                return null;
            }
        };
        ValidationContext context = new ValidationContext(null);
        context.setParam(new RepositoryParam());
        FileRule rule = new FileRule();
        rule.setIsSystemDefined(true);
        // The rule is added to the context, and the same context is set on the service and also
        // passed to validateCreate.
        context.addObjectToBeValidated(rule);
        service.setValidationContext(context);
        try {
            // Exactly one message is expected, so any further validation error on this otherwise
            // empty rule fails the test.
            assertEquals(Collections.singletonList("VAL.systemDefinedObject"),
                    service.validateCreate(ActionType.CREATE_CONTAINED, context).stream()
                            .map(MessageData::getMessageTemplate).collect(Collectors.toList()));
        } finally {
            service.clearValidationContext();
        }
    }
}

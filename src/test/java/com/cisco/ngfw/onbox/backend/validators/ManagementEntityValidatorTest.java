/*
 * Checks that validateEntity, given CREATE_CONTAINED, runs the subclass's validateCreate and then
 * the check that refuses a client-supplied UUID, in that order. An anonymous subclass supplies the
 * rule hooks: create returns one marker message, and update and delete return null, so only the
 * create path can add anything.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ManagementEntityValidatorTest {

    /**
     * A contained create runs the create rules and the client UUID check, as a plain create does.
     */
    @Test
    void containedCreateRunsCreateValidation() {
        // The create hook returns one fixed template, so that template's presence and position in
        // the result prove the hook ran.
        ManagementEntityValidator<ManagementIP> validator = new ManagementEntityValidator<ManagementIP>() {
            @Override
            protected List<MessageData> validateCreate(ActionType action, ManagementIP entity,
                                                       ManagementEntityValidationContext context) {
                return Collections.singletonList(new MessageData("VAL.createRule", new String[0]));
            }

            @Override
            protected List<MessageData> validateUpdate(ActionType action, ManagementIP entity,
                                                       ManagementEntityValidationContext context) {
                return null;
            }

            @Override
            protected List<MessageData> validateDelete(ActionType action, ManagementIP entity,
                                                       ManagementEntityValidationContext context) {
                return null;
            }
        };
        ManagementEntityValidationContext context = new ManagementEntityValidationContext(null);
        context.setParam(new RepositoryParam());
        ManagementIP entity = new ManagementIP();
        // The UUID set here is what should trigger VAL.createWithUuid; without it only the marker
        // message would be expected.
        entity.setUuid("123e4567-e89b-12d3-a456-426614174000");

        List<MessageData> result = validator.validateEntity(ActionType.CREATE_CONTAINED, entity, context);
        // A null result maps to null, so the assertion fails with a comparison instead of a
        // NullPointerException. The expected order puts the create rule's message before the UUID
        // message.
        assertEquals(Arrays.asList("VAL.createRule", "VAL.createWithUuid"), result == null ? null
                : result.stream().map(MessageData::getMessageTemplate).collect(Collectors.toList()));
    }
}

/*
 * Validates immediate performance tier update entities. Creation is forwarded to
 * PerformanceTierUpdateValidator, which checks the platform, the licensing job, the connection and
 * the tier values. Editing or deleting such an entity is always rejected with a single
 * VAL.invalidAction message that carries the entity and the action.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTierUpdateImmediate;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates performance tier update requests.
 * Delegates to {@link PerformanceTierUpdateValidator} for core validation logic.
 */
@Component
public class PerformanceTierUpdateImmediateValidator extends JobExecutionImmediateValidator<PerformanceTierUpdateImmediate> {

    private final PerformanceTierUpdateValidator performanceTierUpdateValidator;

    @Autowired
    public PerformanceTierUpdateImmediateValidator(final PerformanceTierUpdateValidator performanceTierUpdateValidator) {
        this.performanceTierUpdateValidator = performanceTierUpdateValidator;
    }

    @Override
    protected List<MessageData> validateCreate(final ActionType action, final PerformanceTierUpdateImmediate entity,
                                               final ManagementEntityValidationContext context) {

        // The entity carries both the requested tier and the prior tier, so the shared validator
        // can reject an unchanged tier without reading the stored connection. Its message list is
        // returned unchanged.
        return performanceTierUpdateValidator.validate(entity.getPerformanceTier(),
                entity.getPreviousTier());
    }

    @Override
    protected List<MessageData> validateUpdate(final ActionType action, final PerformanceTierUpdateImmediate entity,
                                               final ManagementEntityValidationContext context) {

        // Update and delete build the same message; the action string tells the caller which of
        // the two was refused.
        final MessageData message = new MessageData("VAL.invalidAction", entity, action.toString());
        return Collections.singletonList(message);
    }

    @Override
    protected List<MessageData> validateDelete(final ActionType action, final PerformanceTierUpdateImmediate entity,
                                               final ManagementEntityValidationContext context) {

        final MessageData message = new MessageData("VAL.invalidAction", entity, action.toString());
        return Collections.singletonList(message);
    }
}

/*
 * Validates requests for an immediate security intelligence feed update by passing each create,
 * update and delete check to JobExecutionImmediateValidator, without adding rules of its own.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsImmediate;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceUpdateFeedsImmediateValidator
        extends JobExecutionImmediateValidator<SecurityIntelligenceUpdateFeedsImmediate> {

    /**
     * Each override returns the parent's result unchanged. A rule specific to immediate feed
     * updates would have to be added in these methods or live in the parent.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SecurityIntelligenceUpdateFeedsImmediate entity,
                                               ManagementEntityValidationContext context) {
        return super.validateCreate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SecurityIntelligenceUpdateFeedsImmediate entity,
                                               ManagementEntityValidationContext context) {
        return super.validateUpdate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SecurityIntelligenceUpdateFeedsImmediate entity,
                                               ManagementEntityValidationContext context) {
        return super.validateDelete(action, entity, context);
    }
}

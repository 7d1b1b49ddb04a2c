/*
 * Allows at most one SRUVersion to exist: create is refused with an invalid-action message when
 * the context already holds any instance. Update, delete and dependent changes all return null, as
 * does a create that passes.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SRUVersionValidator extends ConfigEntityValidator<SRUVersion> {
    private static final Logger logger = LoggerFactory.getLogger(SRUVersionValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, SRUVersion entity, ValidationContext context) {
        Collection<SRUVersion> sruVersionList = context.getAll(SRUVersion.class, new ContextParam());
        // Any existing instance means the new one would be a second, so even one existing object
        // triggers the rejection; with zero, create passes.
        if (sruVersionList.size() > 0) {
            logger.error("More than one instance of Rule Update Version object found.");

            ArrayList<MessageData> contraintViolations = new ArrayList<>(1);

            MessageData messageData = new MessageData("VAL.invalidAction", new String[] {ActionType.CREATE.toString()});
            contraintViolations.add(messageData);
            return contraintViolations;
        }

        // Null here signals no violations, matching the other overrides in this class.
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SRUVersion entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SRUVersion entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(SRUVersion entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }
}

/*
 * Validates tag entities of any TagBase subtype on create and update. It first runs the shared
 * duplicate-name check and then adds length violations for the name and the description to the
 * same list. Subclasses supply the concrete type T. Dependent changes produce no violations here.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.TagBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class TagValidator<T extends TagBase> extends ConfigEntityValidator<T> {
    /**
     * Upper bounds on string length, in characters. A name of 128 passes and one of 129 fails. The
     * description allows up to 512.
     */
    private static final int TAG_DESC_MAX_LEN = 512;
    private static final int TAG_NAME_MAX_LEN = 128;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    /**
     * Returns false unconditionally for every tag subtype that does not override it.
     */
    public boolean notifyDependent() {
        return false;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {
        // The name check is keyed on TagBase.class rather than T, so all tag subtypes use one
        // lookup type. checkParams appends to this returned list, so checkForDuplicateName must
        // return a mutable list.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(TagBase.class, entity.getName(), "", context);
        checkParams(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {
        // Same as create, except that the entity's uuid is passed as the third argument in place
        // of the empty string.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(TagBase.class, entity.getName(), entity.getUuid(), context);
        checkParams(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // Null rather than an empty list, so callers must treat null as meaning no violations.
        return null;
    }

    /**
     * Both checks run independently, so one entity can add two messages. getName() and
     * getDescription() must be non-null, or length() throws NullPointerException.
     */
    private void checkParams(T appTag, List<MessageData> constraintViolations, ValidationContext context) {
        if (appTag.getName().length() > TAG_NAME_MAX_LEN) {
            MessageData violationData = new MessageData("VAL.appTagInvalidName", appTag.getName(), "");
            constraintViolations.add(violationData);
        }
        if (appTag.getDescription().length() > TAG_DESC_MAX_LEN) {
            MessageData violationData = new MessageData("VAL.appTagInvalidDesc", appTag.getDescription(), "");
            constraintViolations.add(violationData);
        }
    }

}

/*
 * Validates realm sequences on create and update: both paths first reject a name already used by
 * another realm sequence, then reject a sequence that lists the same realm more than once. All
 * messages are collected into one list, and dependent changes add nothing.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.RealmSequence;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealmSequenceValidator extends ConfigEntityValidator<RealmSequence> {

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, RealmSequence entity, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();
        // On create the entity has no identity yet, so an empty string is passed as the uuid to
        // exclude from the name comparison; update passes the entity's own uuid so it is not
        // counted as its own duplicate.
        constraintViolations.addAll(commonRules.checkForDuplicateName(RealmSequence.class, entity.getName(), "", context));
        constraintViolations.addAll(commonValidations(entity, context));
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, RealmSequence entity, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();
        constraintViolations.addAll(commonRules.checkForDuplicateName(RealmSequence.class, entity.getName(),
                                                                      entity.getUuid(), context));
        constraintViolations.addAll(commonValidations(entity, context));
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(RealmSequence entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // Returns an empty immutable list rather than null, so a caller can iterate over or addAll
        // the result directly.
        return Collections.emptyList();
    }

    private List<MessageData> commonValidations(RealmSequence entity, ValidationContext context) {

        List<MessageData> violations = new ArrayList<>();
        violations.addAll(checkForDuplicateRealm(entity));
        return violations;

    }

    /**
     * Adds each realm uuid to a set in list order; Set.add returns false on a repeat, which adds
     * one message and returns at once, so at most one violation results however many repeats
     * exist. Example: uuids A, B, A, A yield a single message at the third entry. getRealms must
     * not return null, since the loop would throw.
     */
    private List<MessageData> checkForDuplicateRealm(RealmSequence entity) {

        List<MessageData> violations = new ArrayList<>();
        List<ActiveDirectoryRealm> realms = entity.getRealms();
        Set<String> uniqueRealmUuids = new HashSet<>();

        for (ActiveDirectoryRealm realm : realms) {
            if (! uniqueRealmUuids.add(realm.getUuid())) {
                violations.add(new MessageData("VAL.dupRealmInRealmSequence"));
                return violations;
            }
        }

        return violations;

    }


}

/*
 * Validates distinguished name groups on create and update. The group name must not be a reserved
 * keyword and must be unique among DistinguishedNameGroup objects, and the same member DN must not
 * appear twice. Create passes an empty uuid to the duplicate-name check, while update passes the
 * group's own uuid, presumably so its stored copy is not counted as a duplicate. Dependent changes
 * return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedName;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedNameGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DistinguishedNameGroupValidator extends ConfigEntityValidator<DistinguishedNameGroup>{

    private static final String NAME = "name";
    /**
     * Field name used as the argument of VAL.DNGroupDupDN; its spelling matches the model's
     * getDistiniguishedNames.
     */
    private static final String DISTINGUISHED_NAMES = "distiniguishedNames";

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, DistinguishedNameGroup entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        commonRules.checkNameUseReservedKeyWord( entity, NAME, entity.getName(), constraintViolations);
        // The duplicate-name lookup runs only when the reserved-keyword check added nothing, so
        // the two never report together.
        if( constraintViolations.isEmpty()) {
            constraintViolations.addAll(
                    commonRules.checkForDuplicateName(DistinguishedNameGroup.class,
                            entity.getName(), "", context, NAME, entity));
        }

        checkDuplicateDNs(entity, context, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DistinguishedNameGroup entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        commonRules.checkNameUseReservedKeyWord( entity, NAME, entity.getName(), constraintViolations);
        if( constraintViolations.isEmpty()) {
            constraintViolations.addAll(
                    commonRules.checkForDuplicateName(DistinguishedNameGroup.class,
                            entity.getName(), entity.getUuid(), context, NAME, entity));
        }

        checkDuplicateDNs(entity, context, constraintViolations);

        return constraintViolations;
    }

    private void checkDuplicateDNs(DistinguishedNameGroup entity, ValidationContext context,
            List<MessageData> constraintViolations) {
        Collection<DistinguishedName> distinguishedNames = entity.getDistiniguishedNames();

        // Each member is resolved through resolveReferencedEntity before its uuid is read, so
        // members are compared by the resolved entity's uuid.
        Set<String> uuids = new HashSet<>(distinguishedNames.size());
        for (DistinguishedName distinguishedName : distinguishedNames) {
            distinguishedName = resolveReferencedEntity(DistinguishedName.class, distinguishedName, context);
            uuids.add(distinguishedName.getUuid());
        }

        // A size mismatch means at least one uuid repeated. Example: three members where two
        // resolve to the same uuid give a set of 2 against 3, so one violation is added, however
        // many repeats exist.
        if( uuids.size() != distinguishedNames.size()) {
            MessageData violation = new MessageData("VAL.DNGroupDupDN", entity,
                    new String[] {DISTINGUISHED_NAMES});
            constraintViolations.add(violation);
        }
    }

    @Override
    protected List<MessageData> validateDependentChange(DistinguishedNameGroup entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        return null;
    }
}

/*
 * Validates DistinguishedName objects on create and update. The name must not be a reserved
 * keyword and must be unique among DistinguishedName objects; uniqueness is checked only when the
 * keyword check passes. The dn must then be a single CN component. Update passes its own uuid to
 * the duplicate check, create an empty one. Dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedName;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DistinguishedNameValidator extends ConfigEntityValidator<DistinguishedName>{

    private static final String NAME = "name";

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, DistinguishedName entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        commonRules.checkNameUseReservedKeyWord( entity, NAME, entity.getName(), constraintViolations);
        if( constraintViolations.isEmpty()) {
            constraintViolations.addAll(
                    commonRules.checkForDuplicateName(DistinguishedName.class,
                            entity.getName(), "", context, NAME, entity));
        }

        checkDN(action, entity, context, constraintViolations);
        return constraintViolations;
    }

    // Including Hostnames and Wildcards
    private void checkDN(ActionType action, DistinguishedName entity, ValidationContext context, List<MessageData> constraintViolations) {
        String dn = entity.getDn();

        // matches() tests the whole string, and the check is case-sensitive. "CN=*.example.com"
        // passes. "CN=host,O=Org" fails on the comma, "cn=host" fails on the lowercase prefix, a
        // space fails, and a bare "CN=" fails because at least one character is required.
        if( !dn.matches("CN="+"[A-Za-z0-9-*.]+")) {
            MessageData violation = new MessageData("VAL.DNInvalidCN", "dn", entity);
            constraintViolations.add(violation);
        }
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DistinguishedName entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // The entity's own uuid is passed here, unlike the empty uuid used on create.
        commonRules.checkNameUseReservedKeyWord( entity, NAME, entity.getName(), constraintViolations);
        if( constraintViolations.isEmpty()) {
            constraintViolations.addAll(
                    commonRules.checkForDuplicateName(DistinguishedName.class,
                            entity.getName(), entity.getUuid(), context, NAME, entity));
        }

        checkDN(action, entity, context, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(DistinguishedName entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        return null;
    }
}

/*
 * Validates ICMPv4 port objects on create and update. Each run first gets the duplicate-name
 * messages from CommonRules, then appends a message when the ICMP code does not fit the ICMP type.
 * Names are looked up under PortObjectBase, the same class the other port object validators here
 * pass. Dependency changes yield null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ICMPv4 Object Validator
 */
@Component
public class ICMPv4PortObjectValidator extends ConfigEntityValidator<ICMPv4PortObject> {
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;


    @Override
    public List<MessageData> validateDependentChange(ICMPv4PortObject entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, ICMPv4PortObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // On create the uuid argument is an empty string, while update passes the entity's own
        // uuid.
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), "", context);
        validateIncompatibleCodeAndType(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, ICMPv4PortObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), entity.getUuid(), context);
        validateIncompatibleCodeAndType(entity, constraintViolations);
        return constraintViolations;
    }

    /**
     * Adds at most one VAL.incompatibleTypes message, carrying the entity name, to the given list.
     * Type ANY allows no code. A type with codes needs a code that is either ANY_IPV4 or belongs
     * to that type. Any other type allows no code. Example: a type with codes, paired with a code
     * whose getICMPv4Type is a different type, fails, while the same type paired with ANY_IPV4
     * passes.
     */
    private void validateIncompatibleCodeAndType(ICMPv4PortObject entity, List<MessageData> constraintViolations){
        ICMPv4Types icmpv4Type = entity.getIcmpv4Type();
        ICMPv4Codes icmpv4Code = entity.getIcmpv4Code();
        if (icmpv4Type == ICMPv4Types.ANY){
            if (icmpv4Code != null){
                MessageData violationData = new MessageData("VAL.incompatibleTypes", entity, entity.getName());

                constraintViolations.add(violationData);
            }
        }else if (ICMPv4Codes.hasCodesForType(icmpv4Type)){
            // The null test comes first, so getICMPv4Type is never called on a null code.
            if (icmpv4Code == null || (icmpv4Code != ICMPv4Codes.ANY_IPV4 && icmpv4Type != icmpv4Code.getICMPv4Type())){
                MessageData violationData = new MessageData("VAL.incompatibleTypes", entity, entity.getName());

                constraintViolations.add(violationData);
            }
        }else{ //codes aren't available for the type, so no code may be set
            if (icmpv4Code != null){
                MessageData violationData = new MessageData("VAL.incompatibleTypes", entity, entity.getName());
                constraintViolations.add(violationData);
            }
        }
    }

}

/*
 * Validates ICMPv6 port objects on create and update. Each run first gets the duplicate-name
 * messages from CommonRules, then appends a message when the ICMP code does not fit the ICMP type.
 * Names are looked up under PortObjectBase, as in the other port object validators here.
 * Dependency changes yield null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ICMPv6 Object Validator
 */
@Component
public class ICMPv6PortObjectValidator extends ConfigEntityValidator<ICMPv6PortObject> {
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;


    @Override
    public List<MessageData> validateDependentChange(ICMPv6PortObject entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, ICMPv6PortObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // On create the uuid argument is an empty string, while update passes the entity's own
        // uuid.
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), "", context);
        validateIncompatibleTypeAndCode(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, ICMPv6PortObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), entity.getUuid(), context);
        validateIncompatibleTypeAndCode(entity, constraintViolations);
        return constraintViolations;
    }

    /**
     * Adds at most one VAL.incompatibleTypes message, carrying the entity name. Type ANY allows no
     * code, and a type without codes allows none either. A type with codes needs a code whose
     * getICMPv6Type equals it exactly. Unlike the ICMPv4 check, no wildcard code is accepted here.
     * Example: a type with codes and no code set fails, and so does a code that belongs to another
     * type.
     */
    private void validateIncompatibleTypeAndCode(ICMPv6PortObject entity, List<MessageData> constraintViolations){
        ICMPv6Types icmpv6Type = entity.getIcmpv6Type();
        ICMPv6Codes icmpv6Code = entity.getIcmpv6Code();
        if (icmpv6Type == ICMPv6Types.ANY){ //any type
            if (icmpv6Code != null){
                MessageData violationData = new MessageData("VAL.incompatibleTypes", entity, entity.getName());

                constraintViolations.add(violationData);
            }
        }else if (ICMPv6Codes.hasCodesForType(icmpv6Type)){ //a type that has codes
            // The null test comes first, so getICMPv6Type is never called on a null code.
            if (icmpv6Code == null || icmpv6Type != icmpv6Code.getICMPv6Type()){
                MessageData violationData = new MessageData("VAL.incompatibleTypes", entity, entity.getName());

                constraintViolations.add(violationData);
            }
        }else{ //codes aren't available for the type, so no code may be set
            if (icmpv6Code != null){
                MessageData violationData = new MessageData("VAL.incompatibleTypes", entity, entity.getName());
                constraintViolations.add(violationData);
            }
        }
    }

}

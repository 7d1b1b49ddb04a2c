/*
 * Validates the easy-setup outside network. The create, update and delete hooks add no rules and
 * return empty lists. validateEntity adds one check to the base result: at least one of IPv4 or
 * IPv6 must be configured, either by an address or by DHCP.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.easysetup.OutsideNetwork;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Validation Rules for OutsideNetwork
 *
 */

@Component
public class OutsideNetworkValidator extends CompositeEntityValidator<OutsideNetwork> {

    private static Logger logger = LoggerFactory.getLogger(CompositeEntityValidator.class);

    private static final long serialVersionUID = 1L;

    @Override
    protected List<MessageData> validateCreate(ActionType action, OutsideNetwork entity,
            CompositeEntityValidationContext context) {
        // No create-specific rules; an empty list means no violations from this hook.
        List<MessageData> constraintViolations = new ArrayList<>(1);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, OutsideNetwork entity,
            CompositeEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, OutsideNetwork entity,
            CompositeEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateEntity(ActionType action, OutsideNetwork entity,
            CompositeEntityValidationContext context) {
        List<MessageData> constraintViolations = super.validateEntity(action, entity, context);

        // A null DHCP flag counts as false. For example, ipv4 null, ipv4DHCP null, ipv6 null and
        // ipv6DHCP false produce VAL.ipv4OrIpv6Required, while ipv6DHCP true alone passes.
        if (null == entity.getIpv4() && !Boolean.TRUE.equals(entity.getIpv4DHCP())) {
            if (null == entity.getIpv6() && !Boolean.TRUE.equals(entity.getIpv6DHCP())) {
                MessageData violationData = new MessageData("VAL.ipv4OrIpv6Required", entity);
                constraintViolations.add(violationData);
                return constraintViolations;
            }
        }

        return constraintViolations;
    }
}

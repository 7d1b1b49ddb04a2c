/*
 * Serves as the entry point for BGP address-family checks and adds no rules of its own. validate
 * runs five collaborators in a fixed order on the same BGP tracer, and all of them write into one
 * shared violations list. Spring supplies the collaborators through the constructor. The IPv4 and
 * IPv6 validators fan out further into aggregate-address and network checks.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.redistribute.RedistributeProtocolValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AFBaseValidator extends NestedEntityValidator<BGP> {

    private AFIPv4Validator afiPv4Validator;

    private AFIPv6Validator afiPv6Validator;

    private AFInjectMapValidator afInjectMapValidator;

    private BGPNeighborBaseValidator bgpNeighborBaseValidator;

    private RedistributeProtocolValidator redistributeProtocolValidator;

    @Autowired
    public AFBaseValidator(AFIPv4Validator afiPv4Validator, AFIPv6Validator afiPv6Validator,
            AFInjectMapValidator afInjectMapValidator, BGPNeighborBaseValidator bgpNeighborBaseValidator,
            RedistributeProtocolValidator redistributeProtocolValidator) {
        this.afiPv4Validator = afiPv4Validator;
        this.afiPv6Validator = afiPv6Validator;
        this.afInjectMapValidator = afInjectMapValidator;
        this.bgpNeighborBaseValidator = bgpNeighborBaseValidator;
        this.redistributeProtocolValidator = redistributeProtocolValidator;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // Every call runs even when an earlier one has reported problems. Violations therefore
        // accumulate in this order: IPv4, IPv6, inject maps, neighbors, redistribution.
        afiPv4Validator.validate(violations, bgpTracer, context);
        afiPv6Validator.validate(violations, bgpTracer, context);
        afInjectMapValidator.validate(violations, bgpTracer, context);
        bgpNeighborBaseValidator.validate(violations, bgpTracer, context);
        // Redistribution is reached through validateBGP, the BGP-specific method of a validator
        // from another package, rather than through the validate signature used above.
        redistributeProtocolValidator.validateBGP(violations, bgpTracer, context);
    }

}

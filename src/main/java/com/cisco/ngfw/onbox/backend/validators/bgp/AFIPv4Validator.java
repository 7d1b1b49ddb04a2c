/*
 * Groups the IPv4 address-family checks for BGP. validate runs the aggregate-address checker, then
 * the network checker, then the distribute-list checker. All three work on one BGP tracer and one
 * shared violations list. Spring injects the three collaborators through the constructor.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.distributelist.DistributeListValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AFIPv4Validator extends NestedEntityValidator<BGP> {

    private AFAggregateAddressIPv4Validator aggregateAddressIPv4Validator;

    private AFIPv4NetworkValidator iPv4NetworkValidator;

    private DistributeListValidator distributeListValidator;

    @Autowired
    public AFIPv4Validator(AFAggregateAddressIPv4Validator aggregateAddressIPv4Validator,
            AFIPv4NetworkValidator iPv4NetworkValidator, DistributeListValidator distributeListValidator) {
        this.aggregateAddressIPv4Validator = aggregateAddressIPv4Validator;
        this.iPv4NetworkValidator = iPv4NetworkValidator;
        this.distributeListValidator = distributeListValidator;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        aggregateAddressIPv4Validator.validate(violations, bgpTracer, context);
        iPv4NetworkValidator.validate(violations, bgpTracer, context);
        // Distribute lists go through validateBGP rather than validate. All three calls run
        // regardless of what the earlier ones found.
        distributeListValidator.validateBGP(violations, bgpTracer, context);
    }

}

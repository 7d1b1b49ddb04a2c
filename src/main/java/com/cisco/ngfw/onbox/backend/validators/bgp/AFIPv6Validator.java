/*
 * Groups the IPv6 address-family checks for BGP. validate runs the aggregate-address checker and
 * then the network checker, both on the same BGP tracer and shared violations list. Unlike the
 * IPv4 grouping, it has no distribute-list step. Both collaborators are constructor-injected by
 * Spring.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AFIPv6Validator extends NestedEntityValidator<BGP> {

    private AFAggregateAddressIPv6Validator aggregateAddressIPv6Validator;

    private AFIPv6NetworkValidator iPv6NetworkValidator;

    @Autowired
    public AFIPv6Validator(AFAggregateAddressIPv6Validator aggregateAddressIPv6Validator,
            AFIPv6NetworkValidator iPv6NetworkValidator) {
        this.aggregateAddressIPv6Validator = aggregateAddressIPv6Validator;
        this.iPv6NetworkValidator = iPv6NetworkValidator;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // Both calls always run, and their violations are appended in this order.
        aggregateAddressIPv6Validator.validate(violations, bgpTracer, context);
        iPv6NetworkValidator.validate(violations, bgpTracer, context);
    }

}

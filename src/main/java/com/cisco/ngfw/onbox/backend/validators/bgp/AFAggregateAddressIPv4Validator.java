/*
 * Checks the IPv4 aggregate-address entries of a BGP configuration. An entry is rejected if it
 * aggregates to the all-zero network, or if it repeats an earlier network. validate takes the list
 * from the IPv4 address family through the tracer and hands it to the private checker. The checker
 * walks the entries in order, keeping a set of seen address/mask keys that lasts for one call
 * only. Each violation is appended to the caller's list against the entry's network-object tracer.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddressIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AFAggregateAddressIPv4Validator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger(AFAggregateAddressIPv4Validator.class);

    private void validateAggregateAddressIPv4(List<MessageData> violations,
            TracerList<AFAggregateAddressIPv4> aggregateAddressIPv4TracerList, ValidationContext context) {

        Set<String> networks = new HashSet<>();
        aggregateAddressIPv4TracerList.forEach(afAggregateAddressIPv4Tracer -> {
            EntityTracer<NetworkObject> networkObjectTracer = afAggregateAddressIPv4Tracer
                    .getEntity(AFAggregateAddressIPv4::getIpv4AggregateNetwork);

            String ipAddress = networkObjectTracer.value().getIpAddress();
            String netmask = networkObjectTracer.value().getSubnetDottedFormat();

            if ("0.0.0.0".equals(ipAddress) && "0.0.0.0".equals(netmask)) {
                LOGGER.error("Aggregating to any IPv4 is not supported");
                addViolation(violations, "VAL.bgpInvalidAggregationToAnyIP", networkObjectTracer);
            }
            // Set.add returns false when the key is already present. The first occurrence is
            // therefore accepted, and each later repeat gets its own violation. The comparison is
            // purely textual on the formatted key.
            if (!networks.add(String.format("%s/%s", ipAddress, netmask))) {
                LOGGER.error("Duplicate networks are present");
                addViolation(violations, "VAL.bgpDuplicateNetworksNotAllowed", networkObjectTracer);
            }

        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {

        TracerList<AFAggregateAddressIPv4> aggregateAddressIPv4TracerList = bgpTracer.get(BGP::getAddressFamilyIPv4)
                .getList(AFIPv4::getAggregateAddressesIPv4s);
        validateAggregateAddressIPv4(violations, aggregateAddressIPv4TracerList, context);
    }

}

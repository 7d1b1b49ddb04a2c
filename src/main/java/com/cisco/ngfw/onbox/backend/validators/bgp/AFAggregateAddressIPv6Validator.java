/*
 * Checks the IPv6 aggregate-address entries of a BGP configuration. An entry is rejected if it
 * aggregates to the any-network, or if it repeats an earlier network. validate takes the list from
 * the IPv6 address family and passes it to the private checker. The checker walks the entries in
 * order with a set of seen keys local to that call. Each violation is attached to the entry's
 * network-object tracer and appended to the shared list.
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
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddressIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AFAggregateAddressIPv6Validator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger(AFAggregateAddressIPv6Validator.class);

    private void validateAggregateAddressIPv6(List<MessageData> violations,
            TracerList<AFAggregateAddressIPv6> aggregateAddressIPv6TracerList, ValidationContext context) {

        // Holds "address/mask" keys for this list only, so entries elsewhere in the configuration
        // never count as duplicates here.
        Set<String> networks = new HashSet<>();

        aggregateAddressIPv6TracerList.forEach(afAggregateAddressIPv6Tracer -> {
            EntityTracer<NetworkObject> networkObjectTracer = afAggregateAddressIPv6Tracer
                    .getEntity(AFAggregateAddressIPv6::getIpv6AggregateNetwork);

            String ipAddress = networkObjectTracer.value().getIpAddress();
            String netmask = networkObjectTracer.value().getSubnetDottedFormat();

            // The address may match either the fully written zero form or the
            // IPAddressType.IPV6_WILD_ANY constant. The mask string must equal "0", unlike the
            // dotted mask checked for IPv4. For example, 0:0:0:0:0:0:0:0 with mask "0" is flagged,
            // while the same address with mask "64" is not.
            if (("0:0:0:0:0:0:0:0".equals(ipAddress) || IPAddressType.IPV6_WILD_ANY.equals(ipAddress))
                    && "0".equals(netmask)) {
                LOGGER.error("Aggregating to any IPv6 is not supported");
                addViolation(violations, "VAL.bgpInvalidAggregationToAnyIP", networkObjectTracer);
            }
            // The first entry with a given key is accepted and each later one is flagged. An entry
            // that already failed the any-network check is still added and compared, so it can
            // yield a second violation.
            if (!networks.add(String.format("%s/%s", ipAddress, netmask))) {
                LOGGER.error("Duplicate networks are present");
                addViolation(violations, "VAL.bgpDuplicateNetworksNotAllowed", networkObjectTracer);
            }

        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {

        TracerList<AFAggregateAddressIPv6> aggregateAddressIPv6TracerList = bgpTracer.get(BGP::getAddressFamilyIPv6)
                .getList(AFIPv6::getAggregateAddressesIPv6);
        validateAggregateAddressIPv6(violations, aggregateAddressIPv6TracerList, context);
    }

}

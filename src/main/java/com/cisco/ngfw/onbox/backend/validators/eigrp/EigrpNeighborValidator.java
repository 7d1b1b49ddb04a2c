/*
 * Checks each EIGRP neighbor against its interface and against the device's interface addresses.
 * validate passes the process's neighbor list to validateNeighbors. That method first gathers
 * every non-blank primary and standby IPv4 address of all addressable interfaces in the context.
 * For each neighbor it then flags a BVI-member interface, an interface without an IPv4 address, a
 * neighbor address outside the interface's range, and a neighbor address equal to any interface
 * address; each failed rule adds its own violation, so one neighbor can produce several.
 */
package com.cisco.ngfw.onbox.backend.validators.eigrp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.backend.validators.ospf.NeighborValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpNeighbor;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Validation query for EIGRP neighbors.
 */
@Component
public class EigrpNeighborValidator extends NestedEntityValidator<EIGRP> {
    private static final Logger LOGGER = Logger.getLogger(NeighborValidator.class);

    /**
     * Neighbors are checked independently; the only shared state is the address set built once
     * before the loop.
     */
    private void validateNeighbors(final List<MessageData> violations,
            final TracerList<EigrpNeighbor> neighborTracers, final ValidationContext context) {
        // Get all the configured Interfaces IP Address
        final Set<String> interfaceIPAddresses = optional(context.getAll(AddressableNetworkInterface.class,
                context.getParam())).stream()
                .filter(ani -> ani.getIpv4() != null && ani.getIpv4().getIpAddress() != null
                        && StringUtils.isNotBlank(ani.getIpv4().getIpAddress().getIpAddress()))
                .map(ani -> ani.getIpv4().getIpAddress().getIpAddress()).collect(
                        Collectors.toSet());
        // Get all the configured Interfaces Standby IP Address
        interfaceIPAddresses.addAll(optional(context.getAll(AddressableNetworkInterface.class,
                context.getParam())).stream()
                .filter(ani -> ani.getIpv4() != null && ani.getIpv4().getIpAddress() != null
                        && StringUtils.isNotBlank(ani.getIpv4().getIpAddress().getStandbyIpAddress()))
                .map(ani -> ani.getIpv4().getIpAddress().getStandbyIpAddress()).collect(
                        Collectors.toSet()));

        neighborTracers.forEach(nt -> {
            AddressableNetworkInterface networkInterface = nt.getEntity(EigrpNeighbor::getNeighborInterface).value();
            // Casting through Object lets the compiler accept this; at runtime it throws
            // ClassCastException unless the interface object is an InterfaceBase.
            if (ValidationUtils.isInterfaceBviMember((InterfaceBase) (Object) networkInterface, context)) {
                //Cannot configure neighbors on physical interface which belongs to BVI Interface.
                LOGGER.error("Cannot configure neighbor on BVI Interface.");
                addViolation(violations, "VAL.invalidEigrpBVIInterface", nt);
            }
            InterfaceIPv4 interfaceIPv4 = nt.getEntity(EigrpNeighbor::getNeighborInterface).value().getIpv4();
            // Without an interface address no range can be computed, so the range check runs only
            // in the else branch.
            if (interfaceIPv4 == null || interfaceIPv4.getIpAddress() == null
                    || StringUtils.isBlank(interfaceIPv4.getIpAddress().getIpAddress())) {
                //Cannot configure neighbors on interfaces without IP address. Assign an IPv4 address to the interface
                LOGGER.error(
                        "Cannot configure neighbor on interfaces without IP address. "
                                +
                                "Assign an IPv4 address to the interface.");
                addViolation(violations, "VAL.invalidEigrpInterfaceNoIP", nt);
            } else {
                IPAddressType neighborIpType = new IPAddressType(nt.getString(EigrpNeighbor::getIpAddress).value());
                IPAddressType intfIpType = new IPAddressType(interfaceIPv4.getIpAddress().getIpAddress());
                String tmpMask = interfaceIPv4.getIpAddress().getNetmask();
                // A netmask with no dot is taken as a prefix length, such as "24", and converted
                // to dotted form. A null mask is passed on unchanged.
                if (null != tmpMask && !tmpMask.contains(".")) {
                    tmpMask = IPMask.getMaskString(Integer.parseInt(tmpMask));
                }
                Netmask intfNetMask = new Netmask(tmpMask);
                // The allowed range runs from the address getBeginningAddress returns to the one
                // getFinalHostAddress returns. Both ends are inclusive, since only strictly
                // greater or smaller addresses are flagged.
                IPAddressType ipAddressLow = intfIpType.getBeginningAddress(intfNetMask);
                IPAddressType ipAddressHigh = intfIpType.getFinalHostAddress(intfNetMask);
                if (neighborIpType.greaterThan(ipAddressHigh)
                        || neighborIpType.lessThan(ipAddressLow)) {
                    //Neighbor IP address is on different network from the interface's ipaddress
                    LOGGER.error("Neighbor IP address is on different network from interface");
                    addViolation(violations, "VAL.invalidEigrpNeighborIPSubnet", nt);
                }
            }
            //Neighbor IP address should not be set same as one of the interface's ipaddress
            if (interfaceIPAddresses.contains(nt.getString(EigrpNeighbor::getIpAddress).value())) {
                LOGGER.error("Neighbor IP address is set same as one of the interface's IP address");
                addViolation(violations, "VAL.invalidEigrpNeighborIPAddress", nt);
            }
        });
    }

    /**
     * Entry point for an EIGRP process; only its neighbor list is validated here.
     */
    @Override
    public void validate(final List<MessageData> violations, final Tracer<EIGRP> eigrpTracer,
            final ValidationContext context) {
        validateNeighbors(violations, eigrpTracer.getList(EIGRP::getNeighbors), context);
    }
}

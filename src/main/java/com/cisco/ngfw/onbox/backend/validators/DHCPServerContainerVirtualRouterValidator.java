package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers a lazy overlap check that runs on create and on edit of a DHCPServerContainer.
 */
@Component
public class DHCPServerContainerVirtualRouterValidator {

    private DHCPServerContainerValidator dhcpServerContainerValidator;

    @Autowired
    public DHCPServerContainerVirtualRouterValidator(DHCPServerContainerValidator dhcpServerContainerValidator) {
        this.dhcpServerContainerValidator = dhcpServerContainerValidator;
        this.dhcpServerContainerValidator.lazyRegister(ActionType.CREATE, this::validateIPOverlapInterfaces);
        this.dhcpServerContainerValidator.lazyRegister(ActionType.EDIT, this::validateIPOverlapInterfaces);
    }

    /**
     * Validates that there is no IP address overlap among interfaces in DHCP Servers.
     *
     * @param dhcpServerContainer The DHCPServerContainer to be validated.
     * @param validationContext   The ValidationContext for the validation process.
     * @return A list of MessageData containing validation messages (if any).
     */
    private List<MessageData> validateIPOverlapInterfaces(DHCPServerContainer dhcpServerContainer,
                                                          ValidationContext validationContext) {
        List<MessageData> constraints = new ArrayList<>();
        // Compares interfaces across all containers returned under the current params, not just
        // the entity being validated.
        Collection<DHCPServerContainer> dhcpServerContainers =
                validationContext.getAll(DHCPServerContainer.class, validationContext.getParam());
        List<AddressableNetworkInterface> interfacesInDHCPServers = dhcpServerContainers.stream()
                .flatMap(dhcpContainer -> dhcpContainer.getServers().stream()) // convert each container to a stream of
                // it's dhcp servers
                .map(DHCPServer::getIntf) // map each DHCP server to its interface
                .collect(Collectors.toList()); // collect to a list of interfaces

        // Every ordered pair is checked, so when A overlaps B both A and B are collected; with
        // three mutually overlapping interfaces each name appears twice.
        List<AddressableNetworkInterface> interfacesOverlappingIP = interfacesInDHCPServers.stream()
                // for each interface, compare with all other interfaces to see if there is any overlap in IP
                .flatMap(intf -> interfacesInDHCPServers.stream()
                        .filter(otherIntf -> !intf.getUuid().equals(otherIntf.getUuid())) // only consider other
                        // interfaces
                        .filter(otherIntf -> isIPAddressInOverlappingSubnet(otherIntf.getIpv4().getIpAddress(),
                                intf.getIpv4().getIpAddress())))
                .collect(Collectors.toList());

        if (!interfacesOverlappingIP.isEmpty()) {
            // Generate a comma-separated string of overlapping interface names for a user-friendly message
            String overlapIntfNames = interfacesOverlappingIP.stream().map(AddressableNetworkInterface::getName)
                    .collect(Collectors.joining(","));
            constraints.add(MessageData.forKeyWithExpressionVariables(
                    "VAL.interfaceInDHCPServerOverlapsNetwork", new String[]{overlapIntfNames}
            ));
        }

        return constraints;
    }

    /**
     * Checks if an IP address is in an overlapping subnet with any IPv4 address in a list.
     *
     * @param verifyingIP The IP address to be verified.
     * @param subnetIpv4  The IPv4 addresses to compare against.
     * @return `true` if the IP address is in an overlapping subnet; otherwise, `false`.
     */
    private boolean isIPAddressInOverlappingSubnet(IPv4Address verifyingIP, IPv4Address... subnetIpv4) {
        if (subnetIpv4 != null) {
            for (IPv4Address ipv4 : subnetIpv4) {
                // The range test is run in both directions because either address may hold the
                // wider subnet.
                if (isInRange(verifyingIP, ipv4) || isInRange(ipv4, verifyingIP)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if a given IPv4Address is within a specified IPv4 range.
     * <p>
     * This method determines whether a given IP address, represented by the 'verifyingIP' parameter, falls within the
     * specified IPv4 address range defined by the 'ip2' parameter. The range is specified by an IP address and a
     * netmask or prefix length. It returns 'true' if 'verifyingIP' is within the specified range; otherwise, it
     * returns 'false'.
     *
     * @param verifyingIP The IP address to be checked for inclusion in the range.
     * @param ip2         The IPv4 address specifying the range with an IP address and netmask or prefix length.
     * @return 'true' if 'verifyingIP' is within the specified IPv4 range, 'false' otherwise.
     */
    private boolean isInRange(IPv4Address verifyingIP, IPv4Address ip2) {
        // Without a non-blank address and netmask on ip2, no range is defined, so the answer is
        // false. verifyingIP itself is not null-checked.
        if (ip2 != null && StringUtils.isNotBlank(ip2.getIpAddress()) && StringUtils.isNotBlank(ip2.getNetmask())) {
            String addressStr = ip2.getIpAddress();
            String maskStr = ip2.getNetmask();
            IPAddressType subnetInfo = new IPAddressType(verifyingIP.getIpAddress());

            // A mask with no dot is taken as a prefix length, so "24" becomes a dotted mask first;
            // Integer.parseInt throws on any other non-numeric text.
            if (!maskStr.contains(".")) {
                // the mask string is not an address one, but rather in a prefix length
                maskStr = Netmask.getMaskString(Integer.parseInt(maskStr));
            }
            return subnetInfo.isSubnetHost(new IPAddressType(addressStr), new Netmask(maskStr));
        }
        return false;
    }

}

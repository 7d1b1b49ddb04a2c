/*
 * Builds the interface submode lines that move global and link-local IPv6 addresses from the
 * deployed state to the deploying state. Global addresses are compared as sets keyed by the
 * address plus an optional standby address. Removals go to submodeNoCliLines and additions to
 * submodeCliLines, both at indent 1. The single link-local address is compared by its address and
 * standby strings and is replaced as a whole when either one differs.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv6Address;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class IPv6AddressCli {

    public void generateIpAddressDelta(List<CliLine> submodeCliLines, List<CliLine> submodeNoCliLines,
        List<HAIPv6Address> deployedObjects, List<HAIPv6Address> deployingObjects) {
        // LinkedHashMap keeps the order of the input lists, so lines come out in that order. A
        // repeated key keeps its first position but holds the last object.
        LinkedHashMap<String,IPv6Address> deployingIps = new LinkedHashMap<>();
        LinkedHashMap<String,IPv6Address> deployedIps = new LinkedHashMap<>();
        if (deployedObjects != null && deployedObjects.size() > 0) {
            for (IPv6Address ipv6:deployedObjects) {
                if (StringUtils.isNotBlank(ipv6.getIpAddress())) {
                    if (HAIPv6Address.class.isInstance(ipv6) && StringUtils.isNotEmpty(((HAIPv6Address)ipv6).getStandbyIpAddress())) {
                        // The standby address is part of the key, so changing only the standby
                        // removes the old entry and adds the new one. Example: deployed
                        // "2001:db8::1" with standby "2001:db8::2", and deploying "2001:db8::1"
                        // alone. This gives "no ipv6 address 2001:db8::1 standby 2001:db8::2" and
                        // "ipv6 address 2001:db8::1".
                        deployedIps.put(ipv6.getIpAddress() + "," + ((HAIPv6Address)ipv6).getStandbyIpAddress(), ipv6);
                    } else {
                        deployedIps.put(ipv6.getIpAddress(), ipv6);
                    }
                }
            }
        }
        if (deployingObjects != null && deployingObjects.size() > 0) {
            for (IPv6Address ipv6:deployingObjects) {
                if (StringUtils.isNotBlank(ipv6.getIpAddress())) {
                    if (HAIPv6Address.class.isInstance(ipv6) && StringUtils.isNotBlank(((HAIPv6Address)ipv6).getStandbyIpAddress())) {
                        deployingIps.put(ipv6.getIpAddress() + "," + ((HAIPv6Address)ipv6).getStandbyIpAddress(), ipv6);
                    } else {
                        deployingIps.put(ipv6.getIpAddress(), ipv6);
                    }
                }
            }
        }

        // Entries with blank addresses were skipped above, so they never produce commands.
        for (String ip:deployedIps.keySet()) {
            if (!deployingIps.containsKey(ip)) {
                submodeNoCliLines.add(new CliLine(1, generateIpCommand(deployedIps.get(ip), true)));
            }
        }
        for (String ip:deployingIps.keySet()) {
            if (!deployedIps.containsKey(ip)) {
                submodeCliLines.add(new CliLine(1, generateIpCommand(deployingIps.get(ip), false)));
            }
        }
    }

    public void generateLinkLocalDelta(List<CliLine> submodeCliLines, List<CliLine> submodeNoCliLines,
        IPv6Address deployedLinkLocal, IPv6Address deployingLinkLocal) {
        // A missing object or blank address becomes an empty string, so the comparison below
        // treats both cases as no link-local address.
        String deployedIp = deployedLinkLocal != null && !StringUtils.isBlank(deployedLinkLocal.getIpAddress()) ? deployedLinkLocal.getIpAddress() : "";
        String deployedStandbyIp = "";
        if (deployedLinkLocal != null && HAIPv6Address.class.isInstance(deployedLinkLocal) && StringUtils.isNotEmpty(((HAIPv6Address)deployedLinkLocal).getStandbyIpAddress())) {
            deployedStandbyIp = ((HAIPv6Address)deployedLinkLocal).getStandbyIpAddress();
        }
        String deployingIp = deployingLinkLocal != null && !StringUtils.isBlank(deployingLinkLocal.getIpAddress()) ? deployingLinkLocal.getIpAddress() : "";
        String deployingStandbyIp = "";
        if (deployingLinkLocal != null && HAIPv6Address.class.isInstance(deployingLinkLocal) && StringUtils.isNotEmpty(((HAIPv6Address)deployingLinkLocal).getStandbyIpAddress())) {
            deployingStandbyIp = ((HAIPv6Address)deployingLinkLocal).getStandbyIpAddress();
        }

        if (deployedIp.equals(deployingIp) && deployedStandbyIp.equals(deployingStandbyIp)) {
            return;
        }
        // The old link-local is removed only if there was one, and the new one is added only if it
        // is set. Clearing the address therefore yields just a "no" line.
        if (!deployedIp.isEmpty()) {
            submodeNoCliLines.add(new CliLine(1, generateLinkLocalIpCommand(deployedLinkLocal, true)));
        }
        if (!deployingIp.isEmpty()) {
            submodeCliLines.add(new CliLine(1, generateLinkLocalIpCommand(deployingLinkLocal, false)));
        }
    }

    /**
     * With generateStandby false the standby part is left off, so the caller can place it after
     * other keywords.
     */
    private String generateIpCommand(IPv6Address address, boolean negateFlag, boolean generateStandby) {
        StringBuilder sb = new StringBuilder("");
        if (negateFlag) {
            sb.append("no ");
        }
        sb.append("ipv6 address ");
        sb.append(address.getIpAddress());
        if (HAIPv6Address.class.isInstance(address) && generateStandby) {
            sb.append(getStandbyAddressString((HAIPv6Address)address));
        } 
        return sb.toString();
    }

    private String generateIpCommand(IPv6Address address, boolean negateFlag) {
        return generateIpCommand(address, negateFlag, true);
    }

    /**
     * Produces, for example, "ipv6 address fe80::1 link-local standby fe80::2", with the standby
     * after the link-local keyword.
     */
    private String generateLinkLocalIpCommand(IPv6Address address, boolean negateFlag) {
        StringBuilder sb = new StringBuilder("");
        sb.append(generateIpCommand(address, negateFlag, false));
        sb.append(" link-local");
        if (HAIPv6Address.class.isInstance(address)) {
            sb.append(getStandbyAddressString((HAIPv6Address)address));
        }
        return sb.toString();
    }

    /**
     * Returns an empty string for a null address or an empty standby, so callers can append the
     * result unconditionally.
     */
    private String getStandbyAddressString(HAIPv6Address address) {
        StringBuilder sb = new StringBuilder("");
        if (null != address && StringUtils.isNotEmpty(address.getStandbyIpAddress())) {
            sb.append(" standby ").append(address.getStandbyIpAddress());
        }
        return sb.toString();
    }
}

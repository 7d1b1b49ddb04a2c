/*
 * Compares the deployed and the deploying IPv6 addresses of one interface and writes the
 * difference as "ipv6 address" sub-commands into an InterfaceCommands collector. Removals go
 * through its negative static-IP channel and additions through its static-IP channel. Global
 * addresses are matched one by one by their address text plus any standby address. The link-local
 * address is handled as a single pair and is replaced whole whenever its address or its standby
 * address differs. Private helpers build the command text, adding "no ", " link-local" and "
 * standby ..." parts as needed.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv6Address;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Generate CLI commands for IPv6 addresses.
 */
public final class IPv6AddressCliGenerator {

    /**
     * Each address is keyed as "ip" or "ip,standby", so a change of only the standby address
     * counts as one removal plus one addition. For example, deployed 2001:db8::1 with standby
     * 2001:db8::2 against deploying 2001:db8::1 alone gives the keys "2001:db8::1,2001:db8::2" and
     * "2001:db8::1". That yields "no ipv6 address 2001:db8::1 standby 2001:db8::2" and "ipv6
     * address 2001:db8::1". Entries whose address is blank are ignored, and null or empty lists
     * give no entries.
     */
    static void generateIpAddressDelta(InterfaceCommands interfaceCommands, List<HAIPv6Address> deployedObjects,
                                       List<HAIPv6Address> deployingObjects) {
        // LinkedHashMap makes the emitted commands follow list order. A repeated key keeps its
        // first position but takes the later object.
        LinkedHashMap<String, IPv6Address> deployingIps = new LinkedHashMap<>();
        LinkedHashMap<String, IPv6Address> deployedIps = new LinkedHashMap<>();
        if (deployedObjects != null && deployedObjects.size() > 0) {
            for (IPv6Address ipv6 : deployedObjects) {
                if (StringUtils.isNotBlank(ipv6.getIpAddress())) {
                    if (ipv6 instanceof HAIPv6Address && StringUtils.isNotEmpty(((HAIPv6Address) ipv6).getStandbyIpAddress())) {
                        deployedIps.put((ipv6.getIpAddress() + "," + ((HAIPv6Address) ipv6).getStandbyIpAddress()), ipv6);
                    } else {
                        deployedIps.put(ipv6.getIpAddress(), ipv6);
                    }
                }
            }
        }
        if (deployingObjects != null && deployingObjects.size() > 0) {
            for (IPv6Address ipv6 : deployingObjects) {
                if (StringUtils.isNotBlank(ipv6.getIpAddress())) {
                    if (ipv6 instanceof HAIPv6Address && StringUtils.isNotBlank(((HAIPv6Address) ipv6).getStandbyIpAddress())) {
                        deployingIps.put(ipv6.getIpAddress() + "," + ((HAIPv6Address) ipv6).getStandbyIpAddress(), ipv6);
                    } else {
                        deployingIps.put(ipv6.getIpAddress(), ipv6);
                    }
                }
            }
        }

        // Remove if in old.
        for (String ip : deployedIps.keySet()) {
            // Removal commands are issued before additions, and only for keys that no longer exist
            // on the deploying side.
            if (!deployingIps.containsKey(ip)) {
                interfaceCommands.addNegativeStaticIpSubCommand(generateIpCommand(deployedIps.get(ip), true));
            }
        }

        // Add if new.
        for (String ip : deployingIps.keySet()) {
            if (!deployedIps.containsKey(ip)) {
                interfaceCommands.addStaticIpSubCommand(generateIpCommand(deployingIps.get(ip), false));
            }
        }
    }

    /**
     * A null link-local or a blank address becomes "" on each side, so null and blank compare
     * equal and produce no commands. Once anything differs, the old address is negated and the new
     * one is added as a whole. For example, changing only the standby address emits both a "no"
     * line and a full re-add.
     */
    static void generateLinkLocalDelta(InterfaceCommands interfaceCommands,
                                       IPv6Address deployedLinkLocal, IPv6Address deployingLinkLocal) {
        String deployedIp = deployedLinkLocal != null && !StringUtils.isBlank(deployedLinkLocal.getIpAddress())
                ? deployedLinkLocal.getIpAddress() : "";
        String deployedStandbyIp = "";
        if (deployedLinkLocal != null && deployedLinkLocal instanceof HAIPv6Address) {
            if (StringUtils.isNotEmpty(((HAIPv6Address) deployedLinkLocal).getStandbyIpAddress())) {
                deployedStandbyIp = ((HAIPv6Address) deployedLinkLocal).getStandbyIpAddress();
            }
        }

        String deployingIp = deployingLinkLocal != null && !StringUtils.isBlank(deployingLinkLocal.getIpAddress())
                ? deployingLinkLocal.getIpAddress() : "";
        String deployingStandbyIp = "";
        if (deployingLinkLocal != null && deployingLinkLocal instanceof HAIPv6Address) {
            if (StringUtils.isNotEmpty(((HAIPv6Address) deployingLinkLocal).getStandbyIpAddress())) {
                deployingStandbyIp = ((HAIPv6Address) deployingLinkLocal).getStandbyIpAddress();
            }
        }
        if (deployedIp.equals(deployingIp) && deployedStandbyIp.equals(deployingStandbyIp)) {
            return;
        }

        if (!deployedIp.isEmpty()) {
            interfaceCommands.addNegativeStaticIpSubCommand(generateLinkLocalIpCommand(deployedLinkLocal, true));
        }

        if (!deployingIp.isEmpty()) {
            interfaceCommands.addStaticIpSubCommand(generateLinkLocalIpCommand(deployingLinkLocal, false));
        }
    }

    /**
     * When generateStandby is false, the standby part is left out so that the link-local builder
     * can insert " link-local" before it.
     */
    private static String generateIpCommand(IPv6Address address, boolean negateFlag, boolean generateStandby) {
        StringBuilder sb = new StringBuilder();
        if (negateFlag) {
            sb.append("no ");
        }
        sb.append("ipv6 address ");
        sb.append(address.getIpAddress());
        if (address instanceof HAIPv6Address && generateStandby) {
            sb.append(getStandbyAddressString((HAIPv6Address) address));
        }
        return sb.toString();
    }

    private static String generateIpCommand(IPv6Address address, boolean negateFlag) {
        return generateIpCommand(address, negateFlag, true);
    }

    /**
     * Builds, for example, "no ipv6 address fe80::1 link-local standby fe80::2", with the keyword
     * placed between the address and the standby part.
     */
    private static String generateLinkLocalIpCommand(IPv6Address address, boolean negateFlag) {
        StringBuilder sb = new StringBuilder();
        sb.append(generateIpCommand(address, negateFlag, false));
        sb.append(" link-local");
        if (address instanceof HAIPv6Address) {
            sb.append(getStandbyAddressString((HAIPv6Address) address));
        }
        return sb.toString();
    }

    /**
     * Returns an empty string when there is no standby address, so callers can append the result
     * without a check.
     */
    private static String getStandbyAddressString(HAIPv6Address address) {
        StringBuilder sb = new StringBuilder();
        // standby address
        if (null != address && StringUtils.isNotEmpty(address.getStandbyIpAddress())) {
            sb.append(" standby ").append(address.getStandbyIpAddress());
        }
        return sb.toString();
    }
}

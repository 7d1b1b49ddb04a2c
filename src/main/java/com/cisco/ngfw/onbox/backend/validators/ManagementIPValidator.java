package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.models.utils.IPAddressValidationUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates the management interface address settings: IPv4 and IPv6 address, netmask or prefix,
 * gateway, DHCP client and server options, and MTU. Violations are collected into a list; nothing
 * is thrown for a bad value, except where parsing the addresses throws.
 */
@Component
public class ManagementIPValidator extends ManagementEntityValidator<ManagementIP> {

    @Autowired
    protected SystemInformationRepository systemInformationRepository;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, ManagementIP entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        isValid(entity, constraintViolations, context);

        return constraintViolations;
    }
    @Override
    protected List<MessageData> validateUpdate(ActionType action, ManagementIP entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        isValid(entity, constraintViolations, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, ManagementIP entity, ManagementEntityValidationContext context) {
        return null;
    }

    /**
     * Runs every check and collects all violations rather than stopping at the first. Order
     * matters: the blocked-address checks inside validateIpv4Address and validateIpv6Address only
     * fire while the list is still empty, so they must run before any later check adds entries.
     */
    private void isValid(ManagementIP entity, List<MessageData> constraintViolations, ManagementEntityValidationContext context) {
        validateIpv4Address(entity, constraintViolations);
        validateIpv6Address(entity, constraintViolations);

        // Requests with INTERNAL as their source skip the rule against DHCP client mode combined
        // with internal routing.
        if(!RepositoryParam.RequestSourceType.INTERNAL.equals(context.getParam().getRequestSource())) {
            validateEntityForDHCPClientForInternalRouting(entity, constraintViolations);
        }

        validateDHCPServerForVftdMioPlatform(entity, constraintViolations);

        validateIPWithDiagnosticInterfaceIP(entity, constraintViolations);

        // If ipv4Mode is dhcp, the dhcpServerEnabled has to be false.
        if(entity.getIpv4Mode().equals(ManagementIP.ipMode.DHCP)) {
            if (entity.getdhcpServerEnabled()) {
                // addIfNotDuplicate is used because checkNetworkRangeIpv4 can report the same DHCP
                // problem for both the address and the gateway.
                MessageData violationData = new MessageData("VAL.DHCPServerClient", entity, entity.getIpv4Address());

                addIfNotDuplicate(constraintViolations, violationData);
            }
        }

        // Verify that interface IP/gateway not within the DHCP Server IP range
        checkNetworkRangeIpv4(entity, entity.getdhcpServerAddressPool(), entity.getIpv4Address(), entity.getIpv4NetMask(), constraintViolations);
        // The gateway is checked against the pool only when present. A failure here that only
        // matches the interface address check is collapsed by addIfNotDuplicate.
        if ((entity.getIpv4Gateway() != null) && !entity.getIpv4Gateway().isEmpty()) {
            checkNetworkRangeIpv4(entity, entity.getdhcpServerAddressPool(), entity.getIpv4Gateway(),
                    entity.getIpv4NetMask(), constraintViolations);
        }

        //Checking MTU value  in Ipv6
        validateMtuValue(entity, constraintViolations);
    }

    private void validateIPWithDiagnosticInterfaceIP(ManagementIP entity, List<MessageData> constraintViolations) {
        // Reads every physical interface on each validation, so the cost grows with the interface
        // count.
        EntityList<PhysicalInterface> physicalInterfaces = configurationEntityRepository.getAll(PhysicalInterface.class, new RepositoryParam());
        // Only the first management interface is checked
        for(PhysicalInterface physicalInterface : physicalInterfaces.getEntities()) {
            if(!physicalInterface.isManagementInterface()) {
                continue;
            }
            // found the diagnostic interface, now verify IPv4
            if(null != physicalInterface.getIpv4() && null != entity.getIpv4Address() && null != physicalInterface.getIpv4().getIpAddress() && null !=  physicalInterface.getIpv4().getIpAddress().getIpAddress() && 0 !=  physicalInterface.getIpv4().getIpAddress().getIpAddress().length())  {
                if(physicalInterface.getIpv4().getIpAddress().getIpAddress().equals(entity.getIpv4Address())) {
                    constraintViolations.add(new MessageData("VAL.diagIntfMgmtIntfIpv4"));
                }
            }
            // found the diagnostic interface, now verify IPv6
            if(null != physicalInterface.getIpv6() && null != entity.getIpv6Address() && null != physicalInterface.getIpv6().getIpAddresses() && 0 !=  physicalInterface.getIpv6().getIpAddresses().size() && null !=  physicalInterface.getIpv6().getIpAddresses().iterator().next() && 0 !=  physicalInterface.getIpv6().getIpAddresses().iterator().next().getIpAddress().length())  {
                HAIPv6Address haIpv6Address =  physicalInterface.getIpv6().getIpAddresses().iterator().next();
                if(haIpv6Address.getIpAddress().equals(entity.getIpv6Address())) {
                    constraintViolations.add(new MessageData("VAL.diagIntfMgmtIntfIpv6"));
                }
            }
            // Runs after the first management interface whatever its checks found, so later
            // management interfaces are never compared.
            break; // only one possible
        }
    }

    private void validateDHCPServerForVftdMioPlatform(ManagementIP entity, List<MessageData> constraintViolations) {
        // Reads a JVM system property. When it is absent, the platform check is skipped and a DHCP
        // server is allowed.
        String applicationHwProfile = (String) System.getProperties().get("application.hwprofile");
        if (applicationHwProfile != null && entity.getdhcpServerEnabled() == true && (applicationHwProfile.contains("virtual-platform") || applicationHwProfile.contains("mio-platform"))) {
            constraintViolations.add(new MessageData("VAL.DHCPServerInvalidPlatformSupport"));
        }
    }

    /**
     * Matches on the message key only, so two violations with the same key but different arguments
     * keep just the first.
     */
    private void addIfNotDuplicate(List<MessageData> constraintViolations, MessageData msg) {
        for (MessageData tmpMsg: constraintViolations) {
            if (tmpMsg.getMessage().equals(msg.getMessage())) {
                return;
            }
        }
        constraintViolations.add(msg);
    }

    private void validateEntityForDHCPClientForInternalRouting(ManagementIP entity,  List<MessageData> constraintViolations) {
        if(entity.getRouteInternally() && (ManagementIP.ipMode.DHCP.equals(entity.getIpv4Mode()) || ManagementIP.ipMode.DHCP.equals(entity.getIpv6Mode()))) {
            constraintViolations.add(new MessageData("VAL.invalidDHCPClientInternalRouting"));
        }
    }

    private void validateIpv4Address(ManagementIP entity, List<MessageData> constraintViolations) {

        boolean isIPv4AddressPresent = StringUtils.isNotBlank(entity.getIpv4Address());
        boolean isIPv4NetmaskPresent = StringUtils.isNotBlank(entity.getIpv4NetMask());
        boolean isIPv4GatewayPresent = StringUtils.isNotBlank(entity.getIpv4Gateway());

        // Blank means null, empty or whitespace only (StringUtils.isNotBlank). A lone space
        // therefore counts as absent.
        if(entity.getRouteInternally() && isIPv4GatewayPresent) {
            // Gateway cannot be set if internal routing is turned on
            constraintViolations.add(new MessageData("VAL.invalidGatewayForInternalRouting"));
        }

        // If IP is configured, then Netmask is required
        if(isIPv4AddressPresent) {
            if (!isIPv4NetmaskPresent) {
                constraintViolations.add(new MessageData("VAL.invalidNetmask"));
            }
            // If internal routing enabled, No gateway check is required (note that gateway present check is done above)
            if(!entity.getRouteInternally()) {
                // If IP is configured, then Gateway is required.
                if (!isIPv4GatewayPresent) {
                    constraintViolations.add(new MessageData("VAL.invalidGateway"));
                    // If IP is configured, then Gateway should be same subnet.
                } else if (StringUtils.strip(entity.getIpv4Address()).equals(StringUtils.strip(entity.getIpv4Gateway()))) {
                    // The gateway must be different than the management IPv4 address
                    constraintViolations.add(new MessageData("VAL.sameIPGateway"));
                } else {
                    IPMask ipMask = null;
                    try{
                        ipMask = IPMask.parseSubnetMask(entity.getIpv4NetMask());
                    }catch(Exception ex){
                        // The method returns early, so the blocked-address check below is skipped
                        // once the mask fails to parse.
                        constraintViolations.add(new MessageData("VAL.invalidNetmask"));
                        return;
                    }
                    long maskLong = ipMask.getIntValue();
                    // Convert IP Address from input to a 32 bit number
                    IPAddress mgmtIp = new IPAddress(entity.getIpv4Address());
                    long mgmtIpLong = mgmtIp.getIntValue();

                    // Convert Gateway from input to a 32 bit number
                    IPAddress gwIp = new IPAddress(entity.getIpv4Gateway());
                    long gwIpLong = gwIp.getIntValue();

                    // Apply the netmask to the IP address to get the network address and apply it to the gateway too
                    long mgmtMasked = mgmtIpLong & maskLong;
                    long gwMasked = gwIpLong & maskLong;
                    // Compare
                    if(mgmtMasked != gwMasked) {
                        // The gateway must be reachable from the management IP address
                        MessageData violationData = new MessageData("VAL.mgmtIPandGatewayNotSameSubnet", entity, entity.getIpv4Address(), entity.getIpv4Gateway(), entity.getIpv4NetMask());
                        constraintViolations.add(violationData);
                    }
                }
            }
            // Do not allow the reserved ranges blocked for shared interfaces
            if(constraintViolations.isEmpty() && IPAddressValidationUtils.fallsIntoBlockedIpv4Address(entity.getIpv4Address())) {
                constraintViolations.add(new MessageData("VAL.ipAddressIsBlocked", entity, entity.getIpv4Address()));
            }
        }
        else {
            // If ipv4address not set and netmask/gateway set
            if(isIPv4NetmaskPresent || (isIPv4GatewayPresent && !entity.getRouteInternally()) ) {
                constraintViolations.add(new MessageData("VAL.invalidIpAddress"));
            }
        }
    }

    private void validateIpv6Address(ManagementIP entity, List<MessageData> constraintViolations) {

        boolean isIPv6AddressPresent = StringUtils.isNotBlank(entity.getIpv6Address());
        boolean isIPv6PrefixPresent = entity.getIpv6Prefix() != null;
        // The prefix must be 0 to 127. A value of 128 (a single-host prefix) is reported as
        // invalidRange.
        boolean isValidIPv6Prefix = isIPv6PrefixPresent && entity.getIpv6Prefix() >= 0 && entity.getIpv6Prefix() <= 127;
        boolean isIPv6GatewayPresent = StringUtils.isNotBlank(entity.getIpv6Gateway());

        if(entity.getRouteInternally() && isIPv6GatewayPresent) {
            // Gateway cannot be set if internal routing is turned on
            constraintViolations.add(new MessageData("VAL.invalidGatewayForInternalRouting"));
        }

        if (isIPv6AddressPresent) {
            if(!isIPv6PrefixPresent) {
                constraintViolations.add(new MessageData("VAL.invalidPrefix"));
            } else if(!isValidIPv6Prefix) {
                constraintViolations.add(new MessageData("VAL.invalidRange"));
            }

            // If internal routing enabled, No gateway check is required (note that gateway present check is done above)
            if(!entity.getRouteInternally() && isIPv6AddressPresent) {
                // If IP is configured, then Gateway should be same subnet.
                if (new IPAddress(entity.getIpv6Address()).compareTo(new IPAddress(entity.getIpv6Gateway())) == 0) {
                    constraintViolations.add(new MessageData("VAL.sameIPGateway"));
                } else {
                    if(isIPv6GatewayPresent) {
                        IPAddress addr = new IPAddress(entity.getIpv6Address());
                        IPAddress gw = new IPAddress(entity.getIpv6Gateway());

                        boolean isGwInSameSubnet = IPAddress.comparePrefix(addr, entity.getIpv6Prefix(), gw, entity.getIpv6Prefix());
                        if (!isGwInSameSubnet) {
                            // The gateway must be reachable from the management IP
                            MessageData violationData = new MessageData("VAL.mgmtIPandGatewayNotSameSubnet", entity, entity.getIpv6Address(), entity.getIpv6Gateway(), entity.getIpv6Prefix().toString());
                            constraintViolations.add(violationData);
                        }
                    }
                }
            }

            if (constraintViolations.isEmpty() && StringUtils.isNotBlank(entity.getIpv6Address())) {
                // Merge IPv6 address and prefix values into the string.
                String fullIpv6Address = String.format("%s/%d", entity.getIpv6Address(), entity.getIpv6Prefix());

                // Do not allow the reserved ranges blocked for shared interfaces
                if (IPAddressValidationUtils.fallsIntoBlockedIpv6Address(fullIpv6Address)) {
                    constraintViolations.add(new MessageData("VAL.ipAddressIsBlocked", entity, entity.getIpv6Address()));
                }
            }
        } else {
            // If ipv6address not set and prefix/gateway set
            if(isValidIPv6Prefix || (isIPv6GatewayPresent && !entity.getRouteInternally()) ) {
                constraintViolations.add(new MessageData("VAL.invalidIpAddress"));
            }
        }

        // An out-of-range prefix given with an address was already reported above. This adds a
        // second invalidRange entry to the list, since it does not go through addIfNotDuplicate.
        if(isIPv6PrefixPresent && !isValidIPv6Prefix) {
            // prefix out of range
            constraintViolations.add(new MessageData("VAL.invalidRange"));
        }

    }

    /**
     * Checks one IPv4 address (the interface address or the gateway) against a DHCP pool written
     * as "low-high". It returns silently when no pool is set or the mask does not parse; an
     * unparseable mask is reported by validateIpv4Address instead.
     */
    private void checkNetworkRangeIpv4(ManagementIP entity, String addressPool, String intIpStr, String intMaskStr, List<MessageData> constraintViolations) {

        // Do nothing if not enabled
        if ((addressPool == null) || addressPool.isEmpty()) {
            return;
        }

        // Check that the interface IP isn't set to DHCP
        if(entity.getIpv4Mode().equals(ManagementIP.ipMode.DHCP)) {
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolAsClient", entity, entity.getIpv4Address());
            addIfNotDuplicate(constraintViolations, violationData);
            return;
        }

        // Break the string into low and hi addresses
        String[] range = addressPool.split("-");

        // Report an invalid range
        if(range.length != 2) {
            MessageData violationData = new MessageData("VAL.invalidIPAddressRange", entity, addressPool);
            addIfNotDuplicate(constraintViolations, violationData);
            return;
        }

        // Convert low end to Long
        IPAddress lowIp = new IPAddress(range[0]);
        long lowIpLong = lowIp.getIntValue();

        // Convert high end to Long
        IPAddress hiIp = null;
        hiIp = new IPAddress(range[1]);
        long hiIpLong = hiIp.getIntValue();

        // If interface IP not set
        if ((intIpStr == null) || intIpStr.isEmpty()) {
            MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceIpAddress", entity, addressPool);
            constraintViolations.add(violationData);
            return;
        }

        // Convert the interface IP to Long
        IPAddress intIp = new IPAddress(intIpStr);
        long intIpLong = intIp.getIntValue();

        // If interface mask not set
        if ((intMaskStr == null) || intMaskStr.isEmpty()) {
            MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceNetmask", entity, addressPool);
            constraintViolations.add(violationData);
            return;
        }

        // Convert netmask to Long
        IPMask ipMask = null;
        try{
            ipMask = IPMask.parseSubnetMask(intMaskStr);
        }catch(Exception ex){
            return;
        }
        long maskLong = ipMask.getIntValue();

        // Apply IP address mask to the interface address to get the network address
        long intMasked = intIpLong & maskLong;

        // Apply IP address mask to the range low end
        long lowMasked = lowIpLong & maskLong;

        // Apply IP address mask to the range high end
        long hiMasked = hiIpLong & maskLong;

        // Compare each of the low and hi to the interface address
        if ((lowMasked != intMasked) || (hiMasked != intMasked)) {

            // Not reported when the checked address is the gateway
            if (!intIpStr.equals(entity.getIpv4Gateway())) {

                String ipAddrAndSubnetString = intIpStr + "/" + intMaskStr;
                MessageData violationData = new MessageData("VAL.DHCPServerIPPoolRange", entity, addressPool, ipAddrAndSubnetString);
                addIfNotDuplicate(constraintViolations, violationData);
            }
        }

        // address pool size less than or equal to 256
        if ((256) < ((hiIp.getIntValue() - lowIp.getIntValue()) + 1)) {
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolSize", entity, addressPool);
            constraintViolations.add(violationData);
        }

        // The network address can't be in the range
        IPAddress networkIP = new IPAddress(intIp.getIntValue() & maskLong);
        long networkAddr = networkIP.getIntValue();
        if ((networkAddr >= lowIp.getIntValue()) && (networkAddr <= hiIp.getIntValue())) {
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolNetwork", entity, addressPool, networkIP.getIpString());
            constraintViolations.add(violationData);
        }

        // The broadcast address can't be in the range
        IPAddress broadcastIP = new IPAddress(intIp.getIntValue() | ~maskLong);
        long broadcastAddr = broadcastIP.getIntValue();
        if ((broadcastAddr >= lowIp.getIntValue()) && (broadcastAddr <= hiIp.getIntValue())) {
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolBroadcast", entity, addressPool, broadcastIP.getIpString());
            constraintViolations.add(violationData);
        }

        // The interface IP can't be in the range
        if ((intIpLong >= lowIpLong) && (intIpLong <= hiIpLong)) {
            MessageData violationData = new MessageData("VAL.DHCPServerIntInIPPool", entity, intIpStr, addressPool);
            constraintViolations.add(violationData);
        }

        return;
    }

    private void validateMtuValue(ManagementIP entity, List<MessageData> constraintViolations) {
        String ipv6 = entity.getIpv6Address();
        // IPv6 requires an MTU of at least 1280. An empty but non-null IPv6 address still triggers
        // the check. getMtu is unboxed, so a null MTU would throw.
        if(ipv6 != null &&  entity.getMtu() < 1280) {
            constraintViolations.add(new MessageData("VAL.minIpv6MtuIs1280"));
        }
    }
}

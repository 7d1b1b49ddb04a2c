/*
 * Static helpers that work on interface standby addresses. determineGroupIds walks a list of
 * interfaces and fills caller-owned sets: sub-interface, EtherChannel member and bridge-group
 * member IDs, and the IDs that may keep standby addressing. To do so it calls
 * getInterfacesRequiredBy and checks each result with interfaceHasStandbyIP and
 * interfaceHasActiveIpWithoutStandbyIp. getStandbyHardwareNamesToStayEnabled turns such a UUID set
 * into hardware names and widens it with member interfaces. The deleteAddressAndUseStandby
 * overloads move a standby address into the active slot, or clear the active address when there is
 * no standby.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;
import com.cisco.ngfw.onbox.models.switchport.AccessSwitchPortConfig;
import com.cisco.ngfw.onbox.models.switchport.SwitchPortConfig;
import com.cisco.ngfw.onbox.models.switchport.TrunkSwitchPortConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaBreakUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(HaBreakUtils.class);
    /**
     * Check whether interface has standby ip for ipv4 or ipv6
     * @param intf - AddressableNetworkInterface
     * @return true when intf has ipv4 or ipv6 standby ip, otherwise false
     */
    public static boolean interfaceHasStandbyIP(AddressableNetworkInterface intf) {
        // A null interface counts as having no standby address.
        if (intf == null) {
            return false;
        }

        // Checking ipv4 for standby
        boolean isIpv4Standby = intf.getIpv4() != null && intf.getIpv4().getIpAddress() != null &&
                intf.getIpv4().getIpAddress().getStandbyIpAddress() != null &&
                !intf.getIpv4().getIpAddress().getStandbyIpAddress().equals("");

        // IPv4 is checked first, and a non-empty IPv4 standby settles the answer without looking
        // at IPv6.
        if (isIpv4Standby)
            return true;

        // True if any IPv6 entry has a non-empty standby address. Null entries are skipped, and an
        // empty list gives false.
        return intf.getIpv6() != null && intf.getIpv6().getIpAddresses() != null && intf.getIpv6().getIpAddresses().stream().anyMatch(address ->
                address != null && address.getStandbyIpAddress() != null &&
                        !address.getStandbyIpAddress().equals("")
        );
    }

    /**
     * Checks whether interface has any ipv4/ipv6 active ip without a standby ip
     * @param intf - AddressableNetworkInterface
     * @return true if intf has at least one active ip without standby ip.
     */
    public static boolean interfaceHasActiveIpWithoutStandbyIp(AddressableNetworkInterface intf) {
        if (intf == null) {
            return false;
        }

        // Any single IPv6 address that has an active value but no standby value makes the result
        // true, before IPv4 is examined.
        if (intf.getIpv6() != null && intf.getIpv6().getIpAddresses() != null) {
            // Checking all ipv6 addresses for activeIp without standby IP
            for (HAIPv6Address address : intf.getIpv6().getIpAddresses()) {
                boolean active = address.getIpAddress() != null && !address.getIpAddress().equals("");
                boolean standby = address.getStandbyIpAddress() != null && !address.getStandbyIpAddress().equals("");

                if (active && !standby) {
                    return true;
                }
            }
        }

        boolean hasIpv4Standby = false;
        // Checking if ipv4 has only active Ip without standby
        boolean hasIpv4Active = intf.getIpv4() != null && intf.getIpv4().getIpAddress() != null &&
                intf.getIpv4().getIpAddress().getIpAddress() != null && !intf.getIpv4().getIpAddress().getIpAddress().equals("");

        if (hasIpv4Active) {
            hasIpv4Standby = intf.getIpv4().getIpAddress().getStandbyIpAddress() != null &&
                    !intf.getIpv4().getIpAddress().getStandbyIpAddress().equals("");
        }

        return hasIpv4Active && !hasIpv4Standby;
    }

    /**
     * Returns a list of interface requirements
     * @param intf   Interface to get requirements for
     * @param configRepo Configuration repository
     * @param containerRepo Container repository
     * @param param Repository Param
     * @return List of interface requirements
     */
    public static List<InterfaceBase> getInterfacesRequiredBy(
            AddressableNetworkInterface intf,
            ConfigurationEntityRepository configRepo,
            ContainerEntityRepository containerRepo,
            RepositoryParam param) {

        if (intf instanceof BridgeGroupInterface) {
            // Returns a new list holding the selected interfaces, so callers can change it without
            // touching the bridge group.
            return new ArrayList<>(((BridgeGroupInterface)intf).getSelectedInterfaces());
        } else if (intf instanceof EtherChannelInterface) {
            return new ArrayList<>(((EtherChannelInterface)intf).getMemberInterfaces());
        } else if (intf instanceof SubInterface) {
            // A sub-interface requires its parent: the container repository supplies the parent
            // UUID, and the deployed object with that UUID is returned.
            String parentId = containerRepo.getContainerObjectUuid(SubInterface.class, intf.getUuid(), param);
            // Arrays.asList returns a fixed-size, one-element list, so callers cannot add to or
            // remove from it.
            return Arrays.asList(configRepo.getDeployedObjectByUuid(InterfaceBase.class, parentId, param));
        } else if (intf instanceof VlanInterface) {
            // A VLAN interface requires every deployed physical interface whose switch-port
            // settings carry its VLAN ID.
            return configRepo.getAllDeployedObjectsOfType(PhysicalInterface.class, param).stream()
                    .filter(p -> isPhysicalInterfaceForVlan(p, (VlanInterface)intf))
                    .collect(Collectors.toList());
        } else {
            // Any other interface type has no requirements and gets an empty, modifiable list.
            return new ArrayList<>();
        }
    }

    /***
     * Deletes active ip address and moves standby ip address in its place for ipv4.
     * Does nothing if ip address does not exist
     * @param interfaceIPv4 InterfaceIPv4 to act upon
     * @return true if ip was overwritten or deleted
     */
   public static boolean deleteAddressAndUseStandby(InterfaceIPv4 interfaceIPv4) {
        // A null interface or a missing address object returns false and changes nothing.
        if (interfaceIPv4 != null && interfaceIPv4.getIpAddress() != null) {
            String address = interfaceIPv4.getIpAddress().getIpAddress();
            String standby = interfaceIPv4.getIpAddress().getStandbyIpAddress();

            if (standby != null && !standby.equals("")) {
                interfaceIPv4.getIpAddress().setIpAddress(standby);
                interfaceIPv4.getIpAddress().setStandbyIpAddress("");
                return true;
            }

            // Reached only when there is no standby; the active address and netmask are both
            // blanked.
            if (address != null && !address.equals("")) {
                interfaceIPv4.getIpAddress().setIpAddress("");
                interfaceIPv4.getIpAddress().setNetmask("");
                return true;
            }
        }
        return false;
   }

    /***
     * Deletes active ip address and moves standby ip address in its place.
     * Does nothing if ip address does not exist
     * @param interfaceIPv6 InterfaceIPv6 to act upon
     * @return true if ip was overwritten or deleted
     */
    public static boolean deleteAddressAndUseStandby(InterfaceIPv6 interfaceIPv6) {
        // Every address in the list is processed, and the result is true if at least one of them
        // changed.
        if (interfaceIPv6 != null && interfaceIPv6.getIpAddresses() != null && interfaceIPv6.getIpAddresses().size() > 0) {
            boolean updated = false;
            for (HAIPv6Address haiPv6Address : interfaceIPv6.getIpAddresses()) {
                String address = haiPv6Address.getIpAddress();
                String standby = haiPv6Address.getStandbyIpAddress();

                if (standby != null && !standby.equals("")) {
                    String prefix = "";
                    // The prefix length is taken from the active address and added to the standby.
                    // For example, active 2001:db8::1/64 with standby 2001:db8::2 becomes
                    // 2001:db8::2/64. An active address with no slash adds no prefix.
                    int fwSlashIndex = address != null ? address.indexOf("/") : -1;
                    if (fwSlashIndex != -1) {
                        prefix = address.substring(fwSlashIndex);
                    }

                    haiPv6Address.setIpAddress(standby + prefix);
                    haiPv6Address.setStandbyIpAddress("");
                    updated = true;
                    // Skips the clearing step, so a promoted standby is not wiped in the same
                    // pass.
                    continue;
                }

                if (address != null && !address.equals("")) {
                    // Only the active field is blanked here, because this branch runs only when
                    // the standby is already null or empty.
                    haiPv6Address.setIpAddress("");
                    updated = true;
                }
            }
            return updated;
        }

        return false;
    }

    public static Set<String> getStandbyHardwareNamesToStayEnabled(
            Set<String> requiredForStandbyUuids,
            ConfigurationEntityRepository configRepo,
            ContainerEntityRepository containerRepo,
            RepositoryParam param) {

        // Reads all deployed interfaces once and uses that collection for all three passes below.
        Collection<AddressableNetworkInterface> allInterfaces = configRepo.getAllDeployedObjectsOfType(AddressableNetworkInterface.class, param);

        // Starts with the hardware names of the interfaces whose UUIDs are in the given set.
        Set<String> hardwareNames = allInterfaces.stream()
                .filter(intf -> requiredForStandbyUuids.contains(intf.getUuid()))
                .map(AddressableNetworkInterface::getHardwareName)
                .collect(Collectors.toSet());

        // Adds the member hardware names of every deployed EtherChannel, whether or not that
        // EtherChannel's UUID is in the given set.
        Set<String> etherChannelMembers = allInterfaces.stream()
                .filter(intf -> intf instanceof EtherChannelInterface)
                .map(intf -> getInterfacesRequiredBy(intf, configRepo, containerRepo, param))
                .flatMap(Collection::stream)
                .map(AddressableNetworkInterface::getHardwareName)
                .collect(Collectors.toSet());

        hardwareNames.addAll(etherChannelMembers);

        // This pass runs after the EtherChannel members are added, so a bridge group whose
        // hardware name came from that pass also contributes its selected interfaces.
        Set<String> bridgeGroupMembers = allInterfaces.stream()
                .filter(intf -> intf instanceof BridgeGroupInterface)
                .filter(intf -> hardwareNames.contains(intf.getHardwareName()))
                .map(intf -> getInterfacesRequiredBy(intf, configRepo, containerRepo, param))
                .flatMap(Collection::stream)
                .map(AddressableNetworkInterface::getHardwareName)
                .collect(Collectors.toSet());

        hardwareNames.addAll(bridgeGroupMembers);

        return hardwareNames;
    }

    /**
     * Writes only into the four caller-supplied sets, which must be mutable. The same sets can be
     * passed again across calls to build up results.
     */
    public static void determineGroupIds(
            ConfigurationEntityRepository configurationEntityRepository,
            ContainerEntityRepository containerEntityRepository,
            RepositoryParam param,
            List<AddressableNetworkInterface> interfacesControl,
            Set<String> ecMemberIds,
            Set<String> bgiMemberIds,
            Set<String> subInterfaceIds,
            Set<String> requiredForStandbyIds) {

        for (AddressableNetworkInterface intf : interfacesControl) {
            // Sub-interfaces are recorded before the filter below, so they are collected even
            // without a standby address.
            if (intf instanceof SubInterface) {
                subInterfaceIds.add(intf.getUuid());
            }
            boolean hasStandbyIP = interfaceHasStandbyIP(intf);

            // Only interfaces with a standby ip, bridge groups and ether channels are of interest
            if (!hasStandbyIP && !(intf instanceof BridgeGroupInterface) && !(intf instanceof EtherChannelInterface)) {
                continue;
            }

            List<InterfaceBase> requiredBy = getInterfacesRequiredBy(intf, configurationEntityRepository, containerEntityRepository, param);

            Set<String> requiredByIds = requiredBy.stream()
                    .map(InterfaceBase::getUuid)
                    .collect(Collectors.toSet());

            if (hasStandbyIP) {
                Set<String> incompatibleReqHwNames = requiredBy.stream()
                        .filter(HaBreakUtils::interfaceHasActiveIpWithoutStandbyIp)
                        .map(AddressableNetworkInterface::getHardwareName)
                        .collect(Collectors.toSet());

                if (incompatibleReqHwNames.isEmpty()) {
                    requiredForStandbyIds.add(intf.getUuid());
                    requiredForStandbyIds.addAll(requiredByIds);
                } else {
                    LOGGER.info("interface with standby IP will not remain enabled due to one of its " +
                                    "requirements having an active IP without a standby IP. Interface: {}, Requirements: {}",
                            intf.getHardwareName(), String.join(", ", incompatibleReqHwNames));
                }
            }

            // Membership IDs are recorded whether or not the standby check above passed.
            if (intf instanceof BridgeGroupInterface) {
                bgiMemberIds.addAll(requiredByIds);
            } else if (intf instanceof EtherChannelInterface) {
                ecMemberIds.addAll(requiredByIds);
            }
        }
    }

    private static boolean isPhysicalInterfaceForVlan(PhysicalInterface p, VlanInterface v) {
       SwitchPortConfig s = p.getSwitchPortConfig();
       // In access mode, the port matches when its access VLAN ID equals the VLAN interface's ID.
       if (s instanceof AccessSwitchPortConfig) {
           AccessSwitchPortConfig a = (AccessSwitchPortConfig)s;
           return a.getAccessModeVlan() != null && a.getAccessModeVlan().getVlanId() != null &&  a.getAccessModeVlan().getVlanId().equals(v.getVlanId());
       } else if (s instanceof TrunkSwitchPortConfig) {
           TrunkSwitchPortConfig t = (TrunkSwitchPortConfig) s;
           // In trunk mode, the port matches on the native VLAN or on the allowed-VLAN list.
           return (t.getTrunkModeNativeVlan() != null && t.getTrunkModeNativeVlan().getVlanId() != null &&  t.getTrunkModeNativeVlan().getVlanId().equals(v.getVlanId())) ||
                   t.getTrunkAllowedVlanIds().contains(v.getVlanId());
       }

       // Any other switch-port configuration, including null, does not match.
       return false;
    }
}

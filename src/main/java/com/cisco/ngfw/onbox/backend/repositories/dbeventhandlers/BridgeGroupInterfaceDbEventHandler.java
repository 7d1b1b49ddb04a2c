package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BridgeGroupInterfaceDbEventHandler implements ConfigEntityDbEventHandler<BridgeGroupInterface> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeGroupInterfaceDbEventHandler.class);

    /**
     * Custom repository parameter set on member interface reads issued from this handler.
     */
    public static final String SKIP_BVI_MEMBER_QUERY = "SkipBVIMemberQuery";

    private static final String IP_ADDRESS = "IP address";
    private static final String IP_ADDRESS_UNASSIGNED = "IP address unassigned";
    private static final String LINE_PROTOCOL = "line protocol is";

    private final ConfigurationEntityRepository configurationEntityRepository;
    private final PhysicalInterfaceDbEventHandler physicalInterfaceDbEventHandler;

    @Autowired
    public BridgeGroupInterfaceDbEventHandler(ConfigurationEntityRepository configurationEntityRepository,
            PhysicalInterfaceDbEventHandler physicalInterfaceDbEventHandler) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.physicalInterfaceDbEventHandler = physicalInterfaceDbEventHandler;
    }

    /**
     * In case of BVI entities, we need to parse the LINA CLI output to show the DHCP assigned IP if the BVI is
     * also configured to be a DHCP Client
     */
    public void afterDbReadEvent(Collection<BridgeGroupInterface> dbReadObject, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        // Proceed only if ShowDHCPIP is set and the DB read is either a Read_ALL or Read_SINGLE of the BVI
        if (Boolean.TRUE.equals(repositoryParam.getCustomParam("ShowDHCPIP"))
                && (DbEventType.READ_ALL.equals(dbEventParams.getDbEventType())
                        || DbEventType.READ_SINGLE.equals(dbEventParams.getDbEventType()))) {

            // The same CLI output is parsed for every BVI in the collection, so it is fetched once
            // up front.
            String[] cliLines = physicalInterfaceDbEventHandler.getLinaOutput();
            Iterator<BridgeGroupInterface> iter = dbReadObject.iterator();

            // Read each deployed BVI again with one reference level
            RepositoryParam param = new RepositoryParam();
            param.numRefLevels(1);
            while (iter.hasNext()) {
                BridgeGroupInterface deployedEntity = null;
                BridgeGroupInterface entity = iter.next();
                // Only deployed BVIs are compared with their stored copy; others keep the IP read
                // from the DB.
                if (!ObjectState.DEPLOYED.equals(entity.getObjectState())) {
                    continue;
                }
                deployedEntity = configurationEntityRepository.getObjById(BridgeGroupInterface.class,
                        entity.getNodeId(), param);

                if (entity.getIpv4() != null && entity.getIpv4().getIpType() != null) {
                    if (deployedEntity != null && deployedEntity.getIpv4() != null
                            && deployedEntity.getIpv4().getIpType() != null) {
                        // The DHCP address is shown only when both the read entity and its
                        // one-level re-read are DHCP; if either is static the stored IP stays.
                        if (entity.getIpv4().getIpType().equals(IPv4Type.DHCP)
                                && deployedEntity.getIpv4().getIpType().equals(IPv4Type.DHCP)) {
                            // Only in the case where the BVI is also configured as a DHCP Client, should we display
                            // the IP assigned by the upstream DHCP server in the DHCP exchange between it and the BVI
                            updateDHCPIpv4Address(entity, entity.getHardwareName(), cliLines);
                        }
                    }
                }

            }
        }
    }

    /**
     * If a bridge group interface is being created or updated, then
     * <ol>
     * <li>bridge_group_interface record uses the new bridge group ID.</li>
     * <li>Member interfaces of this bridge group are updated to be bridge group members</li>
     * </ol>
     * If the bridge group interface is being deleted or edited, interfaces no longer selected as members are switched
     * back from bridge group member mode.
     */
    @Override
    public void beforeDbWriteEvent(BridgeGroupInterface dbWriteObject, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        // HA-imported entities are written as received, with no ID allocation, member updates or
        // IP field resets.
        if (repositoryParam instanceof HAImporterParam) {
            LOGGER.info("Skip adjusting bridge group interface because HA imports entities from active unit "
                    + "which have already been run through DB handlers so they are ready to be put in DB as is.");
            return;
        }
        DbEventType dbEvent = dbEventParams.getDbEventType();
        // Order matters: the bridge group ID and hardware name are settled before member
        // interfaces are updated and IP fields are reset.
        updateBridgeGroupIdAndHardwareName(dbWriteObject, dbEvent, repositoryParam);
        updateMemberInterfacesBeforeSaveBvi(dbWriteObject, dbEvent, repositoryParam);
        fixIpv4Ipv6NestedEntities(dbWriteObject, repositoryParam);
    }

    /**
     * Calculate available bridge group ID and store it with the bridge group interface, before DB write event. Hardware
     * name for bridge group is updated accordingly.
     *
     * @param bridgeGroupInterface
     * @param dbEvent
     * @param repositoryParam
     */
    private void updateBridgeGroupIdAndHardwareName(BridgeGroupInterface bridgeGroupInterface, DbEventType dbEvent,
            RepositoryParam repositoryParam) {
        if (dbEvent == DbEventType.CREATE || dbEvent == DbEventType.EDIT) {
            if (bridgeGroupInterface.getBridgeGroupId() == null) {
                // For new bridge group interface, find a group ID that is not used
                int prevRepositoryRefLevel = repositoryParam.getNumRefLevels();
                EntityList<BridgeGroupInterface> bridgeGroupInterfaces =
                        configurationEntityRepository.getAll(BridgeGroupInterface.class,
                                repositoryParam.numRefLevels(0));
                repositoryParam.numRefLevels(prevRepositoryRefLevel);
                Set<Integer> existingIds = bridgeGroupInterfaces.getEntities().stream()
                        .map(BridgeGroupInterface::getBridgeGroupId).collect(Collectors.toSet());
                // Picks the lowest free ID in 1..250 inclusive; if all 250 are taken the write
                // fails with a validation error naming that range.
                int availableId = IntStream
                        .rangeClosed(1, 250)
                        .filter(id -> !existingIds.contains(id)).findFirst().orElseThrow(
                                () -> new ApplicationException(new MessageData("VAL.bridgeGroupInterfaceIdNotAvailable",
                                        Integer.toString(1),
                                        Integer.toString(250))));
                bridgeGroupInterface.setBridgeGroupId(availableId);
            }
            // Rebuilt on every create or edit so the hardware name always follows the ID, e.g. ID
            // 3 gives "BVI3".
            bridgeGroupInterface.setHardwareName("BVI" + bridgeGroupInterface.getBridgeGroupId());
        }
    }

    /**
     * Creates missing IPv4/IPv6 blocks and clears the DHCP route metric, link-local address and
     * IPv6 DHCP flags on every non-HA write, delete included.
     */
    private void fixIpv4Ipv6NestedEntities(BridgeGroupInterface bridgeGroupInterface, RepositoryParam repositoryParam) {

        InterfaceIPv4 ipv4 = bridgeGroupInterface.getIpv4();
        if (ipv4 == null) {
            ipv4 = new InterfaceIPv4();
            bridgeGroupInterface.setIpv4(ipv4);
        }
        ipv4.setDhcpRouteMetric(null);

        InterfaceIPv6 ipv6 = bridgeGroupInterface.getIpv6();
        if (ipv6 == null) {
            ipv6 = new InterfaceIPv6();
            bridgeGroupInterface.setIpv6(ipv6);
        }
        if (ipv6.getLinkLocalAddress() == null) {
            HAIPv6Address linkLocalAddr = new HAIPv6Address();
            ipv6.setLinkLocalAddress(linkLocalAddr);
        }
        ipv6.getLinkLocalAddress().setIpAddress(null);
        ipv6.setDhcpForManagedConfig(false);
        ipv6.setDhcpForOtherConfig(false);
    }

    /**
     * Get the list of interfaces being saved as members of the new bridge group. Look at the interfaces currently
     * present as a part of this group and identify any manual removals of member interfaces.
     * <p>
     * Interfaces that are members of the bridge group are updated to bridge group member mode. In case member
     * interfaces are removed from this bridge group interface during an edit or delete transaction, the member
     * interfaces are updated to reflect that they are no longer part of the bridge group interface.
     *
     * @param bviToBeSaved
     *            The bridge group interface that is being saved.
     * @param dbEvent
     *            The database event being processed.
     * @param repositoryParam
     *            The repository request details.
     */
    private void updateMemberInterfacesBeforeSaveBvi(BridgeGroupInterface bviToBeSaved, DbEventType dbEvent,
            RepositoryParam repositoryParam) {
        Map<String, InterfaceBase> membersToBeSaved = new HashMap<>();
        Map<String, InterfaceBase> membersInDb = new HashMap<>();

        RepositoryParam param = new RepositoryParam();
        // Members are read and updated as committed objects, not drafts, with the caller's user
        // name.
        param.asDraft(false).userName(repositoryParam.getUserName()).numRefLevels(1);
        param.putCustomParam(SKIP_BVI_MEMBER_QUERY, Boolean.TRUE);

        if ((dbEvent == DbEventType.CREATE || dbEvent == DbEventType.EDIT)
                && bviToBeSaved.getSelectedInterfaces() != null) {
            for (InterfaceBase memberIntf : bviToBeSaved.getSelectedInterfaces()) {
                memberIntf = resolveReferencedInterface(memberIntf, param);
                if (memberIntf != null) {
                    membersToBeSaved.put(memberIntf.getUuid(), memberIntf);
                }
            }
        }

        // The stored BVI is read on edit and delete to find members that the new selection drops;
        // on delete nothing is selected, so every stored member is released.
        if (dbEvent == DbEventType.EDIT || dbEvent == DbEventType.DEL) {
            BridgeGroupInterface bviInDb = configurationEntityRepository
                    .getObjectByUuid(BridgeGroupInterface.class, bviToBeSaved.getUuid(), param);
            // Assumes the BVI exists in the DB under this uuid; a missing record is not handled
            // here.
            if (bviInDb.getSelectedInterfaces() != null) {
                for (InterfaceBase memberIntf : bviInDb.getSelectedInterfaces()) {
                    memberIntf = resolveReferencedInterface(memberIntf, param);
                    if (memberIntf != null) {
                        membersInDb.put(memberIntf.getUuid(), memberIntf);
                    }
                }
            }
        }

        updateMemberInterfaceAttrs(membersToBeSaved, membersInDb, param);
        // The selection is replaced by the resolved DB interfaces, which also removes references
        // that did not resolve and duplicates of the same uuid.
        if (bviToBeSaved.getSelectedInterfaces() != null) {
            bviToBeSaved.getSelectedInterfaces().clear();
            bviToBeSaved.getSelectedInterfaces().addAll(membersToBeSaved.values());
        }
    }

    /**
     * Updates the attributes of the bridge group member interface. Allows us to set ipv4 and dadAttempts for an
     * interface when it is saved as a member of a bridge group interface.
     *
     * @param membersToBeSaved
     * @param membersInDb
     * @param param
     */
    private void updateMemberInterfaceAttrs(Map<String, InterfaceBase> membersToBeSaved,
            Map<String, InterfaceBase> membersInDb, RepositoryParam param) {
        List<InterfaceBase> allMembersToUpdate = new ArrayList<>();


        // Removed members get DHCP route metric 1 and DAD attempts 1, and leave bridge group
        // member mode for routed mode.
        for (String uuid : membersInDb.keySet()) {
            if (!membersToBeSaved.containsKey(uuid)) {
                // This interface has been manually removed now from the bridge group.
                InterfaceBase memberRemoved = membersInDb.get(uuid);

                if (memberRemoved.getIpv4() == null) {
                    InterfaceIPv4 ipv4 = new InterfaceIPv4();
                    ipv4.setDhcpRouteMetric(1);
                    memberRemoved.setIpv4(ipv4);
                } else {
                    memberRemoved.getIpv4().setDhcpRouteMetric(1);
                }

                if (memberRemoved.getIpv6() == null) {
                    InterfaceIPv6 ipv6 = new InterfaceIPv6();
                    ipv6.setDadAttempts(1);
                    memberRemoved.setIpv6(ipv6);
                } else {
                    memberRemoved.getIpv6().setDadAttempts(1);
                }
                // Only bridge group member mode is switched; an interface in another mode keeps
                // it.
                if (memberRemoved.getMode() == InterfaceModeType.BRIDGEGROUPMEMBER) {
                    memberRemoved.setMode(InterfaceModeType.ROUTED);
                }
                allMembersToUpdate.add(memberRemoved);
            }
        }

        // Selected members are written back only when a block was missing or the mode was not
        // already bridge group member, so unchanged members cause no extra update.
        for (String uuid : membersToBeSaved.keySet()) {
            InterfaceBase member = membersToBeSaved.get(uuid);
            boolean contentChanged = false;
            if (member.getIpv4() == null) {
                contentChanged = true;
                InterfaceIPv4 ipv4 = new InterfaceIPv4();
                ipv4.setDhcpRouteMetric(null);
                member.setIpv4(ipv4);
            }
            if (member.getIpv6() == null) {
                contentChanged = true;
                InterfaceIPv6 ipv6 = new InterfaceIPv6();
                member.setIpv6(ipv6);
            }

            if (member.getMode() != InterfaceModeType.BRIDGEGROUPMEMBER) {
                contentChanged = true;
                member.setMode(InterfaceModeType.BRIDGEGROUPMEMBER);
            }
            if (contentChanged) {
                allMembersToUpdate.add(member);
            }
        }

        for (InterfaceBase intf : allMembersToUpdate) {
            configurationEntityRepository.update(InterfaceBase.class, intf, param);
        }
    }

    /**
     * Fetches interface member entity from database using the reference ID present in the member entity.
     *
     * @param referencedIntf
     *            The interface references in raw ID.
     * @param param
     *            To be used for query.
     * @return The interface referenced by the supplied interface reference
     */
    private InterfaceBase resolveReferencedInterface(InterfaceBase referencedIntf, RepositoryParam param) {
        // A non-empty uuid is used directly; otherwise the node ID is resolved first and then
        // re-read by uuid. Returns null when neither finds an interface.
        String uuid = referencedIntf.getUuid();
        if (uuid != null && uuid.length() > 0) {
            return configurationEntityRepository.getObjectByUuid(InterfaceBase.class, uuid, param);
        } else {
            InterfaceBase dbIntf =
                    configurationEntityRepository.getObjById(InterfaceBase.class, referencedIntf.getNodeId(), param);
            if (dbIntf != null && dbIntf.getUuid() != null) {
                // Query again by uuid to get the fully resolved interface
                return configurationEntityRepository.getObjectByUuid(InterfaceBase.class, dbIntf.getUuid(), param);
            }
        }
        return null;
    }

    private BridgeGroupInterface updateDHCPIpv4Address(BridgeGroupInterface entity, String hardwareName,
            String[] cliLines) {
        Map<String, String> ipAddressMap = new HashMap<>();
        Map<String, String> linkStateMap = new HashMap<>();
        // Scans the CLI output for lines naming the interface; the second space-separated token,
        // minus its first "=", keys the maps.
        for (int i = 0; i < cliLines.length; i++) {
            String cliLine = cliLines[i];
            if (cliLine.contains(entity.getHardwareName())) {// the interfaces start here
                String[] interfaceInfo = cliLine.trim().split(" ");
                String interfaceName = interfaceInfo[1].replaceFirst("=", "");
                linkStateMap.put(interfaceName, cliLine);

                // Takes the first line after the interface line that contains "IP address" as that
                // interface's address line, stopping at the next interface's header.
                for (int j = i + 1; j < cliLines.length; j++) {
                    cliLine = cliLines[j];
                    if (cliLine.contains(LINE_PROTOCOL)) {
                        break;
                    } else if (!cliLine.contains(IP_ADDRESS)) {
                        continue;
                    } else {
                        ipAddressMap.put(interfaceName, cliLine);
                        break;
                    }
                }

            }
        }
        String ipv4AddressCli = null;
        // Only one ipv4 address is read per interface
        if (ipAddressMap.get(hardwareName) != null) {
            ipv4AddressCli = ipAddressMap.get(hardwareName);
        }

        if (ipv4AddressCli != null) {
            if (!ipv4AddressCli.contains(IP_ADDRESS_UNASSIGNED)) {
                HAIPv4Address ipAddress = new HAIPv4Address();
                // The address line is split on single spaces: token 2 is the address and token 5
                // the netmask, each with commas removed.
                String[] ipv4Config = ipv4AddressCli.split(" ");
                String ipv4Address = ipv4Config[2];
                ipv4Address = ipv4Address.replace(",", "");
                String subnetMask = ipv4Config[5];
                subnetMask = subnetMask.replace(",", "");
                ipAddress.setIpAddress(ipv4Address);
                ipAddress.setNetmask(subnetMask);
                entity.getIpv4().setIpAddress(ipAddress);
            } else {
                // An unassigned DHCP address shows as empty address and netmask strings rather
                // than the stored value.
                HAIPv4Address ipAddress = newBlankIPv4Address();
                entity.getIpv4().setIpAddress(ipAddress);
            }
        }
        return entity;
    }

    private static HAIPv4Address newBlankIPv4Address() {
        HAIPv4Address ipAddress = new HAIPv4Address();
        ipAddress.setIpAddress("");
        ipAddress.setNetmask("");
        return ipAddress;
    }

}

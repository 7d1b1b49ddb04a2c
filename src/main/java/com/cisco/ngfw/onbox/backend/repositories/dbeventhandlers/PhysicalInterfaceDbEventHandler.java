/*
 * Handles database events for physical interfaces. Before a write, it fills in missing nested
 * IPv4/IPv6 objects, resets the duplex setting on management interfaces, and encrypts or keeps the
 * PPPoE password, in that order. After a read, it can patch the loaded entities with live data
 * from the device. This happens only when the ShowDHCPIP custom param is TRUE and the read is
 * READ_ALL or READ_SINGLE. It then parses one "show interfaces" CLI output once, sets each
 * interface's link state from it, and fills in DHCP- or dynamic-PPPoE-assigned IPv4 addresses on
 * interfaces and their deployed sub-interfaces.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.LinaInterfaceCommunicatorUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.LinkState;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PhysicalInterfaceDbEventHandler implements ConfigEntityDbEventHandler<PhysicalInterface> {

    /**
     * Used to load the stored interface by UUID or node id and to query bridge groups that
     * reference an interface.
     */
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Used only to fetch the sub-interfaces contained in a physical interface.
     */
    @Autowired
    ContainerEntityRepository containerEntityRepository;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    /**
     * Supplies the raw CLI output lines that link state and dynamic addresses are parsed from.
     */
    @Autowired
    LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils;

    /**
     * Passed as the first argument to showInterfaces, together with 1.
     */
    private final Long TIME_OUT = 20000L;

    private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceDbEventHandler.class);

    /**
     * Custom param key; when set on a non-masked EDIT, the PPPoE password is left unencrypted by
     * this handler.
     */
    private static final String ETHER_CHANNEL_ID = "etherChannelId";

    /**
     * Marks the CLI line that carries an interface's IPv4 address.
     */
    private static final String IP_ADDRESS = "IP address";

    private static final String IP_ADDRESS_UNASSIGNED = "IP address unassigned";

    /**
     * The two line-protocol phrases set link state, and they also mark an interface header line
     * when scanning for address lines.
     */
    private static final String IS_LINE_DOWN = "line protocol is down";

    private static final String IS_LINE_UP = "line protocol is up";

    /**
     * Custom param key that must be Boolean.TRUE for afterDbReadEvent to run the CLI and patch
     * entities.
     */
    public static final String SHOW_DHCP_IP = "ShowDHCPIP";

    @Override
    public void beforeDbWriteEvent(PhysicalInterface entity, DbEventParams dbEventParams,
                                   RepositoryParam repositoryParam) {
        // All three steps run for every write event type; each step decides for itself which event
        // types it acts on.
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        fixIpv4Ipv6NestedEntities(entity, repositoryParam, dbEvent);
        resetDuplexType(entity, repositoryParam, dbEvent);
        handleEncryptedString(entity, repositoryParam, dbEvent);
    }

    void handleEncryptedString(InterfaceBase entity, RepositoryParam param, DbEventParams.DbEventType dbEvent) {
        // With no PPPoE block nothing happens, and event types other than EDIT and CREATE leave
        // the password as it is.
        if (entity.getPppoe() != null) {
            // Throw exception and fail the write operation as we manually do not allow to update password with blank string
            if (entity.getPppoe().getPppoePassword() != null && StringUtils.isBlank(entity.getPppoe().getPppoePassword().getEncryptedString())) {
                throw new RuntimeException("VAL.pppoeObjectFieldsAreRequired");
            }
            // On EDIT, a masked password means "keep the stored one", while an unmasked password
            // is new plaintext that may need encrypting.
            if (DbEventParams.DbEventType.EDIT.equals(dbEvent)) {
                if (entity.getPppoe().getPppoePassword() != null && entity.getPppoe().getPppoePassword().isMasked()) {
                    // The stored copy is read with a fresh RepositoryParam, not the caller's
                    // param.
                    InterfaceBase existingInterfaceBase = configurationEntityRepository.getObjectByUuid(InterfaceBase.class, entity.getUuid(), new RepositoryParam());
                    // If the existingPassword is regarded as blank, then a rule to preserve the password should not be applicable
                    if (existingInterfaceBase.getPppoe() != null && StringUtils.isNotBlank(existingInterfaceBase.getPppoe().getPppoePassword().getEncryptedString())) {
                        // The stored value is copied as-is, without encrypting it again, because
                        // it is already ciphertext; this keeps the mask placeholder from being
                        // saved.
                        entity.getPppoe().setPppoePassword(new EncryptedString(existingInterfaceBase.getPppoe().getPppoePassword().getEncryptedString()));
                    } else {
                        throw new ApplicationException("VAL.cannotUpdateNullKey");
                    }
                } else {
                    // Setting the password to encrypted - skip if it is from ContainerEntityRepository, except if this is for the same interface
                    Boolean containedObjBeingChanged = (Boolean) param.getCustomParam("fromContainerEntityRepository");
                    String containedUuid = (String)param.getCustomParam("containedUuid");
                    String etherChannelId = (String) param.getCustomParam(ETHER_CHANNEL_ID);
                    // Encrypts when the call is direct (no container flag and no etherChannelId),
                    // or when it comes from the container repository for this same interface, e.g.
                    // containedUuid equal to entity.getUuid(). A container call for another
                    // interface, or any call with etherChannelId set, leaves the value as given.
                    if (null != entity.getPppoe().getPppoePassword() && ((null == containedObjBeingChanged && null == etherChannelId) || (Boolean.TRUE.equals(containedObjBeingChanged) && null != containedUuid && (entity.getUuid()).equals(containedUuid)))) {
                        entity.getPppoe().setPppoePassword(new EncryptedString(EncryptionUtil.encrypt(entity.getPppoe().getPppoePassword().getEncryptedString())));
                    }
                }
            } else if (DbEventParams.DbEventType.CREATE.equals(dbEvent)){
                // A new interface has no stored password to fall back on, so a masked value is
                // rejected; otherwise the plaintext is always encrypted.
                if (entity.getPppoe().getPppoePassword().isMasked()) {
                    throw new ApplicationException("VAL.cannotCreateWithMask");
                }
                entity.getPppoe().setPppoePassword(new EncryptedString(EncryptionUtil.encrypt(entity.getPppoe().getPppoePassword().getEncryptedString())));
            }
        }
    }

    /**
     * Delete events get no changes; every other write ends with non-null ipv4, ipv6 and ipv6
     * link-local objects, so later code can dereference them.
     */
    void fixIpv4Ipv6NestedEntities(InterfaceBase interfaceBase, RepositoryParam repositoryParam, DbEventParams.DbEventType dbEvent) {
        //If the SkipBVIMemberQuery flag is present, then skip the Bridge group plugin check (if this physical interface is a bvi interface of a bridge group)
        if (Boolean.TRUE.equals(repositoryParam.getCustomParam("SkipBVIMemberQuery"))) {
            return;
        }

        // For EDIT and EDIT_CONTAINED, the bridge-group reference query runs before the defaults
        // are filled in.
        if ((dbEvent != DbEventParams.DbEventType.DEL) && (dbEvent != DbEventParams.DbEventType.DEL_CONTAINED)) {
            boolean isBviMember = false;
            if((dbEvent == DbEventParams.DbEventType.EDIT) || (dbEvent == DbEventParams.DbEventType.EDIT_CONTAINED)) {

                isBviMember = isReferencedByBridgeGroup(interfaceBase);
            }
            if (interfaceBase.getIpv4()==null) {
                InterfaceIPv4 ipv4 = new InterfaceIPv4();
                interfaceBase.setIpv4(ipv4);
            }

            if (interfaceBase.getIpv6()==null) {
                InterfaceIPv6 ipv6 = new InterfaceIPv6();
                interfaceBase.setIpv6(ipv6);
            }
            // This relies on ipv6 having been set just above, so it cannot throw on a missing
            // ipv6.
            if(interfaceBase.getIpv6().getLinkLocalAddress() == null) {
                HAIPv6Address addr = new HAIPv6Address();
                interfaceBase.getIpv6().setLinkLocalAddress(addr);
            }
            return;
        }
    }

    /**
     * Check if this interface is a bvi interface referenced by a bridge group.
     */
    private boolean isReferencedByBridgeGroup(InterfaceBase interfaceBase) {

        // Asks the repository for committed (non-draft) BridgeGroupInterface entities pointing at
        // this interface's node id, with zero reference levels and an empty user name.
        List<Class<? extends ConfigEntity>> incomingEntityClassList = new ArrayList<>(1);

        incomingEntityClassList.add(BridgeGroupInterface.class);
        RepositoryParam param = new RepositoryParam();
        param.asDraft(false).userName("").numRefLevels(0);

        List<Long> rootNodeIds = new ArrayList<>(1);
        rootNodeIds.add(interfaceBase.getNodeId());

        Collection<ConfigEntity> refSourceEntities = configurationEntityRepository.getIncomingConfigEntities(InterfaceBase.class, rootNodeIds, incomingEntityClassList, param);

        // Null or non-BridgeGroupInterface results are ignored, so a result holding only nulls
        // still returns false.
        if (refSourceEntities != null && !refSourceEntities.isEmpty()) {
            int count = 0;
            for (ConfigEntity e : refSourceEntities) {
                if (e == null || !(e instanceof BridgeGroupInterface)) {
                    continue;
                }
                count++;
            }
            return count > 0 ? true : false;

        }

        return false;
    }
    /**
     * Reset the duplex type of a management interface to AUTO unless it is already AUTO or IGNORE.
     */
    private void resetDuplexType(PhysicalInterface physicalInterface, RepositoryParam repositoryParam, DbEventParams.DbEventType dbEvent) {
        // This runs on every write event, deletes included; non-management interfaces are never
        // changed.
        if (physicalInterface.isManagementInterface()) {
            if ((physicalInterface.getDuplexType() != InterfaceDuplexType.AUTO) &&
                    (physicalInterface.getDuplexType() != InterfaceDuplexType.IGNORE)) {
                logger.info("Reset Duplex type from {} to AUTO on management interface {}-{}", physicalInterface.getDuplexType(),
                        physicalInterface.getHardwareName(), physicalInterface.getName());
                physicalInterface.setDuplexType(InterfaceDuplexType.AUTO);
            }
        }
    }

    /**
     * Returns early with no effect unless the flag and the read type match; a CLI timeout gives no
     * lines, so the entities keep their stored values.
     */
    public void afterDbReadEvent(Collection<PhysicalInterface> entities, DbEventParams dbEventParams,
                                 RepositoryParam repositoryParam) {
        if (Boolean.TRUE.equals(repositoryParam.getCustomParam(SHOW_DHCP_IP)) &&
                (DbEventParams.DbEventType.READ_ALL.equals(dbEventParams.getDbEventType()) || DbEventParams.DbEventType.READ_SINGLE.equals(dbEventParams.getDbEventType()))) {
            // The CLI runs before the null check, so it is still called when entities is null.
            String[] cliLines = getLinaOutput();
            if (entities != null) {
                entities = updateLinkStateOfInterfaces(entities, cliLines);
            } else {
                return;
            }
            Iterator<PhysicalInterface> iter = entities.iterator();
            // Declared outside the loop, so deployed sub-interface types gathered for one
            // interface stay available while later interfaces are processed.
            Map<String, IPv4Type> deployedSubInterfaceName = new HashMap<>();
            while (iter.hasNext()) {
                PhysicalInterface entity = iter.next();
                //when you make an easy setup change, it will make a new pending interface object
                //with a predecessor set. Don't override the predecessor value, just patch the response.
                boolean isEasySetup = !ObjectState.COMMITTED.equals(entity.getObjectState())
                        || null == entity.getPredecessor();
                // Only a COMMITTED entity with a predecessor is skipped. A DEPLOYED entity, a
                // pending one, or a COMMITTED one with no predecessor is patched.
                if (!ObjectState.DEPLOYED.equals(entity.getObjectState()) && !isEasySetup) {
                    logger.debug(entity.getHardwareName() +
                            " is not the deployed version or not the commited version if skipping easy setup. So we are skipping the dhcp ip update for this interface.");
                    continue;
                }
                // Loads the stored interface by node id with one reference level and the caller's
                // user name; its IPv4 type is compared with the entity's below.
                RepositoryParam deeperParam = new RepositoryParam().userName(repositoryParam.getUserName()).numRefLevels(1);
                PhysicalInterface deployedEntity = configurationEntityRepository.getObjById(PhysicalInterface.class, entity.getNodeId(), deeperParam);
                List<SubInterface> subIntfs = getSubInterfacesForInterface(entity, deeperParam);
                for (SubInterface subIntf : subIntfs) {
                    // Only DEPLOYED sub-interfaces that have an IPv4 type are recorded, keyed by
                    // hardware name.
                    if (subIntf != null && ObjectState.DEPLOYED.equals(subIntf.getObjectState())) {
                        if(subIntf.getIpv4() != null && subIntf.getIpv4().getIpType() != null) {
                            deployedSubInterfaceName.put(subIntf.getHardwareName(), subIntf.getIpv4().getIpType()) ;
                        }
                    }
                }
                if (entity.getIpv4() != null && entity.getIpv4().getIpType() != null && deployedEntity != null &&
                        deployedEntity.getIpv4() != null && deployedEntity.getIpv4().getIpType() != null) {
                    // The address is patched only when both the read entity and the stored one are
                    // DHCP, or both are PPPoE and the entity's PPPoE IP is dynamic.
                    if ((entity.getIpv4().getIpType().equals(IPv4Type.DHCP) && deployedEntity.getIpv4().getIpType().equals(IPv4Type.DHCP))
                            || (entity.getIpv4().getIpType().equals(IPv4Type.PPPOE) &&
                            deployedEntity.getIpv4().getIpType().equals(IPv4Type.PPPOE) && entity.getPppoe().getIpIsDynamic())) {
                        updateDynamicIpv4Address(entity, true, false, entity.getHardwareName(), cliLines, subIntfs);
                    }
                }
                if (subIntfs.size() > 0) {
                    for (SubInterface tempSub : subIntfs) {
                        if(tempSub.getIpv4() != null && tempSub.getIpv4().getIpType() != null && deployedEntity != null) {
                            for (String key : deployedSubInterfaceName.keySet()) {
                                if (tempSub.getHardwareName().equals(key)) {
                                    if (tempSub.getIpv4().getIpType().equals(IPv4Type.DHCP)
                                            && deployedSubInterfaceName.get(key).equals(IPv4Type.DHCP)
                                            || (tempSub.getIpv4().getIpType().equals(IPv4Type.PPPOE)
                                            && deployedSubInterfaceName.get(key).equals(IPv4Type.PPPOE) && tempSub.getPppoe().getIpIsDynamic())) {
                                        // The parent entity is passed with the sub-interface's
                                        // hardware name and subInterfaceDynamic true, so only that
                                        // sub-interface's ipv4 is changed.
                                        updateDynamicIpv4Address(entity, false, true, tempSub.getHardwareName(), cliLines, subIntfs);
                                    }
                                }
                            }
                        }
                    }

                }
            }

        }
    }

    /**
     * Builds a name-to-address-line map from the CLI output, then writes the parsed address into
     * the parent's ipv4 or into the matching sub-interface's ipv4. The entity is returned in every
     * case.
     */
    PhysicalInterface updateDynamicIpv4Address(PhysicalInterface entity, boolean parentInterfaceDynmaic, boolean subInterfaceDynamic,
                                               String hardwareName, String[] cliLines, List<SubInterface> subIntfs) {
        Set<String> subInterfaceName = new HashSet<>();
        Map<String, String> ipAddressMap = new HashMap<>();
        Map<String, String> linkStateMap = new HashMap<>();
        for (SubInterface tempSub : subIntfs) {
            subInterfaceName.add(tempSub.getHardwareName());
        }
        for (int i = 0; i < cliLines.length; i++) {
            String cliLine = cliLines[i];
            // The test matches a line naming the parent, or every line when the parent's own name
            // is in the sub-interface set; each match is keyed by its second token minus the first
            // "=", and the next line holding "IP address" after it, before the next interface
            // header, is kept as that name's address line.
            if (cliLine.contains(entity.getHardwareName()) || subInterfaceName.contains(entity.getHardwareName())) {
                String[] interfaceInfo = cliLine.trim().split(" ");
                String interfaceName = interfaceInfo[1].replaceFirst("=", "");
                linkStateMap.put(interfaceName, cliLine);
                // The scan stops at the next line-protocol header, so an interface with no address
                // line gets no entry and is left untouched later.
                for (int j = i + 1; j < cliLines.length; j++) {
                    cliLine = cliLines[j];
                    if (cliLine.contains(IS_LINE_UP) || cliLine.contains(IS_LINE_DOWN)) {
                        break;
                    }
                    if (cliLine.contains(IP_ADDRESS)) {
                        ipAddressMap.put(interfaceName, cliLine);
                        break;
                    }
                }
            }
        }
        // A missing map entry, for example on a shut-down interface, leaves the parent's stored
        // address in place.
        if (parentInterfaceDynmaic) {
            String ipv4AddressCli = null;
            //when interface is shutdown, there will be no ip address assigned, so we cant set ipv4 entity in entity
            if(ipAddressMap.get(hardwareName) != null) {
                ipv4AddressCli = ipAddressMap.get(hardwareName);
            }
            if (ipv4AddressCli != null) {
                if (!ipv4AddressCli.contains(IP_ADDRESS_UNASSIGNED)) {
                    HAIPv4Address ipAddress = new HAIPv4Address();
                    String[] ipv4Config = ipv4AddressCli.split(" ");
                    String ipv4Address = ipv4Config[2];
                    ipv4Address = ipv4Address.replace(",", "");
                    String subnetMask = ipv4Config[5];
                    subnetMask = subnetMask.replace(",", "");
                    ipAddress.setIpAddress(ipv4Address);
                    ipAddress.setNetmask(subnetMask);
                    entity.getIpv4().setIpAddress(ipAddress);
                } else {
                    // An unassigned address is shown as an empty address and netmask, not as the
                    // stored static value.
                    HAIPv4Address ipAddress = new HAIPv4Address();
                    ipAddress.setIpAddress("");
                    ipAddress.setNetmask("");
                    entity.getIpv4().setIpAddress(ipAddress);
                }
            }
        }

        if (subInterfaceDynamic) {
            for (SubInterface tempSub : subIntfs) {
                String tempSubHardwareName = tempSub.getHardwareName();
                // Sub-interfaces with a null hardware name are skipped; the first match that has
                // an address line is updated, and the method returns.
                if(null != tempSubHardwareName && tempSubHardwareName.equals(hardwareName)) {
                    String subInterfaceipv4AddressCli = ipAddressMap.get(hardwareName);
                    if (subInterfaceipv4AddressCli != null) {
                        if (!subInterfaceipv4AddressCli.contains(IP_ADDRESS_UNASSIGNED)) {
                            HAIPv4Address ipAddress = new HAIPv4Address();
                            String[] ipv4Config = subInterfaceipv4AddressCli.split(" ");
                            String ipv4Address = ipv4Config[2];
                            ipv4Address = ipv4Address.replace(",", "");
                            String subnetMask = ipv4Config[5];
                            subnetMask = subnetMask.replace(",", "");
                            ipAddress.setIpAddress(ipv4Address);
                            ipAddress.setNetmask(subnetMask);
                            tempSub.getIpv4().setIpAddress(ipAddress);
                        } else {
                            HAIPv4Address ipAddress = new HAIPv4Address();
                            ipAddress.setIpAddress("");
                            ipAddress.setNetmask("");
                            tempSub.getIpv4().setIpAddress(ipAddress);
                        }
                        return entity;
                    }
                }
            }
        }
        return entity;
    }

    /**
     * If showInterfaces times out, the error is logged and an empty array is returned, so callers'
     * loops simply find no lines; other exceptions propagate.
     */
    public String[] getLinaOutput() {
        String[] cliLines = {};
        try {
            cliLines = linaInterfaceCommunicatorUtils.showInterfaces(TIME_OUT, 1);
        } catch (TimeoutException e) {
            logger.error("Error in parsing show interface command for interface, runLinaCommand timed out");
        }
        return cliLines;
    }

    /**
     * For each entity, only the first CLI line containing its hardware name is used; entities with
     * no matching line keep their link state.
     */
    private Collection<PhysicalInterface> updateLinkStateOfInterfaces(Collection<PhysicalInterface> entities, String[] cliLines) {
        for (PhysicalInterface entity : entities) {
            for (int i = 0; i < cliLines.length; i++) {
                String cliLine = cliLines[i];
                if (cliLine.contains(entity.getHardwareName())) {
                    updateLinkState(entity, cliLine);
                    break;
                }
            }
        }
        return entities;
    }

    private PhysicalInterface updateLinkState(PhysicalInterface entity, String linkStateCliLine) {
        // If the line has neither phrase, the link state is left unchanged.
        if (linkStateCliLine.contains(IS_LINE_UP)) {
            entity.setLinkState(LinkState.UP);
        } else if (linkStateCliLine.contains(IS_LINE_DOWN)) {
            entity.setLinkState(LinkState.DOWN);
        }
        return entity;
    }

    /**
     * Returns the contained sub-interfaces from the container repository, using the same param as
     * the parent lookup.
     */
    private List<SubInterface> getSubInterfacesForInterface(PhysicalInterface entity, RepositoryParam param) {
        return containerEntityRepository.getContainedObjects(entity, -1L, -1L, param);
    }
}

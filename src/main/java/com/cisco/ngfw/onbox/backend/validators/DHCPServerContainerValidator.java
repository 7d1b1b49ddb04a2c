/*
 * Validates a DHCP server container as a whole and returns violations as message-keyed MessageData
 * entries instead of throwing. validateDependentChange is the entry point: it may reload the
 * container through the context with deeper references, then performValidation checks the
 * auto-config default interface and the DNS and WINS fields. verifyComponents then walks each
 * server's interface and address pool, looking up bridge-group membership with a repository query
 * and doing pool arithmetic in checkNetworkRangeIpv4 on addresses held as long values. Violations
 * accumulate in one list that is passed down and appended to at each step.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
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
 * Interface resolution, prefetching and the configurationEntityRepository used below come from
 * ConfigEntityValidator, not from this class.
 */
@Component
public class DHCPServerContainerValidator extends ConfigEntityValidator<DHCPServerContainer> {
    @Autowired
    NgfwTemplate neo4jTemplate;

    @Autowired
    CommonRules commonRules;
    @Autowired
    ConfigurationEntityService configurationEntityService;

    /**
     * Create requests get no messages from this override, which returns null; in this class
     * performValidation is reached only from validateDependentChange.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, DHCPServerContainer entity,
                                               ValidationContext context) {
        return null;
    }

    /**
     * Like create, an update adds no messages here and the method returns null.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, DHCPServerContainer entity,
                                               ValidationContext context) {
        return null;
    }

    /**
     * The target and traversalDepth arguments are not read. The container is reloaded only if it
     * is already persisted, meaning it has both a UUID and a node ID, and either the change
     * arrives through a named relation or the action is DEL. An unsaved container is validated
     * exactly as it was passed in.
     */
    @Override
    protected List<MessageData> validateDependentChange(DHCPServerContainer entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {
        if (null != entity.getUuid() && null != entity.getNodeId()
                && (!StringUtils.isEmpty(relName)
                    || ActionType.DEL.equals(context.getAction()))) {
            // The parameter is replaced on the shared context before prefetchEntity runs, so the
            // reload and every later read of context.getParam() use two reference levels.
            context.setParam(context.getParam().numRefLevels(2));
            entity = prefetchEntity(entity, context);
        }
        return performValidation(entity, context);
    }

    /**
     * Runs the container-level checks without stopping early, so one call can report several
     * problems at once; only verifyComponents, which runs last, stops at certain server failures.
     */
    private List<MessageData> performValidation(DHCPServerContainer entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();

        AddressableNetworkInterface resolvedDefaultInterface = null;

        // Manual configuration must not name a default interface; even when this message is added,
        // the interface is still resolved and checked below.
        if (!entity.getAutoConfig() && entity.getDefaultInterface() != null) {
            MessageData violationData = new MessageData("VAL.DHCPServerAutoConfigFalseWithInterface", entity);
            constraintViolations.add(violationData);
        }

        // The instanceof test below is false for null, so a default interface that is absent or
        // not resolved skips the passive-mode check.
        resolvedDefaultInterface = resolveReferencedEntity(AddressableNetworkInterface.class,
                                                           entity.getDefaultInterface(),
                                                           context);

        // A default interface whose physical mode is PASSIVE is rejected, whatever the auto-config
        // flag says.
        if (resolvedDefaultInterface instanceof PhysicalInterface &&
                (InterfaceModeType.PASSIVE == ((PhysicalInterface)resolvedDefaultInterface).getMode())) {

            MessageData violationData = new MessageData("VAL.DHCPServerWithDefaultPassiveInterface", entity);
            constraintViolations.add(violationData);
        }

        // With auto-config on, a default interface is required and its resolved name must be
        // non-empty; a missing interface adds one message and skips the name check.
        if (entity.getAutoConfig()) {
            if (entity.getDefaultInterface() == null) {
                MessageData violationData = new MessageData("VAL.DHCPServerAutoConfigInterface", entity);
                constraintViolations.add(violationData);
            } else {
                // isAssignableFrom reads in reverse from instanceof here: it is true when the
                // interface's runtime class is BridgeGroupInterface or one of its supertypes. Each
                // branch re-resolves the interface with the matching type and overwrites
                // resolvedDefaultInterface, and verifyComponents later compares server interfaces
                // against that value.
                if (!entity.getDefaultInterface().getClass().isAssignableFrom(BridgeGroupInterface.class)) {
                    resolvedDefaultInterface = (AddressableNetworkInterface) resolveReferencedEntity(InterfaceBase.class,
                                                                       (InterfaceBase) entity.getDefaultInterface(),
                                                                       context);
                    // A null name and an empty name give the same VAL.DHCPServerAutoConfigName
                    // message.
                    if (((InterfaceBase) resolvedDefaultInterface).getName() == null ||
                            ((InterfaceBase) resolvedDefaultInterface).getName().isEmpty()) {
                        MessageData violationData = new MessageData("VAL.DHCPServerAutoConfigName", entity);
                        constraintViolations.add(violationData);
                    }
                } else {
                    resolvedDefaultInterface = (AddressableNetworkInterface) resolveReferencedEntity(BridgeGroupInterface.class,
                                                                       (BridgeGroupInterface) entity.getDefaultInterface(),
                                                                       context);
                    if (((BridgeGroupInterface) resolvedDefaultInterface).getName() == null ||
                            ((BridgeGroupInterface) resolvedDefaultInterface).getName().isEmpty()) {
                        MessageData violationData = new MessageData("VAL.DHCPServerAutoConfigName", entity);
                        constraintViolations.add(violationData);
                    }
                }
            }
        }

        // A colon anywhere marks the value as something other than a plain IPv4 host, for example
        // an IPv6 address such as 2001:db8::1 or a host:port pair, and the offending value goes
        // into the message arguments.
        if (StringUtils.isNotBlank(entity.getPrimaryDNS())) {
            if (entity.getPrimaryDNS().indexOf(':') > -1) {
                MessageData violationData = new MessageData("VAL.DHCPServerPrimaryDNSHost",
                                                            entity,
                                                            new String[]{entity.getPrimaryDNS()});
                constraintViolations.add(violationData);
            }
        }
        // A secondary server needs a primary; the missing-primary check and the colon check are
        // independent, so both can fire for the same secondary value.
        if (StringUtils.isNotBlank(entity.getSecondaryDNS())) {
            if (StringUtils.isBlank(entity.getPrimaryDNS())) {
                MessageData violationData = new MessageData("VAL.DHCPServerSecondaryDNSOnly", entity);
                constraintViolations.add(violationData);
            }
            if (entity.getSecondaryDNS().indexOf(':') > -1) {
                MessageData violationData = new MessageData("VAL.DHCPServerSecondaryDNSHost",
                                                            entity,
                                                            new String[]{entity.getSecondaryDNS()});
                constraintViolations.add(violationData);
            }
        }

        // WINS servers follow the same two rules as DNS: no colon in either value, and no
        // secondary without a primary.
        if (StringUtils.isNotBlank(entity.getPrimaryWINS())) {
            if (entity.getPrimaryWINS().indexOf(':') > -1) {
                MessageData violationData = new MessageData("VAL.DHCPServerPrimaryWINSHost",
                                                            entity,
                                                            new String[]{entity.getPrimaryWINS()});

                constraintViolations.add(violationData);
            }
        }
        if (StringUtils.isNotBlank(entity.getSecondaryWINS())) {
            if (StringUtils.isBlank(entity.getPrimaryWINS())) {
                MessageData violationData = new MessageData("VAL.DHCPServerSecondaryWINSOnly", entity);
                constraintViolations.add(violationData);
            }
            if (entity.getSecondaryWINS().indexOf(':') > -1) {
                MessageData violationData = new MessageData("VAL.DHCPServerSecondaryWINSHost",
                                                            entity,
                                                            new String[]{entity.getSecondaryWINS()});
                constraintViolations.add(violationData);
            }
        }

        // Passes the resolved default interface, which the auto-config branch may have replaced,
        // so that each server interface can be compared with it by name.
        constraintViolations.addAll(verifyComponents(entity, resolvedDefaultInterface, context));
        return constraintViolations;
    }

    /**
     * Checks each DHCPServer in order and returns as soon as a server hits a blocking problem: a
     * missing interface name, a passive or management interface, a wrong address family or missing
     * interface address, or a DHCP client conflict. Later servers are then not checked in that
     * call. Softer findings, such as a clash with the default interface, a duplicate name,
     * bridge-group membership or pool range errors, are recorded and the loop continues.
     */
    private List<MessageData> verifyComponents(DHCPServerContainer entity,
                                               AddressableNetworkInterface resolvedDefaultInterface,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // Only a default interface outside the bridge-group class test is looked up among
        // bridge-group members; a bridge group is not itself a member of one.
        if (resolvedDefaultInterface != null &&
                 !resolvedDefaultInterface.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
            isInterfacePartOfDHCPServer((InterfaceBase) resolvedDefaultInterface, constraintViolations);
        }

        // Holds the interface names seen so far. Each repeat gets VAL.DHCPServerInvalidName, so
        // three servers on an interface named inside give two messages.
        List<String> intfNames = new ArrayList<>();

        for (DHCPServer server : entity.getServers()) {
            // The same reversed class test as above picks the branch: the InterfaceBase path has
            // extra passive, management and bridge-membership checks that the bridge-group path
            // lacks.
            if (!server.getIntf().getClass().isAssignableFrom(BridgeGroupInterface.class)) {
                InterfaceBase resolvedInterface = resolveReferencedEntity(InterfaceBase.class,
                                                                          (InterfaceBase) server.getIntf(),
                                                                          context);
                String nameIf = resolvedInterface.getName();

                // Without a name, the later comparisons and messages have nothing to key on, so
                // the method returns here.
                if (nameIf == null || nameIf.isEmpty()) {
                    MessageData violationData = new MessageData("VAL.DHCPServerInterfaceName", entity);
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }
                /* Interface mode passive */
                if (resolvedInterface instanceof PhysicalInterface &&
                        (InterfaceModeType.PASSIVE == ((PhysicalInterface)resolvedInterface).getMode())) {
                    MessageData violationData = new MessageData("VAL.DHCPIntfModeIsPassive", entity);
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }
                /* Management Interface */
                if (resolvedInterface.isManagementInterface()) {
                    MessageData violationData = new MessageData("VAL.DHCPServerInterfaceMgmt", entity);
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }

                // A server must not run on the interface that auto-config uses; the names are
                // compared, and the cast follows the same class test as in performValidation.
                if (resolvedDefaultInterface != null) {
                    if (resolvedDefaultInterface.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
                        if (nameIf.equals(((BridgeGroupInterface) resolvedDefaultInterface).getName())) {
                            MessageData violationData = new MessageData("VAL.DHCPServerAutoConfigServer",
                                                                        entity, new String[]{nameIf});
                            constraintViolations.add(violationData);
                        }
                    } else {
                        if (nameIf.equals(((InterfaceBase) resolvedDefaultInterface).getName())) {
                            MessageData violationData = new MessageData("VAL.DHCPServerAutoConfigServer",
                                                                        entity, new String[]{nameIf});
                            constraintViolations.add(violationData);
                        }
                    }
                }

                // The first occurrence of a name is recorded; only later occurrences produce a
                // message.
                if (intfNames.contains(nameIf)) {
                    MessageData violationData = new MessageData("VAL.DHCPServerInvalidName",
                                                                entity,
                                                                new String[]{nameIf});
                    constraintViolations.add(violationData);
                } else {
                    intfNames.add(nameIf);
                }

                // isNetworkIPv4 only looks for a colon, so any pool string without one, even a
                // malformed one, is treated as IPv4 and left for checkNetworkRangeIpv4 to reject.
                boolean isInterfaceIPv4 = resolvedInterface.getIpv4() != null;
                boolean isNetworkIPv4 = server.getAddressPool().indexOf(":") == -1;

                // Collects the address-family and missing-address failures so that a single return
                // below covers all of them.
                boolean foundAddressProtocolMismatch = false;

                // An IPv4 pool needs the interface to have an IPv4 block, an address object inside
                // it and a non-empty address string; a gap at any of the three levels gets the
                // same VAL.DHCPServerNoInterfaceIpAddress message.
                if (isNetworkIPv4) {
                    if (!isInterfaceIPv4) {
                        MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceIpAddress",
                                                                    entity,
                                                                    new String[]{server.getAddressPool()});
                        constraintViolations.add(violationData);
                        foundAddressProtocolMismatch = true;
                    } else {
                        boolean hasIpv4Address = resolvedInterface.getIpv4().getIpAddress() != null;
                        if (hasIpv4Address) {
                            String intIpStr = resolvedInterface.getIpv4().getIpAddress().getIpAddress();
                            if (intIpStr == null || intIpStr.isEmpty()) {
                                /* IP Address is empty */
                                MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceIpAddress",
                                                                            entity,
                                                                            new String[]{server.getAddressPool()});
                                constraintViolations.add(violationData);
                                foundAddressProtocolMismatch = true;
                            }
                        } else {
                            /* IP Address not configured */
                            MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceIpAddress",
                                    entity, new String[]{server.getAddressPool()});
                            constraintViolations.add(violationData);
                            foundAddressProtocolMismatch = true;
                        }
                    }
                } else {
                    // If the network is IPv6 or incorrect, no need to check further
                    MessageData violationData = new MessageData("VAL.DHCPServerWrongNetworkProtocol",
                                                                entity,
                                                                new String[]{server.getAddressPool()});
                    constraintViolations.add(violationData);
                    foundAddressProtocolMismatch = true;
                }

                // Returning here also ensures that getIpv4() and its address are non-null for the
                // DHCP-client test and the range checks that follow.
                if (foundAddressProtocolMismatch) {
                    return constraintViolations;
                }

                // An interface that takes its own address by DHCP cannot also serve DHCP when the
                // server is enabled; this also ends the method.
                if (resolvedInterface.getIpv4().isDHCP() && server.getEnableDHCP()) {
                    /* DHCP Server and DHCP Client both enabled */
                    MessageData violationData = new MessageData("VAL.DHCPServerClient",
                                                                entity,
                                                                new String[]{nameIf});
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }
                /* Check to see if the interface is part of bridge group or not */
                isInterfacePartOfDHCPServer(resolvedInterface, constraintViolations);

                // Pool arithmetic runs only after the address checks have passed, so
                // checkNetworkRangeIpv4 can read the interface address without null tests.
                checkNetworkRangeIpv4(entity,
                                      server.getAddressPool(),
                                      resolvedInterface.getIpv4(),
                                      constraintViolations);
            } else {
                // A bridge-group server interface gets the name, default-interface,
                // duplicate-name, address-family and DHCP-client checks in the same order as
                // above, but no passive, management or bridge-membership checks.
                BridgeGroupInterface resolvedInterface = resolveReferencedEntity(BridgeGroupInterface.class,
                                                                                 (BridgeGroupInterface) server.getIntf(),
                                                                                 context);
                String nameIf = resolvedInterface.getName();

                if (nameIf == null || nameIf.isEmpty()) {
                    MessageData violationData = new MessageData("VAL.DHCPServerInterfaceName", entity);
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }

                if (resolvedDefaultInterface != null) {
                    if (resolvedDefaultInterface.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
                        if (nameIf.equals(((BridgeGroupInterface) resolvedDefaultInterface).getName())) {
                            MessageData violationData = new MessageData("VAL.DHCPServerAutoConfigServer",
                                                                        entity, new String[]{nameIf});
                            constraintViolations.add(violationData);
                        }
                    } else {
                        if (nameIf.equals(((InterfaceBase) resolvedDefaultInterface).getName())) {
                            MessageData violationData = new MessageData("VAL.DHCPServerAutoConfigServer",
                                                                        entity, new String[]{nameIf});
                            constraintViolations.add(violationData);
                        }
                    }
                }

                if (intfNames.contains(nameIf)) {
                    MessageData violationData = new MessageData("VAL.DHCPServerInvalidName",
                                                                entity,
                                                                new String[]{nameIf});
                    constraintViolations.add(violationData);
                } else {
                    intfNames.add(nameIf);
                }

                boolean isInterfaceIPv4 = resolvedInterface.getIpv4() != null;
                // As in the other branch, the absence of a colon is the only test for an IPv4
                // pool.
                boolean isNetworkIPv4 = server.getAddressPool().indexOf(":") == -1;

                boolean foundAddressProtocolMismatch = false;

                if (isNetworkIPv4) {
                    if (!isInterfaceIPv4) {
                        MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceIpAddress",
                                                                    entity,
                                                                    new String[]{server.getAddressPool()});
                        constraintViolations.add(violationData);
                        foundAddressProtocolMismatch = true;
                    } else {
                        boolean hasIpv4Address = resolvedInterface.getIpv4().getIpAddress() != null;
                        if (hasIpv4Address) {
                            String intIpStr = resolvedInterface.getIpv4().getIpAddress().getIpAddress();

                            if (intIpStr == null || intIpStr.isEmpty()) {
                                /* IP Address is empty */
                                MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceIpAddress",
                                        entity, new String[]{server.getAddressPool()});
                                constraintViolations.add(violationData);
                                foundAddressProtocolMismatch = true;
                            }
                        } else {
                            /* IP Address not configured */
                            MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceIpAddress",
                                                                        entity,
                                                                        new String[]{server.getAddressPool()});
                            constraintViolations.add(violationData);
                            foundAddressProtocolMismatch = true;
                        }
                    }
                } else {
                    // If the network is IPv6 or incorrect, no need to check further
                    MessageData violationData = new MessageData("VAL.DHCPServerWrongNetworkProtocol",
                                                                entity,
                                                                new String[]{server.getAddressPool()});
                    constraintViolations.add(violationData);
                    foundAddressProtocolMismatch = true;
                }

                // The same early return covers the failures above and ensures the IPv4 block is
                // present for the calls below.
                if (foundAddressProtocolMismatch) {
                    return constraintViolations;
                }

                if (resolvedInterface.getIpv4().isDHCP() && server.getEnableDHCP()) {
                    /* DHCP Server and DHCP Client both enabled */
                    MessageData violationData = new MessageData("VAL.DHCPServerClient",
                                                                entity,
                                                                new String[]{nameIf});
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }

                // The range checks add their messages without returning, so the loop moves on to
                // the next server.
                checkNetworkRangeIpv4(entity,
                                      server.getAddressPool(),
                                      resolvedInterface.getIpv4(),
                                      constraintViolations);
            }
        }
        // Reached only when no server hit a blocking check.
        return constraintViolations;
    }

    /**
     * Loads every BridgeGroupInterface and adds one VAL.DHCPServerInterfaceInBridgeGroup message
     * for each bridge group whose selected interfaces include the given interface, with the
     * interface name and the bridge group name as arguments. Matching is by UUID, so it does not
     * depend on the interface name being set.
     */
    private void isInterfacePartOfDHCPServer(InterfaceBase interfaceBase,
                                             List<MessageData> constraintViolations) {

        // The query uses an empty user name and two reference levels so that each bridge group
        // comes back with its selected interfaces; the ServiceParam is cast to RepositoryParam for
        // the repository call.
        ServiceParam serviceParam = new ServiceParam().userName("").numRefLevels(2);
        EntityList<BridgeGroupInterface> bridgeGroupInterfaces =
                configurationEntityRepository.getAll(BridgeGroupInterface.class, (RepositoryParam) serviceParam);

        for(BridgeGroupInterface bridgeGroupInterface: bridgeGroupInterfaces.getEntities()) {
            Iterable<InterfaceBase> selectedInterfaces = bridgeGroupInterface.getSelectedInterfaces();
            for (InterfaceBase selectedInterface : selectedInterfaces) {
                // A bridge group that lists the interface more than once adds a message for each
                // listing.
                if(selectedInterface.getUuid().equals(interfaceBase.getUuid())) {
                    MessageData violationData = new MessageData("VAL.DHCPServerInterfaceInBridgeGroup",
                            interfaceBase,
                            new String[]{interfaceBase.getName(), bridgeGroupInterface.getName()});
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Checks an IPv4 pool, written as a single address or as low-high, against the interface
     * address and netmask. The format, address and netmask checks return on their first failure.
     * The subnet, size, network, broadcast and interface-address checks each add their own message
     * and all run. The caller must have confirmed that the interface has a non-null IPv4 address
     * object.
     */
    private void checkNetworkRangeIpv4(DHCPServerContainer entity,
                                       String addressPool,
                                       InterfaceIPv4 interfaceIPv4,
                                       List<MessageData> constraintViolations) {

        if (addressPool.indexOf('-') != addressPool.lastIndexOf('-')) {
            MessageData violationData = new MessageData("VAL.invalidIPAddressRange", entity,
                    new String[]{addressPool});
            constraintViolations.add(violationData);
            return;
        }

        String[] range = addressPool.split("-");

        // The low end is parsed outside any try block, so whatever IPAddress throws on a malformed
        // start address propagates to the caller. A malformed high end is reported as an invalid
        // range below.
        IPAddress lowIp = new IPAddress(range[0]);
        long lowIpLong = lowIp.getIntValue();

        // A single-address pool uses its low address as the high end too, so it counts as one
        // address in the checks below.
        IPAddress hiIp = lowIp;
        if (range.length > 1) {
            try {
                hiIp = new IPAddress(range[1]);
            } catch (Exception e) {
                // An unparsable high end is reported as an invalid range and ends the range checks,
                // and the server loop continues.
                MessageData violationData = new MessageData("VAL.invalidIPAddressRange", entity,
                        new String[]{addressPool});
                constraintViolations.add(violationData);
                return;
            }
        }
        long hiIpLong = hiIp.getIntValue();

        /* Validation #1 */
        if (range.length >= 3) {
            String ipAddrFormatTypeString = " Format: 192.168.45.1-192.168.45.254";
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolRange",
                                                        entity,
                                                        new String[]{addressPool, ipAddrFormatTypeString});
            constraintViolations.add(violationData);
            return;
        }

        // Get the IPv4 information
        String intIpStr = interfaceIPv4.getIpAddress().getIpAddress();

        // The caller has already returned on a null or empty interface address, so this repeats
        // that guard.
        if (intIpStr == null || intIpStr.isEmpty()) {
            // Should not get to this point.
            MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceIpAddress",
                                                        entity,
                                                        new String[]{addressPool});
            constraintViolations.add(violationData);
            return;
        }

        IPAddress intIp = new IPAddress(intIpStr);
        long intIpLong = intIp.getIntValue();

        String intMaskStr = interfaceIPv4.getIpAddress().getNetmask();

        // Without a netmask, the subnet, network and broadcast values cannot be computed, so
        // checking stops here.
        if (intMaskStr == null || intMaskStr.isEmpty()) {
            MessageData violationData = new MessageData("VAL.DHCPServerNoInterfaceNetmask",
                                                        entity,
                                                        new String[]{addressPool});
            constraintViolations.add(violationData);
            return;
        }

        IPMask ipMask = null;
        // A netmask that IPMask.parseSubnetMask rejects ends the remaining checks without adding a
        // message.
        try {
            ipMask = IPMask.parseSubnetMask(intMaskStr);
        } catch (Exception ex) {
            return;
        }

        long maskLong =  ipMask.getIntValue();
        long intMasked = intIpLong & maskLong;
        long lowMasked = lowIpLong & maskLong;
        long hiMasked = hiIpLong & maskLong;

        /* Validation #2 */
        if (lowMasked != intMasked || hiMasked != intMasked) {
            String ipAddrAndSubnetString = intIpStr + "/" + intMaskStr;
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolRange",
                                                        entity,
                                                        new String[]{addressPool, ipAddrAndSubnetString});
            constraintViolations.add(violationData);
        }

        /* Validation #3 */
        if (256 < (hiIp.getIntValue() - lowIp.getIntValue() + 1)) {
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolSize",
                                                        entity,
                                                        new String[]{addressPool});
            constraintViolations.add(violationData);
        }

        /* Validation #4 */
        IPAddress networkIP = new IPAddress(intIp.getIntValue() & maskLong);
        long networkAddr = networkIP.getIntValue();
        if (networkAddr >= lowIp.getIntValue() && networkAddr <= hiIp.getIntValue()) {
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolNetwork",
                                                        entity,
                                                        new String[]{addressPool, networkIP.getIpString()});
            constraintViolations.add(violationData);
        }

        /* Validation #5 */
        IPAddress broadcastIP = new IPAddress(intIp.getIntValue() | ~maskLong);
        long broadcastAddr = broadcastIP.getIntValue();
        if (broadcastAddr >= lowIp.getIntValue() && broadcastAddr <= hiIp.getIntValue()) {
            MessageData violationData = new MessageData("VAL.DHCPServerIPPoolBroadcast",
                                                        entity,
                                                        new String[]{addressPool, broadcastIP.getIpString()});
            constraintViolations.add(violationData);
        }

        /* Validation #6 */
        if (intIpLong >= lowIpLong && intIpLong <= hiIpLong) {
            MessageData violationData = new MessageData("VAL.DHCPServerIntInIPPool",
                                                        entity,
                                                        new String[]{intIpStr, addressPool});
            constraintViolations.add(violationData);
        }

        return;
    }
}

package com.cisco.ngfw.onbox.backend.validators.helpers;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.ProtocolType;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;
import com.cisco.ngfw.onbox.utils.security.CertificateToolBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides some validation utility functions for commonly used Model Validators.<br>
 *
 */
public class ValidationUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationUtils.class);

    /**
     * Perform some basic checks of source and destination Security Zones to ensure that they are valid in the context
     * of an Access Control Rule.
     * 
     * @param entity                the rule whose zones are being validated.
     * @param sourceZones           the rule's source zones
     * @param destinationZones      the rule's destination zones
     * @param validator             the parent validator
     * @param context               the validation context
     * @param constraintViolations  the list of constraint violations to which any found violations will be appended 
     */
    public static void validateSourceAndDestinationZones(ConfigEntity entity, Collection<ZoneBase> sourceZones, 
            Collection<ZoneBase> destinationZones,
            ConfigEntityValidator<? extends ConfigEntity> validator, ValidationContext context, 
            List<MessageData> constraintViolations) {
        boolean shouldDesinationZoneBeEmpty = false;

        // Determine what the source zone interface mode should be
        ArrayList<InterfaceModeType> sourceZoneModes = new ArrayList<InterfaceModeType>();
        MessageData violationData = null;
        if (sourceZones != null && sourceZones.size() > 0) {
            for (ZoneBase zone : sourceZones) {
                // References are resolved before reading the mode, because the given zones may be
                // references lacking the full entity.
                zone = validator.resolveReferencedEntity(SecurityZone.class, (SecurityZone) zone, context);
                if (zone == null) {
                    continue;
                }
                InterfaceModeType zoneMode = ((SecurityZone) zone).getMode();
                if (!sourceZoneModes.contains(zoneMode)) {
                    sourceZoneModes.add(zoneMode);
                }
            }
            // Modes are collected without duplicates, so more than one entry means the source
            // zones disagree on interface mode.
            if (sourceZoneModes.size() > 1) {
                violationData = new MessageData("VAL.acRuleCannotHaveMultipleModes", entity, new String[] {});
                constraintViolations.add(violationData);
            }
            // A PASSIVE source zone forbids any destination zone, which the check below relies on.
            shouldDesinationZoneBeEmpty = sourceZoneModes.contains(InterfaceModeType.PASSIVE);
        }

        MessageData destinationZoneViolationData = new MessageData("VAL.acRuleDestinationZonePassive", entity,
                new String[] { entity.getName() });
        // Null and empty destination lists are treated alike and skip both destination checks.
        boolean destinationZoneLengthNotZero = (destinationZones != null && destinationZones.size() > 0);
        // If any source zone is PASSIVE, no destination zones are allowed.
        // Otherwise, none of the destination zones may be PASSIVE.
        if (shouldDesinationZoneBeEmpty && destinationZoneLengthNotZero) {
            constraintViolations.add(
                    new MessageData("VAL.acRuleDestinationZoneCannotBePassive", entity, new String[] { entity.getName() }));
        } else if (destinationZoneLengthNotZero) {
            // Make sure none of the destination zones is in PASSIVE mode
            for (ZoneBase zone : destinationZones) {
                zone = validator.resolveReferencedEntity(SecurityZone.class, (SecurityZone) zone, context);
                // A reference that resolves to null is skipped rather than reported.
                if ((null != zone) && (InterfaceModeType.PASSIVE == ((SecurityZone) zone).getMode())) {
                    constraintViolations.add(destinationZoneViolationData);
                }
            }
        }
    }

    /**
     * Validate source and destination networks. 
     * 
     * Network groups are flattened into NetworkObjects before the validation.
     * 
     * @param entity                the entity being validated
     * @param sourceNetworks        a Stream of source networks
     * @param destinationNetworks   a Stream of destination networks
     * @param validator             the parent validator
     * @param context               the validation context
     * @param constraintViolations  a List to which any discovered constraint violations will be appended
     */
    public static void validateSourceAndDestinationNetworks(ConfigEntity entity, Stream<Network> sourceNetworks,
            Stream<Network> destinationNetworks, ConfigEntityValidator<? extends ConfigEntity> validator,
            ValidationContext context, List<MessageData> constraintViolations) {
        validateSourceAndDestinationNetworks(entity, extractNetworkObjects(sourceNetworks, context, validator),
                extractNetworkObjects(destinationNetworks, context, validator), constraintViolations);
    }

    /**
     * Validate source and destination networks. 
     * 
     * Note: NetworkObjectGroups are to be flattened into NetworkObjects
     * before this method is called.
     * 
     * @param entity                the entity being validated
     * @param sourceNetworks        a list of source networks
     * @param destinationNetworks   a list of destination networks
     * @param constraintViolations  a List to which any discovered constraint violations will be appended
     */
    public static void validateSourceAndDestinationNetworks(ConfigEntity entity, List<NetworkObject> sourceNetworks,
            List<NetworkObject> destinationNetworks, List<MessageData> constraintViolations) {
        // Cannot have mixed IPV4 address and IPV6 address in source networks / destination networks
        List<IPAddress> sourceIpAddresses = NetworkObjectUtils.getIpAddresses(sourceNetworks);
        List<IPAddress> destIpAddresses = NetworkObjectUtils.getIpAddresses(destinationNetworks);

        long numSrcIpv6 = sourceIpAddresses.stream().filter(IPAddress::isIPV6).count();
        long numDestIpv6 = destIpAddresses.stream().filter(IPAddress::isIPV6).count();

        // A side is mixed when it has at least one IPv6 address but not all of them are IPv6; an
        // empty side is never mixed.
        if (numSrcIpv6 > 0 && numSrcIpv6 < sourceIpAddresses.size()) {
            MessageData violationData = new MessageData(
                    "VAL.acRuleMixedIpv4v6AddressInSrcNetworks",
                    entity, new String[] {});
            constraintViolations.add(violationData);
        }
        if (numDestIpv6 > 0 && numDestIpv6 < destIpAddresses.size()) {
            MessageData violationData = new MessageData(
                    "VAL.acRuleMixedIpv4v6AddressInDestNetworks",
                    entity, new String[] {});
            constraintViolations.add(violationData);
        }
        // Source and destination must share an address family: this fires when one side has an
        // IPv6 address while the other has an IPv4 one. Example: two IPv6 sources and one IPv4
        // destination give numSrcIpv6 = 2 > 0 and destIpAddresses.size() 1 > numDestIpv6 0.
        if ((numSrcIpv6 > 0 && destIpAddresses.size() > numDestIpv6)
               || (sourceIpAddresses.size() > numSrcIpv6 && numDestIpv6 > 0)) {
            MessageData violationData = new MessageData(
                    "VAL.acRuleMixedIpv4v6AddressInSrcDestNetworks",
                    entity, new String[] {});
            constraintViolations.add(violationData);
        }
    }

    /**
     * Perform basic checks of a rule's referenced source and destination ports, resolving any references (to 
     * port groups) and adding any discovered violations of the following rules to the constraintViolations
     * list:
     * 
     * The following Protocols are not allowed:
     *      Source Port:  ICMP, ICMPv6, IP, IPv6
     *      Destination Port:  ICMP, ICMPv6, IP, IPv6 when source ports are given
     * If TCP is specified in destination port, source port should also include TCP and vice versa
     * If UDP is specified in destination port, source port should also include UDP and vice versa
     * TCP and UDP protocol objects are not allowed with TCP and UDP port objects in destination port.
     *
     * @param entity                        a rule to be validated
     * @param sourcePorts                   the rule's source ports
     * @param destinationPorts              the rules's destination ports
     * @param validator                     the parent validator
     * @param context                       the validation context
     * @param constraintViolations          the list to which constraint violation should be written.
     */
    public static void validateSourceAndDestinationPorts(ConfigEntity entity,
            Collection<PortObjectBase> sourcePorts,
            Collection<PortObjectBase> destinationPorts,
            ConfigEntityValidator<? extends ConfigEntity> validator,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        // Ports are resolved separately for each call, so each group is flattened twice; both
        // validators receive the flattened lists, never groups.
        validateSourcePorts (entity, resolveReferencedPorts(sourcePorts, validator, context),
                resolveReferencedPorts(destinationPorts, validator, context), context, constraintViolations);
        validateDestinationPorts (entity, resolveReferencedPorts(sourcePorts, validator, context),
                resolveReferencedPorts(destinationPorts, validator, context), context, constraintViolations);
    }

    /**
     * Given a collection of PortBaseObject references, this method resolves those references, flattening out any
     * port group in order to return a collective List of GenericPortObjects.
     * 
     * If the input parameter is null or empty, the returned List is empty.
     * 
     * @param referencedPorts   the collection of port references
     * @param validator         the validator calling this method
     * @param context           the relevant validation context
     * 
     * @return  the collection of ultimately referenced GenericPortObject entities.
     */
    public static List<GenericPortObject> resolveReferencedPorts (Collection<PortObjectBase> referencedPorts,
            ConfigEntityValidator<? extends ConfigEntity> validator, ValidationContext context) {
        List<GenericPortObject> ports = new ArrayList<GenericPortObject>();

        if (referencedPorts == null || referencedPorts.isEmpty()) {
            // Return empty List.
            return ports;
        }

        // Each entry is resolved first; entries that resolve to neither a single port object nor a
        // group are dropped without a violation.
        for (PortObjectBase portBase: referencedPorts) {
            portBase = validator.resolveReferencedEntity(PortObjectBase.class, portBase, context);
            if (portBase instanceof GenericPortObject) {
                ports.add((GenericPortObject) portBase);
            } else if (portBase instanceof PortObjectGroup) {
                PortObjectGroup group = (PortObjectGroup) portBase;
                if (group.getPortObjects() != null) {
                    for (GenericPortObject portMember: group.getPortObjects()) {
                        // Resolve the group member reference
                        portMember = validator.resolveReferencedEntity(GenericPortObject.class, portMember, context);
                        ports.add(portMember);
                    }
                }
            }
        }

        return ports;
    }

    private static void validateSourcePorts (ConfigEntity entity,
            List<GenericPortObject> sourcePorts,
            List<GenericPortObject> destinationPorts,
            ValidationContext context,
            List<MessageData> constraintViolations) {
        // Check for protocols not allowed in source ports
        String invalidSourcePortNames = getNonTCPUDPPortsNames(sourcePorts);
        if (StringUtils.isNotBlank(invalidSourcePortNames)) {
            MessageData violationData = new MessageData("VAL.acRuleProtocolNotAllowedInSrcPorts",
                    entity,
                    new String[] { invalidSourcePortNames });
            constraintViolations.add(violationData);
        }

        /*
         * If TCP is specified in sources, any given destination ports should
         * include TCP.
         */
        if (isPortTypeInvalid(TCPPortObject.class, sourcePorts, destinationPorts)) {
            MessageData violationData = new MessageData("VAL.acRuleSrcTcpPortWithOtherDestPort", entity, new String[] {});
            constraintViolations.add(violationData);
        }

        /*
         * If UDP is specified in sources, any given destination ports should
         * include UDP.
         */
        if (isPortTypeInvalid(UDPPortObject.class, sourcePorts, destinationPorts)) {
            MessageData violationData = new MessageData("VAL.acRuleSrcUdpPortWithOtherDestPort", entity, new String[] {});
            constraintViolations.add(violationData);
        }
    }

    private static void validateDestinationPorts (ConfigEntity entity,
            List<GenericPortObject> sourcePorts,
            List<GenericPortObject> destinationPorts,
            ValidationContext context,
            List<MessageData> constraintViolations) {

        // Check for protocols not allowed along with source port
        String invalidDestPortObjectsNames = getInvalidDestPortObjectsNames(sourcePorts, destinationPorts);
        if (StringUtils.isNotBlank(invalidDestPortObjectsNames)) {
            MessageData violationData = new MessageData("VAL.acRuleDestProtocolNotAllowedWithSrcPort",
                    entity,
                    new String[] { invalidDestPortObjectsNames });
            constraintViolations.add(violationData);
        }

        /*
         * Check for TCP protocol objects given along with a TCP Port Object.
         */        
        String invalidNames = getInvalidPortAndProtocolObjects(
            TCPPortObject.class, ProtocolType.TCP, destinationPorts);

        if (StringUtils.isNotBlank(invalidNames)) {
            MessageData violationData = new MessageData("VAL.acRuleDestTcpProtocolNotAllowedWithTcpDestPort",
                entity, new String[] { invalidNames });
            constraintViolations.add(violationData);
        }

        /*
         * Check for UDP protocol objects given along with a UDP Port Object.
         */    
        invalidNames = getInvalidPortAndProtocolObjects(
            UDPPortObject.class, ProtocolType.UDP, destinationPorts);

        if (StringUtils.isNotBlank(invalidNames)) {
            MessageData violationData = new MessageData("VAL.acRuleDestUdpProtocolNotAllowedWithUdpDestPort",
                entity, new String[] { invalidNames });
            constraintViolations.add(violationData);
        }

        /*
        * If TCP is specified in destination, any given source ports should
        * include TCP.
        */
        if (isPortTypeInvalid(TCPPortObject.class, destinationPorts, sourcePorts)) {
            MessageData violationData = new MessageData("VAL.acRuleDestTcpPortWithOtherSrcPort", 
                entity, new String[] {});
            constraintViolations.add(violationData);
        }

        /*
        * If UDP is specified in destination, any given source ports should
        * include UDP.
        */
        if (isPortTypeInvalid(UDPPortObject.class, destinationPorts, sourcePorts)) {
            MessageData violationData = new MessageData("VAL.acRuleDestUdpPortWithOtherSrcPort", 
                entity, new String[] {});
            constraintViolations.add(violationData);
        }        
    }

    public static <T extends GenericPortObject> String concatNames (List<T> objs) {
        return objs.stream().map(PortObjectBase::getName).collect(Collectors.joining(", "));
    }    

    /**
     * Check either interface's IPV4 address belongs to the specified network. 
     * 
     * @param networkInterface          the interface to check
     * @param ipAddress                 the IPv4 Address
     * @param netmask                   the Netmask
     * @return true if the interface belongs to the specified network; false otherwise
     */
    public static boolean isInterfaceInNetwork(AddressableNetworkInterface networkInterface, String ipAddress,
            String netmask) {
        try {
            if (networkInterface.getIpv4() == null
                    || networkInterface.getIpv4().getIpAddress() == null
                    || StringUtils.isBlank(networkInterface.getIpv4().getIpAddress().getIpAddress())) {
                boolean isManagementInterface = InterfaceBase.class.isInstance(networkInterface)
                    && (InterfaceBase.class.cast(networkInterface).isManagementOnly()
                    || InterfaceBase.class.cast(networkInterface).isManagementInterface());
                return "0.0.0.0".equals(ipAddress) && !isManagementInterface; 
            }

            IPAddressType interfaceIP = new IPAddressType(networkInterface.getIpv4().getIpAddress().getIpAddress());
            IPAddressType networkIP = new IPAddressType(ipAddress);
            return networkIP.equals(interfaceIP.getBeginningAddress(new Netmask(netmask)));
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to validate interface ip against specified network ip (Message=%s, Cause=%s)",
                    e.getMessage(), e.getClass().getCanonicalName()));
        }
        return false;
    }

    /**
     * Check either interface's IPV6 address belongs to the specified network. 
     * 
     * @param networkInterface          the interface to check
     * @param ipAddress                 the IPv6 Address
     * @param netmask                   the Netmask, expressed as integer
     * @return true if any of the interface's IPV6 address belongs to the specified network; false otherwise
     */
    public static boolean isInterfaceInIPv6Network(AddressableNetworkInterface networkInterface, String ipAddress,
        String netmask) {
        try {
            if (networkInterface.getIpv6() == null
                    || networkInterface.getIpv6().getIpAddresses() == null
                    || networkInterface.getIpv6().getIpAddresses().stream()
                        .allMatch(haipv6 -> StringUtils.isBlank(haipv6.getIpAddress()))) {
                boolean isManagementInterface = InterfaceBase.class.isInstance(networkInterface)
                    && (InterfaceBase.class.cast(networkInterface).isManagementOnly()
                    || InterfaceBase.class.cast(networkInterface).isManagementInterface());
                // With no non-blank IPv6 address the interface matches only the IPv6 any-address,
                // and never when it is a management interface.
                return IPAddressType.IPV6_WILD_ANY.equals(ipAddress) && !isManagementInterface;
            }

            // The IPv6 netmask arrives as a prefix length in text; NumberUtils.toInt yields 0 for
            // blank or non-numeric input, which masks every address down to the zero prefix.
            int nBits = NumberUtils.toInt(netmask);
            IPAddressType networkIP = new IPAddressType(ipAddress);
            // The prefix suffix such as "/64" is stripped from each interface address before
            // masking, and a match on any one of the interface's addresses is enough.
            return networkInterface.getIpv6().getIpAddresses().stream()
                    .filter(haipv6 -> haipv6 != null && StringUtils.isNotBlank(haipv6.getIpAddress()))
                    .map(haipv6 -> new IPAddressType(haipv6.getIpAddress().split("/")[0]))
                    .anyMatch(interfaceIP -> networkIP.equals(
                            interfaceIP.getBeginningAddress(new Netmask(nBits, true))));
        } catch (Exception e) {
            LOGGER.error(
                    String.format("Failed to validate interface ip against specified network ip (Message=%s, Cause=%s)",
                    e.getMessage(), e.getClass().getCanonicalName()));
        }
        return false;
    }

    public static boolean isInterfaceBviMember(InterfaceBase interfaceBase, ValidationContext validationContext) {
        Collection<BridgeGroupInterface> referencingEntities = validationContext
                .getAll(BridgeGroupInterface.class, new ContextParam());

        if (referencingEntities != null && !referencingEntities.isEmpty()) {
            for (BridgeGroupInterface bridgeGroupInterface : referencingEntities) {
                // Membership is matched by uuid, not by object identity.
                for (InterfaceBase bgiMember : bridgeGroupInterface.getSelectedInterfaces()) {
                    if (StringUtils.equals(bgiMember.getUuid(), interfaceBase.getUuid())) {
                        return true; 
                    }
                }
            }
        }
        return false;
    }
    /**
     * Check if the physical interface is part of any configured ether channel 
     * interface.
     * 
     * @param  physInf   The physical interface to check
     * @param  context   ValidationContext to fetch ether-channel interface details
     * @return true if the physical interface is part of any configured ether channel interface; 
     *         false otherwise.
     */
    public static boolean isInterfaceInEtherChannel(PhysicalInterface physInf, ValidationContext context) {

        // Fetches ether channels with one reference level, enough to read member interfaces by
        // uuid.
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<EtherChannelInterface> allEtherChannels = context.getAll(EtherChannelInterface.class, contextParam);

        if (allEtherChannels != null && allEtherChannels.size() > 0) {                 
            for (EtherChannelInterface etherChannel : allEtherChannels) {
                SortedSet<InterfaceBase> intfsInEtherChannel = etherChannel.getMemberInterfaces();
                for (InterfaceBase intf : intfsInEtherChannel) {
                    if (physInf.getUuid().equals(intf.getUuid())) {
                        LOGGER.info(String.format("Physical interface %s is in EtherChannel Interface.", physInf.getHardwareName()));
                        return true; 
                    }
                }
            }
        }
        return false;
    }

    public static boolean isPassiveInterface(InterfaceBase interfaceBase) {
        return interfaceBase instanceof PhysicalInterface && (InterfaceModeType.PASSIVE == ((PhysicalInterface) interfaceBase).getMode());
    }

    /**
     * Anything other than TCP or UDP port objects is listed, joined by ", "; an empty input gives
     * an empty string, which callers treat as no violation.
     */
    public static String getNonTCPUDPPortsNames (List<GenericPortObject> portObjectList) {
        return portObjectList.stream().filter(t -> !(t instanceof UDPPortObject) && !(t instanceof TCPPortObject)).map(PortObjectBase::getName).collect(Collectors.joining(", "));
    }
    
    /**
     * Returns true when the source list holds the given port type but a non-empty destination list
     * holds none of it; an empty or null destination list is never invalid.
     */
    public static boolean isPortTypeInvalid(Class<? extends GenericPortObject> portType, 
        List<GenericPortObject> sourcePorts, List<GenericPortObject> destinationPorts) {

        // Null is treated as empty, so callers may pass unresolved nulls.
        destinationPorts = Optional.ofNullable(destinationPorts).orElse(Collections.emptyList());

        if (destinationPorts.isEmpty()) {
            return false;
        }

        long numSrcPorts = Optional.ofNullable(sourcePorts).orElse(Collections.emptyList())
                    .stream().filter(portType::isInstance).count();

        long numDestPorts = destinationPorts.stream().filter(portType::isInstance).count();

        return numSrcPorts > 0 && numDestPorts == 0;
    }

    /**
     * Returns the names of protocol objects of the given protocol when ports of the given port
     * type are also present, or null when the combination does not occur.
     */
    public static String getInvalidPortAndProtocolObjects(
            Class<? extends GenericPortObject> portType,
            ProtocolType protocolType,
            List<GenericPortObject> portList) {
        portList = Optional.ofNullable(portList).orElse(Collections.emptyList());
        long portTypePorts = portList.stream().filter(portType::isInstance).count();
        List<ProtocolObject> portTypeProtocolObjects = portList.stream()
                .filter(ProtocolObject.class::isInstance)
                .map(ProtocolObject.class::cast)
                .filter(t -> t.getProtocol() == protocolType).collect(Collectors.toList());
        return (portTypePorts > 0 && portTypeProtocolObjects.size() > 0) ? concatNames(portTypeProtocolObjects) : null;
    }

    /**
     * ICMP and protocol objects in the destination are only rejected when there is at least one
     * source port; without source ports null is returned.
     */
    public static String getInvalidDestPortObjectsNames(List<GenericPortObject> sourcePorts,  List<GenericPortObject> destinationPorts) {
        sourcePorts = Optional.ofNullable(sourcePorts).orElse(Collections.emptyList());
        final List<GenericPortObject> otherProtocolObjects = Optional.ofNullable(destinationPorts)
            .orElse(Collections.emptyList())
            .stream()
            .filter(t -> t instanceof ICMPv4PortObject || 
                t instanceof ICMPv6PortObject || 
                t instanceof ProtocolObject)
            .collect(Collectors.toList());

        return (sourcePorts.size() > 0 && otherProtocolObjects.size() > 0) ? 
            concatNames(otherProtocolObjects) : null;
    }

    /**
     * Recursively collects the {@link NetworkObject}s contained in a network group and its nested groups.
     * 
     * @param objects   the collection where the extracted NetworkObjects will be placed.
     * @param nob       the network object or group to extract from
     * @param context   the validation context
     * @param validator the validator that is calling this method
     */
    public static void extractNetworkObjectsFromNestedNetworkGroups (List<NetworkObject> objects,
            NetworkObjectBase nob, ValidationContext context, ConfigEntityValidator<? extends ConfigEntity> validator) {
        if (nob instanceof NetworkObjectGroup) {
            // The group is resolved before reading members, and direct NetworkObject members are
            // added before nested groups are walked, so the result keeps that order per level. A
            // group that contains itself, directly or indirectly, recurses without end.
            NetworkObjectGroup nwg = validator.resolveReferencedEntity(NetworkObjectGroup.class, NetworkObjectGroup.class.cast(nob), context);
            objects.addAll(Optional.ofNullable(nwg.getNetworkObjects()).orElse(new TreeSet<>())
                    .stream()
                    .filter(NetworkObject.class::isInstance)
                    .map(NetworkObject.class::cast)
                    .map(nw -> validator.resolveReferencedEntity(NetworkObject.class, nw, context))
                    .collect(Collectors.toList()));
            Optional.ofNullable(nwg.getNetworkObjects()).ifPresent(list -> {
                list
                    .stream()
                    .filter(NetworkObjectGroup.class::isInstance)
                    .map(NetworkObjectGroup.class::cast)
                    .map(ng -> validator.resolveReferencedEntity(NetworkObjectGroup.class, ng, context))
                    .forEach(nestedNwg -> extractNetworkObjectsFromNestedNetworkGroups(objects, nestedNwg, context, validator));
            });
        }
    }

    /**
     * Extract {@link NetworkObject}s contained in referenced {@link NetworkObjectBase}s.
     * 
     * @param context   the validation context
     * @param validator the validator that is calling this method
     * @param networks  referenced network groups and or network objects
     * 
     * @return {@link List} of {@link NetworkObject}s
     */
    public static List<NetworkObject> extractNetworkObjects(ValidationContext context, ConfigEntityValidator<? extends ConfigEntity> validator, NetworkObjectBase... networks) {
        if (networks == null) {
            return Collections.emptyList();
        }
        List<NetworkObject> allObjects = new ArrayList<>();
        Stream.of(networks)
            .forEach(network -> {
                // Each entry is resolved first; anything not a NetworkObject is handed to the
                // group walker, which ignores non-group entries.
                network = validator.resolveReferencedEntity(NetworkObjectBase.class, network, context);
                if (network instanceof NetworkObject) {
                    allObjects.add(NetworkObject.class.cast(network));
                } else { 
                    extractNetworkObjectsFromNestedNetworkGroups(allObjects, network, context, validator);
                }
            });
        return allObjects;
    }

    /**
     * Extract {@link NetworkObject}s contained in referenced {@link NetworkObjectBase}s.
     * 
     * @param networks  referenced network groups and or network objects
     * @param context   the validation context
     * @param validator the validator that is calling this method
     * 
     * @return {@link List} of {@link NetworkObject}s
     */
    public static List<NetworkObject> extractNetworkObjects(Collection<NetworkObjectBase> networks, ValidationContext context, ConfigEntityValidator<? extends ConfigEntity> validator) {
        if (networks == null) {
            return Collections.emptyList();
        }
        return extractNetworkObjects(context, validator, networks.toArray(new NetworkObjectBase[0]));
    }

    /**
     * Extract {@link NetworkObject}s contained in the {@link NetworkObjectBase}s of a {@link Network} {@link Stream}.
     * 
     * @param networks  referenced network groups and or network objects
     * @param context   the validation context
     * @param validator the validator that is calling this method
     * 
     * @return {@link List} of {@link NetworkObject}s
     */
    public static List<NetworkObject> extractNetworkObjects(Stream<Network> networks, ValidationContext context, ConfigEntityValidator<? extends ConfigEntity> validator) {
        // Only Network items that are NetworkObjectBase are kept; other kinds are dropped
        // silently.
        return extractNetworkObjects(networks
                .filter(NetworkObjectBase.class::isInstance)
                .map(NetworkObjectBase.class::cast)
                .collect(Collectors.toList()), context, validator);
    }

    /**
     * Indicates whether or not given {@link NetworkObjectGroup} contains nested {@link NetworkObjectGroup}
     * 
     * @param nwg       {@link NetworkObjectGroup} object to inspect for nested {@link NetworkObjectGroup}s
     * @param context   the validation context
     * @param validator the validator that is calling this method
     * 
     * @return boolean indicating whether or not given {@link NetworkObjectGroup} contains nested {@link NetworkObjectGroup}s
     */
    public static boolean containsNestedNetworkGroup (NetworkObjectBase nwg, ValidationContext context, ConfigEntityValidator<? extends ConfigEntity> validator) {
        if (nwg != null && nwg instanceof NetworkObjectGroup) {
            NetworkObjectGroup group = validator.resolveReferencedEntity(NetworkObjectGroup.class, (NetworkObjectGroup) nwg, context);
            // Only direct members are inspected, so a nested group deeper than one level is found
            // through its parent anyway.
            return group.getNetworkObjects().stream().anyMatch(NetworkObjectGroup.class::isInstance);
        }
        return false;
    }

    /**
     * Check if the certificate is a CA certificate.
     *
     * @param cert   the Certificate to check.
     * @return true if it is a CA certificate, false otherwise.
     */
    public static boolean isCaCert(InternalCertificate cert) {
        if (cert != null) {
            // The stored certificate text is decrypted before being parsed to check the CA flag.
            String certificate = CertificateToolBox.ensureCertIsDecrypted(cert.getCert().getEncryptedString());
            return CertificateToolBox.isCertificateCA(IOUtils.toInputStream(certificate));
        } 
        return false;
    }

    /**
     * Check if the certificate is a self-signed certificate.
     *
     * @param cert   the Certificate to check.
     * @return true if it is a self-signed certificate, false otherwise.
     */
    public static boolean isSelfSigned(InternalCertificate cert) {
        // The certificate type is taken from the first "|"-separated field of the index string and
        // compared without regard to case.
        if (cert != null && cert.getIndexString() != null && !cert.getIndexString().isEmpty()) {
            String[] indexStringArray = cert.getIndexString().split("\\|");
            String certType = indexStringArray[0];
            if (null != certType) {
                if (certType.equalsIgnoreCase("selfsigned")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static VirtualRouter getVirtualRouterByMemberInterface(String interfaceUUID, ValidationContext context) {
        ContextParam contextParam = context.getParam();
        // The router with this fixed uuid is returned whenever the interface is null, no routers
        // are found, or no router lists the interface.
        VirtualRouter globalVRF = context.getObjectByUuid(VirtualRouter.class, "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", contextParam);
        if (interfaceUUID != null) {
            Collection<VirtualRouter> virtualRouters = context.getAll(VirtualRouter.class, contextParam);
            if (virtualRouters == null) {
                return globalVRF;
            }
            List<VirtualRouter> parentVirtualRouters = virtualRouters.stream()
                    .filter(vrf -> (vrf.getInterfaces().stream().anyMatch(intf -> intf.getUuid().equalsIgnoreCase(interfaceUUID))))
                    .collect(Collectors.toList());
            // When several routers list the interface, the one with no object state is chosen; if
            // none qualifies, get() throws.
            if (parentVirtualRouters.size() > 1) {
                return parentVirtualRouters.stream().filter(vrf -> vrf.getObjectState() == null).findFirst().get();
            } else if (parentVirtualRouters.isEmpty()) {
                return globalVRF;
            } else {
                return parentVirtualRouters.get(0);
            }
        } 
        return globalVRF;
    }

    /**
     * Fetch the static routes of the given VRF. If no VRF is given, all static routes are returned.
     * 
     * @param  containerRepo The repository used to fetch the VRF's static routes.
     * @param  vrfObj The container VRF for this specific validator entity.
     * @param  includeLeakedRoutes   whether to include leaked (i.e. static routes w/o a gateway) routes in the returned collection
     * @param  context The validation context.
     * 
     * @return  All required static routes for validation.
     */
    public static Collection<StaticRouteEntry> getStaticRoutesByVRF(ContainerEntityRepository containerRepo, VirtualRouter vrfObj, boolean includeLeakedRoutes, ValidationContext context) {
        ContextParam contextParam = context.getParam();
        if (vrfObj != null) {
            String vrfAssociatedStaticRouteContainerUUID = vrfObj.getStaticRouteContainerUuid();
            StaticRouteEntryContainer srContainerObject = null;
            Collection<StaticRouteEntry> allImpactedStaticRoutes = new ArrayList<StaticRouteEntry>();
            RepositoryParam param = new RepositoryParam().userName("system-user").numRefLevels(0);

            // Without a stored container uuid, the container is looked up by the naming rule
            // router name plus "-SRC".
            if (Objects.isNull(vrfAssociatedStaticRouteContainerUUID)) {
                String srContainerName = vrfObj.getName() + "-SRC";
                srContainerObject = context.getObjectByName(StaticRouteEntryContainer.class, srContainerName, contextParam);
            } else {
                srContainerObject = context.getObjectByUuid(StaticRouteEntryContainer.class, vrfAssociatedStaticRouteContainerUUID, contextParam);
            }

            if (Objects.nonNull(srContainerObject)) {
                // The repository read uses a system user with no reference levels; the -1
                // arguments are passed unchanged to getContainedObjects.
                Collection<StaticRouteEntry> allStaticRoutesWithinVRF = containerRepo.getContainedObjects(srContainerObject, -1L, -1L, param);
                if (Objects.nonNull(allStaticRoutesWithinVRF)) {
                    // With leaked routes included, the repository collection is returned as is;
                    // otherwise only routes with a gateway are kept.
                    if (includeLeakedRoutes) {
                        return allStaticRoutesWithinVRF;
                    }
                    allStaticRoutesWithinVRF.stream()
                                            .filter(route -> Objects.nonNull(route.getGateway()))
                                            .forEach(allImpactedStaticRoutes::add);
                }
            }
            // A missing container or route list yields an empty collection rather than null.
            return allImpactedStaticRoutes;
        } else {
            // With no router given, routes of every router are returned.
            return context.getAll(StaticRouteEntry.class, contextParam);
        }
    }
}

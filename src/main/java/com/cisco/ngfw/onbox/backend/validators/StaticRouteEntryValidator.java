/*
 * Validates static route entries in two stages, each adding messages to one list it returns.
 * Create and update check only that the route names at least one network. A dependent change runs
 * four checks in order. First, no network may equal the prefix of a physical, sub- or bridge group
 * interface. Next, the interface must be named and the gateway and networks must fit the route's
 * IP type and object kinds. Then the networks must be distinct and must not clash with other
 * stored routes. Last, the interface must not be a bridge group member.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.models.utils.IPAddressValidationUtils;
import com.cisco.ngfw.onbox.backend.models.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaticRouteEntryValidator extends ConfigEntityValidator<StaticRouteEntry> {

    @Autowired
    NgfwTemplate neo4jTemplate;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    /**
     * Supplies the bridge group membership check that validateIfInterfaceIsMemberOfBVI hands its
     * interface to.
     */
    @Autowired
    private BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator;

    /**
     * Duplicate, passive-mode and interface-conflict findings are also logged at error level,
     * besides being returned as messages.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(StaticRouteEntryValidator.class);


    /**
     * Create and update run the same light field check; lookups against other stored entities
     * happen only in validateDependentChange.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, StaticRouteEntry entityToValidate, ValidationContext ctx) {

        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        checkFields(constraintViolations, entityToValidate, ctx);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, StaticRouteEntry entityToValidate, ValidationContext ctx) {


        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        checkFields(constraintViolations, entityToValidate, ctx);


        return constraintViolations;
    }

    /**
     * Calls size() directly, so getNetworks must not be null. An empty list adds one
     * staticRouteNoNetworks message with an empty argument.
     */
    private void checkFields(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ValidationContext ctx) {
        // at least one network is required
        if (staticRouteEntryToValidate.getNetworks().size() == 0) {
            MessageData violationData = new MessageData("VAL.staticRouteNoNetworks", staticRouteEntryToValidate, "");
            constraintViolations.add(violationData);
        }
    }


    /**
     * All four checks run no matter what dependentEntity, field and level hold, and their messages
     * accumulate. The boolean from validateSubnetworkConflict is ignored, so a prefix match does
     * not stop the later checks.
     */
    @Override
    protected List<MessageData> validateDependentChange(
            StaticRouteEntry staticRouteEntryToValidate,
            ConfigEntity dependentEntity, String field, int level, ValidationContext ctx) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // check that no network matches the prefix of an interface
        validateSubnetworkConflict(constraintViolations, staticRouteEntryToValidate, ctx);

        // check other aspects related to structure not field values
        validateComponents(constraintViolations, staticRouteEntryToValidate, ctx);

        // check other entries
        validateEntries(constraintViolations, staticRouteEntryToValidate, ctx);

        validateIfInterfaceIsMemberOfBVI(constraintViolations, staticRouteEntryToValidate, ctx);
        return constraintViolations;
    }

    /**
     * Validate that all components have the right format
     */
    private void validateComponents(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ValidationContext ctx) {
        boolean isStaticRouteEntryIPv4 = StaticRouteEntry.IPType.IPv4.equals(staticRouteEntryToValidate.getIpType());
        // check that the iface is a valid selection
        AddressableNetworkInterface resolvedInterfaceToValidate = resolveReferencedEntity(AddressableNetworkInterface.class, staticRouteEntryToValidate.getIface(), ctx);

        // When the resolved interface has a null or empty name, only one
        // staticRouteNoInterfaceName message is added. No gateway or network checks run in that
        // case.
        if (resolvedInterfaceToValidate.getName() != null && !resolvedInterfaceToValidate.getName().isEmpty()) {
            // verify they have the same type Ipv4 or Ipv6
            NetworkObject resolvedGatewayToValidate = resolveReferencedEntity(NetworkObject.class, staticRouteEntryToValidate.getGateway(), ctx);

            boolean isGatewayIPv4 = !resolvedGatewayToValidate.getValue().contains(":");
            // A mismatch adds one message naming the gateway. For example, an IPv4 route whose
            // gateway value is fe80::1 fails here.
            if (isStaticRouteEntryIPv4 != isGatewayIPv4) {
                MessageData violationData = new MessageData("VAL.staticRouteInconsistentGatewayProtocol", staticRouteEntryToValidate, resolvedGatewayToValidate.getName());
                constraintViolations.add(violationData);
            }

            // check that the network type is net or host
            // check that both network and gateway have the same type
            for (NetworkObject network : staticRouteEntryToValidate.getNetworks()) {
                NetworkObject resolvedNetworkObjectToValidate = resolveReferencedEntity(NetworkObject.class, network, ctx);

                // Only NETWORK and HOST objects are accepted. Any other subtype is reported by its
                // value, and its family is not compared.
                if (NetworkObjectType.NETWORK == resolvedNetworkObjectToValidate.getSubType() || NetworkObjectType.HOST == resolvedNetworkObjectToValidate.getSubType()) {

                    boolean isNetworkIPv4 = !resolvedNetworkObjectToValidate.getValue().contains(":");

                    if (isStaticRouteEntryIPv4 != isNetworkIPv4) {
                        MessageData violationData = new MessageData("VAL.staticRouteInconsistentNetworkProtocol", staticRouteEntryToValidate, resolvedNetworkObjectToValidate.getName());
                        constraintViolations.add(violationData);

                    }
                } else {

                    MessageData violationData = new MessageData("VAL.staticRouteWrongNetworkType", staticRouteEntryToValidate, resolvedNetworkObjectToValidate.getValue());
                    constraintViolations.add(violationData);

                }
            }

            // The gateway must be a HOST object. A NETWORK gateway is reported even when its
            // family matched the route.
            if (NetworkObjectType.HOST != resolvedGatewayToValidate.getSubType()) {
                MessageData violationData = new MessageData("VAL.staticRouteWrongGatewayType", staticRouteEntryToValidate, resolvedGatewayToValidate.getName());
                constraintViolations.add(violationData);
            }

        } else {
            MessageData violationData = new MessageData("VAL.staticRouteNoInterfaceName", staticRouteEntryToValidate, "");
            constraintViolations.add(violationData);

        }
    }

    /**
     * Runs three checks in order: duplicate values inside this route, a passive physical
     * interface, then conflicts with other stored routes. Each of the first two returns at its
     * first failure, so the checks after it do not run.
     */
    private void validateEntries(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ValidationContext ctx) {

        // make sure the networks don't have the same network object value
        LinkedHashSet<String> networkValuesToValidate = new LinkedHashSet<>();

        // Values are compared as exact strings. The set built here is reused below to spot stored
        // routes that share a network value with this one.
        for (NetworkObject networkObject : staticRouteEntryToValidate.getNetworks()) {
            NetworkObject resolvedNetworkObject = resolveReferencedEntity(NetworkObject.class, networkObject, ctx);
            String networkValue = resolvedNetworkObject.getValue();
            if (networkValuesToValidate.contains(networkValue)) {
                MessageData violationData = new MessageData("VAL.staticRouteDupNetworkValue", staticRouteEntryToValidate, networkValue);
                LOGGER.error("This is a duplicate network object: " + networkValue);
                constraintViolations.add(violationData);
                // Returning here reports at most one duplicate. It also skips the passive-mode and
                // stored-route checks.
                return;
            }
            networkValuesToValidate.add(networkValue);
        }


        // a static route cannot use an interface in passive mode
        AddressableNetworkInterface interfaceToValidate = resolveReferencedEntity(AddressableNetworkInterface.class, staticRouteEntryToValidate.getIface(), ctx);

        // Only a PhysicalInterface is tested for PASSIVE mode; any other interface kind passes
        // this check.
        if (interfaceToValidate instanceof PhysicalInterface && InterfaceModeType.PASSIVE == ((PhysicalInterface) interfaceToValidate).getMode()) {
            MessageData violationData = new MessageData("VAL.staticRouteInterfaceModePassive", staticRouteEntryToValidate, interfaceToValidate.getName(), staticRouteEntryToValidate.getName());
            LOGGER.error("The selected interface is in passive mode " + interfaceToValidate.getName());
            constraintViolations.add(violationData);
            return;
        }

        ContextParam contextParam = new ContextParam()
                .userName(ctx.getParam().getUserName())
                .numRefLevels(1)
                .includeCurrent(false);
        // Stored routes are read for the requesting user, one reference level deep, with
        // includeCurrent false. A null or empty result skips all conflict checks.
        Collection<StaticRouteEntry> staticRouteEntriesFromRepository = ctx.getAll(StaticRouteEntry.class, contextParam);
        if (staticRouteEntriesFromRepository != null && !staticRouteEntriesFromRepository.isEmpty()) {

            NetworkObject resolvedGatewayToValidate = resolveReferencedEntity(NetworkObject.class, staticRouteEntryToValidate.getGateway(), ctx);

            // collect the uuids of the static route entries already in the repository
            Set<String> staticRouteEntriesUuids = new HashSet<>();
            // These uuids separate a new route from an edit. If this route's uuid is among them,
            // the Edit message is chosen below instead of the New one.
            for (StaticRouteEntry staticRouteEntryFromRepository : staticRouteEntriesFromRepository) {
                staticRouteEntriesUuids.add(staticRouteEntryFromRepository.getUuid());
            }

            for (StaticRouteEntry staticRouteEntryFromRepository : staticRouteEntriesFromRepository) {

                // Skips the route's own stored copy, found by equal uuids, or by both uuids being
                // null.
                if ((staticRouteEntryToValidate.getUuid() == null && staticRouteEntryFromRepository.getUuid() == null)
                        || (staticRouteEntryFromRepository.getUuid() != null && staticRouteEntryFromRepository.getUuid().equals(staticRouteEntryToValidate.getUuid()))) {
                    //In case of update and initial state of the entry that is being analyzed, don't treat as conflict
                    continue;
                }

                // the request may hold a modified version of the repository entry
                StaticRouteEntry cachedEntry = ctx.getObjectByUuidInCache(StaticRouteEntry.class, staticRouteEntryFromRepository.getUuid(), contextParam);

                // When the request holds a changed version of this stored route, that version's
                // interface, networks and gateway are compared instead of the stored ones.
                if (cachedEntry != null) {
                    staticRouteEntryFromRepository = cachedEntry;
                }

                AddressableNetworkInterface resolvedInterface = resolveReferencedEntity(AddressableNetworkInterface.class, staticRouteEntryFromRepository.getIface(), ctx);

                for (NetworkObject networkFromRepository : staticRouteEntryFromRepository.getNetworks()) {
                    NetworkObject resolvedNetworkFromRepository = resolveReferencedEntity(NetworkObject.class, networkFromRepository, ctx);

                    // Only networks whose value also appears in this route can conflict; all
                    // others are passed over.
                    if (!networkValuesToValidate.contains(resolvedNetworkFromRepository.getValue())) {
                        continue;
                    }

                    // On the same interface, a conflict exists only when the gateway values are
                    // also equal, which adds one staticRouteDupIdentifier message. The same
                    // network on the same interface through a different gateway is allowed.
                    if (interfaceToValidate.getUuid().equals(resolvedInterface.getUuid())) {
                        NetworkObject resolvedEntryGateway = resolveReferencedEntity(NetworkObject.class, staticRouteEntryFromRepository.getGateway(), ctx);

                        if (resolvedGatewayToValidate.getValue().equals(resolvedEntryGateway.getValue())) {
                            MessageData violationData = new MessageData("VAL.staticRouteDupIdentifier", staticRouteEntryToValidate, "");
                            constraintViolations.add(violationData);
                            // The break leaves only the network loop. The outer loop moves on to
                            // the next stored route, so several stored routes can each add a
                            // message.
                            break;
                        }

                        continue;
                    }

                    MessageData violationData = null;
                    // A uuid not found among the stored uuids marks a new route; otherwise the
                    // route counts as an edit of a stored one.
                    if (!staticRouteEntriesUuids.contains(staticRouteEntryToValidate.getUuid())) {
                        violationData = new MessageData(
                                "VAL.staticRouteWrongInterfaceNew",
                                staticRouteEntryToValidate,
                                resolvedNetworkFromRepository.getName(),
                                resolvedInterface.getName()
                        );
                        LOGGER.error("There is already a static route defined for " + resolvedNetworkFromRepository.getName() + " on interface " + resolvedInterface.getName());
                    } else {
                        violationData = new MessageData(
                                "VAL.staticRouteWrongInterfaceEdit",
                                staticRouteEntryToValidate,
                                resolvedNetworkFromRepository.getName(),
                                resolvedInterface.getName()
                        );
                        LOGGER.error("There are multiple static routes defined for this network object: " + resolvedNetworkFromRepository.getName()
                                + " All routes for this address must use the same interface");
                    }
                    constraintViolations.add(violationData);
                    // At most one interface-conflict message is added per stored route.
                    break;
                }


            }

        }

    }

    /**
     * Builds one-entry maps that key the field name iface to its interface list and to its error
     * key. This is the shape doCheckInterfacesInBvi takes, and that method adds any membership
     * violation to the shared list.
     */
    private void validateIfInterfaceIsMemberOfBVI(List<MessageData> constraintViolations,
                                                  StaticRouteEntry staticRouteEntryToValidate, ValidationContext ctx) {
        AddressableNetworkInterface resolvedInterfaceToValidate =
                resolveReferencedEntity(AddressableNetworkInterface.class, staticRouteEntryToValidate.getIface(), ctx);
        // Interfaces that are not InterfaceBase are skipped, and no message is added for them.
        if (resolvedInterfaceToValidate instanceof InterfaceBase) {
            Map<String, List<InterfaceBase>> fieldNameToIntfNodesMap = new HashMap<>(1);
            Map<String, String> fieldNameToErrorKeyMap = new HashMap<>(1);
            fieldNameToErrorKeyMap.put("iface", "VAL.cannotHaveStaticRouteOnTheMemberOfBVI");
            fieldNameToIntfNodesMap.put("iface", new ArrayList<>(1));
            fieldNameToIntfNodesMap.get("iface").add((InterfaceBase) staticRouteEntryToValidate.getIface());
            bridgeGroupInterfaceValidator.doCheckInterfacesInBvi(staticRouteEntryToValidate,
                    fieldNameToIntfNodesMap, fieldNameToErrorKeyMap, constraintViolations, ctx);
        }
    }

    //check if the subprefix of the entity does not match with any interface
    private boolean validateSubnetworkConflict(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
        boolean overlapExists = false;
        // Interface kinds are checked in this order: physical, then sub, then bridge group. A
        // later kind is fetched only if the earlier ones found no match, so at most one
        // prefix-match message is added. The method returns true when a match was found.
        ContextParam contextParam = new ContextParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(1)
                .includeCurrent(false);
        Iterable<PhysicalInterface> physicalInterfaces = context.getAll(PhysicalInterface.class, contextParam);
        overlapExists = isStaticRouteNetworkInInterface(constraintViolations, physicalInterfaces, entity);
        if (!overlapExists) {
            Iterable<SubInterface> subInterfaces = context.getAll(SubInterface.class, contextParam);
            overlapExists = isStaticRouteNetworkInInterface(constraintViolations, subInterfaces, entity);
            if (!overlapExists) {
                Iterable<BridgeGroupInterface> bridgeGroupInterfaces = context.getAll(BridgeGroupInterface.class, contextParam);
                overlapExists = isStaticRouteNetworkInInterface(constraintViolations, bridgeGroupInterfaces, entity);
            }
        }
        return overlapExists;

    }

    //Compare the network objects associated with a given StaticRouteEntry
    //against the Addresses of the given interfaces. If compatible interface
    //addresses are discovered and both the network objects and the Addresses
    //are INET or INET6 Addresses then generate a MessageData that can be used
    //to propagate the error back to the user and fail the current operation
    private boolean isStaticRouteNetworkInInterface(List<MessageData> constraintViolations,
                                                    Iterable<? extends AddressableNetworkInterface> interfaces,
                                                    StaticRouteEntry entity) {

        // The interface count comes from Iterators.size. A null or empty interface set, a null
        // entity, or a null or empty network list returns false with no message.
        if (null != interfaces && Iterators.size(interfaces.iterator()) > 0) {
            if (null != entity && null != entity.getNetworks() && entity.getNetworks().size() > 0) {
                StaticRouteEntry.IPType entityIPType = entity.getIpType();
                Iterable<NetworkObject> netObjects = entity.getNetworks();

                //Network objects and Addresses are INET (IPv4) Addresses
                if (entityIPType.equals(StaticRouteEntry.IPType.IPv4)) {
                    // For IPv4, each network's address and mask pair is compared with every
                    // interface that has an IPv4 address. First the network mask must equal the
                    // interface mask as normalised by IPMask.parseSubnetMask. Then the network
                    // address must equal the prefix that getNetworkPrefix derives from the
                    // interface address and mask.
                    for (NetworkObject netObj : netObjects) {
                        IPAddress[] entityAddrMaskPair = NetworkObjectUtils.getIPAddressAndMask(netObj);

                        if (null != entityAddrMaskPair[0] && StringUtils.isNotBlank(entityAddrMaskPair[0].getValue())) {
                            for (AddressableNetworkInterface intf : interfaces) {
                                if (IPAddressValidationUtils.isNotEmpty(intf.getIpv4())) {
                                    IPAddressType ipAddrType = new IPAddressType(intf.getIpv4().getIpAddress().getIpAddress());
                                    String intfMask = intf.getIpv4().getIpAddress().getNetmask();
                                    intfMask = IPMask.parseSubnetMask(intfMask).toString();
                                    // A network whose mask part is null never matches in this
                                    // branch.
                                    if (null != entityAddrMaskPair[1] && entityAddrMaskPair[1].getValue().equals(intfMask)) {
                                        String intfNetworkPrefix =
                                                ipAddrType.getNetworkPrefix(intf.getIpv4().getIpAddress().getNetmask());
                                        if (entityAddrMaskPair[0].getValue().equals(intfNetworkPrefix)) {
                                            constraintViolations.add(new MessageData("VAL.staticRouteNetworkMatchesInterfacePrefix",
                                                    entity,
                                                    entityAddrMaskPair[0].getValue(),
                                                    entityAddrMaskPair[1] != null ? entityAddrMaskPair[1].getValue() : "255.255.255.255",
                                                    intf.getHardwareName(),
                                                    intf.getIpv4().getIpAddress().getIpAddress(),
                                                    intf.getIpv4().getIpAddress().getNetmask()));
                                            // Returns at the first match, so each call adds at
                                            // most one message.
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //IPv6 Addresses
                } else if (entityIPType.equals(StaticRouteEntry.IPType.IPv6)) {
                    // For IPv6, the subnet comparison is made by
                    // IPAddressValidationUtils.ipv6HasSameSubnet, which also receives the message
                    // list. A non-null result is the matching interface address.
                    for (NetworkObject netObj : netObjects) {
                        IPAddress[] objs = NetworkObjectUtils.getIPAddressAndMask(netObj);

                        if (null != objs[0] && StringUtils.isNotBlank(objs[0].getValue())) {
                            for (AddressableNetworkInterface intf : interfaces) {
                                if (IPAddressValidationUtils.isNotEmpty(intf.getIpv6())) {
                                    IPv6Address temp = IPAddressValidationUtils.ipv6HasSameSubnet(intf, objs,
                                        constraintViolations);
                                    if (null != temp) {
                                        // The matched address is split on '/' into address and
                                        // prefix length for the message, so it is expected in
                                        // address/length form.
                                        String[] addr = temp.getIpAddress().split("/");
                                        constraintViolations.add(new MessageData("VAL.staticRouteNetworkMatchesInterfacePrefix",
                                            entity,
                                            objs[0].getValue(),
                                            objs[1] != null ? objs[1].getValue() : "128",
                                            intf.getHardwareName(),
                                            addr[0], addr[1]));
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when nothing matched, including when the route's IP type is neither IPv4 nor
        // IPv6.
        return false;
    }
}

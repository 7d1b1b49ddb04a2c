/*
 * Validates a static route entry's interface, gateway, destination networks, owning virtual router
 * and sibling routes, appending message keys to a violation list that the caller supplies. Most
 * public methods override hooks of the abstract profile and return true only when they added
 * nothing themselves; violations already in the shared list do not affect their result. Referenced
 * entities are resolved through the ValidationContext with resolveReferencedEntity before they are
 * inspected. Subnet checks run from validateSubNetworkConflict through the owning-router lookup to
 * the per-interface IPv4 and IPv6 comparisons. Conflict checks compare the entry with the other
 * entries of its parent container.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.models.utils.IPAddressValidationUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SLAMonitor;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This validation profile contains default rules for validating a {@link StaticRouteEntry} entity.
 */
public class DefaultStaticRouteEntryValidationProfile extends AbstractStaticRouteEntryValidationProfile {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultStaticRouteEntryValidationProfile.class);

    /**
     * Location key attached to gateway-related messages so that they point at the gateway field of
     * the route.
     */
    private static final String GATEWAY_LOCATION = "gateway";
    /**
     * Location key attached to the duplicate-metric message raised when two routes differ only by
     * gateway.
     */
    private static final String METRIC_LOCATION = "metricValue";

    /**
     * Does the bridge-group membership check for validateIfInterfaceIsMemberOfBVI.
     */
    private BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator;

    /**
     * Supplies the duplicate-name check used by validateNameField.
     */
    private CommonRules commonRules;

    public DefaultStaticRouteEntryValidationProfile(CommonRules commonRules, BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator,
                                                    ContainerEntityRepository containerEntityRepository, ConfigurationEntityRepository configurationEntityRepository) {
        this.commonRules = commonRules;
        this.bridgeGroupInterfaceValidator = bridgeGroupInterfaceValidator;
        // Both repositories are inherited fields; containerEntityRepository is later used to load
        // the sibling routes of the same container.
        this.containerEntityRepository = containerEntityRepository;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public boolean validateNameField(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
        // The shared check reports a name already used by another StaticRouteEntry; its result is
        // kept so the return value reflects only this check.
        List<MessageData> addConstraintViolations = commonRules.checkForDuplicateName(
                StaticRouteEntry.class, entity.getName(), entity.getUuid(), context);
        constraintViolations.addAll(addConstraintViolations);
        return addConstraintViolations.isEmpty();
    }

    @Override
    public boolean validateNetworksField(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
        // A route with no destination networks is rejected outright, with one message and an empty
        // argument.
        if (entity.getNetworks().size() == 0) {
            MessageData violationData = new MessageData("VAL.staticRouteNoNetworks", entity, new String[]{""});
            constraintViolations.add(violationData);
            return false;
        }
        return true;
    }

    @Override
    public boolean validateSubNetworkConflict(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
        // Finds the container that holds this route, then the virtual router that owns that
        // container, which falls back to the global router.
        String parentStaticRouteContainerUuid = getParentStaticRouteContainerUuid(entity, context);
        VirtualRouter staticRouteParentVirtualRouter = getVirtualRouterbyStaticRouteContainerUuid(parentStaticRouteContainerUuid, context);

        // With no owning router, the method returns false without adding a message.
        if (null == staticRouteParentVirtualRouter) {
            return false;
        }

        // The router's interfaces are copied into a new list so the subnet scan does not iterate
        // the router's own collection.
        List<AddressableNetworkInterface> ingressAndEgressInterfaces = new ArrayList<>(staticRouteParentVirtualRouter.getInterfaces());

        // The result is the helper's result, which is true only when a destination matched an
        // interface subnet or address and a message was recorded.
        return isStaticRouteNetworkInInterface(constraintViolations, ingressAndEgressInterfaces, entity, context);
    }

    /**
     * Validate the interface, the gateway network object.
     *
     * @param constraintViolations constraint violations found when executing validation on the {@link StaticRouteEntry} entity{@link StaticRouteEntry}
     * @param entity               the {@link StaticRouteEntry} entity{@link StaticRouteEntry} being validated
     * @param context              the validation context. Allows the validation to access the entity{@link StaticRouteEntry}
     *                             being validated, and other entities that has been deserialized.
     * @return true if no interface, gateway or network objects are found to be of incompatible types, otherwise false.
     */
    @Override
    public boolean validateComponents(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {

        // Any IP type other than IPv4, including IPv6, is treated as not IPv4 in the comparisons
        // below.
        boolean isStaticRouteEntryIPv4 = StaticRouteEntry.IPType.IPv4.equals(entity.getIpType());

        // ensure interface has a name
        AddressableNetworkInterface resolvedInterfaceToValidate
                = resolveReferencedEntity(AddressableNetworkInterface.class, entity.getIface(), context);

        // A null or empty interface name stops validation at once, so gateway and network checks
        // are not reached.
        if (null == resolvedInterfaceToValidate.getName() || resolvedInterfaceToValidate.getName().isEmpty()) {
            MessageData violationData = new MessageData("VAL.staticRouteNoInterfaceName", entity, new String[]{""});
            constraintViolations.add(violationData);
            return false;
        }

        List<MessageData> addConstraintViolations = new ArrayList<>();

        // ensure gateway is NetworkObject host type and is same type as the static route entry (i.e. IPv4Address / IPv6Address)
        NetworkObject resolvedGatewayToValidate
                = resolveReferencedEntity(NetworkObject.class, entity.getGateway(), context);
        // The protocol check applies only to a host gateway; a gateway of any other type is
        // reported separately further down.
        if (Objects.nonNull(resolvedGatewayToValidate) && resolvedGatewayToValidate.getSubType() == NetworkObjectType.HOST) {
            IPAddress ipaddr = new IPAddress(resolvedGatewayToValidate.getValue());
            // The gateway counts as IPv4 whenever IPAddress does not report it as IPv6, so a route
            // typed IPv4 with a gateway such as 2001:db8::1 fails here.
            boolean isGatewayIPv4 = !ipaddr.isIPV6();
            if (isStaticRouteEntryIPv4 != isGatewayIPv4) {
                MessageData violationData = new MessageData("VAL.staticRouteInconsistentGatewayProtocol", entity,
                        new String[]{resolvedGatewayToValidate.getName()});
                addConstraintViolations.add(violationData);
            }
        }

        // ensure all networks are Network or Host (if NetworkObject resolvable) and same type as static route entry (ie. IPv4Address / IPv6Address)
        for (NetworkObject network : entity.getNetworks()) {
            NetworkObject resolvedNetworkObjectToValidate
                    = resolveReferencedEntity(NetworkObject.class, network, context);
            // Only NETWORK and HOST subtypes may be destinations; a range or FQDN object, for
            // example, is reported with its value.
            if (NetworkObjectType.NETWORK != resolvedNetworkObjectToValidate.getSubType()
                    && NetworkObjectType.HOST != resolvedNetworkObjectToValidate.getSubType()) {
                MessageData violationData = new MessageData("VAL.staticRouteWrongNetworkType", entity,
                        new String[]{resolvedNetworkObjectToValidate.getValue()});
                addConstraintViolations.add(violationData);
            } else {
                boolean isNetworkIPv4 = !resolvedNetworkObjectToValidate.getValue().contains(":");
                if (isStaticRouteEntryIPv4 != isNetworkIPv4) {
                    MessageData violationData = new MessageData("VAL.staticRouteInconsistentNetworkProtocol", entity,
                            new String[]{resolvedNetworkObjectToValidate.getName()});
                    addConstraintViolations.add(violationData);
                }
            }
        }

        // ensure gateway is actually host
        if (Objects.nonNull(resolvedGatewayToValidate) && NetworkObjectType.HOST != resolvedGatewayToValidate.getSubType()) {
            MessageData violationData = new MessageData("VAL.staticRouteWrongGatewayType", entity,
                    new String[]{resolvedGatewayToValidate.getName()});
            addConstraintViolations.add(violationData);
        }

        // Findings are gathered locally first so that the return value covers only this method's
        // checks.
        constraintViolations.addAll(addConstraintViolations);

        return addConstraintViolations.isEmpty();
    }

    /**
     * Validate static route entries do not have duplicate network objects.
     *
     * @param constraintViolations constraint violations identified during validation.
     * @param entity               the {@link StaticRouteEntry} entity{@link StaticRouteEntry} being validated.
     * @param context              the validation context.
     * @return true if no duplicate network values are found, otherwise false.
     */
    @Override
    public boolean validateDuplicateNetworks(List<MessageData> constraintViolations, StaticRouteEntry entity,
                                             ConfigEntity objectBeingValidated, ValidationContext context) {

        // Each destination is resolved and reduced to a comparable string by getNetworkValue, so
        // two different objects with the same value count as duplicates.
        List<String> networkValues = entity.getNetworks()
                .stream()
                .map(networkObject -> resolveReferencedEntity(NetworkObject.class, networkObject, context))
                .map(this::getNetworkValue)
                .collect(Collectors.toList());

        Set<String> networkObjectValues = new HashSet<>();
        // Set.add returns false for a value already seen, so the filter yields the second
        // occurrence; for values [A, B, A] the result is A, and only that first duplicate is
        // reported.
        Optional<String> firstDuplicate = networkValues.stream()
                .filter(networkValue -> !networkObjectValues.add(networkValue))
                .findFirst();

        if (firstDuplicate.isPresent()) {
            String firstDuplicateValue = firstDuplicate.get();
            LOGGER.error(String.format("This is a duplicate network object: %s", firstDuplicateValue));
            constraintViolations.add(new MessageData("VAL.staticRouteDupNetworkValue", entity, new String[]{firstDuplicateValue}));
            return false;
        }
        return true;
    }

    @Override
    public boolean validateInterfaceMode(List<MessageData> constraintViolations, StaticRouteEntry entity, ConfigEntity objectBeingValidated,
                                         ValidationContext context) {
        // Only the route's own interface is inspected; objectBeingValidated is not used here.
        AddressableNetworkInterface networkInterface
                = resolveReferencedEntity(AddressableNetworkInterface.class, entity.getIface(), context);

        // A physical interface in PASSIVE mode cannot carry a static route; interfaces of other
        // kinds never fail this check.
        if (isPhysicalInterfaceInPassiveMode(networkInterface)) {
            LOGGER.error(String.format("The selected interface is in passive mode %s", networkInterface.getName()));
            constraintViolations.add(new MessageData("VAL.staticRouteInterfaceModePassive", entity,
                    new String[]{networkInterface.getName(), entity.getName()}));
            return false;
        }

        return true;
    }

    @Override
    public boolean validateOptionalGateway(List<MessageData> constraintViolations, StaticRouteEntry entity,
                                           ConfigEntity objectBeingValidated, ValidationContext context) {
        // A null result means the route has no gateway.
        NetworkObject gateway = resolveReferencedEntity(NetworkObject.class, entity.getGateway(), context);

        List<MessageData> addConstraintViolations = new ArrayList<>();

        // The decision below depends on this flag: routes that are not leaks need a gateway, while
        // route leaks must not have one.
        boolean isRouteLeak = isRouteLeak(entity, context);

        if (!isRouteLeak) {
            // The message key depends on what is being saved: a VirtualRouter save reports the
            // route's interface and name, while any other save reports a missing gateway.
            if (gateway == null) {
                if (objectBeingValidated instanceof VirtualRouter) {
                    addConstraintViolations.add(new MessageData("VAL.staticRouteUsingInterface", GATEWAY_LOCATION,
                            entity, new String[]{entity.getIface().getName(), entity.getName()}));
                } else {
                    addConstraintViolations.add(new MessageData("VAL.staticRouteWrongOptionalGateway", GATEWAY_LOCATION, entity));
                }
            } else {
                // Even with a gateway, a route is flagged when its interface is moving into the
                // virtual router being saved from another router.
                if (isIntfReferencedChangingVRF(entity.getIface(), objectBeingValidated, context)) {
                    addConstraintViolations.add(new MessageData("VAL.staticRouteUsingInterface", GATEWAY_LOCATION,
                            entity, new String[]{entity.getIface().getName(), entity.getName()}));
                }
            }
        }

        // A route leak with a gateway is rejected; a route leak without a gateway passes.
        if (gateway != null && isRouteLeak) {
            if (objectBeingValidated instanceof VirtualRouter) {
                addConstraintViolations.add(new MessageData("VAL.staticRouteUsingInterface", GATEWAY_LOCATION,
                        entity, new String[]{entity.getIface().getName(), entity.getName()}));
            } else {
                addConstraintViolations.add(new MessageData("VAL.staticRouteWrongGateway", GATEWAY_LOCATION, entity));
            }
        }

        constraintViolations.addAll(addConstraintViolations);

        return addConstraintViolations.isEmpty();
    }

    @Override
    public boolean validateConflictStaticRoutes(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ValidationContext context) {

        // Destinations are reduced to value strings once here and reused for every sibling
        // comparison.
        List<String> networkValues = staticRouteEntryToValidate.getNetworks()
                .stream()
                .map(networkObject -> resolveReferencedEntity(NetworkObject.class, networkObject, context))
                .map(this::getNetworkValue)
                .collect(Collectors.toList());

        AddressableNetworkInterface networkInterface
                = resolveReferencedEntity(AddressableNetworkInterface.class, staticRouteEntryToValidate.getIface(), context);
        NetworkObject gateway = resolveReferencedEntity(NetworkObject.class, staticRouteEntryToValidate.getGateway(), context);
        // The metric is parsed once and compared with each sibling's metric.
        Integer metric = staticRouteEntryToValidate.parseMetricValue();
        List<MessageData> addConstraintViolations = new ArrayList<>();

        ContextParam contextParam = context.getParam();
        String parentContainerUuid = getParentStaticRouteContainerUuid(staticRouteEntryToValidate, context);
        // The parent container is loaded from the repository by UUID so that all entries stored
        // under it can be listed.
        StaticRouteEntryContainer staticRouteEntryContainer = containerEntityRepository.getObjectByUuid(
                StaticRouteEntryContainer.class, parentContainerUuid, contextParam);
        // A null list of contained objects is treated as empty, so a container with no entries
        // yields no conflicts.
        Collection<? extends ConfigEntity> staticRouteEntriesFromRepository = Optional.ofNullable(
                containerEntityRepository.getContainedObjects(staticRouteEntryContainer, -1L, -1L, contextParam)).orElse(Collections.emptyList());
        // Entries without a UUID and the entry under validation are skipped. Each remaining entry
        // is re-read through the context by UUID before comparison.
        staticRouteEntriesFromRepository.stream()
                .filter(staticRouteEntry ->
                        Objects.nonNull(staticRouteEntry.getUuid()) && !staticRouteEntry.getUuid().equals(
                                staticRouteEntryToValidate.getUuid()))
                .map(staticRouteEntry -> context.getObjectByUuid(StaticRouteEntry.class, staticRouteEntry.getUuid(), contextParam))
                .anyMatch(staticRouteEntry -> checkHasConflictFields(addConstraintViolations, staticRouteEntry, networkValues, networkInterface, gateway, metric, context));

        constraintViolations.addAll(addConstraintViolations);

        return addConstraintViolations.isEmpty();
    }

    /**
     * Returns true exactly when it has added a message; this lets anyMatch in the caller stop
     * after the first conflict.
     */
    private boolean checkHasConflictFields(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntry,
                                           List<String> networkValues, AddressableNetworkInterface networkInterface, NetworkObject gateway, Integer metric,
                                           ValidationContext context) {
        // When both routes have gateways, the routes are compared on gateway first; otherwise only
        // networks, metric and interface matter.
        if (!Objects.isNull(staticRouteEntry.getGateway()) && !Objects.isNull(gateway)) {
            if (hasSameGateway(staticRouteEntry, gateway, context)) {
                // The same gateway on a different interface is a conflict whatever the networks or
                // metric are.
                if (!hasSameInterface(staticRouteEntry, networkInterface, context)) {
                    // During upgrade or import/export this conflict is only logged. Returning
                    // false lets the scan move on to other siblings, and the network check for
                    // this sibling is skipped.
                    if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
                        LOGGER.warn("detected the same gateway being used for routes on multiple interfaces.. skipping" +
                                " to allow upgrade process to continue");
                        return false;
                    } else {
                        constraintViolations.add(new MessageData("VAL.staticRouteDupGatewayForDiffInterfaces",
                                GATEWAY_LOCATION, staticRouteEntry));
                        return true;
                    }
                }

                // Same gateway, same interface and same networks make the two routes identical.
                if (hasSameNetworks(staticRouteEntry, networkValues, context)) {
                    constraintViolations.add(new MessageData("VAL.staticRouteDupIdentifier", new String[]{""}));
                    return true;
                }
            } else {
                if (hasSameNetworks(staticRouteEntry, networkValues, context) && hasSameMetric(staticRouteEntry, metric)) {
                    constraintViolations.add(new MessageData("VAL.staticRouteDupMetricForSameNetworks", METRIC_LOCATION, staticRouteEntry));
                    return true;
                }
            }
        } else {
            // Without gateways on both sides, matching networks and metric are checked first, so
            // that message wins over the identifier message below.
            if (hasSameNetworks(staticRouteEntry, networkValues, context) && hasSameMetric(staticRouteEntry, metric)) {
                constraintViolations.add(new MessageData("VAL.staticRouteDupMetricForSameNetworks", new String[]{""}));
                return true;
            }

            // Same interface and same networks with a different metric still count as the same
            // route identifier.
            if (hasSameInterface(staticRouteEntry, networkInterface, context) && hasSameNetworks(staticRouteEntry, networkValues, context)) {
                constraintViolations.add(new MessageData("VAL.staticRouteDupIdentifier", new String[]{""}));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean validateIfInterfaceIsMemberOfBVI(List<MessageData> constraintViolations,
                                                    StaticRouteEntry entity, ValidationContext context) {
        List<MessageData> addConstraintViolations = new ArrayList<>();

        AddressableNetworkInterface resolvedInterfaceToValidate
                = resolveReferencedEntity(AddressableNetworkInterface.class, entity.getIface(), context);
        // The membership check only applies when the resolved interface is an InterfaceBase; other
        // interface kinds pass without a check.
        if (resolvedInterfaceToValidate instanceof InterfaceBase) {
            Map<String, List<InterfaceBase>> fieldNameToIntfNodesMap = new HashMap<>(1);
            Map<String, String> fieldNameToErrorKeyMap = new HashMap<>(1);

            // The field name "iface" links the error key to the list of interfaces to check; both
            // maps hold just this one field.
            fieldNameToErrorKeyMap.put("iface", "VAL.cannotHaveStaticRouteOnTheMemberOfBVI");

            fieldNameToIntfNodesMap.put("iface", new ArrayList<>(1));
            // The route's own iface reference, cast to InterfaceBase, is the only interface handed
            // to the bridge-group validator.
            fieldNameToIntfNodesMap.get("iface").add((InterfaceBase) entity.getIface());

            // The delegate adds the BVI-member error to addConstraintViolations when the interface
            // belongs to a bridge group.
            bridgeGroupInterfaceValidator.doCheckInterfacesInBvi(entity,
                    fieldNameToIntfNodesMap, fieldNameToErrorKeyMap, addConstraintViolations, context);
        }

        constraintViolations.addAll(addConstraintViolations);
        return addConstraintViolations.isEmpty();
    }

    /**
     * Validate the slaMonitor field for {@link StaticRouteEntry}
     *
     * @param constraintViolations constraint violations found when executing validation on the route entry
     * @param entity               Entity that is being validated by the current profile.
     * @param context              Context object to be used by validators to resolve dependent entities.
     * @return true if no errors are found in the sla monitor field, otherwise false.
     */
    @Override
    public boolean validateSLAMonitor(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
        List<MessageData> addConstraintViolations = new ArrayList<>();
        // A null result means no SLA monitor is set, which never produces a violation.
        SLAMonitor slaMonitor = resolveReferencedEntity(SLAMonitor.class, entity.getSlaMonitor(), context);
        validateSlaMonitorIpType(addConstraintViolations, entity, slaMonitor);
        constraintViolations.addAll(addConstraintViolations);
        return addConstraintViolations.isEmpty();
    }

    private void validateSlaMonitorIpType(List<MessageData> constraintViolations, StaticRouteEntry staticRoute,
                                          SLAMonitor slaMonitor) {
        // Only IPv6 routes are rejected when they carry an SLA monitor; IPv4 routes may use one.
        if (Objects.nonNull(slaMonitor) && StaticRouteEntry.IPType.IPv6.equals(staticRoute.getIpType())) {
            constraintViolations.add(new MessageData("VAL.staticRouteInvalidIpTypeForSlaMonitor", staticRoute, new String[]{}));
        }
    }

    private boolean isPhysicalInterfaceInPassiveMode(AddressableNetworkInterface networkInterface) {
        // Only PhysicalInterface instances have a mode to check, so any other interface type is
        // never treated as passive.
        return networkInterface instanceof PhysicalInterface &&
                InterfaceModeType.PASSIVE == ((PhysicalInterface) networkInterface).getMode();
    }

    private VirtualRouter getVirtualRouterbyStaticRouteContainerUuid(String staticRouteContainerUuid,
                                                                     ValidationContext context) {
        ContextParam contextParam = context.getParam();
        // The shared context parameter is switched to not ignore deleted entities for the lookup,
        // then restored, so later validators see the setting they started with.
        boolean ignoreDeleteStatus = context.getParam().ignoreDelete();
        context.getParam().setIgnoreDelete(false);
        Collection<VirtualRouter> virtualRouters = context.getAll(VirtualRouter.class, contextParam);
        context.getParam().setIgnoreDelete(ignoreDeleteStatus);

        if (Objects.nonNull(virtualRouters)) {
            for (VirtualRouter virtualRouter : virtualRouters) {
                //  In case the virtual router is new, the static route container uuid is still not population
                //  So we are populating the uuid from DB if null.
                if (virtualRouter.getStaticRouteContainerUuid() == null) {
                    // This writes the container UUID from the database onto the in-context router
                    // object, so later lookups on that router skip the database read.
                    VirtualRouter virtualRouterFromDB = context.getObjectByUuidFromDb(VirtualRouter.class, virtualRouter.getUuid(), contextParam);
                    virtualRouter.setStaticRouteContainerUuid(virtualRouterFromDB.getStaticRouteContainerUuid());
                }

                // The first router whose container UUID equals the given one is returned;
                // Objects.equals also matches two nulls.
                if (Objects.equals(virtualRouter.getStaticRouteContainerUuid(), staticRouteContainerUuid)) {
                    return virtualRouter;
                }
            }
        }

        //  No virtual router owns the container, so fall back to the global virtual router.
        VirtualRouter globalVRF =
                context.getObjectByUuid(VirtualRouter.class, "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", contextParam);
        return globalVRF;
    }

    private boolean isStaticRouteNetworkInInterface(List<MessageData> constraintViolations,
                                                    Iterable<? extends AddressableNetworkInterface> interfaces,
                                                    StaticRouteEntry entity,
                                                    ValidationContext context) {
        // A null or empty interface list, a null entity, or a route without networks yields false
        // with no message.
        if (null == interfaces
            || Iterators.size(interfaces.iterator()) <= 0
            || null == entity
            || null == entity.getNetworks()
            || entity.getNetworks().size() <= 0) {
            return false;
        }

        Iterable<NetworkObject> netObjects = entity.getNetworks();
        for (NetworkObject netObj : netObjects) {

            // Element 0 of the pair is the destination address and element 1 is its mask, which is
            // null for a host.
            IPAddress[] entityAddrMaskPair = NetworkObjectUtils.getIPAddressAndMask(
                    resolveReferencedEntity(NetworkObject.class, netObj, context));
            // Destinations whose address is missing or blank are skipped rather than reported.
            if (!isDestinationNetworkIpAndMaskExist(entityAddrMaskPair[0])) {
                continue;
            }
            for (AddressableNetworkInterface intf : interfaces) {
                // check both subnet of intf as well as interface address match
                if (validateSubnetNetworkSameAsIntf(constraintViolations, entity, entityAddrMaskPair, intf)
                    || validateHostSameAsIntfIpAddress(constraintViolations, entity, entityAddrMaskPair[ 0 ],
                        entityAddrMaskPair[ 1 ])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isIntfReferencedChangingVRF(AddressableNetworkInterface targetInterface, ConfigEntity target,
                                                ValidationContext context) {
        // This only applies while a VirtualRouter is being saved and the route has an interface.
        if (target instanceof VirtualRouter && Objects.nonNull(targetInterface)) {
            // This looks up the router that currently owns the interface, to compare it with the
            // router being saved.
            VirtualRouter existingParentOfInterface = ValidationUtils.getVirtualRouterByMemberInterface(
                    targetInterface.getUuid(), context);
            VirtualRouter currentTargetVirtualRouter = (VirtualRouter) target;
            boolean isInterfaceReferenced =
                    currentTargetVirtualRouter.getInterfaces().stream().anyMatch(intf -> intf.getUuid().equals(
                            targetInterface.getUuid()));
            // True when the interface currently belongs to another router and the target router
            // now lists it, for example an interface in the global router that is added to a new
            // router. An interface that belongs to no router never counts as a change.
            return existingParentOfInterface != null
                    && !existingParentOfInterface.getUuid().equals(currentTargetVirtualRouter.getUuid())
                    && isInterfaceReferenced;
        } else {
            return false;
        }
    }

    private boolean isDestinationNetworkIpAndMaskExist(IPAddress ipAddress) {
        // Only the address is checked; a null mask is allowed and marks a host destination.
        return Objects.nonNull(ipAddress) && StringUtils.isNotBlank(ipAddress.getValue());
    }

    private boolean validateSubnetNetworkSameAsIntf(List<MessageData> constraintViolations, StaticRouteEntry entity,
                                                    IPAddress[] entityAddrMaskPair, AddressableNetworkInterface intf) {
        StaticRouteEntry.IPType entityIPType = entity.getIpType();
        // The IPv4 comparison runs only for IPv4 routes on interfaces with a non-empty IPv4
        // setting that is not PPPoE; every other case goes straight to the IPv6 check.
        if (entityIPType.equals(StaticRouteEntry.IPType.IPv4) && IPAddressValidationUtils.isNotEmpty(intf.getIpv4())
            && !intf.getIpv4().getIpType().equals(IPv4Type.PPPOE)) {

            //Check if the network address (prefix) of static route is same as the subnet of at least one IP address of
            // egress interface.
            IPAddressType ipAddrType = new IPAddressType(intf.getIpv4().getIpAddress().getIpAddress());
            String intfMask = intf.getIpv4().getIpAddress().getNetmask();
            // The interface netmask is normalized with IPMask.parseSubnetMask before comparison,
            // so it can be compared as a string with the destination's mask.
            intfMask = IPMask.parseSubnetMask(intfMask).toString();
            if (null != entityAddrMaskPair[ 1 ] && entityAddrMaskPair[ 1 ].getValue().equals(intfMask)) {
                String intfNetworkPrefix = ipAddrType.getNetworkPrefix(intf.getIpv4().getIpAddress().getNetmask());
                if (entityAddrMaskPair[ 0 ].getValue().equals(intfNetworkPrefix)) {
                    // The message arguments are the destination address and mask, the interface
                    // hardware name, and the interface address and netmask.
                    constraintViolations.add(new MessageData("VAL.staticRouteNetworkMatchesInterfacePrefix",
                            entity, new String[]{
                            entityAddrMaskPair[ 0 ].getValue(),
                            entityAddrMaskPair[ 1 ] != null ? entityAddrMaskPair[ 1 ].getValue() : "255.255.255" +
                                    ".255",
                            intf.getHardwareName(),
                            intf.getIpv4().getIpAddress().getIpAddress(),
                            intf.getIpv4().getIpAddress().getNetmask()}));
                    return true;
                }
            }
        }

        // When the IPv4 comparison does not produce a match, the IPv6 comparison decides the
        // result; it can only match for IPv6 routes.
        return validateIpv6SameAsIntfIp(constraintViolations, entity, entityAddrMaskPair, intf);
    }

    private List<MessageData> fillViolationsIfNetworkOrHostSameAsIntfIp(StaticRouteEntry entity,
                                                                        IPAddress[] ip) {
        List<MessageData> violations = new ArrayList<>();
        IPAddress ipAddress = ip[ 0 ];
        IPAddress netMask = ip[ 1 ];

        if (isDestinationNetworkIpAndMaskExist(ipAddress)) {
            validateSubnetNetworkSameAsIntf(violations, entity, ip, entity.getIface());
            validateHostSameAsIntfIpAddress(violations, entity, ipAddress, netMask);
            validateIpv6SameAsIntfIp(violations, entity, ip, entity.getIface());
        }
        return violations;
    }

    /**
     * Adds a violation when a host destination equals the IPv4 address of the route's interface.
     */
    private static boolean validateHostSameAsIntfIpAddress(Collection<MessageData> violations,
                                                           StaticRouteEntry entity,
                                                           IPAddress ipAddress,
                                                           IPAddress netMask) {
        AddressableNetworkInterface iface = entity.getIface();
        InterfaceIPv4 ipv4 = iface.getIpv4();

        if (isSameIpAddress(entity, ipAddress, netMask, ipv4)) {
            violations.add(MessageData.forKeyWithExpressionVariables(
                "VAL.staticRouteNetworkAddressMatchesInterfaceAddress", new String[] {entity.getIface().getName()}));
            return true;
        }
        return false;
    }

    /**
     * A destination without a mask is a host; it matches when it equals the interface's IPv4 address.
     */
    private static boolean isSameIpAddress(StaticRouteEntry entity,
                                           IPAddress ipAddress,
                                           IPAddress netMask,
                                           InterfaceIPv4 ipv4) {
        // A destination that has a mask never matches here. The emptiness check on the interface
        // IPv4 setting guards the getter chain that reads the address.
        return Objects.isNull(netMask) && IPAddressValidationUtils.isNotEmpty(ipv4)
                && Objects.equals(entity.getIface().getIpv4().getIpAddress().getIpAddress(), ipAddress.getValue());
    }

    private static boolean validateIpv6SameAsIntfIp(List<MessageData> constraintViolations, StaticRouteEntry entity,
                                                    IPAddress[] entityAddrMaskPair, AddressableNetworkInterface intf) {
        // Runs only for IPv6 routes whose interface has IPv6 settings; IPv4 routes always return
        // false here.
        if (entity.getIpType() == StaticRouteEntry.IPType.IPv6 && IPAddressValidationUtils.isNotEmpty(intf.getIpv6())) {
            //Check if the network address (prefix) of static route is same as the ipv6 subnet of at least
            // one IPv6Address of egress interface.

            IPv6Address temp = IPAddressValidationUtils.ipv6HasSameSubnet(intf, entityAddrMaskPair, constraintViolations);

            if (Objects.nonNull(temp)) {
                // The address is split at its prefix length; for example, "2001:db8::1/64" gives
                // "2001:db8::1" and "64" as the last two message arguments.
                String[] addr = temp.getIpAddress().split("/");
                constraintViolations.add(new MessageData("VAL.staticRouteNetworkMatchesInterfacePrefix", entity,
                        new String[]{
                                entityAddrMaskPair[ 0 ].getValue(),
                                entityAddrMaskPair[ 1 ] != null ? entityAddrMaskPair[ 1 ].getValue() : "128",
                                intf.getHardwareName(), addr[ 0 ], addr[ 1 ]}));
                return true;
            }
        }

        return false;
    }
}

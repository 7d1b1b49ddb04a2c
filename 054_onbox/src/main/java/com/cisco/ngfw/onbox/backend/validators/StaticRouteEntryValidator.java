/*
 * Validates static route entries: create and update only check that the name is unique and that at
 * least one network is listed, while a change to a related object triggers the full set of checks
 * in validateDependentChange. Those checks cover overlap with the owning virtual router's
 * interface subnets, gateway and network type and protocol, duplicate networks, passive
 * interfaces, gateway rules for route leaks, conflicts with sibling routes in the same container,
 * bridge-group membership, SLA monitor IP type, and management-only flag changes. Every helper
 * appends MessageData to one shared list rather than throwing, and several checks depend on what
 * is already in that list. The parent static route container is found from the validation context
 * first and from the repository second, and it links a route to its virtual router.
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
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SLAMonitor;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose four collaborators arrive through the constructor and are held in final
 * fields; no per-request state is kept, because every check takes its data from the
 * ValidationContext argument.
 */
@Component
public class StaticRouteEntryValidator extends ConfigEntityValidator<StaticRouteEntry> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticRouteEntryValidator.class);

    /**
     * Field locations passed to MessageData, so gateway-related and metric-related conflicts are
     * attached to those fields of the offending entry.
     */
    private static final String GATEWAY_LOCATION = "gateway";
    private static final String METRIC_LOCATION = "metricValue";
    private final BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator;
    private final CommonRules commonRules;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final ContainerEntityRepository containerEntityRepository;

    @Autowired
    public StaticRouteEntryValidator(
            CommonRules commonRules,
            BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator,
            ConfigurationEntityRepository configurationEntityRepository,
            ContainerEntityRepository containerEntityRepository ) {
        this.commonRules = commonRules;
        this.bridgeGroupInterfaceValidator = bridgeGroupInterfaceValidator;
        this.configurationEntityRepository = configurationEntityRepository;
        this.containerEntityRepository = containerEntityRepository;
    }

    /**
     * Creation runs only the field-level checks; interface, gateway and conflict rules are checked
     * in validateDependentChange.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, StaticRouteEntry entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        checkFields(constraintViolations, entity, context);

        return constraintViolations;
    }

    /**
     * Identical to validateCreate: update adds no extra checks beyond name uniqueness and a
     * non-empty network list.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, StaticRouteEntry entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        checkFields(constraintViolations, entity, context);

        return constraintViolations;
    }

    /**
     * Runs when an object this route depends on is being changed; objectBeingValidated is that
     * other object, and it can be a VirtualRouter, which changes several gateway messages below.
     */
    @Override
    protected List<MessageData> validateDependentChange(StaticRouteEntry staticRouteEntryToValidate, ConfigEntity objectBeingValidated, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // When a virtual router is deleted, routes in its own static route container go with it,
        // so an empty list is returned and none of the checks below run for them.
        if ( context.getAction() == ActionType.DEL ) {
            if ( isStaticRouteBelongsVRFGettingDeleted(staticRouteEntryToValidate, objectBeingValidated, context) ) {
                return constraintViolations;
            }
        }

        // Order matters: validateEntries only runs its sibling-conflict check while the shared
        // list is still empty, so any violation added by these first two calls suppresses that
        // conflict check.
        validateSubnetworkConflict(constraintViolations, staticRouteEntryToValidate, context);
        validateComponents(constraintViolations, staticRouteEntryToValidate, context);
        validateEntries(constraintViolations, staticRouteEntryToValidate, objectBeingValidated, context);
        validateIfInterfaceIsMemberOfBVI(constraintViolations, staticRouteEntryToValidate, context);

        validateSLAMonitor(constraintViolations, staticRouteEntryToValidate, context);
        validateManagementOnlyInterface(staticRouteEntryToValidate, context, constraintViolations);
        return constraintViolations;
    }

    /**
     * Field checks shared by create and update; both write into the caller's list.
     */
    private void checkFields(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ValidationContext context) {
        validateName(constraintViolations, staticRouteEntryToValidate, context);
        validateNetworks(constraintViolations, staticRouteEntryToValidate);
    }

    /**
     * The uuid is passed together with the name so commonRules can tell this entity apart from
     * another entity with the same name.
     */
    private void validateName(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context){
        constraintViolations.addAll(
                commonRules.checkForDuplicateName(
                        StaticRouteEntry.class,
                        entity.getName(),
                        entity.getUuid(), context
                )
        );
    }

    /**
     * An empty network list gives VAL.staticRouteNoNetworks with one empty argument; the list's
     * contents are checked elsewhere.
     */
    private void validateNetworks(List<MessageData> constraintViolations, StaticRouteEntry staticRoute) {
        if(staticRoute.getNetworks().size() == 0){
            MessageData violationData = new MessageData("VAL.staticRouteNoNetworks", staticRoute,  new String[] {""});
            constraintViolations.add(violationData);
        }
    }

    /**
     * Checks the referenced interface, gateway and networks; IPv4 versus IPv6 is taken from the
     * route's declared ipType and compared with each address.
     */
    private void validateComponents(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ValidationContext context) {
        boolean isStaticRouteEntryIPv4 = StaticRouteEntry.IPType.IPv4.equals( staticRouteEntryToValidate.getIpType() );
        AddressableNetworkInterface resolvedInterfaceToValidate = resolveReferencedEntity( AddressableNetworkInterface.class
                                                                                         ,staticRouteEntryToValidate.getIface()
                                                                                         ,context
                                                                                         );


        // Without an interface name nothing else in this method is checked: the violation is added
        // and the method returns before any gateway or network check.
        if ( resolvedInterfaceToValidate.getName() == null || resolvedInterfaceToValidate.getName().isEmpty() ) {
            MessageData violationData = new MessageData("VAL.staticRouteNoInterfaceName", staticRouteEntryToValidate,  new String[] {""});
            constraintViolations.add(violationData);
            return;
        }
        NetworkObject resolvedGatewayToValidate = resolveReferencedEntity( NetworkObject.class
                                                                          ,staticRouteEntryToValidate.getGateway()
                                                                          ,context
                                                                           );
        // Only a HOST gateway has its protocol compared, by parsing its value with IPAddress; a
        // gateway of any other type is reported at the end of the method instead, so a gateway
        // produces at most one of the two messages.
        if ( Objects.nonNull(resolvedGatewayToValidate) && (resolvedGatewayToValidate.getSubType() == NetworkObjectType.HOST) ) {

            IPAddress ipaddr = new IPAddress( resolvedGatewayToValidate.getValue() );
            boolean isGatewayIPv4 = !ipaddr.isIPV6();
            if( isStaticRouteEntryIPv4 != isGatewayIPv4 ){
            MessageData violationData = new MessageData("VAL.staticRouteInconsistentGatewayProtocol", staticRouteEntryToValidate,  new String[]{resolvedGatewayToValidate.getName()});
            constraintViolations.add(violationData); }
        }

            // Each network reference is resolved through the context so that pending edits to the
            // network object are the ones checked.
            for ( NetworkObject network : staticRouteEntryToValidate.getNetworks() ) {
            NetworkObject resolvedNetworkObjectToValidate = resolveReferencedEntity( NetworkObject.class
                                                                                   , network
                                                                                   , context );

            // Only NETWORK and HOST objects are allowed; any other subtype is reported by its raw
            // value, and its protocol is not checked.
            if ( NetworkObjectType.NETWORK != resolvedNetworkObjectToValidate.getSubType() && NetworkObjectType.HOST != resolvedNetworkObjectToValidate.getSubType() ) {
                MessageData violationData = new MessageData("VAL.staticRouteWrongNetworkType", staticRouteEntryToValidate, new String[] {resolvedNetworkObjectToValidate.getValue()});
                constraintViolations.add(violationData);
            } else {
                boolean isNetworkIPv4 = !resolvedNetworkObjectToValidate.getValue().contains(":");

                if (isStaticRouteEntryIPv4 != isNetworkIPv4) {
                    MessageData violationData = new MessageData("VAL.staticRouteInconsistentNetworkProtocol", staticRouteEntryToValidate, new String[]{resolvedNetworkObjectToValidate.getName()});
                    constraintViolations.add(violationData);
                }
            }
        }
        if ( Objects.nonNull(resolvedGatewayToValidate) && NetworkObjectType.HOST != resolvedGatewayToValidate.getSubType() ) {
            MessageData violationData = new MessageData("VAL.staticRouteWrongGatewayType", staticRouteEntryToValidate, new String[] {resolvedGatewayToValidate.getName()});
            constraintViolations.add(violationData);

        }

    }

    /**
     * Collects the normalized network values, the resolved interface and gateway, and the parsed
     * metric once, then hands the same values to every entry-level check.
     */
    private void validateEntries(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ConfigEntity objectBeingValidated, ValidationContext context) {
        List<String> networkValues = staticRouteEntryToValidate.getNetworks()
                .stream()
                .map(networkObject -> resolveReferencedEntity(NetworkObject.class, networkObject, context))
                .map(this::getNetworkValue)
                .collect(Collectors.toList());


        AddressableNetworkInterface networkInterface = resolveReferencedEntity( AddressableNetworkInterface.class
                                                                               , staticRouteEntryToValidate.getIface()
                                                                               , context );
        NetworkObject gateway = resolveReferencedEntity( NetworkObject.class
                                                         , staticRouteEntryToValidate.getGateway()
                                                         , context );


        // The metric is parsed once here and compared with each sibling's parsed metric in
        // hasSameMetric.
        Integer metric = staticRouteEntryToValidate.parseMetricValue();

        validateDuplicateNetworks(constraintViolations, networkValues, staticRouteEntryToValidate);
        validateInterfaceMode(constraintViolations, networkInterface, staticRouteEntryToValidate);
        validateOptionalGateway(constraintViolations, staticRouteEntryToValidate, gateway, objectBeingValidated, context);
        // The sibling-conflict scan runs only when no violation exists so far in the shared list,
        // including violations added by earlier steps of validateDependentChange.
        if (constraintViolations.isEmpty()) {
            validateConflictStaticRoutes(constraintViolations, staticRouteEntryToValidate, networkValues, networkInterface, gateway, metric, context);
        }

    }

    /**
     * Gateway rules depend on whether the route leaks into another VRF: a normal route needs a
     * gateway, and a leaking route must not have one.
     */
    private void validateOptionalGateway(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, NetworkObject gateway, ConfigEntity objectBeingValidated, ValidationContext context) {
        boolean isRouteLeak = isRouteLeak(staticRouteEntryToValidate, context);
        // A non-leaking route without a gateway is rejected; when the change comes from a
        // VirtualRouter, the message names the interface and the route instead of the generic
        // gateway message.
        if ( ! isRouteLeak && gateway == null ) {
            if( objectBeingValidated instanceof VirtualRouter ) {
                constraintViolations.add(new MessageData("VAL.staticRouteUsingInterface", GATEWAY_LOCATION, staticRouteEntryToValidate, new String[]{
                        staticRouteEntryToValidate.getIface().getName(), staticRouteEntryToValidate.getName()
                }));
            } else {
                constraintViolations.add(new MessageData("VAL.staticRouteWrongOptionalGateway", GATEWAY_LOCATION, staticRouteEntryToValidate));
            }
        }
        // A non-leaking route that has a gateway is still rejected if the VirtualRouter being
        // changed now lists the route's interface while that interface currently belongs to a
        // different router.
        if ((!isRouteLeak && gateway != null) && isIntfReferencedChangingVRF(staticRouteEntryToValidate.getIface(), objectBeingValidated, context)) {
            constraintViolations.add(new MessageData("VAL.staticRouteUsingInterface", GATEWAY_LOCATION, staticRouteEntryToValidate, new String[]{
                    staticRouteEntryToValidate.getIface().getName(), staticRouteEntryToValidate.getName()
            }));
        }
        // A leaking route, whose interface sits in a VRF that does not own this route's container,
        // is rejected when it has a gateway.
        if (gateway != null && isRouteLeak) {
            if( objectBeingValidated instanceof VirtualRouter ) {
                constraintViolations.add(new MessageData("VAL.staticRouteUsingInterface", GATEWAY_LOCATION, staticRouteEntryToValidate, new String[]{
                        staticRouteEntryToValidate.getIface().getName(), staticRouteEntryToValidate.getName()
                }));
            } else {
                constraintViolations.add(new MessageData("VAL.staticRouteWrongGateway", GATEWAY_LOCATION, staticRouteEntryToValidate));
            }
        }
    }

    /**
     * Loads every entry in the same static route container and stops at the first sibling that
     * conflicts, so at most one conflict violation is added per call.
     */
    private void validateConflictStaticRoutes(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, List<String> networkValues, AddressableNetworkInterface networkInterface, NetworkObject gateway, Integer metric, ValidationContext context) {
        ContextParam contextParam = context.getParam();
        String parentContainerUuid = getParentStaticRouteContainerUuid(staticRouteEntryToValidate, context) ;

        StaticRouteEntryContainer staticRouteEntryContainer = containerEntityRepository.getObjectByUuid
                ( StaticRouteEntryContainer.class, parentContainerUuid, contextParam );

        // A null result from the repository is treated as an empty container, so no conflicts are
        // reported.
        Collection< ? extends ConfigEntity> staticRouteEntriesFromRepository = Optional.ofNullable( containerEntityRepository.getContainedObjects( staticRouteEntryContainer
                                                                                                       ,-1L
                                                                                                       ,-1L
                                                                                                       ,contextParam
                                                                                                        ) ).orElse( Collections.emptyList() );
        // Entries without a uuid and the entry being validated are skipped, and each sibling is
        // reloaded through the context so that its pending edits are compared; anyMatch stops at
        // the first checkHasConflictFields that returns true.
        staticRouteEntriesFromRepository
                .stream()
                .filter(staticRouteEntry -> Objects.nonNull(staticRouteEntry.getUuid()) && (! staticRouteEntry.getUuid().equals(staticRouteEntryToValidate.getUuid())))
                .map(staticRouteEntry -> context.getObjectByUuid(StaticRouteEntry.class, staticRouteEntry.getUuid(), contextParam))
                .anyMatch(staticRouteEntry -> checkHasConflictFields(constraintViolations, staticRouteEntry, networkValues, networkInterface, gateway, metric, context));

    }

    /**
     * Returns true and adds one violation when the sibling clashes. If both routes have gateways
     * with the same value, a different interface gives DupGatewayForDiffInterfaces, and the same
     * interface with a shared network gives DupIdentifier; with different gateways, a shared
     * network and equal metric give DupMetricForSameNetworks. The message is attached to the
     * sibling, not to the route being validated.
     */
    private boolean checkHasConflictFields(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntry, List<String> networkValues, AddressableNetworkInterface networkInterface, NetworkObject gateway, Integer metric, ValidationContext context) {
        if (!Objects.isNull(staticRouteEntry.getGateway()) && !Objects.isNull(gateway)) {
            if (hasSameGateway(staticRouteEntry, gateway, context)) {
                if (!hasSameInterface(staticRouteEntry, networkInterface, context)) {
                    constraintViolations.add(new MessageData("VAL.staticRouteDupGatewayForDiffInterfaces", GATEWAY_LOCATION, staticRouteEntry));
                    return true;
                }
                if (hasSameNetworks(staticRouteEntry, networkValues, context)) {
                    constraintViolations.add(new MessageData("VAL.staticRouteDupIdentifier",   new String[]{""}));
                    return true;
                }
            } else if (hasSameNetworks(staticRouteEntry, networkValues, context) && hasSameMetric(staticRouteEntry, metric)) {
                constraintViolations.add(new MessageData("VAL.staticRouteDupMetricForSameNetworks", METRIC_LOCATION, staticRouteEntry));
                return true;
            }

        } else {
            if (hasSameNetworks(staticRouteEntry, networkValues,context) && hasSameMetric(staticRouteEntry, metric)) {
                constraintViolations.add(new MessageData("VAL.staticRouteDupMetricForSameNetworks",   new String[]{""}));
                return true;
            } else if (hasSameInterface(staticRouteEntry, networkInterface, context) && hasSameNetworks(staticRouteEntry, networkValues, context)) {
                constraintViolations.add(new MessageData("VAL.staticRouteDupIdentifier",   new String[]{""}));
                return true;
            }
        }
        return false;
    }

    private void validateDuplicateNetworks(List<MessageData> constraintViolations, List<String> networkValues, StaticRouteEntry staticRouteEntry){
        final Set<String> networkObjectValues = new HashSet<>();

        Optional<String> firstDuplicate = networkValues.stream().filter(networkValue -> !networkObjectValues.add(networkValue)).findFirst();

        if (firstDuplicate.isPresent()) {
            String firstDuplicateValue = firstDuplicate.get();
            LOGGER.error(String.format("This is a duplicate network object: %s", firstDuplicateValue));
            constraintViolations.add(new MessageData("VAL.staticRouteDupNetworkValue", staticRouteEntry, new String[]{firstDuplicateValue}));
        }
    }

    /**
     * A route through a physical interface in passive mode is rejected; the message names the
     * interface and the route.
     */
    private void validateInterfaceMode(List<MessageData> constraintViolations, AddressableNetworkInterface networkInterface, StaticRouteEntry staticRouteEntry){

        if (isPhysicalInterfaceInPassiveMode(networkInterface)){
            LOGGER.error(String.format("The selected interface is in passive mode %s", networkInterface.getName()));
            constraintViolations.add(new MessageData("VAL.staticRouteInterfaceModePassive", staticRouteEntry, new String[]{networkInterface.getName(), staticRouteEntry.getName()}));
        }
    }

    /**
     * True only when target is a VirtualRouter that lists this interface and the interface
     * currently belongs to a different router, meaning the interface is being moved between VRFs.
     */
    private boolean isIntfReferencedChangingVRF(AddressableNetworkInterface targetInterface, ConfigEntity target, ValidationContext context) {
        if( (target instanceof VirtualRouter) && Objects.nonNull(targetInterface) ) {
            VirtualRouter existingParentOfInterface = ValidationUtils.getVirtualRouterByMemberInterface(targetInterface.getUuid(), context);
            VirtualRouter currentTargetVirtualRouter = (VirtualRouter) target;
            boolean isInterfaceReferenced = currentTargetVirtualRouter.getInterfaces().stream().anyMatch(intf -> (intf.getUuid().equals(targetInterface.getUuid())));

            if(existingParentOfInterface != null && !existingParentOfInterface.getUuid().equals(currentTargetVirtualRouter.getUuid()) && isInterfaceReferenced) return true;
        }
        return false;
    }

    /**
     * Only PhysicalInterface carries a mode here, so any other interface type is never considered
     * passive.
     */
    private boolean isPhysicalInterfaceInPassiveMode(AddressableNetworkInterface networkInterface){
        return networkInterface instanceof PhysicalInterface &&  InterfaceModeType.PASSIVE == ((PhysicalInterface) networkInterface).getMode();
    }

    /**
     * True if any one normalized network of the sibling appears in networkValues; a single shared
     * network is enough, and the two lists do not need to be equal.
     */
    private boolean hasSameNetworks(StaticRouteEntry staticRouteEntry, List<String> networkValues, ValidationContext context){
        Optional<String> networkValueOptional = staticRouteEntry.getNetworks()
                .stream()
                .map(networkObject -> resolveReferencedEntity(NetworkObject.class, networkObject, context))
                .map(this::getNetworkValue)
                .filter(networkValues::contains)
                .findFirst();
        return networkValueOptional.isPresent();
    }

    /**
     * Interfaces are matched by uuid after resolving the sibling's reference through the context.
     */
    private boolean hasSameInterface(StaticRouteEntry staticRouteEntry, AddressableNetworkInterface physicalInterface, ValidationContext context) {
        AddressableNetworkInterface resolvedInterface = resolveReferencedEntity( AddressableNetworkInterface.class
                                                                                           ,staticRouteEntry.getIface()
                                                                                           ,context
                                                                                           );

        return Objects.equals(resolvedInterface.getUuid(), physicalInterface.getUuid());
    }

    /**
     * Gateways are matched by address value rather than uuid, so two different host objects
     * holding the same address count as the same gateway.
     */
    private boolean hasSameGateway(StaticRouteEntry staticRouteEntry, NetworkObject gateway, ValidationContext context) {

        NetworkObject resolvedGateway = resolveReferencedEntity( NetworkObject.class
                                                                   ,staticRouteEntry.getGateway()
                                                                   ,context
                                                                   );
        return Objects.equals(resolvedGateway.getValue(), gateway.getValue());
    }


    /**
     * Objects.equals makes two unset (null) metrics match each other.
     */
    private boolean hasSameMetric(StaticRouteEntry staticRouteEntry, Integer metric){
        return Objects.equals(staticRouteEntry.parseMetricValue(), metric);
    }

    /**
     * Network values are compared in CIDR form when conversion succeeds; if convertToCidrNotation
     * returns null, the raw value is used as it is.
     */
    private String getNetworkValue(NetworkObject networkObject){
        String networkValue = networkObject.getValue();
      /*
       * In case of Network to validate, generate the appropriate network address.
       * ex) 192.168.3.42, 255.255.255.255 -> 192.168.3.42/32
       */
        String networkValueFormatted = SubnetUtilities.convertToCidrNotation(networkValue);

        return Objects.nonNull(networkValueFormatted) ? networkValueFormatted : networkValue;
    }

    /**
     * Hands the route's interface to the bridge-group validator under the field key "iface", with
     * the error key to use if that interface is a bridge-group member.
     */
    private void validateIfInterfaceIsMemberOfBVI(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ValidationContext context) {
        AddressableNetworkInterface resolvedInterfaceToValidate = resolveReferencedEntity(  AddressableNetworkInterface.class
                                                                                          ,staticRouteEntryToValidate.getIface()
                                                                                          ,context
                                                                                          );

        // Only interfaces of type InterfaceBase are checked; any other resolved type skips the
        // bridge-group check.
        if( resolvedInterfaceToValidate instanceof InterfaceBase ) {

            Map<String, List<InterfaceBase>> fieldNameToIntfNodesMap = new HashMap<>( 1 );

            Map<String, String> fieldNameToErrorKeyMap = new HashMap<>( 1 );
            fieldNameToErrorKeyMap.put( "iface", "VAL.cannotHaveStaticRouteOnTheMemberOfBVI" );
            fieldNameToIntfNodesMap.put( "iface", new ArrayList<>( 1 ) );

            fieldNameToIntfNodesMap.get( "iface" ).add((InterfaceBase)(staticRouteEntryToValidate.getIface()));

            bridgeGroupInterfaceValidator.doCheckInterfacesInBvi(staticRouteEntryToValidate, fieldNameToIntfNodesMap, fieldNameToErrorKeyMap, constraintViolations, context);
        }
    }


    /**
     * Compare entity with the networks and interface associated with it and ensure it is not part of the
     * network.
     *
     * @param constraintViolations
     * @param entity
     * @return true if match found otherwise false
     */
    public boolean validateSubnetworkConflict( List<MessageData> constraintViolations,
            StaticRouteEntry entity, ValidationContext context ) {
        boolean overlapExists = false;
        ContextParam contextParam = (ContextParam) new ContextParam().userName(context.getParam().getUserName());
        contextParam.numRefLevels( 1 );
        contextParam.includeCurrent( false );
        // Finds this route's container and the virtual router owning it; with no router found
        // there is nothing to compare, and false is returned without a violation.
        String parentStaticRouteContainerUuid = getParentStaticRouteContainerUuid( entity, context );

        VirtualRouter staticRouteParentVirtualRouter
                = getVirtualRouterbyStaticRouteContainerUuid( parentStaticRouteContainerUuid,context );

        if (null == staticRouteParentVirtualRouter) {
            return overlapExists;
        }

        // The router's interface list is copied before the scan.
        List< AddressableNetworkInterface > ingressAndEgressInterfaces
                = new ArrayList<>(staticRouteParentVirtualRouter.getInterfaces()) ;

        overlapExists = isStaticRouteNetworkInInterface( constraintViolations, ingressAndEgressInterfaces, entity );

        return overlapExists;
    }
    /**
     * Reports the first route network that equals the subnet of one of the given interfaces, then
     * returns true; an empty or null interface list, a null entity or an empty network list
     * returns false.
     */
    private boolean isStaticRouteNetworkInInterface( List<MessageData> constraintViolations,
            Iterable< ? extends AddressableNetworkInterface> interfaces, StaticRouteEntry entity ) {
        if ( ( null == interfaces ) || (Iterators.size( interfaces.iterator() )) <= 0
                || (null == entity) || (null == entity.getNetworks())
                || (entity.getNetworks().size()) <= 0) {
            return false;
        }

        StaticRouteEntry.IPType entityIPType = entity.getIpType();
        Iterable< NetworkObject> netObjects = entity.getNetworks();
        for (NetworkObject netObj : netObjects) {
            // Index 0 holds the network address and index 1 the mask; a network with no usable
            // address is skipped rather than reported.
            IPAddress[] entityAddrMaskPair = NetworkObjectUtils.getIPAddressAndMask( netObj );
            if ((null == entityAddrMaskPair[ 0 ])
                    || (StringUtils.isBlank( entityAddrMaskPair[ 0 ].getValue() ))) {
                continue;
            }

            for ( AddressableNetworkInterface intf : interfaces ) {
                // For IPv4 routes only interfaces with a non-empty, non-PPPoE IPv4 configuration
                // take part.
                if (entityIPType.equals( StaticRouteEntry.IPType.IPv4 )) {
                    // PPPoE interfaces are not compared
                    if (IPAddressValidationUtils.isNotEmpty( intf.getIpv4() ) &&
                            !intf.getIpv4().getIpType().equals( IPv4Type.PPPOE )) {
                        IPAddressType ipAddrType = new IPAddressType(
                                intf.getIpv4().getIpAddress().getIpAddress() );
                        String intfMask = intf.getIpv4().getIpAddress().getNetmask();
                        // The interface netmask is normalized by IPMask so that it can be compared
                        // as a string with the route's mask value.
                        intfMask = IPMask.parseSubnetMask( intfMask ).toString();

                        if ((null != entityAddrMaskPair[ 1 ])
                                && (entityAddrMaskPair[ 1 ].getValue().equals( intfMask ))) {
                            String intfNetworkPrefix = ipAddrType.getNetworkPrefix(
                                    intf.getIpv4().getIpAddress().getNetmask() );
                            if (entityAddrMaskPair[ 0 ].getValue().equals( intfNetworkPrefix )) {
                                // Message arguments are the route address and mask, followed by
                                // the interface hardware name, address and netmask.
                                constraintViolations.add( new MessageData( "VAL.staticRouteNetworkMatchesInterfacePrefix", entity,
                                  new String[] { entityAddrMaskPair[ 0 ].getValue(), (entityAddrMaskPair[ 1 ] != null
                                    ? entityAddrMaskPair[ 1 ].getValue() : "255.255.255.255"), intf.getHardwareName(), intf.getIpv4().getIpAddress().getIpAddress(), intf.getIpv4().getIpAddress().getNetmask() } ) );
                                return true;
                            }
                        }
                    }
                }
                // For IPv6, the subnet comparison is done by ipv6HasSameSubnet, which returns the
                // matching interface address or null.
                if (entityIPType.equals( StaticRouteEntry.IPType.IPv6 )
                        && (IPAddressValidationUtils.isNotEmpty( intf.getIpv6() ))) {
                        IPv6Address temp = IPAddressValidationUtils.ipv6HasSameSubnet(
                                intf, entityAddrMaskPair, constraintViolations );
                        if (null != temp) {
                            // The returned address is split at "/" into address and prefix length
                            // for the message.
                            String[] addr = temp.getIpAddress().split( "/" );
                            constraintViolations.add( new MessageData( "VAL.staticRouteNetworkMatchesInterfacePrefix", entity,
                              new String[] { entityAddrMaskPair[ 0 ].getValue(), (entityAddrMaskPair[ 1 ] != null
                                      ? entityAddrMaskPair[ 1 ].getValue() : "128"), intf.getHardwareName(), addr[ 0 ], addr[ 1 ] } ) );
                            return true;
                        }
                }
            }
        }
        return false;
    }
    /**
     * Resolves the referenced SLA monitor and checks it against the route's IP type.
     */
    private void validateSLAMonitor(List<MessageData> constraintViolations, StaticRouteEntry staticRoute, ValidationContext context) {
        SLAMonitor slaMonitor = resolveReferencedEntity(SLAMonitor.class, staticRoute.getSlaMonitor(), context);
        validateSlaMonitorIpType(constraintViolations, staticRoute, slaMonitor);
    }

    private void validateSlaMonitorIpType(List<MessageData> constraintViolations,
                                          StaticRouteEntry staticRoute, SLAMonitor slaMonitor) {
        // Any SLA monitor on an IPv6 route is rejected; an IPv4 route with a monitor, or a route
        // without one, passes.
        if (Objects.nonNull(slaMonitor) && StaticRouteEntry.IPType.IPv6.equals(staticRoute.getIpType())) {
            constraintViolations.add(new MessageData("VAL.staticRouteInvalidIpTypeForSlaMonitor", staticRoute, new String[0]));
        }
    }

    /**
     * A route leaks when its interface belongs to a VRF whose static route container is not this
     * route's container; an interface in no VRF never leaks.
     */
    private boolean isRouteLeak(StaticRouteEntry staticRouteEntryToValidate, ValidationContext context) {
        AddressableNetworkInterface lf_intf = resolveReferencedEntity(AddressableNetworkInterface.class, staticRouteEntryToValidate.getIface(), context);

        VirtualRouter li_interfaceParentVRF = ValidationUtils.getVirtualRouterByMemberInterface(lf_intf.getUuid(), context);
        if(li_interfaceParentVRF == null) {
            return false;
        }
        // Reloaded from the repository so that the router's stored static route container uuid is
        // used in the comparison.
        li_interfaceParentVRF =  configurationEntityRepository.getObjectByUuid(VirtualRouter.class, li_interfaceParentVRF.getUuid(), context.getParam());

        String containerUuid = getParentStaticRouteContainerUuid(staticRouteEntryToValidate, context);
        // The uuids are compared without regard to case.
        return !StringUtils.equalsIgnoreCase(li_interfaceParentVRF.getStaticRouteContainerUuid(), containerUuid);
    }

    /**
     * True only when target is a VirtualRouter whose stored static route container is this route's
     * container; any other target returns false.
     */
    private boolean isStaticRouteBelongsVRFGettingDeleted(StaticRouteEntry staticRouteEntryToValidate, ConfigEntity target,
        ValidationContext context) {
        boolean isStaticRouteBelongsVRFGettingDeleted = false;
        String containerUuid = getParentStaticRouteContainerUuid(staticRouteEntryToValidate, context);
        VirtualRouter targetVirtualRouter = null;
        if( target instanceof VirtualRouter ) {
            targetVirtualRouter = configurationEntityRepository.getObjectByUuid(VirtualRouter.class, target.getUuid(), context.getParam());
        }

        if (targetVirtualRouter != null
                && StringUtils.equalsIgnoreCase(targetVirtualRouter.getStaticRouteContainerUuid(), containerUuid)) {
            isStaticRouteBelongsVRFGettingDeleted = true;
        }

        return isStaticRouteBelongsVRFGettingDeleted;
    }

    /**
     * The context's parent uuid is used when it names an existing static route container;
     * otherwise the repository is asked which container holds this entry's uuid.
     */
    private String getParentStaticRouteContainerUuid( StaticRouteEntry staticRouteEntry,
            ValidationContext context ) {
        String parentUuid = context.getParentUuid();
        StaticRouteEntryContainer srContainer = configurationEntityRepository.getObjectByUuid(
                StaticRouteEntryContainer.class, parentUuid, context.getParam() );

        if (Objects.nonNull( srContainer )) {
            return parentUuid;
        }

        return containerEntityRepository.getContainerObjectUuid(
                StaticRouteEntry.class, staticRouteEntry.getUuid(), context.getParam() );
    }

    /**
     * Returns the first virtual router whose static route container uuid equals the one given, and
     * falls back to the global VRF when none matches.
     */
    private VirtualRouter getVirtualRouterbyStaticRouteContainerUuid(
            String staticRouteContainerUuid, ValidationContext context ) {
        ContextParam contextParam = context.getParam();
        // Saves the caller's ignoreDelete setting so that it can be put back after the lookup.
        boolean ignoreDeleteStatus = context.getParam().ignoreDelete();

        // Fetch the virtual routers with ignoreDelete switched off, then restore the previous setting.
        context.getParam().setIgnoreDelete( false );
        Collection< VirtualRouter> virtualRouters = context.getAll( VirtualRouter.class,
                contextParam );
        context.getParam().setIgnoreDelete( ignoreDeleteStatus );
        if (Objects.nonNull( virtualRouters )) {
            for ( VirtualRouter virtualRouter : virtualRouters ) {
                // Routers in the context without a container uuid get it copied from the database
                // copy; this changes the in-context instance, so later lookups see the value.
                if (virtualRouter.getStaticRouteContainerUuid() == null) {
                    VirtualRouter virtualRouterFromDB = context.getObjectByUuidFromDb(
                            VirtualRouter.class, virtualRouter.getUuid(), contextParam );
                    virtualRouter.setStaticRouteContainerUuid(
                            virtualRouterFromDB.getStaticRouteContainerUuid() );
                }
                if (Objects.equals( virtualRouter.getStaticRouteContainerUuid(),
                        staticRouteContainerUuid )) {
                    return virtualRouter;
                }
            }
        }

        // No matching virtual router found, so returning global VRF.
        VirtualRouter globalVRF = context.getObjectByUuid( VirtualRouter.class,
                "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", contextParam );

        return globalVRF;
    }
    /**
     * Rejects a route whose interface changes its management-only flag, by comparing the interface
     * as resolved in this change with the stored version read with internal repository parameters.
     */
    private void validateManagementOnlyInterface(StaticRouteEntry staticRoute, ValidationContext context, Collection<MessageData> violations) {
        AddressableNetworkInterface updatedInterface = resolveReferencedEntity(AddressableNetworkInterface.class, staticRoute.getIface(),context);
        AddressableNetworkInterface currentInterface = configurationEntityRepository.getObjectByUuid(AddressableNetworkInterface.class, updatedInterface.getUuid(), RepositoryParam.internal());

        // Only InterfaceBase interfaces carry the flag; a mismatch adds
        // VAL.staticRouteManagementOnlyInterface with an empty location.
        if( updatedInterface instanceof InterfaceBase ) {

            boolean isMgmtOnlyUpdatedInterface = ((InterfaceBase) updatedInterface).isManagementOnly();
            boolean isMgmtOnlyCurrentInterface = ((InterfaceBase) currentInterface).isManagementOnly();

            if (!Objects.equals(isMgmtOnlyCurrentInterface, isMgmtOnlyUpdatedInterface)) {
                violations.add(MessageData.forKeyWithLocationAndOffendingBean("VAL.staticRouteManagementOnlyInterface", "", staticRoute));
            }
        }
    }
}

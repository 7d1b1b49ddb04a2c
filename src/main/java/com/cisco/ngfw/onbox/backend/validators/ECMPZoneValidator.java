/*
 * Validates ECMP zone configuration changes by appending MessageData violations to a list rather
 * than throwing. Creation enforces a 256-zone cap and unique names. It also checks that no
 * selected interface is already used by another ECMP zone, an EtherChannel, remote-access or
 * site-to-site VPN, a tunnel source or data-interface management access. Updates repeat those
 * checks after pinning the VRF to the stored value, then refuse to drop an interface that still
 * carries static routes forming an ECMP group with another checked interface. Deletion refuses
 * while any such group exists, and changes to a referenced interface re-run the per-interface
 * name, management and mode checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Overrides the validateCreate, validateUpdate, validateDelete and validateDependentChange hooks
 * of ConfigEntityValidator, and uses the inherited configurationEntityRepository and
 * resolveReferencedEntity throughout.
 */
@Component
public class ECMPZoneValidator extends ConfigEntityValidator<ECMPZone> {
    /**
     * Location passed to every interface-related MessageData built in this class, including the
     * duplicate-zone message.
     */
    private final String INTERFACE_LOCATION = "interfaces";
    /**
     * Supplies the shared duplicate-name rule used by validateDuplicateName.
     */
    private CommonRules commonRules;
    /**
     * Used to load the static route container of the zone's virtual router and list its entries.
     */
    private ContainerEntityRepository containerEntityRepository;

    /**
     * Constructor injection; both collaborators are stored once and not reassigned afterwards.
     */
    @Autowired
    public ECMPZoneValidator(CommonRules commonRules, ContainerEntityRepository containerEntityRepository) {
        this.commonRules = commonRules;
        this.containerEntityRepository = containerEntityRepository;
    }

    /**
     * Validation during Creation.
     *
     * @param action
     * @param entity
     * @param context
     * @return
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, ECMPZone entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Counts the zones visible through the validation context for the current parameter,
        // before the new zone is added.
        final Collection<ECMPZone> entities = context.getAll(ECMPZone.class, context.getParam());
        // at most 256 ECMP zones are allowed
        if (null != entities && entities.size() >= 256) {
            // Example: with 255 zones already present the new one is allowed and makes 256; with
            // 256 present this message is produced instead.
            constraintViolations
                    .add(new MessageData("VAL.maxECMPZoneCountReached", entity, new String[0]));
            // The early return means a request over the cap reports only this message, with no
            // name or interface checks.
            return constraintViolations;
        }
        // Name and interface checks both append to the same list, so a single create can report
        // several independent problems.
        validateDuplicateName(constraintViolations,entity,context);
        validateInterfaceUsedInOtherConfig(entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Validation during Updation.
     *
     * @param action
     * @param entity
     * @param context
     * @return
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, ECMPZone entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Reads the stored zone by UUID from the repository, so the stored VRF replaces whatever
        // the request carried.
        final ECMPZone entityFromDB = configurationEntityRepository.getObjectByUuid(ECMPZone.class,entity.getUuid(),context.getParam());
        // the VRF is always taken from the stored zone
        entity.setVrfId(entityFromDB.getVrfId());
        validateDuplicateName(constraintViolations,entity,context);
        validateInterfaceUsedInOtherConfig(entity, constraintViolations, context);
        // Runs last because it relies on the VRF id copied above to locate the router's static
        // routes; it reports only interfaces present in the stored zone but missing from the
        // request.
        validateRemovedInterfaces(constraintViolations,entity,context);
        return constraintViolations;
    }

    /**
     * Validates Static Routes with ECMP Metric for physical interface removed from ECMP Zone
     * @param constraintViolations
     * @param entity
     * @param context
     */
    private void validateRemovedInterfaces(List<MessageData> constraintViolations, ECMPZone entity, ValidationContext context) {
        final ContextParam contextParam = context.getParam();
        // The stored zone's interface set is the baseline against which the request's interfaces
        // are compared.
        final ECMPZone committedECMPZone = configurationEntityRepository.getObjectByUuid(ECMPZone.class, entity.getUuid(), contextParam);
        // Removed interfaces are those whose UUID is in the stored zone but not in the request;
        // for example stored {A,B,C} and request {A,B} give [C].
        final List<InterfaceBase> listOfInterfacesRemoved = committedECMPZone.getInterfaces().stream()
                .filter( interfaceBase -> !entity.getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.toList()).contains(interfaceBase.getUuid()))
                .collect(Collectors.toList());
        final List<String> listOfInterfacesRemovedUuid = listOfInterfacesRemoved.stream().map(IdEntity::getUuid)
                .collect(Collectors.toList());
        // When nothing was removed no route can lose its ECMP partner, so the route scan is
        // skipped entirely.
        if (listOfInterfacesRemovedUuid.size()>0){
            // remaining interfaces are included so ECMP routes shared with removed interfaces are found
            listOfInterfacesRemovedUuid.addAll(entity.getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.toList()));
            // Example: removed [C] plus remaining [A,B] gives [C,A,B]; if route r1 on C and r2 on
            // A share a network and metric, the map becomes {C:[r1], A:[r2]}.
            final Map<String, List<String>> constraintsMap = validateECMPStaticRoutesExistsForIntfInECMP(entity, context,listOfInterfacesRemovedUuid);
            // Each match adds two routes on two different interfaces, so a map holding a match
            // normally has two keys; the remaining interfaces were needed only to find those
            // pairs.
            if (constraintsMap.size() > 1 ) {
                for (InterfaceBase interfaceRemoved : listOfInterfacesRemoved){
                    // Keys are interface names taken from the routes, so the lookup matches by
                    // name; in the example only C gets a message, and it lists r1.
                    if (constraintsMap.containsKey(interfaceRemoved.getName())) {
                        constraintViolations.add(new MessageData("VAL.interfaceWithECMPStaticRoutes",
                                interfaceRemoved,new String[] { interfaceRemoved.getName(),                                                      String.join(", ", constraintsMap.get(interfaceRemoved.getName())) }));
                    }
                }
            }
        }
    }

    /**
     * Validation during deletion.
     *
     * @param action
     * @param entity
     * @param context
     * @return
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, ECMPZone entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Every interface of the zone is checked, since deleting the zone releases all of them at
        // once.
        final  List<String> interfaceUuid = entity.getInterfaces().stream().map(InterfaceBase::getUuid).collect(Collectors.toList());
        // Uses the vrfId on the entity as received; unlike update, this path does not reload the
        // stored zone first.
        final Map<String, List<String>> constraintsMap = validateECMPStaticRoutesExistsForIntfInECMP(entity, context,interfaceUuid);
        if (constraintsMap.size() > 1) {
            // One message covers the whole zone: the route names from all interfaces are flattened
            // and joined, e.g. {C:[r1], A:[r2]} gives "r1, r2" in HashMap iteration order.
            constraintViolations.add(new MessageData("VAL.zoneCannotBeDeletedIfECMPRouteExists",
                    entity, new String[] { entity.getName(),
                    constraintsMap.values().stream().flatMap(Collection::stream).collect(Collectors.joining(", ")) }));
        }
        return constraintViolations;
    }

    /**
     * Validates Static Routes with ECMP Metric exists for virtual router used in the ECMPZone
     * @param entity
     * @param context
     * @return
     */
    private Map<String, List<String>> validateECMPStaticRoutesExistsForIntfInECMP(ECMPZone entity, ValidationContext context, List<String> listOfinterfacesToCheck){
        // Loads the zone's virtual router by vrfId, then fetches that router's static route
        // container through the container repository.
        final ContextParam contextParam = context.getParam();
        final VirtualRouter vrf = configurationEntityRepository.getObjectByUuid(VirtualRouter.class, entity.getVrfId(),contextParam);
        final StaticRouteEntryContainer staticRouteEntryContainer = containerEntityRepository.getObjectByUuid(StaticRouteEntryContainer.class, vrf.getStaticRouteContainerUuid(), contextParam);
        // A null contained-object result becomes an empty list, so the stream below yields no
        // routes and the method returns an empty map.
        final Collection<? extends ConfigEntity> staticRouteEntriesFromRepository =
                Optional.ofNullable(containerEntityRepository.getContainedObjects(staticRouteEntryContainer, -1L, -1L, contextParam)).orElse(Collections.emptyList());
        // Each entry is re-fetched as a full StaticRouteEntry through the validation context, then
        // kept only if its interface UUID is in the list to check.
        final List<StaticRouteEntry> staticRouteEntries = staticRouteEntriesFromRepository.stream()
                .map(staticRouteEntry -> context.getObjectByUuid(StaticRouteEntry.class, staticRouteEntry.getUuid(), contextParam))
                .filter(staticRouteEntry -> listOfinterfacesToCheck.contains(staticRouteEntry.getIface().getUuid()))
                .collect(Collectors.toList());
        /*
         *  this result map will keep the key-value pair as interface's name and all the ECMP Static routes corresponding to the
         *  interface name
         */
        Map<String, List<String>> resultingConstraints = new HashMap<>();
        // Compares each kept route with every other kept route on a different interface, so n
        // routes cost up to n×n checks; routes on the same interface are never paired.
        for (StaticRouteEntry s: staticRouteEntries){
            // If already interface to ECMP Static route is obtained in result map, move to next Static Route
            if (resultingConstraints.containsKey(s.getIface().getName()) && resultingConstraints.get(s.getIface().getName()).contains(s.getName())) {
                // A route already listed under its interface is skipped as a source because it was
                // recorded as part of an earlier matching pair.
                continue;
            }
            // Source Static Route is checked with other Static Routes which have different interface
            staticRouteEntries
                    .stream()
                    .filter(staticRouteEntry -> !staticRouteEntry.getUuid().equals(s.getUuid()) && !staticRouteEntry.getIface().getUuid().equals(s.getIface().getUuid()))
                    .forEach(staticRouteEntry -> checkECMPRoutesExist(staticRouteEntry, s, resultingConstraints, context));
        }
        // Maps each interface name to the distinct names of its routes that match at least one
        // route on another checked interface; the map is empty when no pair matches.
        return  resultingConstraints;
    }

    /**
     * s2 is the source route from the outer loop and s1 the candidate; s2's networks are resolved
     * to NetworkObject entities and normalized once per pair.
     */
    private void checkECMPRoutesExist(StaticRouteEntry s1, StaticRouteEntry s2, Map<String, List<String>> resultingConstraints, ValidationContext context){
        List<String> networkValues = s2.getNetworks().stream().map(networkObject -> resolveReferencedEntity(NetworkObject.class, networkObject, context)).map(this::getNetworkValue).collect(Collectors.toList());
        if (hasSameNetworks(s1, networkValues, context) && hasSameMetric(s1, s2.getMetricValue())){
            // Both routes are recorded, so each side of the ECMP pair appears under its own
            // interface name.
            addECMPStaticRouteToResult(resultingConstraints, s2);
            addECMPStaticRouteToResult( resultingConstraints, s1);
        }
    }

    /**
     * Appends a route name under its interface name and creates the list on first use; an existing
     * name is not added twice, so finding the same pair again leaves the map unchanged.
     */
    private void addECMPStaticRouteToResult(Map<String, List<String>> resultingConstraints, StaticRouteEntry addRouteToConstraint) {
        if (resultingConstraints.containsKey(addRouteToConstraint.getIface().getName())) {
            if (!resultingConstraints.get(addRouteToConstraint.getIface().getName()).contains(addRouteToConstraint.getName())) {
                List<String> listOfStaticRouteNames = resultingConstraints.get(addRouteToConstraint.getIface().getName());
                listOfStaticRouteNames.add(addRouteToConstraint.getName());
                resultingConstraints.put(addRouteToConstraint.getIface().getName(), listOfStaticRouteNames);
            }
        } else {
            List<String> listOfStaticRouteNames = new ArrayList<>();
            listOfStaticRouteNames.add(addRouteToConstraint.getName());
            resultingConstraints.put(addRouteToConstraint.getIface().getName(),listOfStaticRouteNames);
        }
    }

    /**
     * Returns true as soon as any of this route's normalized network values appears in the other
     * route's list; a route with no networks never matches.
     */
    private boolean hasSameNetworks(StaticRouteEntry staticRouteEntry, List<String> networkValues, ValidationContext context){
        final Optional<String> networkValueOptional = staticRouteEntry.getNetworks().stream().map(networkObject -> resolveReferencedEntity(NetworkObject.class, networkObject, context)).map(this::getNetworkValue).filter(networkValues::contains).findFirst();
        return networkValueOptional.isPresent();
    }

    /**
     * Compares this route's parsed metric with the other route's metric value via Objects.equals,
     * so two null metrics count as equal while null against a number does not.
     */
    private boolean hasSameMetric(StaticRouteEntry staticRouteEntry, Integer metric){
        return Objects.equals(staticRouteEntry.parseMetricValue(), metric);
    }

    /**
     * Normalizes the value with SubnetUtilities.convertToCidrNotation so both routes are compared
     * in one notation; when the conversion returns null, the raw value is used unchanged.
     */
    private String getNetworkValue(NetworkObject networkObject) {
        final String networkValue = networkObject.getValue();
        final String networkValueFormatted = SubnetUtilities.convertToCidrNotation(networkValue);
        return Objects.nonNull(networkValueFormatted) ? networkValueFormatted : networkValue;
    }

    /**
     * Validates if interface is changed and checks if interfaces is used in ECMP Zone
     *
     * @param entity
     * @param target
     * @param relName
     * @param traversalDepth
     * @param context
     * @return
     */
    @Override
    protected List<MessageData> validateDependentChange(ECMPZone entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // target is the changed entity passed in; a zone without interfaces has nothing to check
        // and yields no messages.
        List<MessageData> constraintViolations = new ArrayList<>();
        if (entity.getInterfaces().size() > 0) {
            validateInterfaces(entity, constraintViolations, context, target);
        }
        return constraintViolations;
    }

    /**
     * Validate the list of interfaces selected before adding them to ECMP Zone.
     * Check for following parameter on InterfaceBase
     * a. If Name is not there, invalid interface
     * b. If interface is Management interface OR Management Only, Invalid interface
     * c. If mode is PASSIVE, Invalid interface
     * d. If mode is BRIDGEGROUPMEMBER, Invalid Interface
     * @param entity
     * @param constraintViolations
     * @param context
     * @param target
     */
    private void validateInterfaces(ECMPZone entity, List<MessageData> constraintViolations, ValidationContext context,
                                    ConfigEntity target) {

        // With target null every resolved interface is checked; otherwise only the interface whose
        // UUID equals an InterfaceBase target is checked, so targets of other kinds produce no
        // messages.
        getResolvedInterfaceBaseList(entity.getInterfaces(), context).stream().filter(
                resolvedInterface -> ((resolvedInterface != null)
                        && (target == null || ((target instanceof InterfaceBase)
                        && (((target.getUuid() != null) && target.getUuid().equals(resolvedInterface.getUuid())))))))
                .forEach(resolvedInterface -> {
                    // The checks are independent, so one interface can collect several messages; a
                    // blank name is reported with the hardware name because there is no name to
                    // show.
                    if(StringUtils.isBlank(resolvedInterface.getName())) {
                        constraintViolations.add(new MessageData("VAL.emptyInterfaceNameNotAllowed",
                                INTERFACE_LOCATION,resolvedInterface,new String[] {resolvedInterface.getHardwareName()}));
                    }
                    // Either the management-interface flag or the management-only flag excludes
                    // the interface.
                    if (resolvedInterface.isManagementInterface() || (resolvedInterface.isManagementOnly())) {
                        constraintViolations.add(new MessageData("VAL.invalidManagementInterface",
                                INTERFACE_LOCATION,resolvedInterface,new String[] {resolvedInterface.getName()}));
                    }
                    switch (resolvedInterface.getMode()) {
                        // PASSIVE falls through to BRIDGEGROUPMEMBER, so both modes add the same
                        // message; every other mode reaches default and is accepted.
                        case PASSIVE:
                        case BRIDGEGROUPMEMBER:
                            constraintViolations.add(new MessageData("VAL.invalidInterfaceMode",
                                    INTERFACE_LOCATION,resolvedInterface,new String[] {resolvedInterface.getName()}));
                        default:
                            break;
                    }
                });
    }

    /**
     * Does extra validation to validate if interface exists in VPN or VTI or EtherChannel or Management access.
     * @param entity
     * @param constraintViolations
     * @param context
     */
    private void validateInterfaceUsedInOtherConfig(ECMPZone entity, List<MessageData> constraintViolations, ValidationContext context) {
        // The checks below run only when the zone has interfaces, and all of them run even after
        // earlier failures, so every conflict of every interface is reported together.
        if (entity.getInterfaces().size() > 0) {
            validateInterfaceBelongsToOneECMPZone(entity, constraintViolations, context);
            validateInterfaceIsInEtherChannel(entity, constraintViolations, context);
            validateInterfaceFromRaVPNCannotBeUsed(entity, constraintViolations, context);
            validateIfInterfaceIsUsedInS2SVPN(entity, constraintViolations, context);
            validateIfInterfaceUsedInVTI(entity, constraintViolations, context);
            validateIfInterfaceIsManagementAccess(entity, constraintViolations, context);
        }
    }

    /**
     * Builds the management-access UUID list once, then tests each resolved interface of the zone
     * against it.
     */
    private void validateIfInterfaceIsManagementAccess(ECMPZone entity, List<MessageData> constraintViolations, ValidationContext context) {
        final List<String> interfacesInManagementAccess = getInterfaceUsedInManagementAccess(context);
        getResolvedInterfaceBaseList(entity.getInterfaces(),context).forEach(interfaceBase -> {
            if (interfacesInManagementAccess.contains(interfaceBase.getUuid())) {
                constraintViolations.add(new MessageData("VAL.cannotAddManagementAccessInterface", INTERFACE_LOCATION, interfaceBase, new String[]{interfaceBase.getName()}));
            }
        });
    }

    private List<String> getInterfaceUsedInManagementAccess(ValidationContext context) {
        Collection<DataInterfaceManagementAccess> managementAccessInterfaces = context.getAll(DataInterfaceManagementAccess.class, context.getParam());
        List<String> interfacesInManagementAccess = new ArrayList<>();
        if (managementAccessInterfaces != null) {
            for (DataInterfaceManagementAccess interfaceManagementAccess : managementAccessInterfaces) {
                // Each management-access entry's interface reference is resolved and unresolved
                // ones are skipped; a null collection yields an empty list.
                AddressableNetworkInterface resolvedInterfaceManagementAccess = resolveReferencedEntity(AddressableNetworkInterface.class, interfaceManagementAccess.getNetworkInterface(), context);
                if (resolvedInterfaceManagementAccess != null) {
                    interfacesInManagementAccess.add(resolvedInterfaceManagementAccess.getUuid());
                }
            }
        }
        return interfacesInManagementAccess;
    }

    /**
     * Same pattern for virtual tunnel interfaces: an interface that serves as a tunnel source is
     * rejected.
     */
    private void validateIfInterfaceUsedInVTI(ECMPZone entity, List<MessageData> constraintViolations, ValidationContext context) {
        final List<String> interfacesInsideVTI = getInterfaceUsedInVTI(context);
        getResolvedInterfaceBaseList(entity.getInterfaces(),context).forEach(interfaceBase -> {
            if (interfacesInsideVTI.contains(interfaceBase.getUuid())) {
                constraintViolations.add(new MessageData("VAL.cannotAddSourceTunnelInterfaces", INTERFACE_LOCATION, interfaceBase, new String[]{interfaceBase.getName()}));
            }
        });
    }

    private List<String> getInterfaceUsedInVTI(ValidationContext context) {
        Collection<VirtualTunnelInterface> virtualTunnelInterfaces = context.getAll(VirtualTunnelInterface.class, context.getParam());
        List<String> sourceTunnelInterfaces = new ArrayList<>();
        if (virtualTunnelInterfaces != null) {
            for (VirtualTunnelInterface virtualTunnelInterface : virtualTunnelInterfaces) {
                // Only the tunnel source interface is collected, by UUID; tunnels whose source
                // does not resolve are skipped.
                InterfaceBase resolvedTunnelSourceInterface = resolveReferencedEntity(InterfaceBase.class, virtualTunnelInterface.getTunnelSourceInterface(), context);
                if (resolvedTunnelSourceInterface != null) {
                    sourceTunnelInterfaces.add(resolvedTunnelSourceInterface.getUuid());
                }
            }
        }
        return sourceTunnelInterfaces;
    }

    /**
     * Unlike the other checks, the site-to-site outside interface list is rebuilt inside
     * isInterfaceUsedInS2SVPN for each zone interface.
     */
    private void validateIfInterfaceIsUsedInS2SVPN(ECMPZone entity, List<MessageData> constraintViolations, ValidationContext context) {
        getResolvedInterfaceBaseList(entity.getInterfaces(), context).forEach(interfaceBase -> {
            if (isInterfaceUsedInS2SVPN(interfaceBase, context)) {
                constraintViolations.add(new MessageData("VAL.cannotAddS2SVpnInterfaces", INTERFACE_LOCATION, interfaceBase, new String[]{interfaceBase.getName()}));
            }
        });
    }

    /**
     * Linear scan matching by UUID that returns true on the first matching outside interface.
     */
    private boolean isInterfaceUsedInS2SVPN(InterfaceBase interfaceBase, ValidationContext context) {
        final Collection<InterfaceBase> referencingEntities =  getS2SOutsideInterfaces(context);
        for (InterfaceBase s2sOutsideInterface : referencingEntities ) {
            if (s2sOutsideInterface.getUuid().equals(interfaceBase.getUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the resolved outside interfaces of every site-to-site connection profile without
     * removing duplicates; a null profile collection gives an empty list.
     */
    private  Collection<InterfaceBase> getS2SOutsideInterfaces(ValidationContext context) {
        final Collection<InterfaceBase> outsideInterfaces = new ArrayList<>();
        Collection<SToSConnectionProfile> connectionProfiles = context.getAll(SToSConnectionProfile.class, context.getParam());
        if (connectionProfiles != null) {
            for (SToSConnectionProfile profile : connectionProfiles) {
                profile.getOutsideInterfaces().forEach(interfaceBase -> outsideInterfaces.add(resolveReferencedEntity(InterfaceBase.class, interfaceBase, context)));
            }
        }
        return outsideInterfaces;
    }

    /**
     * Interfaces used by remote-access VPN are rejected; their UUID list is built once before the
     * scan.
     */
    private void validateInterfaceFromRaVPNCannotBeUsed(ECMPZone entity, List<MessageData> constraintViolations, ValidationContext context) {
        final List<String> interfacesUsedInRaVPN = getInterfacesUsedInRaVPN(context);
        getResolvedInterfaceBaseList(entity.getInterfaces(),context).forEach(interfaceBase -> {
            if (interfacesUsedInRaVPN.contains(interfaceBase.getUuid())) {
                constraintViolations.add(new MessageData("VAL.cannotAddRaVPNInterface", INTERFACE_LOCATION, interfaceBase, new String[]{interfaceBase.getName()}));
            }
        });
    }

    private void validateInterfaceIsInEtherChannel(ECMPZone entity, List<MessageData> constraintViolations, ValidationContext context) {
        getResolvedInterfaceBaseList(entity.getInterfaces(), context).forEach(interfaceBase -> {
            // Only physical interfaces are checked for EtherChannel membership, so other interface
            // types skip the ValidationUtils lookup.
            if (interfaceBase instanceof PhysicalInterface) {
                if (ValidationUtils.isInterfaceInEtherChannel((PhysicalInterface) interfaceBase, context)) {
                    constraintViolations.add(new MessageData("VAL.cannotBeEtherChannelMemberInterfaces", INTERFACE_LOCATION, interfaceBase, new String[]{interfaceBase.getName()}));
                }
            }
        });
    }

    private void validateInterfaceBelongsToOneECMPZone(ECMPZone entity, List<MessageData> constraintViolations, ValidationContext context) {
        // Compares the request's interface references by UUID, unresolved, against the interfaces
        // of every other zone read from the repository.
        final List<InterfaceBase> selectedInterfaces = new ArrayList<>(entity.getInterfaces());
        final Collection<ECMPZone> ecmpZones = configurationEntityRepository.getAll(ECMPZone.class, context.getParam()).getEntities();

        for (ECMPZone ecmpZone : ecmpZones) {
            // The zone itself is skipped by UUID, so an update does not conflict with its own
            // stored interfaces; zones with a null interface set are skipped too.
            if(!ecmpZone.getUuid().equals(entity.getUuid()) && null != ecmpZone.getInterfaces()) {
                for(InterfaceBase zoneInterface : selectedInterfaces) {
                    for(InterfaceBase ecmpZoneInterface : ecmpZone.getInterfaces()) {
                        // Interfaces without a UUID cannot match; each shared interface adds its
                        // own message, so two interfaces shared with zone Z give two messages
                        // naming Z.
                        if(null != zoneInterface.getUuid() && zoneInterface.getUuid().equals(ecmpZoneInterface.getUuid())) {

                            final MessageData violationData = new MessageData(
                                    "VAL.duplicateECMPZone", INTERFACE_LOCATION, entity, new String[]{ecmpZone.getName()});
                            constraintViolations.add(violationData);
                        }
                    }
                }
            }
        }
    }

    private void validateDuplicateName(List<MessageData> constraintViolations, ECMPZone ecmpZone, ValidationContext context) {
        // Delegates to CommonRules with the zone's name and UUID and appends every message it
        // returns.
        constraintViolations.addAll(commonRules.checkForDuplicateName(ECMPZone.class, ecmpZone.getName(), ecmpZone.getUuid(), context));
    }

    /**
     * Gathers outside interface UUIDs from two sources, AnyConnect profiles and the gateway
     * settings of RaVpn entries; null collections contribute nothing.
     */
    private List<String> getInterfacesUsedInRaVPN(ValidationContext context) {
        List<String> vpnInterfaces = new ArrayList<>();

        Collection<AnyConnectProfile> anyConnectProfiles = context.getAll(AnyConnectProfile.class, context.getParam());
        if(anyConnectProfiles != null) {
            for(AnyConnectProfile profile : anyConnectProfiles) {
                // The profile's outside interface reference is resolved, and only references that
                // resolve are added.
                AddressableNetworkInterface resolvedOutsideInterface = resolveReferencedEntity(AddressableNetworkInterface.class, profile.getOutsideInterface(), context);
                if (resolvedOutsideInterface != null) {
                    vpnInterfaces.add(resolveReferencedEntity(AddressableNetworkInterface.class, profile.getOutsideInterface(), context).getUuid());
                }
            }
        }

        Collection<RaVpn> raVpns = context.getAll(RaVpn.class, context.getParam());
        if(raVpns != null) {
            for(RaVpn raVpn : raVpns) {
                VpnGatewaySettings vpnGatewaySettings = raVpn.getVpnGatewaySettings();
                // RaVpn entries without gateway settings, or without an outside interface in them,
                // are skipped.
                if(vpnGatewaySettings != null && vpnGatewaySettings.getOutsideInterface() != null) {
                    vpnInterfaces.add(resolveReferencedEntity(InterfaceBase.class, vpnGatewaySettings.getOutsideInterface(), context).getUuid());
                }
            }
        }

        return vpnInterfaces;
    }

    /**
     * This retrieves the interfaces based on the reference key and inserts them in the return list.
     *
     * @param listSelectedOfInterfaces
     * @return list of interfaces
     */
    private SortedSet<InterfaceBase> getResolvedInterfaceBaseList(SortedSet<InterfaceBase> listSelectedOfInterfaces,
                                                                  ValidationContext context) {
        // Resolves each selected reference to its full InterfaceBase entity so names, modes and
        // flags are available; the TreeSet orders the results by InterfaceBase's natural ordering.
        final SortedSet<InterfaceBase> listOfResolvedInterfaces = new TreeSet<>();
        for (InterfaceBase selectedIntfBase : listSelectedOfInterfaces) {
            listOfResolvedInterfaces.add(resolveReferencedEntity(InterfaceBase.class, selectedIntfBase, context));
        }
        return listOfResolvedInterfaces;
    }


}

/*
 * Validates static route entries with awareness of ECMP zones; most checks are passed straight to
 * a delegate validator, while the conflict check between routes is done here. That check resolves
 * the new route's networks, interface, gateway and metric, then walks the other entries of the
 * same static route container and stops at the first one that conflicts. Routes to the same
 * networks with the same metric but different gateways count as ECMP routes. They are accepted
 * when they share an interface, or when both interfaces sit in one ECMP zone of the route's VRF,
 * up to a fixed total. validateConflictStaticRoutes appends its messages to the caller's list and
 * returns true when it added none.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ECMPZoneStaticRouteEntryValidationProfile extends AbstractStaticRouteEntryValidationProfile {

   private static final Logger LOGGER = LoggerFactory.getLogger(ECMPZoneStaticRouteEntryValidationProfile.class);
   private static final String GATEWAY_LOCATION = "gateway";
   private static final String METRIC_LOCATION = "metricValue";
   /**
    * Counts the route being validated as well as its existing ECMP peers.
    */
   private static final int MAX_ECMP_STATIC_ROUTE_COUNT = 8;


   /**
    * Receives every validation except the conflict check, which this class implements itself.
    */
   private StaticRouteEntryValidate delegator;

   @Autowired
   public ECMPZoneStaticRouteEntryValidationProfile(CommonRules commonRules, BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator,
      ContainerEntityRepository containerEntityRepository, ConfigurationEntityRepository configurationEntityRepository) {
      // Builds a DefaultStaticRouteEntryValidationProfile from the same collaborators that Spring
      // injects here.
      this.delegator = new DefaultStaticRouteEntryValidationProfile(commonRules, bridgeGroupInterfaceValidator, containerEntityRepository, configurationEntityRepository);
   }

   /**
    * Lets a caller supply any StaticRouteEntryValidate as the delegate instead of the default
    * profile.
    */
   public ECMPZoneStaticRouteEntryValidationProfile(StaticRouteEntryValidate staticRouteEntryValidate) {
      this.delegator = staticRouteEntryValidate;
   }

   /**
    * Passed through unchanged to the delegate, as are the other delegating checks below.
    */
   public boolean validateNameField(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
      return delegator.validateNameField(constraintViolations, entity, context);
   }

   public boolean validateNetworksField(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
      return delegator.validateNetworksField(constraintViolations, entity, context);
   }

   public boolean validateSubNetworkConflict(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
      return delegator.validateSubNetworkConflict(constraintViolations, entity, context);
   }

   public boolean validateComponents(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
      return delegator.validateComponents(constraintViolations, entity, context);
   }

   public boolean validateDuplicateNetworks(List<MessageData> constraintViolations, StaticRouteEntry entity, ConfigEntity objectBeingValidated, ValidationContext context) {
      return delegator.validateDuplicateNetworks(constraintViolations, entity, objectBeingValidated, context);
   }

   public boolean validateInterfaceMode(List<MessageData> constraintViolations, StaticRouteEntry entity, ConfigEntity objectBeingValidated, ValidationContext context) {
      return delegator.validateInterfaceMode(constraintViolations, entity, objectBeingValidated, context);
   }

   public boolean validateOptionalGateway(List<MessageData> constraintViolations, StaticRouteEntry entity, ConfigEntity objectBeingValidated, ValidationContext context) {
      return delegator.validateOptionalGateway(constraintViolations, entity, objectBeingValidated, context);
   }

   /**
    * Validates that static route objects do not have the same gateway/metric/interface. Checks the same on create or update
    * instance of static route object
    */
   public boolean validateConflictStaticRoutes(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate, ValidationContext context) {
      // Shared across all entries checked below: it stays 0 until the first ECMP peer is found,
      // then jumps to 2 to count both that peer and the route being validated.
      MutableInt ecmpStaticRoutesCount = new MutableInt(0);
      // Each referenced network is resolved through the context and reduced to its value once
      // here, so the per-entry comparisons below reuse this list.
      List<String> networkValues = staticRouteEntryToValidate.getNetworks().stream()
         .map(networkObject -> resolveReferencedEntity(NetworkObject.class, networkObject, context))
         .map(this::getNetworkValue)
         .collect(Collectors.toList());
      AddressableNetworkInterface networkInterface = resolveReferencedEntity(AddressableNetworkInterface.class, staticRouteEntryToValidate.getIface(), context);
      NetworkObject gateway = resolveReferencedEntity(NetworkObject.class, staticRouteEntryToValidate.getGateway(), context);
      // Parsed once here and reused for every comparison below.
      Integer metric = staticRouteEntryToValidate.parseMetricValue();
      List<MessageData> addConstraintViolations = new ArrayList<>();

      ContextParam contextParam = context.getParam();
      // Only entries of the container holding the route being validated are compared, so routes in
      // other containers never conflict with it.
      String parentContainerUuid = getParentStaticRouteContainerUuid(staticRouteEntryToValidate, context);
      StaticRouteEntryContainer staticRouteEntryContainer = containerEntityRepository.getObjectByUuid(StaticRouteEntryContainer.class, parentContainerUuid, contextParam);
      // A null result from the repository is treated as an empty container, in which case the
      // check passes with no violations.
      Collection<? extends ConfigEntity> staticRouteEntriesFromRepository = Optional.ofNullable(
         containerEntityRepository.getContainedObjects(staticRouteEntryContainer, -1L, -1L, contextParam)
      ).orElse(Collections.emptyList());


      // anyMatch stops at the first entry for which checkHasConflictFields returns true, so at
      // most one violation is added per call; entries that return false may still advance the ECMP
      // counter.
      staticRouteEntriesFromRepository.stream()
         // skip entries without uuid and the entry being validated itself
         .filter(staticRouteEntry -> Objects.nonNull(staticRouteEntry.getUuid()) && !staticRouteEntry.getUuid().equals(staticRouteEntryToValidate.getUuid()))
         .map(staticRouteEntry -> context.getObjectByUuid(StaticRouteEntry.class, staticRouteEntry.getUuid(), contextParam))
         .anyMatch(staticRouteEntry -> checkHasConflictFields(addConstraintViolations, staticRouteEntry, networkValues, networkInterface, gateway, metric, ecmpStaticRoutesCount, context));

      // Violations are gathered in a separate list so the return value reflects only this check,
      // not messages already in the caller's list.
      constraintViolations.addAll(addConstraintViolations);
      return addConstraintViolations.isEmpty();
   }

   /**
    * Compares one existing entry with the new route's resolved fields, adds at most one message,
    * and returns true only when it added one; the cases are that either route lacks a gateway,
    * that both share the gateway, or that the gateways differ.
    */
   private boolean checkHasConflictFields(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntry,
                                          List<String> networkValues, AddressableNetworkInterface networkInterface,
                                          NetworkObject gateway, Integer metric, MutableInt ecmpStaticRoutesCount, ValidationContext context) {

      // When either side has no gateway, routes clash on the same networks with the same metric,
      // or on the same interface with the same networks.
      if(Objects.isNull(staticRouteEntry.getGateway()) || Objects.isNull(gateway)) {
         if (hasSameNetworks(staticRouteEntry, networkValues, context) && hasSameMetric(staticRouteEntry, metric)) {
            constraintViolations.add(new MessageData("VAL.staticRouteDupMetricForSameNetworks", ""));
            return true;
         }

         if (hasSameInterface(staticRouteEntry, networkInterface, context) && hasSameNetworks(staticRouteEntry, networkValues, context)) {
            constraintViolations.add(new MessageData("VAL.staticRouteDupIdentifier", ""));
            return true;
         }
      }
      else if (hasSameGateway(staticRouteEntry, gateway, context)) {
         // One gateway reached through two different interfaces is rejected, except during
         // upgrade, import or export, where it is only logged and this entry is skipped so the
         // scan goes on to the next one.
         if (!hasSameInterface(staticRouteEntry, networkInterface, context)) {
            if(context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
               LOGGER.warn("detected the same gateway being used for routes on multiple interfaces.. skipping to allow upgrade process to continue");
               return false;
            }
            constraintViolations.add(new MessageData("VAL.staticRouteDupGatewayForDiffInterfaces", GATEWAY_LOCATION, staticRouteEntry));
            return true;
         } else if (hasSameNetworks(staticRouteEntry, networkValues, context)) {
            constraintViolations.add(new MessageData("VAL.staticRouteDupIdentifier", ""));
            return true;
         }
      } else if (hasSameNetworks(staticRouteEntry, networkValues, context) && hasSameMetric(staticRouteEntry, metric)) {
         // The limit is tested before this entry is counted: after seven peers the counter is 8,
         // so the eighth peer, a ninth route in all, is rejected here.
         if (ecmpStaticRoutesCount.getValue() >= MAX_ECMP_STATIC_ROUTE_COUNT) {
            LOGGER.error("You cannot have more than 8 ECMP routes");
            constraintViolations.add(new MessageData("VAL.maxECMPStaticRouteLimitReached", METRIC_LOCATION, staticRouteEntry));
            return true;
         } else if (hasSameInterface(staticRouteEntry, networkInterface, context)) {
            // Same interface is accepted as an ECMP peer and counted; 0 becomes 2 because the
            // first peer also accounts for the route being validated.
            ecmpStaticRoutesCount.setValue((ecmpStaticRoutesCount.getValue() == 0) ? 2 : ecmpStaticRoutesCount.getValue() + 1);
         } else if (!checkIfInterfacesIsInSameECMPZone(staticRouteEntry, networkInterface, context)) {
            // Different interfaces are accepted only when both belong to one ECMP zone of the VRF.
            LOGGER.error("Interfaces should be added to same ECMP Zone to allow the ECMP routes");
            constraintViolations.add(new MessageData("VAL.ECMPStaticRouteNotInECMPZone", METRIC_LOCATION, staticRouteEntry));
            return true;
         } else {
            // Different interfaces in the same zone are counted the same way as a shared
            // interface.
            ecmpStaticRoutesCount.setValue((ecmpStaticRoutesCount.getValue() == 0) ? 2 : ecmpStaticRoutesCount.getValue() + 1);
         }
      }

      return false;
   }

   /**
    * Finds the ECMP zone that belongs to the existing entry's VRF and contains that entry's
    * interface, then reports whether the new route's interface is in it too. Returns false when
    * there are no zones or none matches; only the first matching zone is examined.
    */
   private boolean checkIfInterfacesIsInSameECMPZone(StaticRouteEntry staticRouteEntry, AddressableNetworkInterface networkInterface, ValidationContext context) {
      String parentStaticRouteContainerUuid = getParentStaticRouteContainerUuid(staticRouteEntry, context);
      // The VRF is found from the existing entry's container, so the zone must belong to that
      // entry's VRF.
      VirtualRouter staticRouteParentVirtualRouter = getVirtualRouterbyStaticRouteContainerUuid(parentStaticRouteContainerUuid, context);
      ContextParam contextParam = context.getParam();
      EntityList<ECMPZone> ecmpZones = this.configurationEntityRepository.getAll(ECMPZone.class, contextParam);
      boolean isECMPFIWZone;
      if(ecmpZones.getCount() > 0L) {
         Optional<ECMPZone> ecmpZone = ecmpZones.getEntities().stream().filter((i) -> {
            return i.getVrfId().equals(staticRouteParentVirtualRouter.getUuid());
         }).filter((zone) -> {
            return zone.getInterfaces().stream().anyMatch((entry) -> {
               return entry.getUuid().equals(staticRouteEntry.getIface().getUuid());
            });
         }).findFirst();
         if(ecmpZone.isPresent()) {
            List<String> zoneInterfaces = ecmpZone.get().getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.toList());

            // Both interfaces are checked against the zone's uuid list; the existing entry's
            // interface was already matched by the filter above.
            isECMPFIWZone = zoneInterfaces.stream().anyMatch((uuid) -> {
               return uuid.equals(networkInterface.getUuid());
            }) && zoneInterfaces.stream().anyMatch((uuid) -> {
               return uuid.equals(staticRouteEntry.getIface().getUuid());
            });
         } else {
            LOGGER.info("Interface selected for static route is not present in ECMP Zone");
            isECMPFIWZone = false;
         }

         return isECMPFIWZone;
      } else {
         return false;
      }
   }

   /**
    * Returns the virtual router whose static route container has the given uuid, or a fixed global
    * router when none matches.
    */
   private VirtualRouter getVirtualRouterbyStaticRouteContainerUuid(String staticRouteContainerUuid, ValidationContext context) {
      ContextParam contextParam = context.getParam();
      // The ignore-delete flag is saved, forced to false for the lookup, and restored right after,
      // so the caller's shared param ends up as it was.
      boolean ignoreDeleteStatus = context.getParam().ignoreDelete();
      context.getParam().setIgnoreDelete(false);
      Collection<VirtualRouter> virtualRouters = context.getAll(VirtualRouter.class, contextParam);
      context.getParam().setIgnoreDelete(ignoreDeleteStatus);
      if (Objects.nonNull(virtualRouters)) {
         for(VirtualRouter virtualRouter : virtualRouters) {
            // A router read through the context may lack its container uuid, so it is copied from
            // the stored router onto the context's object before comparing.
            if (virtualRouter.getStaticRouteContainerUuid() == null) {
               VirtualRouter virtualRouterFromDB = context.getObjectByUuidFromDb(VirtualRouter.class, virtualRouter.getUuid(), contextParam);
               virtualRouter.setStaticRouteContainerUuid(virtualRouterFromDB.getStaticRouteContainerUuid());
            }
            if (Objects.equals(virtualRouter.getStaticRouteContainerUuid(), staticRouteContainerUuid)) {
               return virtualRouter;
            }
         }
      }

      // fall back to the global virtual router
      VirtualRouter globalVRF = context.getObjectByUuid(VirtualRouter.class, "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", contextParam);
      // Also reached when getAll returns null.
      return globalVRF;
   }

   public boolean validateIfInterfaceIsMemberOfBVI(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
      return delegator.validateIfInterfaceIsMemberOfBVI(constraintViolations, entity, context);
   }

   /**
    * Delegated unchanged, like every check here other than the conflict check.
    */
   public boolean validateSLAMonitor(List<MessageData> constraintViolations, StaticRouteEntry entity, ValidationContext context) {
      return delegator.validateSLAMonitor(constraintViolations, entity,context);
   }


}

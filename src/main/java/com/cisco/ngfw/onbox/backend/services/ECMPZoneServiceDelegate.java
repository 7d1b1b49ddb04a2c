/*
 * Fills in the VRF id of ECMP zones around generic entity service operations, each of which ends
 * by running the supplied callable. On create and list, a zone without a VRF id gets the parent
 * VRF id taken from the service parameters. On update, the stored zone's VRF id always replaces
 * the incoming one. Listing also scopes the query to the VRF by adding it to the filter criteria
 * only while the call runs.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ECMPZone;

import java.util.Collection;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * ECMPZoneService delegate class.
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ECMPZoneServiceDelegate implements EntityServiceDelegate<ECMPZone> {

   /**
    * Used only by update, to read the stored copy of the zone.
    */
   private ConfigurationEntityRepository configurationEntityRepository;

   @Autowired
   public ECMPZoneServiceDelegate(ConfigurationEntityRepository configurationEntityRepository){
      this.configurationEntityRepository = configurationEntityRepository;
   }

   @Override
   public ECMPZone create(@NotNull Class<ECMPZone> entityClass, @NotNull ECMPZone entity, @NotNull ServiceParam serviceParam, NgfwCallable<ECMPZone> entityService) throws NGFWApplicationException {
      //if VrfId is already set in the model, keep it; otherwise take it from the parent VRF in the params
      if(Objects.isNull(entity.getVrfId())) {
         // The id is set on the entity before entityService.call() so the wrapped operation sees
         // it.
         String vrfId = VrfFilterUtils.getParentVrfIdFromParam(serviceParam);
         entity.setVrfId(vrfId);
      }
      return entityService.call();
   }

   public EntityList<ECMPZone> getAll(@NotNull Class<ECMPZone> entityClass, Collection<String> sortBy, Long skip,
                                                   Long limit, @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<ECMPZone>> entityService) throws NGFWApplicationException {
      // The VRF filter is added right before the call and removed right after it, so the shared
      // serviceParam is otherwise left as it came in.
      VrfFilterUtils.addVrfToFilterCriteria(serviceParam);
      EntityList<ECMPZone> result = entityService.call();
      VrfFilterUtils.removeVRFFromFilterCriteria(serviceParam);
      //if VrfId is already set in the model, keep it; otherwise take it from the parent VRF in the params
      result.getEntities().forEach(e -> {
         // Listed zones that lack a VRF id get the same parent VRF id that was used for the
         // filter.
         if(Objects.isNull(e.getVrfId())) {
            String vrfId = VrfFilterUtils.getParentVrfIdFromParam(serviceParam);
            e.setVrfId(vrfId);
         }
      });
      return result;
   }

   @Override
   public ECMPZone update(@NotNull Class<ECMPZone> entityClass, @NotNull ECMPZone entity, @NotNull ServiceParam serviceParam, NgfwCallable<ECMPZone> entityService) throws NGFWApplicationException {
      ECMPZone entityFromDB = configurationEntityRepository.getObjectByUuid(ECMPZone.class, entity.getUuid(), serviceParam);
      String vrfId = entityFromDB.getVrfId() ;
      // Any VRF id sent with the update is overwritten with the stored one, so an update never
      // changes which VRF the zone belongs to.
      entity.setVrfId(vrfId);
      return entityService.call();
   }

}

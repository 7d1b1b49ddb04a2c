/*
 * Sets the VRF id on OSPF entities before handing each operation to the supplied callable, which
 * performs the real work. Create fills a missing VRF id from the request parameters, update
 * replaces it with the stored entity's value, and listing adds a VRF filter only while the
 * callable runs.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.Collection;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The OSPFServiceDelegate validates whether VrfId is present in the Model. If not present,
 * infers vrfId from the parent uri if present and sets it in the model.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OSPFServiceDelegate implements EntityServiceDelegate<OSPF> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public OSPF create(
            @NotNull Class<OSPF> entityClass, @NotNull OSPF entity, @NotNull ServiceParam serviceParam,
            NgfwCallable<OSPF> entityService)
            throws NGFWApplicationException {
        // An explicit VRF id on the new entity is kept; only a null one is replaced.
        if (Objects.isNull(entity.getVrfId())) {
            // The service parameters must actually be a RepositoryParam, or this cast fails.
            String vrfId = VrfFilterUtils.getParentVrfIdFromParam((RepositoryParam) serviceParam);
            entity.setVrfId(vrfId);
        }
        // The callable acts on the same entity instance, so the VRF id must be set before this
        // call.
        return entityService.call();
    }


    public EntityList<OSPF> getAll(
            @NotNull Class<OSPF> entityClass,
            Collection<String> sortBy,
            Long skip,
            Long limit,
            @NotNull ServiceParam serviceParam,
            NgfwCallable<EntityList<OSPF>> entityService)
            throws NGFWApplicationException {
        // The filter is added to the caller's parameters themselves, so it is removed again once
        // the callable returns.
        VrfFilterUtils.addVrfToFilterCriteria((RepositoryParam) serviceParam);
        EntityList<OSPF> result = entityService.call();
        VrfFilterUtils.removeVRFFromFilterCriteria((RepositoryParam) serviceParam);
        return result;
    }

    @Override
    public OSPF update(
            @NotNull Class<OSPF> entityClass, @NotNull OSPF entity, @NotNull ServiceParam serviceParam,
            NgfwCallable<OSPF> entityService)
            throws NGFWApplicationException {
        // The stored VRF id overrides whatever the request sent, so an update cannot move an OSPF
        // entity to another VRF.
        OSPF entityFromDB = configurationEntityRepository.getObjectByUuid(OSPF.class, entity.getUuid(),
                (RepositoryParam) serviceParam);
        String vrfId = entityFromDB.getVrfId();
        entity.setVrfId(vrfId);
        return entityService.call();
    }
}

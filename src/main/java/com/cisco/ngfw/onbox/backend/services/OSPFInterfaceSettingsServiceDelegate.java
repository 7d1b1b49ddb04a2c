/*
 * Sets the VRF of OSPF interface settings entities around the create, list and update calls passed
 * in as callables. Create fills a missing vrfId from the request's parent VRF. Listing adds that
 * parent VRF to the filter criteria on serviceParam just for the call and removes it after. Update
 * replaces the incoming vrfId with the one already stored for the same uuid, then saves.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;

import java.util.Collection;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OSPFInterfaceSettingsServiceDelegate implements EntityServiceDelegate<OSPFInterfaceSettings> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public OSPFInterfaceSettings create(@NotNull Class<OSPFInterfaceSettings> entityClass, @NotNull
            OSPFInterfaceSettings entity, @NotNull ServiceParam serviceParam, NgfwCallable<OSPFInterfaceSettings>
            entityService) throws NGFWApplicationException {

        // Only a null vrfId is replaced with the parent VRF from the request; an explicit one is
        // kept.
        if (Objects.isNull(entity.getVrfId())) {
            // default to the parent VRF of the request
            String vrfId = VrfFilterUtils.getParentVrfIdFromParam((RepositoryParam) serviceParam);
            entity.setVrfId(vrfId);
        }

        return entityService.call();
    }

    public EntityList<OSPFInterfaceSettings> getAll(@NotNull Class<OSPFInterfaceSettings> entityClass, Collection<String>
            sortBy, Long skip, Long limit, @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<OSPFInterfaceSettings>>
            entityService) throws NGFWApplicationException {

        // Scopes the listing by adding the parent VRF to serviceParam's filter criteria. It is
        // removed only after a successful call, so the param is returned to its earlier state.
        VrfFilterUtils.addVrfToFilterCriteria((RepositoryParam) serviceParam);
        EntityList<OSPFInterfaceSettings> result = entityService.call();
        VrfFilterUtils.removeVRFFromFilterCriteria((RepositoryParam) serviceParam);
        return result;
    }

    @Override
    public OSPFInterfaceSettings update(@NotNull Class<OSPFInterfaceSettings> entityClass, @NotNull
            OSPFInterfaceSettings entity, @NotNull ServiceParam serviceParam, NgfwCallable<OSPFInterfaceSettings>
            entityService) throws NGFWApplicationException {

        // The stored entity's vrfId overwrites the request's, so updates keep the VRF chosen at
        // creation and cannot move the settings to another VRF.
        final OSPFInterfaceSettings entityFromDB = configurationEntityRepository.getObjectByUuid(
                OSPFInterfaceSettings.class, entity.getUuid(), (RepositoryParam) serviceParam);
        final String vrfId = entityFromDB.getVrfId();
        entity.setVrfId(vrfId);

        // The save runs only after the vrfId has been replaced.
        return entityService.call();
    }
}

/*
 * Sets the VRF of EIGRP process entities around the create, list and update calls passed in as
 * callables. Create fills a missing vrfId from the request's parent VRF. Listing adds that parent
 * VRF to the filter criteria on serviceParam for the call and removes it afterwards. Update copies
 * the stored entity's vrfId over the incoming one before saving.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;

import java.util.Collection;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EIGRPServiceDelegate implements EntityServiceDelegate<EIGRP> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public EIGRP create(@NotNull Class<EIGRP> entityClass, @NotNull EIGRP entity, @NotNull ServiceParam serviceParam,
        NgfwCallable<EIGRP> entityService) throws NGFWApplicationException {

        // A vrfId given in the request is kept; only a null one is replaced.
        if (Objects.isNull(entity.getVrfId())) {
            // default to the parent VRF of the request
            String vrfId = VrfFilterUtils.getParentVrfIdFromParam((RepositoryParam) serviceParam);
            entity.setVrfId(vrfId);
        }

        return entityService.call();
    }

    /**
     * The VRF criterion is added to serviceParam's filter criteria only around entityService.call.
     * It is taken out again before returning, though not if the call throws.
     */
    public EntityList<EIGRP> getAll(@NotNull Class<EIGRP> entityClass, Collection<String> sortBy, Long skip, Long limit,
        @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<EIGRP>> entityService)
        throws NGFWApplicationException {

        // add parent vrf uuid to filter criteria list
        VrfFilterUtils.addVrfToFilterCriteria((RepositoryParam) serviceParam);
        EntityList<EIGRP> result = entityService.call();

        // remove parent vrf uuid from filter criteria list
        VrfFilterUtils.removeVRFFromFilterCriteria((RepositoryParam) serviceParam);
        return result;
    }

    @Override
    public EIGRP update(@NotNull Class<EIGRP> entityClass, @NotNull EIGRP entity, @NotNull ServiceParam serviceParam,
        NgfwCallable<EIGRP> entityService) throws NGFWApplicationException {

        // The stored entity is read by uuid so its vrfId overrides whatever the request sent,
        // which keeps a process in the VRF chosen at creation.
        final EIGRP entityFromDB = configurationEntityRepository.getObjectByUuid(
            EIGRP.class, entity.getUuid(), (RepositoryParam) serviceParam);
        final String vrfId = entityFromDB.getVrfId();
        entity.setVrfId(vrfId);

        // The save runs only after the vrfId has been replaced.
        return entityService.call();
    }
}

/*
 * Resets PostUpgradeFlags on every bootstrap. It fetches all existing records, deletes each by
 * UUID and then creates one new default instance, so a run that completes leaves a single fresh
 * record. The deltaBootstrap flag is not read, and the method itself carries no @Transactional
 * annotation.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.PostUpgradeFlags;

import java.util.Collection;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PostUpgradeFlagsBootstrap extends EntityBootstrap {

    @Autowired private ManagementEntityService service;
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Each call below gets its own new default ServiceParam.
        Collection<PostUpgradeFlags> postUpgradeFlags = service.getAll(PostUpgradeFlags.class, new ServiceParam()).getEntities();
        Iterator<PostUpgradeFlags> upgradeFlagsIterator = postUpgradeFlags.iterator();
        while(upgradeFlagsIterator.hasNext()) {
            PostUpgradeFlags objToDelete = upgradeFlagsIterator.next();
            service.delete(PostUpgradeFlags.class, objToDelete.getUuid(), new ServiceParam());
        }
        // Created only after the loop has deleted the earlier records, so the new default is the
        // only one left.
        PostUpgradeFlags objToCreate = new PostUpgradeFlags();
        service.create(PostUpgradeFlags.class, objToCreate, new ServiceParam());
    }
}

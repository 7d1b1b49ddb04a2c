/*
 * Makes sure the single default remote-access VPN group policy, named "DfltGrpPolicy", exists. The
 * policy is looked up by a fixed UUID and created with that same UUID only when the lookup returns
 * null. Because of this, repeated bootstraps, delta or full, create it at most once. The
 * deltaBootstrap flag is not read.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RaVpnDefaultGroupPolicyBootstrap extends EntityBootstrap {
    @Autowired
    ConfigurationEntityService configurationEntityService;

    private static Logger logger = LoggerFactory.getLogger(RaVpnDefaultGroupPolicyBootstrap.class);

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        createDefaultGroupPolicy();
    }

    private void createDefaultGroupPolicy() throws NGFWApplicationException {
        logger.info("Starting to create group policy");
        // Empty user name and INTERNAL request source, used for both the lookup and the create.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // This constant is both the lookup key and the UUID assigned on create, so the next run
        // finds the record this run created.
        String uuid = "e5600858-d11e-11e8-8c02-a35f8ff4c420";

        // There should be only one group policy ever.
        RaVpnGroupPolicy result = configurationEntityService.getObjectByUuid(RaVpnGroupPolicy.class, uuid, serviceParam);
        // The check looks only at this UUID; a group policy stored under any other UUID does not
        // stop the create.
        if(null != result) {
            logger.info("There is already one group policy, Class will not be instantiated.");
        } else {
            RaVpnGroupPolicy groupPolicy = new RaVpnGroupPolicy();
            groupPolicy.setName("DfltGrpPolicy");
            // Without this explicit UUID the created policy would not match the lookup, and every
            // run would add another default.
            groupPolicy.setUuid(uuid);
            configurationEntityService.create(RaVpnGroupPolicy.class, groupPolicy, serviceParam);

            logger.info("Done creating group policy.");
        }
    }
}

/*
 * Mock variant that creates one new SpecialRealm on each full bootstrap, using the inherited
 * "system-user" service parameter. Delta bootstraps return before creating anything.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SpecialRealm;

import org.springframework.transaction.annotation.Transactional;

public class TrafficIdentityMockData extends TrafficIdentityBootstrap {

    private static final String SPECIAL_IDENTITIES_REALM = "Special Identities Realm";
    
    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("Bootstrapping Users and SID Realm");
        // The early return means repeated delta bootstraps never add realms.
        if (true == deltaBootstrap) {
            return;
        }

        // Unlike the parent, nothing checks for an existing realm first, so each full bootstrap
        // adds another SpecialRealm.
        SpecialRealm sidRealm = new SpecialRealm();
        service.create(SpecialRealm.class, sidRealm, serviceParam);

        logger.info("Done bootstrapping Special Identites Realm");
    }
}

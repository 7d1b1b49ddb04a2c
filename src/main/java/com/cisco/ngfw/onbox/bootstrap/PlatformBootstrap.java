/*
 * Ensures that two NTP entities exist, each found by a fixed uuid and created only when that
 * lookup returns null. Both are filled with the same server list, built from up to three default
 * servers read through SpringProfilesUtil. Because each object is checked before it is created,
 * repeated runs leave existing objects untouched.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public abstract class PlatformBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(PlatformBootstrap.class);

    @Autowired
    ManagementEntityService managementEntityService;

    /**
     * Runs the same on full and delta bootstrap. When called through the Spring proxy, both
     * lookups and both creates share one transaction.
     */
    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        createNTPObjects();
    }

    /**
     * Two independent blocks: the default object is handled first, then the second object, and an
     * existing first object does not stop the second from being created.
     */
    private void createNTPObjects() throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().userName("").fromClientRequest(false);
        // Lookup by fixed uuid; a non-null result means this object was created earlier and is
        // left as it is.
        NTP defaultNTPObject = managementEntityService.getObjectByUuid(NTP.class, "954f490f-7e76-11e5-bfa4-bbacca2d71bc",
                param);
        if (null != defaultNTPObject) {
            logger.info("There is already a NTP Object when bootstrap started.");
        } else {
            logger.info("create default ntp servers - start");
            List<String> serverList = new ArrayList<String>();
            defaultNTPObject = new NTP();
            // Capacity 3 matches the three optional server settings read below.
            serverList = new ArrayList<String>(3); // there are 3 built-in
            // Each server is added only when its setting is non-null, keeping the order primary,
            // secondary, tertiary. Example: with only the primary and tertiary set, the list has
            // two entries. With none set, the object is stored with an empty list.
            if (null != SpringProfilesUtil.getDefaultPrimaryNTPServerFromConfFile()) {
                serverList.add(SpringProfilesUtil.getDefaultPrimaryNTPServerFromConfFile());
            }
            if (null != SpringProfilesUtil.getDefaultSecondaryNTPServerConfFile()) {
                serverList.add(SpringProfilesUtil.getDefaultSecondaryNTPServerConfFile());
            }
            if (null != SpringProfilesUtil.getDefaultTertiaryNTPServerFromConfFile()) {
                serverList.add(SpringProfilesUtil.getDefaultTertiaryNTPServerFromConfFile());
            }
            defaultNTPObject.setNtpServers(serverList);
            defaultNTPObject.setUuid("954f490f-7e76-11e5-bfa4-bbacca2d71bc");
            managementEntityService.create(NTP.class, defaultNTPObject, param);
            logger.debug("create default ntp servers - end");
        }

        // The second object gets the same server list as the first but its own uuid, and is
        // checked separately.
        NTP userNTPObject = managementEntityService.getObjectByUuid(NTP.class, "00000004-0000-0000-0000-000000000002", param);
        if (null != userNTPObject) {
            logger.info("There is already a NTP User Object when bootstrap started.");
        } else {
            logger.info("creating user editable ntp object - start");
            List<String> serverList = new ArrayList<String>();
            userNTPObject = new NTP();
            serverList = new ArrayList<String>(3); // there are 3 built-in
            if (null != SpringProfilesUtil.getDefaultPrimaryNTPServerFromConfFile()) {
                serverList.add(SpringProfilesUtil.getDefaultPrimaryNTPServerFromConfFile());
            }
            if (null != SpringProfilesUtil.getDefaultSecondaryNTPServerConfFile()) {
                serverList.add(SpringProfilesUtil.getDefaultSecondaryNTPServerConfFile());
            }
            if (null != SpringProfilesUtil.getDefaultTertiaryNTPServerFromConfFile()) {
                serverList.add(SpringProfilesUtil.getDefaultTertiaryNTPServerFromConfFile());
            }

            userNTPObject.setUuid("00000004-0000-0000-0000-000000000002");
            userNTPObject.setNtpServers(serverList);
            userNTPObject.setUuid("00000004-0000-0000-0000-000000000002");
            // Created with the same ServiceParam as the lookups: an empty user name, not from a
            // client request.
            managementEntityService.create(NTP.class, userNTPObject, param);
            logger.debug("creating user editable ntp object - end");
        }
    }

}

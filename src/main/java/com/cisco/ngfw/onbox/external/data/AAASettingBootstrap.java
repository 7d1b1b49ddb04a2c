/*
 * Creates the two default AAASetting entities at bootstrap, one for the HTTPS protocol type and
 * one for SSH, each tied to the LocalIdentitySource looked up by a fixed UUID. bootstrapEntities
 * first counts the stored AAASetting objects and returns early when the count equals
 * NUM_OF_AAA_SETTINGS. Otherwise it fetches the identity source and calls createAaaSetting once
 * per protocol. createAaaSetting creates a setting only when no object with its fixed UUID exists
 * yet, so a rerun after a partial failure adds just the missing one.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.models.auth.UseLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AAASettingBootstrap extends EntityBootstrap {

    /**
     * Number of settings this class creates; the early-return check compares the stored count
     * against it, so adding another createAaaSetting call means raising this value too.
     */
    public static final int NUM_OF_AAA_SETTINGS = 2;

    Logger logger = LoggerFactory.getLogger(AAASettingBootstrap.class);

    @Autowired
    ConfigurationEntityService service;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // All service calls here pass an empty user name and are flagged as not coming from a
        // client request.
        ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);
        // Skip if all AAASetting objects are already present. If bootstrap failed in the middle, some may
        // already exist; createAaaSetting only creates the missing ones.
        EntityList<AAASetting> el = service.getAll(AAASetting.class, serviceParam);
        // The check is on the exact count: with one stored setting the method goes on and
        // createAaaSetting skips the existing one, and a null list also falls through to creation.
        if (el != null && el.getCount() == NUM_OF_AAA_SETTINGS) {
            logger.info("All AAASetting objects are already present. Not adding any AAASetting objects during bootstrap.");
            return;
        }

        // default AAASettings associate with the LocalIdentitySource object
        LocalIdentitySource localIdentitySource = service.getObjectByUuid(LocalIdentitySource.class,
                "e3e74c32-3c03-11e8-983b-95c21a1b6da9", serviceParam);
        // Fixed UUIDs, not generated ones, let createAaaSetting detect a setting left by an
        // earlier run; the looked-up identity source is passed on as returned.
        createAaaSetting(localIdentitySource, serviceParam, "00000003-0000-0000-0000-000000000007", "HTTPS",
                IdentitySourceProtocolType.HTTPS, "AAASetting object for REST created during bootstrap.");
        createAaaSetting(localIdentitySource, serviceParam, "00000003-0000-0000-0000-000000000008", "SSH",
                IdentitySourceProtocolType.SSH, "AAASetting object for SSH created during bootstrap.");
    }

    private void createAaaSetting(LocalIdentitySource localIdentitySource, ServiceParam serviceParam,
                                  String aaaSettingUuid, String aaaSettingName, IdentitySourceProtocolType protocolType,
                                  String loggerMessage) throws NGFWApplicationException {
        // Lookup by the fixed UUID makes the call idempotent: a second run finds the object and
        // creates nothing.
        AAASetting settingObj = service.getObjectByUuid(AAASetting.class, aaaSettingUuid, serviceParam);
        if (settingObj == null) {
            AAASetting aaaSettingRest = new AAASetting();
            aaaSettingRest.setUuid(aaaSettingUuid);
            aaaSettingRest.setName(aaaSettingName);
            aaaSettingRest.setProtocolType(protocolType);
            aaaSettingRest.setIdentitySourceGroup(localIdentitySource);
            // The new setting is linked to the identity source and has UseLocal set to
            // NOT_APPLICABLE.
            aaaSettingRest.setUseLocal(UseLocal.NOT_APPLICABLE);
            service.create(AAASetting.class, aaaSettingRest, serviceParam);
            logger.info(loggerMessage);
        }
    }
}

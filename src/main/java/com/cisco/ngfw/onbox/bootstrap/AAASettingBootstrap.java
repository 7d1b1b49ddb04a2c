/*
 * Makes sure that two AAA setting entities, one for HTTPS and one for SSH, exist during bootstrap.
 * It reads all existing AAA settings with one shared internal ServiceParam and returns early when
 * exactly the expected number is present. Otherwise it looks up a local identity source by a fixed
 * UUID. It then passes that source to createAaaSetting once per protocol, and that method creates
 * a setting only when its fixed UUID is not found.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.models.auth.UseLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(
    name = "AAASettingBootstrap",
    description = "Installing AAA Settings",
    requires = {"EncryptionKeyBootstrap", "UserBootstrap"},
    immediate = true)
public class AAASettingBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(AAASettingBootstrap.class);
    // Matches the two settings created in bootstrapEntities, and the early-exit check compares
    // against it, so adding another protocol setting means raising this count too.
    public static final int NUM_OF_AAA_SETTINGS = 2;

    private ConfigurationEntityService configurationEntityService;

    @Autowired
    public AAASettingBootstrap(ConfigurationEntityService configurationEntityService) {
        this.configurationEntityService = configurationEntityService;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // This single ServiceParam, with INTERNAL as the request source, is reused for the list
        // query, the identity source lookup and both creates.
        ServiceParam serviceParam =
                new ServiceParam()
                        .userName("")
                                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        EntityList<AAASetting> el =
                (EntityList) this.configurationEntityService.getAll(AAASetting.class, serviceParam);
        // Only an exact count of two skips creation; a null list or any other count, such as one
        // or three, falls through, and the per-UUID checks below then add only what is missing.
        if (el != null && el.getCount() == NUM_OF_AAA_SETTINGS) {
            for (AAASetting aaaSetting : el.getEntities()) {
                LOGGER.info("The value of useLocal for AAASetting " + aaaSetting.getProtocolType()
                        + " is " + aaaSetting.getUseLocal());
            }
            LOGGER.info(
                    "All AAASetting objects are already present. Not adding any AAASetting objects during bootstrap.");
            return;
        }
        // Fetched once so that both new settings point at the same identity source group.
        LocalIdentitySource localIdentitySource =
                this.configurationEntityService.getObjectByUuid(
                        LocalIdentitySource.class, "e3e74c32-3c03-11e8-983b-95c21a1b6da9",
                        serviceParam);

        createAaaSetting(localIdentitySource, serviceParam,
                "00000003-0000-0000-0000-000000000007", "HTTPS", IdentitySourceProtocolType.HTTPS,
                "AAASetting object for REST created during bootstrap.");

        createAaaSetting(localIdentitySource, serviceParam,
                "00000003-0000-0000-0000-000000000008", "SSH", IdentitySourceProtocolType.SSH,
                "AAASetting object for SSH created during bootstrap.");
    }

    @SuppressWarnings("unchecked")
    private void createAaaSetting(LocalIdentitySource localIdentitySource, ServiceParam serviceParam,
            String aaaSettingUuid, String aaaSettingName, IdentitySourceProtocolType protocolType,
            String loggerMessage) throws NGFWApplicationException {
        // Checking the UUID first keeps reruns idempotent: if HTTPS already exists but SSH does
        // not, only SSH is created.
        if (this.configurationEntityService.getObjectByUuid(AAASetting.class, aaaSettingUuid,
                serviceParam) == null) {
            AAASetting aaaSettingRest = new AAASetting();
            aaaSettingRest.setUuid(aaaSettingUuid);
            aaaSettingRest.setName(aaaSettingName);
            aaaSettingRest.setProtocolType(protocolType);
            aaaSettingRest.setIdentitySourceGroup(localIdentitySource);
            // Every setting created here starts with useLocal set to NOT_APPLICABLE, which the
            // early-exit path later logs per protocol.
            aaaSettingRest.setUseLocal(UseLocal.NOT_APPLICABLE);

            this.configurationEntityService.create(AAASetting.class, aaaSettingRest, serviceParam);
            LOGGER.info(loggerMessage);
        }
    }
}

/*
 * Creates a WebAnalyticsSetting under a fixed UUID when the management service finds none, setting
 * only its UUID; an existing one is logged and left alone. deltaBootstrap is not read, so every
 * run checks the same way and a second run creates nothing.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.WebAnalyticsSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "WebAnalyticsSettingBootstrap", description = "Installing Web Analytics Settings")
public class WebAnalyticsSettingBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebAnalyticsSettingBootstrap.class);

    @Autowired
    private ManagementEntityService managementEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("Boostrapping WebAnalyticsSetting");

        ServiceParam serviceParam = new ServiceParam()
                .userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // The lookup and the create below both go through ManagementEntityService, not the
        // ConfigurationEntityService used by the container and VDB bootstraps.
        WebAnalyticsSetting webAnalyticsSetting = managementEntityService.
                getObjectByUuid(WebAnalyticsSetting.class, "00000004-0000-0000-0000-000000000001", serviceParam);

        if (null==webAnalyticsSetting) {
            webAnalyticsSetting = new WebAnalyticsSetting();
            // The other fields keep whatever values a new WebAnalyticsSetting starts with; the
            // UUID must match the lookup above or each run would create another.
            webAnalyticsSetting.setUuid("00000004-0000-0000-0000-000000000001");
            managementEntityService.create(WebAnalyticsSetting.class, webAnalyticsSetting, serviceParam);
            LOGGER.info("Created new WebAnalyticSettings");
        } else {
            LOGGER.info("WebAnalyticsSetting found");
        }
    }
}

/*
 * Seeds one default time zone setting during bootstrap. bootstrapEntities logs around
 * bootStrapTimeZoneSettings, which fetches every stored TimeZoneSetting as an internal request. If
 * exactly one is found it returns; otherwise it builds a default entity and creates it through the
 * same configuration service.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.TimeZoneSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "TimeZoneSettingBootstrap", description = "Setting up the capability to configure TimeZone")
public class TimeZoneSettingBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeZoneSettingBootstrap.class);
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    public TimeZoneSettingBootstrap(ConfigurationEntityService configurationEntityService) {
        this.configurationEntityService = configurationEntityService;
    }

    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("TimeZoneSettings bootstrap - start");
        bootStrapTimeZoneSettings();
        LOGGER.info("TimeZoneSettings bootstrap - end");
    }

    private void bootStrapTimeZoneSettings() throws NGFWApplicationException {
        // One ServiceParam, marked as an internal request, is built here and reused for both the
        // lookup and the create call.
        ServiceParam serviceParam = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        EntityList<TimeZoneSetting> timeZoneSettingEntityList = configurationEntityService
                .getAll(TimeZoneSetting.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        // Only a non-null list with a count of exactly one skips creation. A null list, zero
        // entries or more than one entry all fall through to creating the default.
        if (timeZoneSettingEntityList != null && timeZoneSettingEntityList.getCount() == 1) {
            LOGGER.info("TimeZoneSetting objects is already present. Not adding any TimeZoneSetting objects during bootstrap.");
            return;
        }
        createDeafultTimeSettings(serviceParam);
    }

    private void createDeafultTimeSettings(ServiceParam serviceParam) throws NGFWApplicationException {
        configurationEntityService.create(TimeZoneSetting.class, createTimeoneZoneSetting(), serviceParam);
    }

    private TimeZoneSetting createTimeoneZoneSetting() {
        TimeZoneSetting timeZoneSetting = new TimeZoneSetting();
        // A fixed UUID gives the default entity the same identifier on every bootstrap that
        // creates it.
        timeZoneSetting.setUuid("00000013-0000-0000-0000-000000000007");
        timeZoneSetting.setName("DefaultTimezoneSettings");
        timeZoneSetting.setDescription("Default TimeZone Setting");
        // The time zone object is set to null on purpose, so the default carries no time zone
        // object.
        timeZoneSetting.setTimeZoneObject(null);

        return timeZoneSetting;
    }
}

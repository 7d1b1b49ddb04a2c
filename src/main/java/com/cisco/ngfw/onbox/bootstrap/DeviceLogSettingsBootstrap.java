/*
 * Makes sure device log settings exist. It creates one named default entry when none are stored,
 * and otherwise backfills buffered logging on any stored entry that lacks it. New entries get
 * syslog, console and buffered logging filters all built with a false argument. On hardware whose
 * application.hwprofile system property contains ssp-platform, the syslog data-logging platform
 * level is also set to EMERGENCY. The deltaBootstrap flag is not consulted; the branch depends
 * only on what is already stored.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.BufferedLogging;
import com.cisco.ngfw.onbox.models.devicesettings.ConsoleLogFilter;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A {@link BootstrapComponent} class to bootstrap device log settings.
 */
@BootstrapComponent(name = "DeviceLogSettingsBootstrap", timeUnit = 2L, description = "Setting up Device's Log Settings")
public class DeviceLogSettingsBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceLogSettingsBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Fetches every stored DeviceLogSettings without sorting.
        final EntityList<DeviceLogSettings> settingsList = configurationEntityService.getAll(DeviceLogSettings.class,
                ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        // A null result or a count of zero both lead to creation. Any count above zero takes the
        // backfill path instead, and no new entry is created.
        if ((null != settingsList) && (0 < settingsList.getCount())) {
            setDefaultDeviceLogSettingsIfNeeded(settingsList, serviceParam);
        } else {

            LOGGER.info("Creating default device log settings");

            DeviceLogSettings deviceLogSettings;

            /* Create default Device Log Settings. */
            deviceLogSettings = new DeviceLogSettings();
            // The syslog filter must be set before the hardware-profile check, because that check
            // reads it back through getSyslogServerLogFilter.
            deviceLogSettings.setSyslogServerLogFilter(new SyslogServerLogFilter(false));

          // The property value is compared by substring, so any profile name that includes
          // ssp-platform matches.
          if (((String) (System.getProperties().get("application.hwprofile")))
              .contains("ssp-platform")) {
              deviceLogSettings.getSyslogServerLogFilter().getDataLogging()
                  .setPlatformLogLevel(SeverityLogLevelType.EMERGENCY);
          }

            deviceLogSettings.setConsoleLogFilter(new ConsoleLogFilter(false));

            deviceLogSettings.setBufferedLogging(new BufferedLogging(false));

            deviceLogSettings.setName("Device-Log-Settings");

            configurationEntityService.create(DeviceLogSettings.class, deviceLogSettings, serviceParam);
        }
    }

    /**
     * Method to add default buffered logging to existing device log settings that have none
     *
     * @param settingsList
     * @param serviceParam
     * @throws NGFWApplicationException
     */
    private void setDefaultDeviceLogSettingsIfNeeded(EntityList<DeviceLogSettings> settingsList,
            ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Only entries whose buffered logging is null are changed and saved, and each one gets its
        // own update call. Their syslog and console filters are left as they are.
        for (DeviceLogSettings logSettings : settingsList.getEntities()) {
            if (logSettings.getBufferedLogging() == null) {
                LOGGER.info("Creating default device log settings");
                logSettings.setBufferedLogging(new BufferedLogging(false));
                configurationEntityService.update(DeviceLogSettings.class, logSettings, serviceParam);
            }
        }
    }
}

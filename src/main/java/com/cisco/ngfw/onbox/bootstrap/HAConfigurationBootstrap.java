/*
 * Seeds two HA objects with fixed UUIDs when they are absent: an HAConfiguration named "HA", and
 * an HAFailoverConfiguration holding default poll and hold times and an interface failure
 * threshold. Each object is looked up through the configuration entity service and created only
 * when that lookup returns null, so reruns leave existing objects and any edited values alone. The
 * two creates go through different repositories.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemDefinedConfigEntityRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Time;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent (name = "HAConfigurationBootstrap", timeUnit = 2,
                     description = "Setting up High Availability (HA) and Failover Configuration")
public class HAConfigurationBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(HAConfigurationBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Internal source with an empty user name. It is used only for the two lookups, while both
        // creates use a fresh default RepositoryParam.
        ServiceParam serviceParam = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).userName("");
        if (null == configurationEntityService.getObjectByUuid(HAConfiguration.class,
                "76ha83ga-c872-11f2-8be8-8e45bb1943c0", serviceParam)) {
            HAConfiguration haConf = new HAConfiguration();
            haConf.setName("HA");
            haConf.setUuid("76ha83ga-c872-11f2-8be8-8e45bb1943c0");
            // Created through the system-defined repository, unlike the failover object below,
            // which uses the general configuration entity repository. FutureTaskSchedulerBootstrap
            // reads this same UUID.
            systemDefinedConfigEntityRepository.create(HAConfiguration.class, haConf, new RepositoryParam());
            LOGGER.info("Created HAConfiguration object " + haConf);
        } else {
            LOGGER.info("HAConfiguration object already exists");
        }
        if (null == configurationEntityService.getObjectByUuid(HAFailoverConfiguration.class,
                "c3751de1-d7f7-11e6-a1b7-91f07978d342", serviceParam)) {
            HAFailoverConfiguration haFailOver = new HAFailoverConfiguration();
            haFailOver.setUuid("c3751de1-d7f7-11e6-a1b7-91f07978d342");
            // All four times are in milliseconds: peer poll 1000 (1 s), peer hold 15000 (15 s),
            // interface poll 5000 (5 s) and interface hold 25000 (25 s). Each hold time is larger
            // than the matching poll time.
            Time polltime = new Time();
            polltime.setValue(1000L);
            polltime.setTimeUnit(TimeUnit.MILLISECONDS);
            haFailOver.setPeerPollTime(polltime);
            Time holdTime = new Time();
            holdTime.setValue(15000L);
            holdTime.setTimeUnit(TimeUnit.MILLISECONDS);
            haFailOver.setPeerHoldTime(holdTime);
            Time interfacePollTime = new Time();
            interfacePollTime.setValue(5000L);
            interfacePollTime.setTimeUnit(TimeUnit.MILLISECONDS);
            haFailOver.setInterfacePollTime(interfacePollTime);
            Time interfaceHoldTime = new Time();
            interfaceHoldTime.setValue(25000L);
            interfaceHoldTime.setTimeUnit(TimeUnit.MILLISECONDS);
            haFailOver.setInterfaceHoldTime(interfaceHoldTime);
            // Interface failure threshold of 1, paired with the NUMBER unit set on the next line.
            haFailOver.setInterfaceFailureThreshold(1);
            haFailOver.setInterfaceFailureUnit(HAFailoverConfiguration.InterfaceFailureUnits.NUMBER);
            configurationEntityRepository.create(HAFailoverConfiguration.class, haFailOver, new RepositoryParam());
            LOGGER.info("Created HAFailoverCriteria object " + haFailOver);
        } else {
            LOGGER.info("HAFailoverCriteria object already exists");
        }
    }
}

/*
 * Creates the default switch configuration record at startup when it is absent. bootstrapEntities
 * looks it up by a fixed UUID using the shared internal repository parameters and hands the result
 * to a helper that creates it only when the lookup returned null. A run that finds an existing
 * record leaves it untouched. The deltaBootstrap flag is not read, so full and delta runs behave
 * the same.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.switchport.SwitchConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"westminster-desktop-platform", "test"})
public class SwitchConfigurationBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwitchConfigurationBootstrap.class);
    // The same fixed UUID is used for the lookup and for the create, so a later run finds the
    // record an earlier run created.
    public static final String DEFAULT_SWITCH_CONFIGURATION_ENTITY_UUID = "52a056e5-fc60-47bf-8aee-fe397ba707a3";
    private ConfigurationEntityRepository configurationEntityRepository;
    // Built once and shared by the read and the create: an internal request with an empty user
    // name and numRefLevels 0.
    private RepositoryParam param = new RepositoryParam().userName("").numRefLevels(0)
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    @Autowired
    public SwitchConfigurationBootstrap(ConfigurationEntityRepository configurationEntityRepository) {
        super();
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Bootstrap Switch configuration during startup of platform
     *
     * @param deltaBootstrap true if the deltaBootstrap needs to happen
     * @throws NGFWApplicationException
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        SwitchConfiguration switchConfiguration = configurationEntityRepository.getObjectByUuid(SwitchConfiguration.class, DEFAULT_SWITCH_CONFIGURATION_ENTITY_UUID, param);
        bootstrapMacAgingTime(switchConfiguration);

    }

    // creates the single switch configuration entity with default values if it does not exist yet
    private void bootstrapMacAgingTime(SwitchConfiguration switchConfiguration) {
        if (null == switchConfiguration) {
            LOGGER.info("Creating new switch configuration...");
            switchConfiguration = new SwitchConfiguration();
            // The aging time of 5 is only set on a newly built record; an existing record keeps
            // whatever value it already holds.
            switchConfiguration.setMacAddressTableAgingTime(5);
            switchConfiguration.setUuid(DEFAULT_SWITCH_CONFIGURATION_ENTITY_UUID);
            configurationEntityRepository.create(SwitchConfiguration.class, switchConfiguration, param);
        }
    }
}

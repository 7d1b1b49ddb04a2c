/*
 * Ensures that a switch configuration entity exists under a fixed UUID by looking it up and
 * creating it only when the lookup returns null. The lookup and the create share one
 * RepositoryParam, and the bootstrap ignores the deltaBootstrap flag. An entity that already
 * exists is left exactly as stored, so its MAC aging time is never overwritten.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.switchport.SwitchConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

/**
 * @description SwitchConfigurationBootstrap creates a switch configuration entity
 * with default value for mac aging time, iff user doesn't have the existing 
 * switch config.
 *
 */
@Profile({"westminster-desktop-platform", "test"})
@BootstrapComponent(
    name = "SwitchConfigurationBootstrap",
    description = "Switch Configuration bootstrap",
    immediate = false)
public class SwitchConfigurationBootstrap extends EntityBootstrap {
  
  public static final String DEFAULT_SWITCH_CONFIGURATION_ENTITY_UUID = "52a056e5-fc60-47bf-8aee-fe397ba707a3";
  
  public static final String DEFAULT_SWITCH_CONFIGURATION_NAME = "DefaultSwitchConfiguration";  
  
  private static final Logger LOGGER = LoggerFactory.getLogger(SwitchConfigurationBootstrap.class);
    
  private ConfigurationEntityRepository configurationEntityRepository;

  // Shared by the lookup and the create, so both run as an INTERNAL request with an empty user
  // name and numRefLevels set to 0.
  private RepositoryParam param = new RepositoryParam().userName("").numRefLevels(0).requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    
  @Autowired
  public SwitchConfigurationBootstrap(final ConfigurationEntityRepository configurationEntityRepository) {
    this.configurationEntityRepository = configurationEntityRepository;

  }

  @Override
  public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
    
    // The fixed UUID is the only key used, so a switch configuration stored under any other UUID
    // is not seen here and does not stop a new one being created.
    SwitchConfiguration switchConfiguration = configurationEntityRepository
        .getObjectByUuid(SwitchConfiguration.class, DEFAULT_SWITCH_CONFIGURATION_ENTITY_UUID, param);

    bootstrapMacAgingTime(switchConfiguration);

  }

  private void bootstrapMacAgingTime(SwitchConfiguration switchConfiguration) {

    // If the existing switch configuration entity returns null, create a new switch configuration
    if (null == switchConfiguration) {
      LOGGER.info("Creating new switch configuration...");

      switchConfiguration = new SwitchConfiguration();

      // The value 5 is applied only to a newly created entity, never to one that was read back
      // from the repository.
      switchConfiguration.setMacAddressTableAgingTime(5);

      // Setting the fixed UUID means the next bootstrap finds this entity and skips creation.
      switchConfiguration.setUuid(DEFAULT_SWITCH_CONFIGURATION_ENTITY_UUID);
      switchConfiguration.setName(DEFAULT_SWITCH_CONFIGURATION_NAME);
      configurationEntityRepository.create(SwitchConfiguration.class, switchConfiguration, param);
    }
  }

}

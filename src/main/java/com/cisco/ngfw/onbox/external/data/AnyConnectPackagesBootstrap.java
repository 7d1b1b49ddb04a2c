/*
 * Deletes every stored AnyConnectPackages object during a delta bootstrap and leaves the store
 * untouched on a full bootstrap. It reads all such objects with an internal repository parameter.
 * It then deletes them one at a time through the same repository, reusing that parameter for each
 * delete.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@BootstrapComponent(name = "AnyConnectPackagesBootstrap",
        description = "Cleaning deprecated AnyConnect packages")
public class AnyConnectPackagesBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnyConnectPackagesBootstrap.class);

    private final ConfigurationEntityRepository configEntityRepository;

    @Autowired
    public AnyConnectPackagesBootstrap(ConfigurationEntityRepository configEntityRepository) {
        this.configEntityRepository = configEntityRepository;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        if (deltaBootstrap) {
            RepositoryParam param = RepositoryParam.internal();
            EntityList<AnyConnectPackages> allPackages = configEntityRepository.getAll(AnyConnectPackages.class, param);
            // Each object is deleted separately and logged with its own info line. The loop runs
            // over the list fetched before any delete, so a delete that throws stops the loop and
            // leaves the remaining objects in place.
            allPackages.getEntities().forEach(anyConnectPackages -> {
                LOGGER.info("Removing deprecated AnyConnectPackages object...");
                configEntityRepository.delete(AnyConnectPackages.class, anyConnectPackages, param);
            });
        }
    }

}

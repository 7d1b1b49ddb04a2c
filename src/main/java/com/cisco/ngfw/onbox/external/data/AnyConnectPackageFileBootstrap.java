/*
 * Removes stored full CLI command lines that belong to AnyConnect package files, and does so only
 * during a delta bootstrap. bootstrapEntities loads every AnyConnectPackageFile entity through the
 * configuration repository with an internal parameter. It hands each one to
 * cleanupAnyConnectCliLines, which deletes that file's CLI lines by its UUID and logs the file's
 * name and id. The package file entities themselves are left in place.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.cli.deployment.repositories.CliCommandRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@BootstrapComponent(name = "AnyConnectPackageFileBootstrap",
        description = "Cleaning AnyConnect package file lines from the full_cli_commands_committed table")
public class AnyConnectPackageFileBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnyConnectPackageFileBootstrap.class);

    private final ConfigurationEntityRepository configEntityRepository;
    private final CliCommandRepository cliCommandRepository;

    @Autowired
    public AnyConnectPackageFileBootstrap(ConfigurationEntityRepository configEntityRepository,
                                          CliCommandRepository cliCommandRepository) {
        this.configEntityRepository = configEntityRepository;
        this.cliCommandRepository = cliCommandRepository;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // A full, non-delta bootstrap skips the cleanup entirely, so nothing is removed on that
        // path.
        if (deltaBootstrap) {
            RepositoryParam param = RepositoryParam.internal();
            EntityList<AnyConnectPackageFile> allPackages = configEntityRepository.getAll(AnyConnectPackageFile.class, param);
            allPackages.getEntities().forEach(this::cleanupAnyConnectCliLines);
        }
    }

    private void cleanupAnyConnectCliLines(AnyConnectPackageFile file) {
        // Lines are removed by the file's UUID alone. The info line is written whatever number of
        // lines was removed, unless this call throws.
        cliCommandRepository.removeFullCliCommands(file.getUuid());
        LOGGER.info("The CLI command for the AnyConnect file with Name: {} and Id: {} was deleted from `full_cli_commands_committed`",
                file.getName(), file.getUuid());
    }

}

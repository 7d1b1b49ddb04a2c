/*
 * Produces no CLI commands for remote-access VPN changes; update and delete instead remove stored
 * full CLI commands keyed by AnyConnect package file UUIDs through the injected repository. Update
 * removes only the files dropped since deployment, while delete removes every deployed file.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.repositories.CliCommandRepository;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RaVpnCrudCliGenerator extends ConfigEntityCliGenerator<RaVpn> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaVpnCrudCliGenerator.class);
    private final CliCommandRepository cliCommandRepository;

    @Autowired
    public RaVpnCrudCliGenerator(CliCommandRepository cliCommandRepository) {
        this.cliCommandRepository = cliCommandRepository;
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(RaVpn committedObject, DeltaGenContext context) {
        // Creation yields no commands and removes nothing from the repository.
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(RaVpn committedObject, RaVpn deployedObject, DeltaGenContext context) {
        // Remove the CLI lines of AnyConnect package files that are no longer referenced
        Set<AnyConnectPackageFile> anyconnectPackageFilesCommited = committedObject.getAnyconnectPackageFiles();
        Set<AnyConnectPackageFile> anyconnectPackageFilesDeployed = deployedObject.getAnyconnectPackageFiles();

        // The difference is a view of deployed minus committed: with deployed {A, B} and committed
        // {B, C}, only A is cleaned up, and the newly added C is left alone.
        Sets.SetView<AnyConnectPackageFile> anyConnectPackageFilesToNegate = Sets.difference(anyconnectPackageFilesDeployed, anyconnectPackageFilesCommited);
        anyConnectPackageFilesToNegate.forEach(this::cleanupAnyConnectCliLines);

        // The cleanup happens as a side effect above, so the caller still receives no commands to
        // run.
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(RaVpn deployedObject, DeltaGenContext context) {

        Set<AnyConnectPackageFile> anyconnectPackageFiles = deployedObject.getAnyconnectPackageFiles();
        // Deleting the VPN drops the stored lines of all its deployed package files, not just a
        // difference.
        anyconnectPackageFiles.forEach(this::cleanupAnyConnectCliLines);

        return Collections.emptyList();
    }

    private void cleanupAnyConnectCliLines(AnyConnectPackageFile file) {
        // Entries are removed by the file's UUID, which the log also reports alongside the name.
        cliCommandRepository.removeFullCliCommands(file.getUuid());
        LOGGER.info("The CLI command for the AnyConnect file with Name: {} and Id: {} was deleted from " +
                "`full_cli_commands_committed`", file.getName(), file.getUuid());
    }
}

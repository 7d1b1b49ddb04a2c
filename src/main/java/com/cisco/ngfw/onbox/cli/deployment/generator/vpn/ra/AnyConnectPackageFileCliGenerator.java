/*
 * Emits a "webvpn" block with an "anyconnect image" line for a package file. The line points at
 * "disk0:/anyconnpkgs/" plus the package name, which is made to end in ".pkg", and ends with an
 * index fixed per platform. Create also appends "anyconnect enable" and "tunnel-group-list
 * enable". Delete emits the same image line under CommandType.NO_WEBVPN with "no" in front. Update
 * is the delete of the deployed object followed by the create of the committed object.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile.PackagePlatformType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Generates CLI for AnyConnectPackageFile resource.
 */
public class AnyConnectPackageFileCliGenerator implements CliGenerator<AnyConnectPackageFile> {
    private static Logger logger = LoggerFactory.getLogger(AnyConnectPackageFileCliGenerator.class);
    /**
     * Each instance keeps its own copy, filled by the constructor, that maps each platform to the
     * number written at the end of the image line.
     */
    private EnumMap<PackagePlatformType, Integer> indexMap = new EnumMap<>(PackagePlatformType.class);

    // VPN ANYCONNECT Command related
    private static final String PKG_FOLDER_PREFIX = "disk0:/anyconnpkgs/";
    private static final String DEFAULT_PKG_EXTENSION = ".pkg";
    private static final String WEB_VPN_COMMAND = "webvpn";

    public AnyConnectPackageFileCliGenerator() {
        // Linux gets 1, Windows 2 and macOS 3, and that number is the last token of the image
        // command.
        indexMap.put(PackagePlatformType.LINUX, 1);
        indexMap.put(PackagePlatformType.WINDOWS, 2);
        indexMap.put(PackagePlatformType.MACOS, 3);
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(AnyConnectPackageFile committedObject, DeltaGenContext context) {
        logger.debug("Generating AnyConnectPackageFiles create CLI");
        return generateCreateCommands(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(AnyConnectPackageFile committedObject,
            AnyConnectPackageFile deployedObject, DeltaGenContext context) {
        logger.debug("Generating AnyConnectPackageFiles edit CLI");
        List<CliCommand> cliCommands = new ArrayList<>();
        cliCommands.addAll(generateDeleteCommands(deployedObject));
        cliCommands.addAll(generateCreateCommands(committedObject));
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(AnyConnectPackageFile deployedObject, DeltaGenContext context) {
        logger.debug("Generating AnyConnectPackageFiles delete CLI");
        return generateDeleteCommands(deployedObject);
    }

    private List<CliCommand> generateDeleteCommands(AnyConnectPackageFile anyConnectPackageFile) {
        return getPathCommand(anyConnectPackageFile, CommandType.NO_WEBVPN);
    }

    private List<CliCommand> generateCreateCommands(AnyConnectPackageFile anyConnectPackageFile) {
        final CommandType type = CommandType.WEBVPN;
        CliCommand headCommand = getHeadCommand(anyConnectPackageFile, type);
        List<CliCommand> cliCommands = getPathCommand(anyConnectPackageFile, type);
        // The enable lines are added only on create. The delete path emits just the "no anyconnect
        // image" line.
        cliCommands.add(headCommand.newSubCommand("anyconnect enable"));
        cliCommands.add(headCommand.newSubCommand("tunnel-group-list enable"));
        return cliCommands;
    }

    private List<CliCommand> getPathCommand(AnyConnectPackageFile anyConnectPackageFile, CommandType type) {
        List<CliCommand> cliCommands = new ArrayList<>();
        final CliCommand headCommand = getHeadCommand(anyConnectPackageFile, type);
        cliCommands.add(headCommand);
        final String fileName = getCopyToFileName(anyConnectPackageFile);
        // A platform type absent from indexMap makes get return null, and unboxing it to int
        // throws NullPointerException.
        int index = indexMap.get(anyConnectPackageFile.getPlatformType());
        // For a WINDOWS package named "client" this gives "anyconnect image
        // disk0:/anyconnpkgs/client.pkg 2", or with "no " in front when deleting.
        String command =
                new StringBuilder().append(getBaseCommand(type)).append(' ').append(PKG_FOLDER_PREFIX)
                        .append(fileName).append(' ')
                        .append(index).toString();
        cliCommands.add(headCommand.newSubCommand(command));
        return cliCommands;
    }

    private static CliCommand getHeadCommand(AnyConnectPackageFile entity, CommandType type) {
        return CliCommand.newCommand(entity.getUuid(), type, WEB_VPN_COMMAND);
    }

    private static String getBaseCommand(CommandType type) {
        // Only NO_WEBVPN yields the negated form; every other type yields the plain command.
        return type == CommandType.NO_WEBVPN ? "no anyconnect image" : "anyconnect image";
    }

    /**
     * Unlike the profile generator, the extension is always ".pkg" rather than taken from the disk
     * file name. "client" becomes "client.pkg" and "Client.PKG" is kept as it is.
     */
    private static String getCopyToFileName(DiskFileObject diskFile) {
        String name = diskFile.getName();
        if (!StringUtils.endsWithIgnoreCase(name, DEFAULT_PKG_EXTENSION)) {
            name += DEFAULT_PKG_EXTENSION;
        }
        return name;
    }
}

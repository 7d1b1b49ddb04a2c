/*
 * Turns an AnyConnect package set into webvpn CLI blocks that register one package image per
 * client platform. Each platform type maps through PLATFORM_TO_INDEX to a fixed image index. Every
 * image line is built by generateCliCommand from the folder prefix, the collector's copy-to file
 * name and that index. Create emits all images and then the webvpn settings. Update compares
 * committed and deployed files platform by platform and puts additions in a WEBVPN block before
 * removals in a NO_WEBVPN block, while delete negates every deployed image.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.filecollectors.AnyConnectPackageFileCollector;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AnyConnectPackagesCliGenerator extends ConfigEntityCliGenerator<AnyConnectPackages> {
    private static final String NO = "no ";
    /**
     * Gives the image index appended to each image line; every platform type that reaches an int
     * lookup below needs an entry here, since the Integer is unboxed.
     */
    private static final EnumMap<AnyConnectPackageFile.PackagePlatformType, Integer> PLATFORM_TO_INDEX;
    /**
     * Joined directly with the file name, so its trailing slash is what separates folder and name.
     */
    private static final String PKG_FOLDER_PREFIX = "disk0:/anyconnpkgs/";

    static {
        // Image index per platform
        PLATFORM_TO_INDEX = new EnumMap<>(
                AnyConnectPackageFile.PackagePlatformType.class);
        PLATFORM_TO_INDEX.put(AnyConnectPackageFile.PackagePlatformType.LINUX, 1);
        PLATFORM_TO_INDEX.put(AnyConnectPackageFile.PackagePlatformType.WINDOWS, 2);
        PLATFORM_TO_INDEX.put(AnyConnectPackageFile.PackagePlatformType.MACOS, 3);
    }

    /**
     * Emits one webvpn header owned by the package set, then its sub-commands in a fixed order:
     * one image line per package file in list order, anyconnect enable, tunnel-group-list enable,
     * error-recovery disable unless on the ssp hardware profile, and a nested cache block holding
     * disable.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(AnyConnectPackages committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // Set the package for each platform
        final CliCommand webVpnCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.WEBVPN, "webvpn");
        cliCommands.add(webVpnCommand);
        for (AnyConnectPackageFile pkgFile : committedObject.getPackageFiles()) {
            int index = PLATFORM_TO_INDEX.get(pkgFile.getPlatformType());
            // anyconnect image disk0:/anyconnpkgs/anyconnect-linux-3.0.1100.pkg 1
            cliCommands.add(webVpnCommand.newSubCommand(generateCliCommand(pkgFile, index)));
        }

        // enable anyconnect
        cliCommands.add(webVpnCommand.newSubCommand("anyconnect enable"));
        cliCommands.add(webVpnCommand.newSubCommand("tunnel-group-list enable"));

        // Reads the application.hwprofile system property; error-recovery disable is added only
        // when that value does not contain "ssp-platform".
        boolean isSspPlatform = ((String) System.getProperties().get("application.hwprofile"))
                .contains("ssp-platform");
        if (!isSspPlatform) {
            cliCommands.add(webVpnCommand.newSubCommand("error-recovery disable"));
        }

        // disable cache
        final CliCommand cacheCommand = webVpnCommand.newSubCommand("cache");
        // cache is itself a sub-command of webvpn, and disable is nested under cache rather than
        // directly under webvpn.
        cliCommands.add(cacheCommand);
        cliCommands.add(cacheCommand.newSubCommand("disable"));

        return cliCommands;
    }

    /**
     * Builds per-platform maps for both sides and walks every platform type, so each platform is
     * compared once whatever the list order. A block header is added only when its list is
     * non-empty, so an update with no differences returns an empty list.
     */
    @Override
    public List<CliCommand> generateUpdateCliCommands(AnyConnectPackages committedObject, AnyConnectPackages deployedObject,
                                                      DeltaGenContext context) {
        List<String> noPackageCommands = new ArrayList<>(3);
        List<String> addPackageCommands = new ArrayList<>(3);

        EnumMap<AnyConnectPackageFile.PackagePlatformType, AnyConnectPackageFile> deployingFiles =
                getFilesByPlatform(committedObject, true, context);
        EnumMap<AnyConnectPackageFile.PackagePlatformType, AnyConnectPackageFile> deployedFiles =
                getFilesByPlatform(deployedObject, false, context);

        for (AnyConnectPackageFile.PackagePlatformType platform : AnyConnectPackageFile.PackagePlatformType.values()) {
            generateAnyConnectPackageFileCommands(
                    deployingFiles.get(platform), deployedFiles.get(platform), PLATFORM_TO_INDEX.get(platform),
                    addPackageCommands, noPackageCommands);
        }

        List<CliCommand> cliCommands = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(addPackageCommands)) {
            // if there are new files -> need to add the new first, then  delete old ones
            final CliCommand mainCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.WEBVPN,
                    "webvpn");
            cliCommands.add(mainCommand);
            addPackageCommands.stream().map(mainCommand::newSubCommand).forEach(cliCommands::add);
        }
        if (CollectionUtils.isNotEmpty(noPackageCommands)) {
            final CliCommand mainCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.NO_WEBVPN,
                    "webvpn");
            cliCommands.add(mainCommand);

            noPackageCommands.stream().map(mainCommand::newSubCommand).forEach(cliCommands::add);
        }

        return cliCommands;
    }

    /**
     * Always emits the NO_WEBVPN webvpn header, even when no deployed files resolve, then one "no
     * anyconnect image" line per platform found, in the enum's declaration order.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(AnyConnectPackages deployedObject, DeltaGenContext context) {
        EnumMap<AnyConnectPackageFile.PackagePlatformType, AnyConnectPackageFile> deployedFiles =
                getFilesByPlatform(deployedObject, false, context);
        List<String> deleteFileCommands = new ArrayList<>();

        for (AnyConnectPackageFile.PackagePlatformType platform : AnyConnectPackageFile.PackagePlatformType.values()) {
            AnyConnectPackageFile file = deployedFiles.get(platform);
            if (file != null) {
                deleteFileCommands.add(NO + generateCliCommand(file, PLATFORM_TO_INDEX.get(platform)));
            }
        }

        List<CliCommand> cliCommands = new ArrayList<>();
        final CliCommand webVpnCommand = CliCommand.newCommand(deployedObject.getUuid(), CommandType.NO_WEBVPN, "webvpn");
        cliCommands.add(webVpnCommand);

        // Append the delete commands
        deleteFileCommands.stream().map(webVpnCommand::newSubCommand).forEach(cliCommands::add);

        return cliCommands;
    }

    /**
     * For example, a deployed Windows file with disk name A and a committed Windows file B put
     * "anyconnect image disk0:/anyconnpkgs/<copy name of B> 2" in the add list, with no removal
     * line for A. A deployed Linux file with no committed Linux file puts its "no anyconnect image
     * ... 1" line in the removal list. An unchanged disk file name gives nothing.
     */
    private void generateAnyConnectPackageFileCommands(AnyConnectPackageFile deployingPkgFile,
                                                       AnyConnectPackageFile deployedPkgFile, int index, List<String> addPackageLines,
                                                       List<String> noPackageLines) {
        if (deployingPkgFile == null) {
            if (deployedPkgFile != null) {
                // remove this platform from deployed
                noPackageLines.add(NO + generateCliCommand(deployedPkgFile, index));
            }

        } else if (deployedPkgFile == null
                || !deployingPkgFile.getDiskFileName().equals(deployedPkgFile.getDiskFileName())) {
            // new or changed package for this platform
            String command = generateCliCommand(deployingPkgFile, index);
            addPackageLines.add(command);
        }
    }

    /**
     * Keys files by platform type, so if two files share a platform the later one in the list
     * wins. A null package set gives an empty map, and every lookup on that side then returns
     * null. On the deployed side each file is replaced by what context.fetchOriginalEntity returns
     * for its uuid, and comparisons and image paths use that fetched entity.
     */
    private EnumMap<AnyConnectPackageFile.PackagePlatformType, AnyConnectPackageFile> getFilesByPlatform(
            AnyConnectPackages packages, boolean isCommitted, DeltaGenContext context) {
        EnumMap<AnyConnectPackageFile.PackagePlatformType, AnyConnectPackageFile> pkgMap =
                new EnumMap<>(AnyConnectPackageFile.PackagePlatformType.class);
        if (packages == null) {
            return pkgMap;
        }

        if (isCommitted) {
            for (AnyConnectPackageFile file: packages.getPackageFiles()) {
                pkgMap.put(file.getPlatformType(), file);
            }
        } else {
            // deployed data, should get the original entity
            for (AnyConnectPackageFile file: packages.getPackageFiles()) {
                pkgMap.put(file.getPlatformType(), context.fetchOriginalEntity(AnyConnectPackageFile.class, file.getUuid()));
            }
        }

        return pkgMap;
    }

    /**
     * Produces the positive image line; callers prefix NO for removals, so both forms share the
     * same path and index text.
     */
    private String generateCliCommand(AnyConnectPackageFile file, int index) {
        return "anyconnect image " + getLinaFilePath(file) + " " + index;
    }

    private String getLinaFilePath(final AnyConnectPackageFile pkgFile) {
        return PKG_FOLDER_PREFIX + AnyConnectPackageFileCollector.getCopyToFileName(pkgFile);
    }
}

package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile.PackagePlatformType;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Delta CLI class for AnyConnectPackages.
 * The CLIs are generated at first level resolution.
 *
 */
public class AnyConnectPackagesCli extends GenericDeployingObjectCli<AnyConnectPackages> {
    /**
     * These are key strings for cached data about deploying and deployed packages.
     */
    public static final String ANY_CONNECT_PKGS_DEPLOYING_KEY = "anyConnectPackagesDeploying";
    public static final String ANY_CONNECT_PKGS_DEPLOYED_KEY = "anyConnectPackagesDeployed";

    // EnumMap guarantees uniqueness of the key
    EnumMap<PackagePlatformType, Integer> indexMap = new EnumMap<>(PackagePlatformType.class);

    public static final String PKG_FOLDER_PREFIX = "disk0:/anyconnpkgs/";


    /**
     * These fixed per-platform image indexes are emitted in the image lines, and a negation must
     * repeat the same index that was used when the image was added.
     */
    public AnyConnectPackagesCli() {
        indexMap.put(PackagePlatformType.LINUX, 1);
        indexMap.put(PackagePlatformType.WINDOWS, 2);
        indexMap.put(PackagePlatformType.MACOS, 3);
    }


    /**
     * Generate delta CLI for AnyConnectPackages.
     * The CLIs are generated only for top-level resource handling.
     *
     * @param deltaCliRuntime the DeltaCli runtime object
     */
    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        AnyConnectPackages deployingPackages = deployingObject;
        if (deployingPackages != null) {
            deployingPackages =
                    (AnyConnectPackages) deltaCliRuntime.resolveFirstLevelReferences(deployingObject, true);
        }

        AnyConnectPackages deployedPackages = deployedObject;
        if (deployedPackages != null) {
            deployedPackages =
                    (AnyConnectPackages) deltaCliRuntime.resolveFirstLevelReferences(deployedObject, false);
        }

        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        if (deployedPackages == null) {
            // With nothing deployed, the full webvpn block is emitted; deployingPackages must then
            // be non-null, since its package list is iterated directly.
            generateFullCliLinesImpl(deployingPackages, cliLines);
        } else {
            generateDeltaCliLinesImpl(deployingPackages, deployedPackages, cliLines);
        }
    }


    /**
     * Private helper method to generate full CLI lines for AnyConnectPackages
     *
     * @Param deployingPackages represents a AnyConnectPackage object that's deploying
     * @Param cliLines List of CliLine objects that hold the generated CLIs
     */
    private void generateFullCliLinesImpl(AnyConnectPackages deployingPackages, List<CliLine> cliLines) {
        cliLines.add(new CliLine(0, "webvpn", CliLine.CommandType.WEBVPN));
        for(AnyConnectPackageFile pkgFile : deployingPackages.getPackageFiles()) {
            // This unboxing throws if a platform type has no entry in indexMap.
            int index = indexMap.get(pkgFile.getPlatformType());
            CliLine pkgLine = generatePkgLine(pkgFile, index);
            if (pkgLine != null) {
                cliLines.add(pkgLine);
            }
        }
        cliLines.add(new CliLine(1, "anyconnect enable", CliLine.CommandType.WEBVPN));

        cliLines.add(new CliLine(1, "tunnel-group-list enable", CliLine.CommandType.WEBVPN));

        // error-recovery is not disabled here on the ssp platform
        if (!"ssp-platform".equalsIgnoreCase((String)System.getProperties().get("application.hwprofile"))) {
            cliLines.add(new CliLine(1, "error-recovery disable", CliLine.CommandType.WEBVPN));
        }

        cliLines.add(new CliLine(1, "cache", CliLine.CommandType.WEBVPN));
        // disable the webvpn cache
        cliLines.add(new CliLine(2, "disable", CliLine.CommandType.WEBVPN));
    }


    /**
     * Private helper method to generate delta CLI lines for AnyConnectPackages
     *
     * @Param deployingPackages the deploying object
     * @Param deployedPackages the deployed object
     * @Param cliLines List of CliLine objects that hold the generated CLIs
     */
    private void generateDeltaCliLinesImpl(AnyConnectPackages deployingPackages,
            AnyConnectPackages deployedPackages, List<CliLine> cliLines) {
        List<CliLine> noPackageLines = new ArrayList<>(3);
        List<CliLine> addPackageLines = new ArrayList<>(3);

        EnumMap<PackagePlatformType, AnyConnectPackageFile> deployingMap = getEnumMapOfFiles(deployingPackages);
        EnumMap<PackagePlatformType, AnyConnectPackageFile> deployedMap = getEnumMapOfFiles(deployedPackages);

        // Platforms are visited in enum order, so the output order is stable from one run to the
        // next.
        for (PackagePlatformType platform : PackagePlatformType.values()) {
            generateDeltaPkgLine(deployingMap.get(platform), deployedMap.get(platform),
                    indexMap.get(platform), addPackageLines, noPackageLines);
        }

        // Add lines and negate lines each get their own webvpn header, with different command
        // types, so they can be ordered separately downstream.
        if (addPackageLines.size() > 0) {
            cliLines.add(new CliLine(0, "webvpn", CliLine.CommandType.WEBVPN));
            cliLines.addAll(addPackageLines);
        }

        if (noPackageLines.size() > 0) {
            cliLines.add(new CliLine(0, "webvpn", CliLine.CommandType.NO_WEBVPN));
            cliLines.addAll(noPackageLines);
        }
    }


    /**
     * Private helper method to generate the line that adds/uses a package
     *
     * @Param pkgFile the AnyConnectPackageFile object to add(use)
     * @Param index  the index of the package. A platform specific index is provided
     * @return a CliLine instance that tells ASA to use the given AnyConnectPackageFile object
     *      for the given package type
     */
    private CliLine generatePkgLine(AnyConnectPackageFile pkgFile, int index) {
        StringBuilder sb = new StringBuilder("anyconnect image ");
        sb.append(getLinaFilePath(pkgFile)).append(" ").append(index);
        return new CliLine(1, sb.toString(), CliLine.CommandType.WEBVPN);
    }


    /**
     * Private helper method to generate a line for package delta
     * Modifies matching AnyConnectPackageFile objects in the two add/no PackageLines arguments based on
     * changes in the deployingPkgFile and deployedPkgFile arguments
     *
     * @Param deployingPkgFile the object deploying
     * @Param deployedPkgFile the object deployed
     * @Param index the index of the package
     * @Param addPackageLines List of CliLine objects that hold the generated CLI lines for adding package
     * @Param noPackageLines List of CliLine objects that hold the generated CLI lines for negating package
     */
    private void generateDeltaPkgLine(AnyConnectPackageFile deployingPkgFile,
            AnyConnectPackageFile deployedPkgFile, int index,
            List<CliLine> addPackageLines, List<CliLine> noPackageLines) {
        // The platform was removed, so the deployed file path is negated, because the deploying
        // side has no file for it.
        if (deployingPkgFile == null) {
            if (deployedPkgFile != null) {
                StringBuilder sb = new StringBuilder("no anyconnect image ");
                sb.append(getLinaFilePath(deployedPkgFile)); //we must negate the same file as deployed
                sb.append(" ").append(index);
                CliLine cliLine = new CliLine(1, sb.toString(), CliLine.CommandType.NO_WEBVPN);
                noPackageLines.add(cliLine);
            }
        } else if (deployedPkgFile == null ||
                !deployingPkgFile.getDiskFileName().equals(deployedPkgFile.getDiskFileName())) {
            CliLine cliLine = generatePkgLine(deployingPkgFile, index);
            addPackageLines.add(cliLine);
        }
    }


    /**
     * Private helper method to generate an EnumMap object, containing elements of the given packages,
     * and using packagePlatformType as the map's key for each element
     *
     * @Param packages A AnyConnectPackages object whose elements will me used to put into the new map
     * @return new EnumMap<PackagePlatformType, AnyConnectPackageFile> instance
     */
    private EnumMap<PackagePlatformType, AnyConnectPackageFile> getEnumMapOfFiles(AnyConnectPackages packages) {
        // If a platform appears twice in the list, the later file wins.
        EnumMap<PackagePlatformType, AnyConnectPackageFile> pkgMap = new EnumMap<>(PackagePlatformType.class);
        if (packages != null && packages.getPackageFiles() != null &&
                !packages.getPackageFiles().isEmpty()) {
            for (AnyConnectPackageFile pkgFile : packages.getPackageFiles()) {
                pkgMap.put(pkgFile.getPlatformType(), pkgFile);
            }
        }
        return pkgMap;
    }


    /**
     * Get the file path that is used in Lina CLIs.
     *
     * @param pkgFile a AnyConnectPackageFile instance
     * @return a file path which can be used on Lina CLIs
     */
    public String getLinaFilePath(AnyConnectPackageFile pkgFile) {
        // The path is built the same way for add and negate, so both resolve to the same copied
        // file.
        String fileName = AnyConnectFileDeployer.getCopyToFileName(pkgFile, ".pkg");
        return PKG_FOLDER_PREFIX + fileName;
    }
}

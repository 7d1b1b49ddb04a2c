/*
 * Turns a create, delete or edit of an AnyConnect package file into webvpn CLI lines appended to
 * the runtime's shared line list. Each image entry is a level-0 "webvpn" line followed by a
 * level-1 "anyconnect image" line. That line joins a fixed disk folder, the copy-to file name from
 * AnyConnectFileDeployer with a ".pkg" suffix, and a per-platform index from indexMap. Delete
 * reads the deployed object, while create reads the deploying object and also enables anyconnect
 * and the tunnel group list. Edit runs delete and then create.
 */
package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.AnyConnectFileDeployer;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.EnumMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that generates the AnyConnectPackageFileCli for both create, edit and delete keyword.
 */
public class AnyConnectPackageFileCliGen extends GenericDeployingObjectCli<AnyConnectPackageFile> {
    private static Logger logger = LoggerFactory.getLogger(AnyConnectPackageFileCliGen.class);

    /**
     * Instantiates a new CLI generator for {@link com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile }.
     *
     * @param deployingObject        the deploying object.
     * @param deployedObject         the deployed object.
     * @param deployingAction        the deploying action.
     */
    public AnyConnectPackageFileCliGen(AnyConnectPackageFile deployingObject, AnyConnectPackageFile deployedObject, ActionType deployingAction ) {
        // Fixed image order: LINUX is 1, WINDOWS is 2 and MACOS is 3. A platform type not put here
        // makes indexMap.get return null, and unboxing that null to int at either lookup throws.
        indexMap.put(AnyConnectPackageFile.PackagePlatformType.LINUX, 1);
        indexMap.put(AnyConnectPackageFile.PackagePlatformType.WINDOWS, 2);
        indexMap.put(AnyConnectPackageFile.PackagePlatformType.MACOS, 3);
        this.deployingObject = deployingObject;
        this.deployedObject = deployedObject;
        this.deployingAction = deployingAction;
    }

    /**
     * Field initializers run before the constructor body, so this map already exists when the
     * constructor fills it.
     */
    EnumMap<AnyConnectPackageFile.PackagePlatformType, Integer> indexMap = new EnumMap<AnyConnectPackageFile.PackagePlatformType, Integer>(AnyConnectPackageFile.PackagePlatformType.class);
    private static final String PKG_FOLDER_PREFIX  = "disk0:/anyconnpkgs/";

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // An action other than CREATE, DEL or EDIT adds no lines.
        if (deployingAction == ActionType.CREATE) {
            //generate CLI for AnyConnectPackageFiles create
            logger.debug("Generating AnyConnectPackageFiles create CLI");
            generateFullCliLinesforGroupPolicy(deployingObject, deltaCliRuntime);
        } else if (deployingAction == ActionType.DEL) {
            //generate CLI for AnyConnectPackageFiles delete
            logger.debug("Generating AnyConnectPackageFiles delete CLI");
            generateDeleteLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            //generate CLI for AnyConnectPackageFiles edit
            logger.debug("Generating AnyConnectPackageFiles edit CLI");
            // The delete lines go into the list first, so the old image's "no anyconnect image"
            // line comes before the new image line. The old line uses the deployed object's name
            // and index, which can differ from the deploying ones.
            generateDeleteLines(deltaCliRuntime);
            generateFullCliLinesforGroupPolicy(deployingObject, deltaCliRuntime);
        }
    }

    private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // The index comes from the deployed object's platform, so the removal targets the slot the
        // old image occupied.
        int index = indexMap.get(deployedObject.getPlatformType());
        cliLines.add(new CliLine(0, "webvpn", CommandType.WEBVPN));
        StringBuilder sb = new StringBuilder();
        sb.append("no anyconnect image ");
        String fileName = AnyConnectFileDeployer.getCopyToFileName((DiskFileObject) deployedObject, ".pkg");
        String filePath = PKG_FOLDER_PREFIX + fileName;
        sb.append(filePath);
        // The trailing index must match the one used at creation for the negation to name the same
        // image slot.
        sb.append(" ").append(index);
        cliLines.add(new CliLine(1, sb.toString(), CommandType.WEBVPN));

    }

    private void generateFullCliLinesforGroupPolicy(AnyConnectPackageFile deployingObject, DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        cliLines.add(new CliLine(0, "webvpn", CommandType.WEBVPN));
        int index = indexMap.get(deployingObject.getPlatformType());
        //anyconnect image disk0:/anyconnpkgs/anyconnect-linux-64.2.5.5013-k9.pkg 1
        StringBuilder sb = new StringBuilder();
        sb.append("anyconnect image ");
        String fileName = AnyConnectFileDeployer.getCopyToFileName(deployingObject, ".pkg");
        String filePath = PKG_FOLDER_PREFIX + fileName;
        sb.append(filePath).append(" ").append(index);
        cliLines.add(new CliLine(1, sb.toString(), CommandType.WEBVPN));
        //anyconnect enable
        cliLines.add(new CliLine(1, "anyconnect enable", CommandType.WEBVPN));
        //tunnel-group-list enable
        cliLines.add(new CliLine(1, "tunnel-group-list enable", CommandType.WEBVPN));
    }
}

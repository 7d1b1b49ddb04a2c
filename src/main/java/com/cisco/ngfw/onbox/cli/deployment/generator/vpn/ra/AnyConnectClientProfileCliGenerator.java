/*
 * Emits a "webvpn" block that adds or removes an "anyconnect profiles <name> <path>" line. Each
 * command is built only when some configuration entity has a relationship pointing at the profile.
 * The head "webvpn" command owns the profile line and an "exit" as sub-commands, so the three
 * lines stay together in that order. The device path is "disk0:/anyconncprofs/" plus the profile
 * name, which carries the uploaded file's extension.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Generate CLI for any connect client profile resource
 */

public class AnyConnectClientProfileCliGenerator extends ConfigEntityCliGenerator<AnyConnectClientProfile> {
    private static final String EXIT = "exit";
    private static final String ANY_CONN_CPROFS = "anyconncprofs";
    /**
     * Resolves to "disk0:/anyconncprofs/".
     */
    private static final String ANYCONN_CPROF_LINA_PATH_PREFIX = "disk0:/" + ANY_CONN_CPROFS + "/";

    public AnyConnectClientProfileCliGenerator() {
        // default constructor
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(AnyConnectClientProfile committedObject, DeltaGenContext context) {
        // An unreferenced profile yields no commands at all.
        if (isNotUsed(committedObject, context)) {
            return Collections.emptyList();
        }
        final String linaFilePath = getLinaFilePath(committedObject);
        String line = "anyconnect profiles " + committedObject.getName() + " " + linaFilePath;
        List<CliCommand> cliCommands = new ArrayList<>();
        // The head enters webvpn mode; the profile line and "exit" are attached to it so they are
        // emitted inside that mode.
        CliCommand headCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.NEW_OBJECT, "webvpn");
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand(line));
        cliCommands.add(headCommand.newSubCommand(EXIT));
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(AnyConnectClientProfile committedObject,
            AnyConnectClientProfile deployedObject, DeltaGenContext context) {
        // Skips only when neither version is referenced; if either one is referenced, the update
        // goes ahead.
        if (isNotUsed(committedObject, context) && isNotUsed(deployedObject, context)) {
            return Collections.emptyList();
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        // This goes through the private overload, which does no usage check, so the deployed
        // profile is removed even when only the committed one is referenced. The create step below
        // checks usage again, so an unreferenced committed profile adds nothing after the delete.
        cliCommands.addAll(generateDeleteCliCommands(deployedObject));

        cliCommands.addAll(generateCreateCliCommands(committedObject, context));
        return cliCommands;

    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(AnyConnectClientProfile deployedObject, DeltaGenContext context) {
        if (isNotUsed(deployedObject, context)) {
            return Collections.emptyList();
        }
        return generateDeleteCliCommands(deployedObject);
    }

    private List<CliCommand> generateDeleteCliCommands(AnyConnectClientProfile deployedObject) {
        // Removal names only the profile, so the file path plays no part in a delete.
        String line = "no anyconnect profiles " + deployedObject.getName();
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand headCommand = CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT, "webvpn");
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand(line));
        cliCommands.add(headCommand.newSubCommand(EXIT));
        return cliCommands;
    }

    private static String getLinaFilePath(AnyConnectClientProfile anyConnectClientProfile) {
        final String fileName = getCopyToFileName(anyConnectClientProfile);
        return ANYCONN_CPROF_LINA_PATH_PREFIX + fileName;
    }

    /**
     * Looks up, by the profile's node id and the context parameter, the sources of relationships
     * whose target is this profile. An empty result means nothing uses it.
     */
    private boolean isNotUsed(AnyConnectClientProfile anyConnectClientProfile, DeltaGenContext context) {
        Collection<Long> incomingRelationships = context.getConfigurationEntityRepository()
                .getIncomingRelationshipsSourcesForTarget(AnyConnectClientProfile.class,
                anyConnectClientProfile.getNodeId(), context.getParam());

        return incomingRelationships.isEmpty();
    }

    /**
     * Adds the disk file's extension to the profile name unless the name already ends with it,
     * compared without regard to case. Disk file "prof.xml" with name "Corp" gives "Corp.xml",
     * while "Corp.XML" stays as it is.
     */
    private static String getCopyToFileName(DiskFileObject diskFile) {
        String fileName = diskFile.getDiskFileName();
        String profName = diskFile.getName();
        String extension = null;
        int extIndex = fileName.lastIndexOf('.');
        // A file name with no dot, or whose only dot is at index 0 such as ".xml", yields no
        // extension, and the name is returned unchanged.
        if (extIndex > 0) {
            extension = fileName.substring(extIndex);
        }

        if (extension != null && !StringUtils.endsWithIgnoreCase(profName, extension)) {
            profName += extension;
        }
        return profName;
    }
}

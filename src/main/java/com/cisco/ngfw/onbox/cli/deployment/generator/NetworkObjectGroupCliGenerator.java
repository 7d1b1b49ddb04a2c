package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class delta-generates CLIs for committed and deployed NetworkObjectGroups.
 *
 */
public class NetworkObjectGroupCliGenerator extends ConfigEntityCliGenerator<NetworkObjectGroup> {

    /**
     * On create there are no deployed members, so every resolved member becomes an insert. A null
     * deployed group is passed because the diff never reads it.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(NetworkObjectGroup committedObject, DeltaGenContext context) {
        // All members are new
        List<NetworkObjectBase> deployingMembers = new ArrayList<>(committedObject.getNetworkObjects().size());
        List<NetworkObjectBase> deployedMembers = new ArrayList<>(0);
        for (NetworkObjectBase nw : committedObject.getNetworkObjects()) {
            deployingMembers.add(resolveEntity(NetworkObjectBase.class, nw, context, true));
        }
        return generateMemberDiffLines(committedObject, deployingMembers, null, deployedMembers);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(NetworkObjectGroup committedObject,
            NetworkObjectGroup deployedObject, DeltaGenContext context) {
        return generateEditLines(committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(NetworkObjectGroup deployedObject, DeltaGenContext context) {
        // The group uses the same "|"-prefix naming rule as network objects, so names stay
        // consistent on both sides.
        return Collections.singletonList(
                CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT_GROUP,
                        "no object-group network " + NetworkObjectCliGenerator.getLinaCliName(deployedObject)));
    }

    /**
     * A member change with no rename returns false for plain network objects, because the group's
     * CLI references members by name only. Nested groups still return true so the parent is
     * regenerated. A new child (null original) or a renamed child always triggers regeneration.
     */
    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(final IncomingEntityMetadata affectedMetadata,
                                                                             final V updatedChild,
                                                                             final V originalChild,
                                                                             final DeltaGenContext context) {
        // Should not be generating CLIs for NWG when it's network member has only an UUID change.
        if (originalChild != null && !isNameChanged(updatedChild, originalChild)) {
            // When the name of the network member is the same, NWG should not be redeployed.
            /*
             * For the same reason, when a NWG is a member of another NWG, no CLIs from the updated child
             * are generated if there is no name change in dependency. Conversely, the CLIs must be regenerated
             * if the name changes. As a workaround for this, we will not generate CLIs if this type check fails.
             */
            return (updatedChild instanceof NetworkObjectGroup);
        }
        return true;
    }

    /**
     * A renamed group is deleted and then fully re-created from its committed members, instead of
     * being renamed in place. The delete must come before the create so the new definition does
     * not merge into the old one.
     */
    private List<CliCommand> generateEditLines(NetworkObjectGroup deployingObject, NetworkObjectGroup deployedObject,
            DeltaGenContext context) {
        // Let the NetworkObjectBase rename logic manage the name
        if (!equalStrings(deployingObject.getName(), deployedObject.getName(), false)) {
            // If NetworkObjectGroup name is updated as part of update and hit a naming conflict or if user has created two NetworkObjectGroup with the same name,
            // we need to delete all the network object members of that group as part of update/redeploy.
            // Note that this condition will be true for network-member object group name was updated to a different one as part of the bundle
            return concatCommands(Collections.singletonList(
                    CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT_GROUP_ON_EDIT,
                            "no object-group network " + NetworkObjectCliGenerator.getLinaCliName(deployedObject))),
                    generateCreateCliCommands(deployingObject, context));
        }
        List<NetworkObjectBase> deployingMembers = new ArrayList<>(deployingObject.getNetworkObjects().size());
        List<NetworkObjectBase> deployedMembers = new ArrayList<>(deployedObject.getNetworkObjects().size());
        // Committed members are resolved from the incoming side and deployed members from the
        // deployed side. The flag passed to resolveEntity selects which side.
        for (NetworkObjectBase nw : deployingObject.getNetworkObjects()) {
            deployingMembers.add(resolveEntity(NetworkObjectBase.class, nw, context, true));
        }
        for (NetworkObjectBase nw : deployedObject.getNetworkObjects()) {
            deployedMembers.add(resolveEntity(NetworkObjectBase.class, nw, context, false));
        }
        return generateMemberDiffLines(deployingObject, deployingMembers, deployedObject, deployedMembers);
    }

    /**
     * Members are matched by UUID, not by name. A duplicate UUID keeps only the last entry, but
     * the LinkedHashMap preserves first-insertion order, so emitted CLI follows the group's member
     * order.
     */
    private List<CliCommand> generateMemberDiffLines(NetworkObjectGroup deployingObject,
            List<NetworkObjectBase> deployingMembers, NetworkObjectGroup deployedObject,
            List<NetworkObjectBase> deployedMembers) {

        // Determine what is being added
        Map<String, NetworkObjectBase> deployingMap = new LinkedHashMap<>(deployingMembers.size());
        for (NetworkObjectBase member : deployingMembers) {
            deployingMap.put(member.getUuid(), member);
        }

        Map<String, NetworkObjectBase> deployedMap = new LinkedHashMap<>(deployedMembers.size());
        for (NetworkObjectBase member : deployedMembers) {
            deployedMap.put(member.getUuid(), member);
        }

        List<String> addUuids = new ArrayList<>(deployingMap.size());
        for (String uuid : deployingMap.keySet()) {
            if (!deployedMap.containsKey(uuid)) {
                addUuids.add(uuid);
            }
            else {
                // We need to verify that the name is the same too. If the name changed,
                // then we need to delete old one and insert the new one.
                NetworkObjectBase deployingNwb = deployingMap.get(uuid);
                NetworkObjectBase deployedNwb = deployedMap.get(uuid);

                // For now we only want to do this for NWB groups
                if (deployingNwb instanceof NetworkObjectGroup
                        && !equalStrings(deployingNwb.getName(), deployedNwb.getName(), false)) {
                    addUuids.add(uuid);
                }
            }
        }

        // Determine what is being removed
        List<String> removeUuids = new ArrayList<>(deployedMap.size());
        for (String uuid : deployedMap.keySet()) {
            if (!deployingMap.containsKey(uuid)) {
                removeUuids.add(uuid);
            }
            else {
                // We need to verify that the name is the same too. If the name changed,
                // then we need to delete old one and insert the new one.
                NetworkObjectBase deployingNwb = deployingMap.get(uuid);
                NetworkObjectBase deployedNwb = deployedMap.get(uuid);

                // For now we only want to do this for NWB groups
                if (deployingNwb instanceof NetworkObjectGroup
                        && !equalStrings(deployingNwb.getName(), deployedNwb.getName(), false)) {
                    removeUuids.add(uuid);
                }
            }
        }

        List<CliCommand> cliCommands = new ArrayList<>();

        // Generate the CLIs
        if (addUuids.size() > 0) {
            CliCommand insertObjectGroupMemberCliCommand = CliCommand.newCommand(deployingObject.getUuid(),
                    CommandType.INSERT_OBJECT_GROUP_MEMBER,
                    "object-group network " + NetworkObjectCliGenerator.getLinaCliName(deployingObject));
            cliCommands.add(insertObjectGroupMemberCliCommand);

            for (String uuid : addUuids) {
                NetworkObjectBase member = deployingMap.get(uuid);
                if (member instanceof NetworkObject) {
                    cliCommands.add(insertObjectGroupMemberCliCommand
                            .newSubCommand("network-object object " + NetworkObjectCliGenerator.getLinaCliName(member)));
                }
                else {
                    cliCommands.add(insertObjectGroupMemberCliCommand
                            .newSubCommand("group-object " + NetworkObjectCliGenerator.getLinaCliName(member)));
                }
            }
        }
        if (removeUuids.size() > 0) {

            // The remove parent uses the deploying group's name. That is valid only because a
            // renamed group never reaches this path and is re-created instead.
            CliCommand removeObjectGroupMemberCliCommand = CliCommand.newCommand(deployingObject.getUuid(),
                    CommandType.REMOVE_OBJECT_GROUP_MEMBER,
                    "object-group network " + NetworkObjectCliGenerator.getLinaCliName(deployingObject));
            cliCommands.add(removeObjectGroupMemberCliCommand);

            for (String uuid : removeUuids) {
                // Removed members are looked up in the deployed map, so the "no" lines use the
                // name the device currently knows.
                NetworkObjectBase member = deployedMap.get(uuid);
                if (member instanceof NetworkObject) {
                    cliCommands.add(removeObjectGroupMemberCliCommand
                            .newSubCommand("no network-object object " + NetworkObjectCliGenerator.getLinaCliName(member)));
                }
                else {
                    cliCommands.add(removeObjectGroupMemberCliCommand
                            .newSubCommand("no group-object " + NetworkObjectCliGenerator.getLinaCliName(member)));
                }
            }

        }

        return cliCommands;
    }

    private <V extends ConfigEntity> boolean isNameChanged(final V committedObject, final V deployedObject) {
        return !StringUtils.equals(committedObject.getName(), deployedObject.getName());
    }
}

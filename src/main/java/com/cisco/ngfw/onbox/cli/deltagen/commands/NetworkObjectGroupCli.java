/*
 * Turns one network object group's deploying and deployed states into CLI lines on the runtime's
 * line list. A delete removes the group by its deployed name. A create adds every member. An edit
 * either deletes and recreates the group when its name changed, or diffs members resolved through
 * the runtime by UUID. Every group-level line carries a rank from the group's nesting depth,
 * positive when adding and negated when removing, and is tagged with a command type.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkObjectGroupCli extends GenericDeployingObjectCli<com.cisco.ngfw.onbox.models.NetworkObjectGroup> {


    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        if( deployingAction == ActionType.DEL ) {

            if (deployedObject != null) {
                generateDeleteLines(deltaCliRuntime);
            }

        } else if( deployingAction == ActionType.CREATE || deployedObject == null) {

            generateCreateLines(deltaCliRuntime);

        } else {

            generateEditLines(deltaCliRuntime);
        }
    }

    /**
     * Computes the nesting depth of a group, recursing only into members that are groups. Each
     * member is resolved through the runtime from the deploying or deployed side, as
     * `isForDeploying` picks. Example: A holds group B, B holds group C, and C holds only plain
     * objects. Then C is 0, B is 1 and A is 2.
     */
    protected int getGroupRankNumber(NetworkObjectGroup group, DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) {

        if( group.getNetworkObjects() == null || group.getNetworkObjects().isEmpty() ) {
            return 0;
        }

        List<NetworkObjectGroup> groupMembers = new ArrayList<>();

        for(NetworkObjectBase be : group.getNetworkObjects()) {

            if (be instanceof NetworkObjectGroup) {

                groupMembers.add(deltaCliRuntime.resolveReferencedEntity((NetworkObjectGroup) be, isForDeploying));
            }
        }

        // A group with members but no nested groups has rank 0, the same as an empty group.
        if( groupMembers.isEmpty() ) {
            return 0;
        }

        // Starting at -1 ensures the result is at least 1 once any nested group exists.
        int maxRank = -1;

        for(NetworkObjectGroup ngr : groupMembers) {
            int thisRank = getGroupRankNumber(ngr, deltaCliRuntime, isForDeploying);
            if (maxRank < thisRank) {
                maxRank = thisRank;
            }
        }

        return maxRank + 1;
    }


    private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {

        StringBuilder sb = new StringBuilder("no object-group network ");
        sb.append(NetworkObjectCli.getLinaCliName(deployedObject));

        // The deployed depth is negated, so a group of depth 2 is deleted with rank -2.
        int rank = 0 - getGroupRankNumber(deployedObject, deltaCliRuntime, false);

        deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.DELETE_OBJECT_GROUP, rank));
    }


    private void generateCreateLines(DeltaCliRuntime deltaCliRuntime) {

        List<NetworkObjectBase> deployingMembers = new ArrayList<>(deployingObject.getNetworkObjects().size());
        // The deployed list is empty, so every deploying member becomes an add. No remove block is
        // emitted, and the deployed rank passed as 0 is unused.
        List<NetworkObjectBase> deployedMembers = new ArrayList<>(0);

        for( NetworkObjectBase nw : deployingObject.getNetworkObjects() ) {
            deployingMembers.add(deltaCliRuntime.resolveReferencedEntity(nw, true));
        }

        int deployingRank = getGroupRankNumber(deployingObject, deltaCliRuntime, true);

        generateMemberDiffLines(deployingRank, deployingMembers, 0, deployedMembers, deltaCliRuntime);
    }

    private void generateEditLines(DeltaCliRuntime deltaCliRuntime) {

        //NetworkObjectGroups don't have any attributes beside name and members list, if name
        //is modified for deployed ones, simplest delete/create action created as a CLI command
        //set in configuration for deployed object, and create deploying object

        if (!equalStrings(deployingObject.getName(), deployedObject.getName(), false) ) {

            // The group is removed under its old name and rebuilt under the new one with all its
            // current members. The delete line is added first.
            generateDeleteLines(deltaCliRuntime);
            generateCreateLines(deltaCliRuntime);
            return;
        }

        List<NetworkObjectBase> deployingMembers = new ArrayList<>(deployingObject.getNetworkObjects().size());
        List<NetworkObjectBase> deployedMembers = new ArrayList<>(deployedObject.getNetworkObjects().size());

        for( NetworkObjectBase nw : deployingObject.getNetworkObjects() ) {
            deployingMembers.add(deltaCliRuntime.resolveReferencedEntity(nw, true));
        }

        for( NetworkObjectBase nw : deployedObject.getNetworkObjects() ) {
            deployedMembers.add(deltaCliRuntime.resolveReferencedEntity(nw, false));
        }

        int deployingRank = getGroupRankNumber(deployingObject, deltaCliRuntime, true);
        // Removals are ranked with the negated deployed depth, the same rule as a delete.
        int deployedRank = 0 - getGroupRankNumber(deployedObject, deltaCliRuntime, false);

        generateMemberDiffLines(deployingRank, deployingMembers, deployedRank, deployedMembers, deltaCliRuntime);
    }


    private void generateMemberDiffLines(int deployingRank, List<NetworkObjectBase> deployingMembers, int deployedRank, List<NetworkObjectBase> deployedMembers, DeltaCliRuntime deltaCliRuntime) {


        // Maps are keyed by UUID, so a member listed twice collapses into one entry, and the
        // LinkedHashMap keeps the first-seen order for the emitted lines.
        Map<String, NetworkObjectBase> deployingMap = new LinkedHashMap<>(deployingMembers.size());

        for(NetworkObjectBase member : deployingMembers) {
            deployingMap.put(member.getUuid(), member);
        }

        Map<String, NetworkObjectBase> deployedMap = new LinkedHashMap<>(deployedMembers.size());

        for(NetworkObjectBase member : deployedMembers) {
            deployedMap.put(member.getUuid(), member);
        }

        List<String> addUuids = new ArrayList<>(deployingMap.size());

        for(String uuid : deployingMap.keySet()) {

            // A UUID present only on the deploying side is an add.
            if( !deployedMap.containsKey(uuid) ) {
                addUuids.add(uuid);

            } else {

                NetworkObjectBase deployingNwb = deployingMap.get(uuid);
                NetworkObjectBase deployedNwb = deployedMap.get(uuid);

                //if member was NetworkObjectGroup and was renamed, we should delete the referencing in this
                //group and add deploying rename name.
                if (deployingNwb instanceof NetworkObjectGroup) {

                    // A nested group present on both sides whose name changed is also added. Its
                    // new name is the one the group must reference.
                    if (!equalStrings(deployingNwb.getName(), deployedNwb.getName(), false)) {
                        addUuids.add(uuid);
                    }

                }
            }
        }


        List<String> removeUuids = new ArrayList<>(deployedMap.size());

        for(String uuid : deployedMap.keySet()) {

            if( !deployingMap.containsKey(uuid) ) {
                removeUuids.add(uuid);

            } else {

                NetworkObjectBase deployingNwb = deployingMap.get(uuid);
                NetworkObjectBase deployedNwb = deployedMap.get(uuid);

                //if member was NetworkObjectGroup and was renamed, we should delete the referencing in this
                //group and add deploying rename name.
                if (deployingNwb instanceof NetworkObjectGroup) {

                    // The same renamed nested group is removed here under its old name. A renamed
                    // group member therefore produces both a removal and an add, while a renamed
                    // plain object keeps its reference.
                    if (!equalStrings(deployingNwb.getName(), deployedNwb.getName(), false)) {
                        removeUuids.add(uuid);
                    }

                }
            }
        }


        // The add block is headed by the deploying name and rank. Each member line is
        // "network-object object" for a plain object, or "group-object" for any other member.
        if(addUuids.size() > 0) {

            StringBuilder sb = new StringBuilder("object-group network ").append(NetworkObjectCli.getLinaCliName(deployingObject));
            deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.INSERT_OBJECT_GROUP_MEMBER, deployingRank));

            for(String uuid : addUuids) {
                NetworkObjectBase member = deployingMap.get(uuid);

                if( member instanceof NetworkObject) {
                    deltaCliRuntime.getCliLines().add(new CliLine(1, "network-object object " + NetworkObjectCli.getLinaCliName(member)));
                } else {
                    deltaCliRuntime.getCliLines().add(new CliLine(1, "group-object " + NetworkObjectCli.getLinaCliName(member)));
                }
            }
        }

        // The remove block is headed by the deployed name and the negated rank, and follows the
        // add block in the list. When neither list has entries, no lines are emitted at all.
        if(removeUuids.size() > 0) {

            StringBuilder sb = new StringBuilder("object-group network ").append(NetworkObjectCli.getLinaCliName(deployedObject));
            deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.REMOVE_OBJECT_GROUP_MEMBER, deployedRank));

            for(String uuid : removeUuids) {
                NetworkObjectBase member = deployedMap.get(uuid);

                if( member instanceof NetworkObject) {
                    deltaCliRuntime.getCliLines().add(new CliLine(1, "no network-object object " + NetworkObjectCli.getLinaCliName(member)));
                } else {
                    deltaCliRuntime.getCliLines().add(new CliLine(1, "no group-object " + NetworkObjectCli.getLinaCliName(member)));
                }
            }
        }

    }
}

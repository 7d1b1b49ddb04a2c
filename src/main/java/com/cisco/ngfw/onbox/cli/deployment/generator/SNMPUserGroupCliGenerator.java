/*
 * Builds snmp-server user-list commands that place each member user of an SNMPUserGroup into the
 * named list, one command per user. Create adds every member of the committed group, and delete
 * negates every member of the deployed group. Update compares member names as sets. If the group
 * name changed, it removes all old members under the old name and adds all new ones under the new
 * name; otherwise it emits only the differences. The two static helpers format a single line and
 * append it to the list the caller passes in, so commands stay in the order the members are
 * visited.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.snmp.SNMPUserGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNMPUserGroupCliGenerator extends ConfigEntityCliGenerator<SNMPUserGroup> {
    private static Logger logger = LoggerFactory.getLogger(SNMPUserGroupCliGenerator.class);

    /**
     * The group name comes first, then the user name; the negated form is this line with "no " in
     * front.
     */
    private static final String USER_LIST_CLI = "snmp-server user-list %s username %s";

    @Override
    public List<CliCommand> generateCreateCliCommands(SNMPUserGroup committedObject, DeltaGenContext context) {
        logger.info("SNMPUserGroup generateCreateCliCommands");
        return generateCreateCommands(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(SNMPUserGroup committedObject, SNMPUserGroup deployedObject,
            DeltaGenContext context) {
        logger.info("SNMPUserGroup generateUpdateCliCommands");
        return generateUpdateCommands(committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SNMPUserGroup deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        logger.info("SNMPUserGroup generateDeleteCliCommands");

        // Each member yields its own negate command under the deployed group name, tagged with the
        // group's uuid; an empty member list gives an empty result.
        deployedObject.getUsers().forEach(
                user -> generateDeleteCommands(deployedObject.getUuid(), cliCommands, deployedObject.getName(),
                        user.getName()));

        return cliCommands;
    }

    private List<CliCommand> generateCreateCommands(SNMPUserGroup committedObject) {
        logger.info("SNMPUsergroup generateCreateCommands");
        List<CliCommand> cliCommands = new ArrayList<>();

        String committedGroupName = committedObject.getName();
        committedObject.getUsers().forEach(
                user -> generateAddUserCli(committedObject.getUuid(), cliCommands, committedGroupName, user.getName()));

        return cliCommands;
    }

    private List<CliCommand> generateUpdateCommands(SNMPUserGroup committedObject, SNMPUserGroup deployedObject,
            DeltaGenContext context) {
        logger.info("SNMPUsergroup generateUpdateCommands");
        List<CliCommand> cliCommands = new ArrayList<>();

        String deployedGroupName = deployedObject.getName();
        String committedGroupName = committedObject.getName();

        // Collecting the names into sets drops duplicates, so each user name gets at most one
        // command per branch, and both branches compare members by name only.
        Set<String> committedUsers = committedObject.getUsers().stream().map(ConfigEntity::getName).collect(
                Collectors.toSet());
        Set<String> deployedUsers = deployedObject.getUsers().stream().map(ConfigEntity::getName).collect(
                Collectors.toSet());

        committedUsers.stream().forEach(S -> System.out.println("committed users are " + S));
        deployedUsers.stream().forEach(S -> System.out.println("deployed users are " + S));

        if (!equalStrings(committedGroupName, deployedGroupName, false)) {
            // Group renamed: remove every user from the old list and add every user to the new one
            deployedUsers.forEach(user -> generateDeleteCommands(deployedObject.getUuid(), cliCommands, deployedGroupName,
                    user));
            committedUsers.forEach(user -> generateAddUserCli(committedObject.getUuid(), cliCommands, committedGroupName, user));
        } else {
            // When the name is unchanged, deployed {a, b} and committed {b, c} give "no
            // snmp-server user-list G username a" and then "snmp-server user-list G username c",
            // and b is left alone. In both branches, removals are emitted before additions.
            deployedUsers.stream().filter(user -> !committedUsers.contains(user)).forEach(
                    user -> generateDeleteCommands(deployedObject.getUuid(), cliCommands, deployedGroupName, user));

            committedUsers.stream().filter(user -> !deployedUsers.contains(user)).forEach(
                    user -> generateAddUserCli(committedObject.getUuid(), cliCommands, committedGroupName, user));
        }
        return cliCommands;
    }

    /**
     * Appends to the caller's list instead of returning one, so commands for several users build
     * up in a single list; the id tags the command with the owning group's uuid.
     */
    static void generateDeleteCommands(String id, List<CliCommand> cliCommands, String groupName, String userName) {
        logger.info("SNMPUsergroup generateDeleteCommands for " + userName);
        String cmd = "no " + String.format(USER_LIST_CLI, groupName, userName);
        CliCommand command = CliCommand.newCommand(id, CommandType.SNMP_USER_LIST_NEGATE, cmd);
        cliCommands.add(command);
    }

    /**
     * Additions carry the committed group's uuid and the SNMP_USER_LIST type, while removals carry
     * the deployed uuid and SNMP_USER_LIST_NEGATE.
     */
    static void generateAddUserCli(String id, List<CliCommand> cliCommands, String groupName, String userName) {
        logger.info("SNMPUsergroup generateAddUserCli for " + userName);
        String cmd = String.format(USER_LIST_CLI, groupName, userName);
        cliCommands.add(CliCommand.newCommand(id, CommandType.SNMP_USER_LIST, cmd));
    }
}

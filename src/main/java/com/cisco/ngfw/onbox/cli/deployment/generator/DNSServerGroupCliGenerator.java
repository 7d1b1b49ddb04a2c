/*
 * Builds the CLI command lists that create, update or delete one DNS server group. Create sends
 * the "dns server-group" header and then, as subcommands of it, retries, timeout, one line per
 * name server and an optional domain name. Update rebuilds the whole group when its name changes.
 * Otherwise it sends the header with only the settings that differ. Delete sends a single "no dns
 * server-group" command under the deployed name.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.models.utils.DNSUtils;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates CLI Commands for DNS Server Group ConfigEntity
 *
 */
public class DNSServerGroupCliGenerator extends ConfigEntityCliGenerator<DNSServerGroup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DNSServerGroupCliGenerator.class);

    @Override
    public List<CliCommand> generateCreateCliCommands(DNSServerGroup committedObject, DeltaGenContext context) {
        // The header must come first because every setting below is built from it with
        // newSubCommand.
        List<CliCommand> cliCommands = new ArrayList<>();
        // Form the main dns server group command
        CliCommand mainCommand = CliCommand.newCommand(committedObject.getUuid(),
                CommandType.NEW_OBJECT,
                "dns server-group " + committedObject.getName());
        cliCommands.add(mainCommand);
        // Add subcommand for retry
        cliCommands.add(mainCommand.newSubCommand("retries " + committedObject.getRetries()));
        // Add subcommand for timeout
        cliCommands.add(mainCommand.newSubCommand("timeout " + committedObject.getTimeout()));
        // Add all the Name Servers
        DNSUtils.getIPAddressList(committedObject).stream()
                .map(nameServer -> mainCommand.newSubCommand(
                        "name-server " + nameServer))
                .forEach(cliCommands::add);
        // Add the search-domain, if present
        if (StringUtils.isNotEmpty(committedObject.getSearchDomain())) {
            // StringUtils.isNotEmpty is false for both null and "", so a group with no search
            // domain gets no domain-name line at all.
            cliCommands.add(mainCommand.newSubCommand("domain-name " +
                    committedObject.getSearchDomain()));
        }
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DNSServerGroup committedObject, DNSServerGroup deployedObject,
                                                      DeltaGenContext context) {
        // The name identifies the group on the device, so a rename cannot be done in place. For
        // example, "grp1" renamed to "grp2" gives "no dns server-group grp1" followed by the full
        // create sequence for "grp2". The delete must use the deployed name and must come before
        // the create.
        if (!committedObject.getName().equals(deployedObject.getName())) {
            return concatCommands(generateDeleteCliCommands(deployedObject, context),
                    generateCreateCliCommands(committedObject, context));
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        // Form the main dns server group command
        CliCommand mainCommand = CliCommand.newCommand(committedObject.getUuid(),
                CommandType.OTHER_COMMAND,
                "dns server-group " + committedObject.getName());
        // The header is always added, so an update that changes nothing still returns a
        // one-element list.
        cliCommands.add(mainCommand);
        // Add subcommand for retry if it has been updated
        if (committedObject.getRetries() != deployedObject.getRetries()) {
            cliCommands.add(mainCommand.newSubCommand("retries " +
                    committedObject.getRetries()));
        }
        // Add subcommand for timeout if it has been updated
        if (committedObject.getTimeout() != deployedObject.getTimeout()) {
            cliCommands.add(mainCommand.newSubCommand("timeout " +
                    committedObject.getTimeout()));
        }
        // Add or remove domain-name, if needed
        // Search Domain was deleted
        if (StringUtils.isNotEmpty(deployedObject.getSearchDomain()) &&
                StringUtils.isEmpty(committedObject.getSearchDomain())) {
            // The domain name is only cleared when the deployed group had one and the committed
            // group has none. A committed value replaces the deployed one only when they differ
            // ignoring case, so "Example.com" against "example.com" emits nothing.
            cliCommands.add(mainCommand.newSubCommand("no domain-name"));
        } else if (StringUtils.isNotEmpty(committedObject.getSearchDomain()) &&
                !StringUtils.equalsIgnoreCase(committedObject.getSearchDomain(), deployedObject.getSearchDomain())) {
            cliCommands.add(mainCommand.newSubCommand("domain-name " +
                    committedObject.getSearchDomain()));
        }
        // Delete all the name servers with prefix no and add all the name servers with prefix name-server
        List<String> committedObjectDNSServerList = DNSUtils.getIPAddressList(committedObject);
        List<String> deployedObjectDNSServerList = DNSUtils.getIPAddressList(deployedObject);
        // List.equals depends on order, so reordering the same servers counts as a change. On any
        // difference the code does not diff server by server. It removes every deployed server and
        // then adds every committed one. For example, deployed [a, b] and committed [a, c] give
        // "no name-server a", "no name-server b", "name-server a", "name-server c".
        if (!committedObjectDNSServerList.equals(deployedObjectDNSServerList)) {
            deployedObjectDNSServerList.stream()
                    .map(dnsServer -> mainCommand.newSubCommand("no name-server " +
                            dnsServer))
                    .forEach(cliCommands::add);
            committedObjectDNSServerList.stream()
                    .map(nameServer -> mainCommand.newSubCommand(
                            "name-server " + nameServer))
                    .forEach(cliCommands::add);
        }
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(DNSServerGroup deployedObject, DeltaGenContext context) {
        // Uses the deployed object's uuid and name, since the deployed group is the one being
        // removed.
        return Collections.singletonList(CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT,
                "no dns server-group " + deployedObject.getName()));
    }

}

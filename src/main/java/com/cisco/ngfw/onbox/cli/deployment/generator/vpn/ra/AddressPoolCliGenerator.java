/*
 * Turns a network object into an "ip local pool" or "ipv6 local pool" command, choosing the form
 * from the object's IPv4/IPv6 type. Commands are owned by the object's uuid with the class's
 * simple name put in front, so pool commands are tracked apart from the object's other commands.
 * An update is a delete built from the deployed object followed by a create built from the
 * committed object.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.javers.common.collections.Lists;

// The CLI to configure an address pool requires the network object's type (IPv4/IPv6)
// to use the appropriate CLI command.
// This generator ensures an appropriate ownership for address-pools so that they can be managed.
public class AddressPoolCliGenerator implements CliGenerator<NetworkObject> {

    /**
     * Evaluates to "AddressPoolCliGenerator".
     */
    private static final String ADDRESS_POOL_PREFIX = AddressPoolCliGenerator.class.getSimpleName();

    /**
     * Joins the two with no separator: uuid "abc" gives "AddressPoolCliGeneratorabc". Being public
     * lets other code rebuild the same owner id.
     */
    public static String getOwnerUuid(String uuid) {
        return ADDRESS_POOL_PREFIX + uuid;
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(NetworkObject committedObject, DeltaGenContext context) {
        CliCommand createCommand = generateCreateCliCommand(committedObject);
        return Lists.asList(createCommand);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(NetworkObject committedObject, NetworkObject deployedObject,
            DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // The delete comes first and uses the deployed object's name and IP family, so a renamed
        // pool or a switch between IPv4 and IPv6 removes the old form before the new one is
        // defined.
        cliCommands.addAll(generateDeleteCliCommands(deployedObject, context));
        cliCommands.addAll(generateCreateCliCommands(committedObject, context));
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(NetworkObject deployedObject, DeltaGenContext context) {
        CliCommand cliCommand = generateDeleteCommand(deployedObject);
        return Lists.asList(cliCommand);
    }

    private CliCommand generateDeleteCommand(NetworkObject networkObject) {
        boolean isIpv6 = NetworkObjectUtils.isIPV6(networkObject);
        String poolName = NetworkObjectCliGenerator.getLinaCliName(networkObject);
        // Removal needs only the pool name, giving for example "no ip local pool Pool1" with no
        // address range.
        String negateCommand = "no " + getIpPoolCommand(isIpv6);
        String ownerUuid = getOwnerUuid(networkObject.getUuid());
        return CliCommand.newCommand(ownerUuid, CommandType.DELETE_OBJECT,
                negateCommand + " " + poolName);
    }

    private CliCommand generateCreateCliCommand(NetworkObject networkObject) {
        boolean isIpv6 = NetworkObjectUtils.isIPV6(networkObject);
        // BaseCliGenHelper returns "start-end" plus " mask m" when a usable mask exists for IPv4,
        // and "start/prefix count" for IPv6. It throws IllegalStateException when the value cannot
        // be parsed.
        String ipAddressPool = BaseCliGenHelper.getIpAddressPoolValue(networkObject, isIpv6);
        String poolName = NetworkObjectCliGenerator.getLinaCliName(networkObject);
        String command = getIpPoolCommand(isIpv6) + " " + poolName + " " + ipAddressPool;
        String ownerUuid = getOwnerUuid(networkObject.getUuid());
        return CliCommand.newCommand(ownerUuid, CommandType.NEW_OBJECT, command);
    }

    private String getIpPoolCommand(boolean isIpv6) {
        return isIpv6 ? "ipv6 local pool" : "ip local pool";
    }
}

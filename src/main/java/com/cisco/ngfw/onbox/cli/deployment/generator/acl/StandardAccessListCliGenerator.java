/*
 * Turns each entry of a standard access list into lines made of the entry's action token and one
 * network value, in entry order. The networks of each entry are resolved with the inherited
 * resolveToNetworkObjects, then each is rendered by getCliValue. One set of rendered values is
 * shared by the whole list, so each network value produces at most one line.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.acl;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deltagen.utils.NetworkObjectCliUtils;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.acl.StandardAccessEntry;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *This class generates the raw ACE-line strings that be used to generate "access-list" command, like:<br>
 * <p>For standard ACLs:
 * access-list access-list-name standard {permit | deny}
 * {source-address [source-mask] | any | interface if-name
 */
public class StandardAccessListCliGenerator extends BaseAccessListCliGenerator<StandardAccessList> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandardAccessListCliGenerator.class);

    private static final String LINE_FORMAT = "%s %s";

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<String> generateRawAceLines(final StandardAccessList accessList,
                                               final DeltaGenContext context,
                                               final boolean isForDeploying) {
        List<String> lines = new ArrayList<>();
        // Shared by all entries, so a network already emitted by an earlier entry is skipped in a
        // later one, even if the later entry has a different action.
        Set<String> networksAdded = new HashSet<>();
        for (StandardAccessEntry entry : accessList.getEntries()) {
            addAceLines(accessList.getName(), entry, context, isForDeploying, lines, networksAdded);
        }
        return lines;
    }

    private void addAceLines(final String aclName,
                             final StandardAccessEntry entry,
                             final DeltaGenContext context,
                             final boolean isForDeploying,
                             final List<String> lines,
                             final Set<String> networksAdded) {
        List<NetworkObject> networkObjects = resolveToNetworkObjects(entry.getNetworks(), context, isForDeploying);
        String action = entry.getAction().getCommandToken();
        // An entry whose networks resolve to an empty list adds no lines.
        for (NetworkObject networkObject: networkObjects) {
            String cliValue = getCliValue(networkObject, aclName);
            // The key is the rendered text, not the object, so two objects with the same value
            // give a single line.
            if (!networksAdded.contains(cliValue)) {
                networksAdded.add(cliValue);
                String line = String.format(LINE_FORMAT, action, cliValue);
                lines.add(line);
            }
        }
    }

    private String getCliValue(NetworkObject networkObject, String aclName) {
        NetworkObjectType subType = networkObject.getSubType();
        switch (subType) {
            case HOST:
                return "host " + networkObject.getValue();
            case NETWORK:
                return NetworkObjectCliUtils.convertSubnetValueToDecimalNotation(networkObject.getValue());
            default:
                LOGGER.error("Un-supported sub-type of referenced NetworkObject {}({}) in access-list {}",
                        networkObject.getName(), subType.toString(), aclName);
                // ASSERT - exceptional case, this code has revealed a bug.
                throw new IllegalStateException("Un-supported NetworkObject sub-type: " + subType);
        }

    }
}

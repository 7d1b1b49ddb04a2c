/*
 * Turns a standard access list into "<action> <network>" lines, one per resolved network object,
 * walking the entries in order. A set of rendered network values shared across the whole list
 * keeps only the first line for each network, whatever its action. Host objects render as "host
 * <value>" and network objects as converted subnet text. Any other subtype throws and ends
 * generation for the list; an entry with no networks emits nothing.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.acl;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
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
 * Generate CLI lines for standard ACL.
 *
 */
public class StandardAclLinesGenerator {
    private static Logger logger = LoggerFactory.getLogger(StandardAclLinesGenerator.class);

    private static final String LINE_FORMAT = "%s %s";

    public List<String> generateRawAceLines(StandardAccessList standardAccessList,
                                   DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) {
        List<String> lines = new ArrayList<>();
        // Keyed only by the network value and not the action, so a later entry that denies a
        // network already permitted is dropped.
        Set<String> networksAdded = new HashSet<>();
        for (StandardAccessEntry entry : standardAccessList.getEntries()) {
            addAceLines(standardAccessList.getName(), entry, deltaCliRuntime, isForDeploying, lines, networksAdded);
        }
        return lines;
    }

    protected void addAceLines(String aclName, StandardAccessEntry entry, DeltaCliRuntime deltaCliRuntime,
                               boolean isForDeploying, List<String> lines, Set<String> networksAdded) {
        // Resolve the network-object, we will add a line per ACE/network
        List<NetworkObject> networkObjects = NetworkObjectCliUtils.resolveToNetworkObjects(entry.getNetworks(),
                deltaCliRuntime, isForDeploying);
        // The action token is read once per entry and shared by all of that entry's network lines.
        String action = entry.getAction().getCommandToken();
        for (NetworkObject networkObject : networkObjects) {
            String cliValue = getCliValue(networkObject, aclName);
            // The check and insert happen together, so repeats within one entry are removed as
            // well as repeats across entries.
            if (!networksAdded.contains(cliValue)) {
                networksAdded.add(cliValue);
                String line = String.format(LINE_FORMAT, action, cliValue);
                lines.add(line);
            }
        }
    }
    /**
     * Unlike the extended generator there is no RANGE or null case here, so a range object or a
     * null network cannot be rendered.
     */
    private String getCliValue(NetworkObject networkObject, String aclName) {
        StringBuilder sb = new StringBuilder();
        NetworkObjectType subType = networkObject.getSubType();
        switch (subType) {
            case HOST:
                sb.append("host ").append(networkObject.getValue());
                break;
            case NETWORK:
                sb.append(NetworkObjectCliUtils.convertSubnetValueToDecimalNotation(networkObject.getValue()));
                break;
            default:
                logger.error("Un-supported sub-type of referenced NetworkObject {}({}) in access-list {}",
                        networkObject.getName(), subType.toString(), aclName);
                throw new IllegalStateException("Un-supported NetworkObject sub-type: " + subType);
        }
        return sb.toString();
    }
}

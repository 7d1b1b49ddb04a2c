/*
 * Writes the device-wide DNS lookup settings as level-0 CLI lines: the interfaces on which domain
 * lookup runs, the expire-entry and poll timers, and the referenced DNS server group. Create
 * writes every setting and uses the keyword any when no lookup interface is given. Edit compares
 * the deploying object with the deployed one, resolving referenced interfaces and the deployed
 * group through the runtime. It writes only the differences, as removals and additions tagged with
 * command types for interface and DNS group references. Delete is not handled and raises an
 * IllegalStateException, like any other unsupported action.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataDNSSettingsCli extends GenericDeployingObjectCli<DataDNSSettings>{

    private static Logger logger = LoggerFactory
            .getLogger(DNSServerGroupCli.class);

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime){
        if (deployingAction == ActionType.CREATE) {
            generateCreateCliLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            generateEditLines(deltaCliRuntime);
        } else{
            throw new IllegalStateException( " Invalid deploying action " +deployingAction.toString());
        }
    }

    private void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime ) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        // A null or an empty interface collection both map to a single dns domain-lookup any line;
        // otherwise one line is written per interface name.
        if (deployingObject.getLookupInterface() != null && !deployingObject.getLookupInterface().isEmpty()){
            for (AddressableNetworkInterface networkInterface :  deployingObject.getLookupInterface()){
                cliLines.add(getDomainLookup(networkInterface.getName()));
            }
        } else {
            cliLines.add(getDomainLookup("any"));
        }

        cliLines.add(getExpireEntryTimer(deployingObject.getExpiryEntryTimer()));
        cliLines.add(getPollTimer(deployingObject.getPollTimer()));
        // Without a referenced server group, no dns-group line is written.
        if (deployingObject.getDnsServerGroup() != null) {
            cliLines.add(getDnsServerGroup(deployingObject.getDnsServerGroup().getName()));
        }
    }

    private void generateEditLines(DeltaCliRuntime deltaCliRuntime ){
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        // Timers are written only when they differ from the deployed values.
        if (deployingObject.getExpiryEntryTimer() != deployedObject.getExpiryEntryTimer()){
            cliLines.add(getExpireEntryTimer(deployingObject.getExpiryEntryTimer()));
        }
        if (deployingObject.getPollTimer() != deployedObject.getPollTimer()){
            cliLines.add(getPollTimer(deployingObject.getPollTimer()));
        }

        // TreeSet orders and matches interfaces by their natural ordering, so
        // AddressableNetworkInterface must be Comparable, and compareTo decides which entries
        // count as the same interface.
        SortedSet<AddressableNetworkInterface> deployingObjectInterfaces = new TreeSet<>();
        SortedSet<AddressableNetworkInterface> deployedObjectInterfaces = new TreeSet<>();

        // A null lookup set is the "any" form, as on create, and is left empty here.
        if (deployingObject.getLookupInterface() != null) {
            for(AddressableNetworkInterface addressableNetworkInterface : deployingObject.getLookupInterface()){
                // Deploying references are resolved with the flag true and deployed ones with
                // false before the two sets are compared.
                deployingObjectInterfaces.add(deltaCliRuntime.resolveReferencedEntity(addressableNetworkInterface, true));
            }
        }
        if (deployedObject.getLookupInterface() != null) {
            for(AddressableNetworkInterface addressableNetworkInterface : deployedObject.getLookupInterface()){
                deployedObjectInterfaces.add(deltaCliRuntime.resolveReferencedEntity(addressableNetworkInterface, false));
            }
        }

        // Lines are written only when the two sets differ in size or membership; an identical set
        // writes nothing.
        if (deployingObjectInterfaces.size() != deployedObjectInterfaces.size() ||
                !deployingObjectInterfaces.containsAll(deployedObjectInterfaces) ||
                !deployedObjectInterfaces.containsAll(deployingObjectInterfaces)){

            // An empty deployed set means the device has the any form from create, which is
            // removed before specific interfaces are added; otherwise only interfaces no longer
            // wanted are removed. Example: deployed {inside} and deploying {inside, outside}
            // remove nothing and add dns domain-lookup outside.
            if (deployedObjectInterfaces == null || deployedObjectInterfaces.isEmpty()) {
                cliLines.add(new CliLine(0, "no dns domain-lookup any", CliLine.CommandType.REMOVE_INTERFACE_REFS));
            }
            else {
                Sets.SetView<AddressableNetworkInterface> removeInterfaces = Sets.difference(deployedObjectInterfaces, deployingObjectInterfaces);
                for (AddressableNetworkInterface removeInterface : removeInterfaces) {
                    cliLines.add(new CliLine(0, "no dns domain-lookup " + removeInterface.getName(), CliLine.CommandType.REMOVE_INTERFACE_REFS));
                }
            }

            // An empty deploying set likewise restores the any form, so deployed {inside} and
            // deploying {} give no dns domain-lookup inside, then dns domain-lookup any.
            if (deployingObjectInterfaces == null || deployingObjectInterfaces.isEmpty()){
                cliLines.add(new CliLine(0, "dns domain-lookup any", CliLine.CommandType.ADD_INTERFACE_REFS));
            } else {
                Sets.SetView<AddressableNetworkInterface> addInterfaces = Sets.difference(deployingObjectInterfaces, deployedObjectInterfaces);
                for (AddressableNetworkInterface addInterface : addInterfaces) {
                    cliLines.add(getDomainLookup(addInterface.getName()));
                }
            }
        }
        // Only the deployed group is resolved through the runtime; the deploying group is compared
        // as it is stored on the object.
        DNSServerGroup deployedDNSServerGroup = deltaCliRuntime.resolveReferencedEntity(deployedObject.getDnsServerGroup(), false);

        // There are four cases. A removed group writes no dns-group, and an added group writes
        // dns-group. A different UUID replaces the group with no dns-group followed by dns-group.
        // The same UUID with a new name also replaces it, while the same UUID and name write
        // nothing.
        if (null == deployingObject.getDnsServerGroup() ) {
            if ( null != deployedDNSServerGroup ) {
                cliLines.add(new CliLine(0, "no dns-group", CliLine.CommandType.REMOVE_DNS_GROUP_MEMBER));
            }
        } else if ( null == deployedDNSServerGroup ){
            cliLines.add(getDnsServerGroup(deployingObject.getDnsServerGroup().getName()));
        } else if (!deployingObject.getDnsServerGroup().getUuid().equals(deployedDNSServerGroup.getUuid())){ // different group: remove the old one and add the new one
            cliLines.add(new CliLine(0, "no dns-group", CliLine.CommandType.REMOVE_DNS_GROUP_MEMBER));
            cliLines.add(getDnsServerGroup(deployingObject.getDnsServerGroup().getName()));
        } else if( deployingObject.getDnsServerGroup().getUuid().equals(deployedDNSServerGroup.getUuid())){ // UUID is same but names are different
            if  (!(deployingObject.getDnsServerGroup().getName()).equals(deployedDNSServerGroup.getName())) {
                cliLines.add(new CliLine(0, "no dns-group", CliLine.CommandType.REMOVE_DNS_GROUP_MEMBER));
                cliLines.add(getDnsServerGroup(deployingObject.getDnsServerGroup().getName()));
            }
        }
    }


    /**
     * Every domain-lookup line, including the any form on create, is tagged as adding interface
     * references.
     */
    private CliLine getDomainLookup(String interfaceName) {
        return new CliLine(0, "dns domain-lookup " + interfaceName, CliLine.CommandType.ADD_INTERFACE_REFS);
    }

    private CliLine getExpireEntryTimer(int minutes) {
        return new CliLine(0, "dns expire-entry-timer minutes " + minutes);
    }

    private CliLine getPollTimer(int minutes) {
        return new CliLine(0, "dns poll-timer minutes " + minutes);
    }

    private CliLine getDnsServerGroup(String dnsServerGroupName) {
        return new CliLine(0, "dns-group " + dnsServerGroupName, CliLine.CommandType.ADD_DNS_GROUP_MEMBER);
    }
}

/*
 * Produces the CLI for the data-interface DNS settings: which interfaces do domain lookups, the
 * expire-entry and poll timers, and the bound DNS server group. Create emits every setting. Update
 * compares the committed and deployed objects field by field and emits only what changed. Delete
 * is refused with an exception. Create and update share the private builders, so the same setting
 * always yields the same command text and command type.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * {@link DataDNSSettings} CLI generator
 *
 */
public class DataDnsSettingsCliGenerator extends ConfigEntityCliGenerator<DataDNSSettings> {

    /**
     * The order is lookup lines first, then the expire-entry timer, then the poll timer. The
     * dns-group binding comes last and only when a group is set.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(DataDNSSettings committedObject, DeltaGenContext context) {
        List<CliCommand> createCommands = new ArrayList<>(buildDomainLookupCommands(committedObject));
        createCommands.add(buildExpireEntryTimer(committedObject));
        createCommands.add(buildPollTimerCommand(committedObject));
        if (committedObject.getDnsServerGroup() != null) {
            createCommands.add(buildDnsServerGroupCommand(committedObject));
        }
        return createCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DataDNSSettings committedObject, DataDNSSettings deployedObject,
            DeltaGenContext context) {
        List<CliCommand> updateCommands = new ArrayList<>();
        // The command needs to be derived when an update to the values is present and cannot be depended on the context
        // to mark it as dirty, due to the fact of the unique approach this config entity implements.

        // the parent's timer value has changed so we need to update it
        if (committedObject.getExpiryEntryTimer() != deployedObject.getExpiryEntryTimer()) {
            updateCommands.add(buildExpireEntryTimer(committedObject));
        }
        // the parent's timer value has changed so we need to update it
        if (committedObject.getPollTimer() != deployedObject.getPollTimer()) {
            updateCommands.add(buildPollTimerCommand(committedObject));
        }

        // A null set is the "any" form, as on create, so it is handled as an empty one.
        SortedSet<AddressableNetworkInterface> committedInterfaces = committedObject.getLookupInterface() == null
                ? new TreeSet<>() : committedObject.getLookupInterface();
        SortedSet<AddressableNetworkInterface> deployedInterfaces = deployedObject.getLookupInterface() == null
                ? new TreeSet<>() : deployedObject.getLookupInterface();
        // When the interface sets differ, removals are emitted before additions. An empty deployed
        // set means the "any" form was active, so "no dns domain-lookup any" replaces the
        // per-interface removals. An empty committed set is restored as "dns domain-lookup any".
        // For example, deployed {} and committed {inside} give "no dns domain-lookup any", "dns
        // domain-lookup inside". Deployed {inside, outside} and committed {outside} give only "no
        // dns domain-lookup inside", because committed minus deployed is empty.
        if (isLookupInterfaceChanged(committedInterfaces, deployedInterfaces)) {
            if (!deployedInterfaces.isEmpty()) {
                // get the interfaces that need to be removed from current config
                Sets.SetView<AddressableNetworkInterface> removeInterfaces = Sets.difference(deployedInterfaces,
                        committedInterfaces);

                for (AddressableNetworkInterface removeInterface: removeInterfaces) {
                    // Removal commands carry the committed object's uuid, the same as every other
                    // command from this update.
                    updateCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                            CommandType.REMOVE_INTERFACE_REFS,"no dns domain-lookup " + removeInterface.getName()));
                }
            } else {
                updateCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                        CommandType.REMOVE_INTERFACE_REFS, "no dns domain-lookup any"));
            }

            if (!committedInterfaces.isEmpty()) {
                // get the interface that need to be deployed on to current config
                Sets.SetView<AddressableNetworkInterface> addInterfaces = Sets.difference(committedInterfaces,
                        deployedInterfaces);

                for (AddressableNetworkInterface addInterface: addInterfaces) {
                    updateCommands.add(buildDomainLookupCommand(committedObject, addInterface.getName()));
                }
            } else {
                updateCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                        CommandType.ADD_INTERFACE_REFS, "dns domain-lookup any"));
            }
        }

        // Resolve the deployed DNS server group from the context so that we work with its fetched model
        DNSServerGroup deployedDNSServerGroup = resolveEntity(DNSServerGroup.class,
                deployedObject.getDnsServerGroup(), context, false);
        // The four cases are as follows. With no committed group and a deployed one, only "no
        // dns-group" is emitted. With a committed group and no deployed one, only the bind is
        // emitted. A different uuid means unbind and then rebind. The same uuid under a new name
        // (the group was renamed) also means unbind and then rebind under the new name, e.g. "no
        // dns-group", "dns-group grpB". The same uuid and name emits nothing.
        if (null == committedObject.getDnsServerGroup()) {
            if (null != deployedDNSServerGroup) {
                updateCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                        CommandType.REMOVE_DNS_GROUP_MEMBER,
                        "no dns-group"));
            }
        } else {
            if (null == deployedDNSServerGroup) {
                updateCommands.add(buildDnsServerGroupCommand(committedObject));
            } else if (!committedObject.getDnsServerGroup().getUuid().equals(deployedDNSServerGroup.getUuid())) {
                // The unbind must precede the new bind so the old group is released before the new
                // one is attached.
                updateCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                        CommandType.REMOVE_DNS_GROUP_MEMBER,
                        "no dns-group"));
                updateCommands.add(buildDnsServerGroupCommand(committedObject));
            } else if (committedObject.getDnsServerGroup().getUuid().
                    equals(deployedDNSServerGroup.getUuid()) &&
                    !committedObject.getDnsServerGroup().getName().
                    equals(deployedDNSServerGroup.getName())) {
                updateCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                        CommandType.REMOVE_DNS_GROUP_MEMBER,
                        "no dns-group"));

                updateCommands.add(buildDnsServerGroupCommand(committedObject));
            }
        }

        return updateCommands;
    }

    /**
     * Any call fails with IllegalStateException, so callers must never route a delete of these
     * settings here.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(DataDNSSettings deployedObject, DeltaGenContext context) {
        // This should never be invoked
        throw new IllegalStateException("Does not support deletion");
    }

    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
                                                                             V updatedChild, V originalChild,
                                                                             DeltaGenContext context) {
        // Regeneration on a dependency change is limited to first-level dependencies.
        return isFirstLevelDependency(affectedMetadata);
    }

    private List<CliCommand> buildDomainLookupCommands(DataDNSSettings dataDnsSettings) {
        List<CliCommand> domainLookupCommands = new ArrayList<>();
        // A null or empty set both produce the single "dns domain-lookup any" line, which is the
        // form update treats as an empty set.
        if (dataDnsSettings.getLookupInterface() == null || dataDnsSettings.getLookupInterface().isEmpty()) {
            domainLookupCommands.add(buildDomainLookupCommand(dataDnsSettings, "any"));
        } else {
            for (AddressableNetworkInterface networkInterface: dataDnsSettings.getLookupInterface()) {
                CliCommand lookupCommand = buildDomainLookupCommand(dataDnsSettings, networkInterface.getName());
                domainLookupCommands.add(lookupCommand);
            }
        }

        return domainLookupCommands;
    }

    private CliCommand buildDomainLookupCommand(DataDNSSettings dataDnsSettings, String interfaceName) {
        return CliCommand.newCommand(dataDnsSettings.getUuid(), CommandType.ADD_INTERFACE_REFS,
                "dns domain-lookup " + interfaceName);
    }

    private CliCommand buildPollTimerCommand(DataDNSSettings dataDnsSettings) {
        return CliCommand.newCommand(dataDnsSettings.getUuid(), CommandType.OTHER_COMMAND,
                "dns poll-timer minutes " + dataDnsSettings.getPollTimer());
    }

    /**
     * Dereferences getDnsServerGroup() without a check, so callers must only call it when a group
     * is set, as both create and update do.
     */
    private CliCommand buildDnsServerGroupCommand(DataDNSSettings dataDnsSettings) {
        return CliCommand.newCommand(dataDnsSettings.getUuid(), CommandType.ADD_DNS_GROUP_MEMBER,
                "dns-group " + dataDnsSettings.getDnsServerGroup().getName());
    }

    private CliCommand buildExpireEntryTimer(DataDNSSettings dataDnsSettings) {
        return CliCommand.newCommand(dataDnsSettings.getUuid(), CommandType.OTHER_COMMAND,
                "dns expire-entry-timer minutes " + dataDnsSettings.getExpiryEntryTimer());
    }

    /**
     * The sets count as unchanged only when they have the same size and each contains all of the
     * other's members, using each set's own contains. For example, {a, b} against {b, a} is
     * unchanged, while {a} against {a, b} is changed.
     */
    private boolean isLookupInterfaceChanged(SortedSet<AddressableNetworkInterface> committedInterfaces,
            SortedSet<AddressableNetworkInterface> deployedInterfaces) {
        boolean interfacesAreOfSameSize = committedInterfaces.size() == deployedInterfaces.size();
        boolean interfacesContainSameObjects = committedInterfaces.containsAll(deployedInterfaces) &&
                deployedInterfaces.containsAll(committedInterfaces);

        boolean isSameCollectionOfInterfaces = interfacesAreOfSameSize && interfacesContainSameObjects;

        return !isSameCollectionOfInterfaces;
    }
}

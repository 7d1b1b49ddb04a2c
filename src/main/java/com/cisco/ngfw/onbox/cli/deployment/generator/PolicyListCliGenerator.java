/*
 * Turns a policy list entity into device CLI commands: a header "policy-list <name> <action>"
 * followed by match sub-commands and a closing exit. Create writes every reference set and scalar
 * match. Update diffs deployed against committed state when the name is unchanged, and otherwise
 * deletes and recreates the list. Delete issues a single negate header. Reference diffs resolve
 * each referenced entity through the DeltaGenContext by UUID, using original instances for the
 * deployed side and latest instances for the committed side. A referenced object that was renamed
 * is therefore removed under its old name and added under its new one. Each side's names are
 * sorted and joined into one match line per category.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class PolicyListCliGenerator extends ConfigEntityCliGenerator<PolicyList> {

    /**
     * First placeholder is the policy list name, second is the action's command token.
     */
    private static final String HEADER_LINE_FORMAT = "policy-list %s %s";
    private static final String EXIT = "exit";

    /**
     * Passing null as the deployed side leaves the deployed map empty, so every committed
     * reference lands in the add lines and the negate list stays empty.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(PolicyList committedObject, DeltaGenContext context) {
        final List<CliCommand> commands = new ArrayList<>();

        final String line = String.format(HEADER_LINE_FORMAT,
                committedObject.getName(), committedObject.getAction().getCommandToken());
        // The match lines below become sub-commands of this header through newSubCommand, so they
        // are sent inside the policy-list sub-mode.
        final CliCommand addPolicyListCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.POLICY_LIST_ADD, line);
        commands.add(addPolicyListCommand);

        final List<String> addSubLines = new ArrayList<>();
        final List<String> negateSubLines = new ArrayList<>(0);

        deltaLinesForRefsDiff(null, committedObject.getInterfaces(), context, "no match interface ",
                negateSubLines, "match interface ", addSubLines);

        deltaLinesForRefsDiff(null, committedObject.getStandardAccessListAddresses(), context,
                "no match ip address ", negateSubLines, "match ip address ", addSubLines);

        deltaLinesForRefsDiff(null, committedObject.getIpv4PrefixListAddresses(), context,
                "no match ip address prefix-list ", negateSubLines, "match ip address prefix-list ", addSubLines);

        deltaLinesForRefsDiff(null, committedObject.getStandardAccessListNextHops(), context,
                "no match ip next-hop ", negateSubLines, "match ip next-hop ", addSubLines);

        deltaLinesForRefsDiff(null, committedObject.getIpv4PrefixListNextHops(), context,
                "no match ip next-hop prefix-list ", negateSubLines, "match ip next-hop prefix-list ", addSubLines);

        deltaLinesForRefsDiff(null, committedObject.getStandardAccessListRouteSources(), context,
                "no match ip route-source ", negateSubLines, "match ip route-source ", addSubLines);

        deltaLinesForRefsDiff(null, committedObject.getIpv4PrefixListRouteSources(), context,
                "no match ip route-source prefix-list ", negateSubLines, "match ip route-source prefix-list ",
                addSubLines);

        deltaLinesForRefsDiff(null, committedObject.getAsPathLists(), context, "no match as-path ", negateSubLines,
                "match as-path ", addSubLines);

        deltaLinesForRefsDiff(null, committedObject.getCommunityLists(), context, "no match community ",
                negateSubLines, "match community ", addSubLines);

        // Exact-match is written explicitly in both directions on create, so the device setting is
        // set either way rather than left at whatever it was.
        if (committedObject.getMatchCommunityExactly()) {
            addSubLines.add("match community exact-match");
        } else {
            addSubLines.add("no match community exact-match");
        }

        // Metric and tag are emitted only when set; a fresh list has nothing to clear.
        if (null != committedObject.getMetric()) {
            addSubLines.add("match metric " + committedObject.getMetric());
        }
        if (null != committedObject.getTag()) {
            addSubLines.add("match tag " + committedObject.getTag());
        }

        // exit must be the last sub-line so it closes the policy-list sub-mode after all match
        // lines.
        addSubLines.add(EXIT);
        // add sub lines to the main command for add command
        final List<CliCommand> addSubCommands =
                addSubLines.stream()
                        .map(addPolicyListCommand::newSubCommand)
                        .collect(Collectors.toList());

        commands.addAll(addSubCommands);

        return commands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(
            PolicyList committedObject, PolicyList deployedObject, DeltaGenContext context) {
        // With an unchanged name an incremental edit is enough. A new name means the device entry
        // is keyed differently, so the old entry is negated first and the new one is created after
        // it, in that order in the concatenated result.
        if (equalStrings(committedObject.getName(), deployedObject.getName(), false)) {
            return diffCliLinesForEdit(committedObject, deployedObject, context);
        } else {
            return concatCommands(
                    generateDeleteCliCommands(deployedObject, context),
                    generateCreateCliCommands(committedObject, context));
        }
    }

    /**
     * Negating the header with the deployed name and action removes the whole list, so no
     * sub-commands are needed.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(PolicyList deployedObject, DeltaGenContext context) {
        final String line = String.format("no policy-list %s %s",
                deployedObject.getName(), deployedObject.getAction().getCommandToken());
        return Collections.singletonList(CliCommand.newCommand(deployedObject.getUuid(), CommandType.POLICY_LIST_NEGATE, line));

    }

    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(
            IncomingEntityMetadata affectedMetadata, V updatedChild, V originalChild, DeltaGenContext context) {
        // generate cli only on first level dependency change
        return isFirstLevelDependency(affectedMetadata);
    }

    /**
     * Builds up to two blocks: a negate block under the deployed header, then an add block under
     * the committed header. Removals are therefore sent before additions, and a renamed reference
     * is dropped before its new name is matched. Either block is omitted when it has nothing to
     * say.
     */
    private List<CliCommand> diffCliLinesForEdit(
            PolicyList committedObject, PolicyList deployedObject, DeltaGenContext context) {
        final List<CliCommand> commands = new ArrayList<>();

        final List<String> negateSubLines = new ArrayList<>();
        final List<String> addSubLines = new ArrayList<>();

        deltaLinesForRefsDiff(deployedObject.getInterfaces(), committedObject.getInterfaces(), context,
                "no match interface ", negateSubLines, "match interface ", addSubLines);

        deltaLinesForRefsDiff(
                deployedObject.getStandardAccessListAddresses(), committedObject.getStandardAccessListAddresses(),
                context, "no match ip address ", negateSubLines, "match ip address ", addSubLines);

        deltaLinesForRefsDiff(deployedObject.getIpv4PrefixListAddresses(),
                committedObject.getIpv4PrefixListAddresses(), context, "no match ip address prefix-list ",
                negateSubLines, "match ip address prefix-list ", addSubLines);

        deltaLinesForRefsDiff(deployedObject.getStandardAccessListNextHops(),
                committedObject.getStandardAccessListNextHops(), context, "no match ip next-hop ", negateSubLines,
                "match ip next-hop ", addSubLines);

        deltaLinesForRefsDiff(deployedObject.getIpv4PrefixListNextHops(),
                committedObject.getIpv4PrefixListNextHops(), context, "no match ip next-hop prefix-list ",
                negateSubLines, "match ip next-hop prefix-list ", addSubLines);

        deltaLinesForRefsDiff(deployedObject.getStandardAccessListRouteSources(),
                committedObject.getStandardAccessListRouteSources(), context, "no match ip route-source ",
                negateSubLines, "match ip route-source ", addSubLines);

        deltaLinesForRefsDiff(deployedObject.getIpv4PrefixListRouteSources(),
                committedObject.getIpv4PrefixListRouteSources(), context, "no match ip route-source prefix-list ",
                negateSubLines, "match ip route-source prefix-list ", addSubLines);

        deltaLinesForRefsDiff(deployedObject.getAsPathLists(),
                committedObject.getAsPathLists(), context, "no match as-path ",
                negateSubLines, "match as-path ", addSubLines);

        deltaLinesForRefsDiff(deployedObject.getCommunityLists(),
                committedObject.getCommunityLists(), context, "no match community ",
                negateSubLines, "match community ", addSubLines);

        // Exact-match is emitted only when the flag actually changes between deployed and
        // committed state.
        if (deployedObject.getMatchCommunityExactly().booleanValue()
                != committedObject.getMatchCommunityExactly().booleanValue()) {
            if (committedObject.getMatchCommunityExactly()) {
                addSubLines.add("match community exact-match");
            } else {
                addSubLines.add("no match community exact-match");
            }
        }

        // Any change clears the old metric first and then sets the new one if present. Deployed 10
        // and committed 20 give "no match metric 10" and "match metric 20". Deployed null and
        // committed 5 give "no match metric " with an empty value, followed by "match metric 5".
        if (!Objects.equals(deployedObject.getMetric(), committedObject.getMetric())) {
            final String deployedMetricValue =
                    (deployedObject.getMetric() == null) ? "" : deployedObject.getMetric().toString();
            negateSubLines.add("no match metric " + deployedMetricValue);
            // we need to add only if new metric value not null
            if (null != committedObject.getMetric()) {
                addSubLines.add("match metric " + committedObject.getMetric());
            }
        }

        // Same clear-then-set handling as the metric, applied to the tag.
        if (!Objects.equals(deployedObject.getTag(), committedObject.getTag())) {
            final String deployedTagValue =
                    (deployedObject.getTag() == null) ? "" : deployedObject.getTag().toString();
            negateSubLines.add("no match tag " + deployedTagValue);
            // we need to add only if new tag value not null
            if (null != committedObject.getTag()) {
                addSubLines.add("match tag " + committedObject.getTag());
            }
        }

        // The negate block is emitted only when something must be removed; its closing exit is
        // appended here so that an empty block produces no commands.
        if (negateSubLines.size() > 0) {
            negateSubLines.add("exit");

            // The header uses the deployed name and action, matching the entry as it currently
            // exists on the device.
            final String headerLine = String.format(HEADER_LINE_FORMAT,
                    deployedObject.getName(), deployedObject.getAction().getCommandToken());
            final CliCommand negateCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.POLICY_LIST_NEGATE, headerLine);

            final List<CliCommand> negateSubCommands = negateSubLines.stream()
                    .map(negateCommand::newSubCommand)
                    .collect(Collectors.toList());

            commands.add(negateCommand);
            commands.addAll(negateSubCommands);
        }

        // Actions are compared by reference. A changed action forces the add block even with no
        // match changes, so the header carrying the new action token is still sent, with a body of
        // just exit.
        final boolean actionChanged = committedObject.getAction() != deployedObject.getAction();
        if (addSubLines.size() > 0 || actionChanged) {
            addSubLines.add("exit");

            final String headerLine = String.format(HEADER_LINE_FORMAT,
                    committedObject.getName(), committedObject.getAction().getCommandToken());
            final CliCommand addCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.POLICY_LIST_ADD, headerLine);

            final List<CliCommand> addSubCommands = addSubLines.stream()
                    .map(addCommand::newSubCommand)
                    .collect(Collectors.toList());

            commands.add(addCommand);
            commands.addAll(addSubCommands);
        }

        return commands;
    }

    /**
     * Produces at most one negate line and one add line per category, with all affected names
     * joined on that line. For example, removing references named A and B gives "no match ip
     * address A B". An empty name string means no line is added.
     */
    private void deltaLinesForRefsDiff(
            Collection<? extends ConfigEntity> deployedRefs, Collection<? extends ConfigEntity> committedRefs,
            DeltaGenContext context, String negateCmdPrefix, List<String> negateSubLines,
            String addCmdPrefix, List<String> addSubLines) {
        String[] deltaNames = diffAndGetDeltaNames(deployedRefs, committedRefs, context);
        if (deltaNames[0].length() > 0 ) {
            negateSubLines.add(negateCmdPrefix + deltaNames[0]);
        }
        if (deltaNames[1].length() > 0) {
            addSubLines.add(addCmdPrefix + deltaNames[1]);
        }
    }

    /**
     * Returns a two-element array: index 0 holds the names to remove and index 1 the names to add.
     */
    private String[] diffAndGetDeltaNames(Collection<? extends ConfigEntity> deployedRefs,
                                          Collection<? extends ConfigEntity> deployingRefs, DeltaGenContext context ) {
        String arr[] = new String[2];
        LinkedHashMap<String, ConfigEntity> uuidToDeleteRefMap = new LinkedHashMap<String, ConfigEntity>();
        LinkedHashMap<String, ConfigEntity> uuidToAddRefMap = new LinkedHashMap<String, ConfigEntity>();
        // Fills both maps by UUID from the two reference collections, then flattens each map into
        // a space-separated name string.
        diffReferenceLists(deployedRefs, deployingRefs, uuidToDeleteRefMap, uuidToAddRefMap, context);
        String deleteNames = concatNameValues(uuidToDeleteRefMap);
        String addNames = concatNameValues(uuidToAddRefMap);
        arr[0] = deleteNames;
        arr[1] = addNames;
        return arr;
    }

    /**
     * Sorting makes the output independent of reference order. trim drops the leading space added
     * before the first name, and an empty map yields an empty string. For example, a map holding
     * names B then A gives "A B".
     */
    private String concatNameValues(LinkedHashMap<String, ConfigEntity> uuidToEntityMap) {
        List<String> names = new ArrayList<String>(uuidToEntityMap.size());
        for ( String uuid : uuidToEntityMap.keySet()) {
            ConfigEntity entity = uuidToEntityMap.get(uuid);
            final String name = getNameValue(entity);
            names.add(name);
        }
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (Object name : names) {
            sb.append(' ').append(name.toString());
        }
        return sb.toString().trim();
    }

    /**
     * Classifies references by UUID: deployed-only references are deleted, committed-only
     * references are added, and references present on both sides are deleted and re-added only
     * when their name changed. Those with the same name on both sides produce no line.
     */
    private void diffReferenceLists(Collection<? extends ConfigEntity> deployedRefs,
                                   Collection<? extends ConfigEntity> deployingRefs,
                                   LinkedHashMap<String, ConfigEntity> uuidToDeleteRefMap,
                                   LinkedHashMap<String, ConfigEntity> uuidToAddRefMap, DeltaGenContext context) {
        // fetch from cache original entity instance from the Incoming and Original Policy List,
        // because name attribute may have updated,
        // hence we need the old value.
        LinkedHashMap<String, ConfigEntity> uuidToEntityMapDeployed = new LinkedHashMap<String, ConfigEntity>();
        if (deployedRefs != null) {
            for (ConfigEntity e : deployedRefs) {
                // Using the original instance keeps the old name for the "no match" line even when
                // the referenced entity is renamed in the same deployment.
                ConfigEntity entity = context.fetchOriginalEntity(ConfigEntity.class, e.getUuid());
                uuidToEntityMapDeployed.put(entity.getUuid(), entity);
            }
        }

        // fetch from cache updated entity instances from the Updated Policy List.
        LinkedHashMap<String, ConfigEntity> uuidToEntityMapDeploying = new LinkedHashMap<String, ConfigEntity>();
        if (deployingRefs != null) {
            for (ConfigEntity e : deployingRefs) {
                // The latest instance supplies the current name for the add line.
                ConfigEntity entity = context.fetchLatestEntity(ConfigEntity.class, e.getUuid());
                uuidToEntityMapDeploying.put(entity.getUuid(), entity);
            }
        }
        // find matching names from stored reference to updated reference and vice versa.
        // if there are same names in list then no need to process the reference.
        Set<String> nameChangedUuids = new HashSet<String>();
        // A deployed reference that is missing from the committed side is removed. One present on
        // both sides with a different name is removed under its old name and remembered so the
        // second loop re-adds it.
        for ( String uuid : uuidToEntityMapDeployed.keySet()) {
            ConfigEntity entityDeployed = uuidToEntityMapDeployed.get(uuid);
            ConfigEntity entityDeploying = uuidToEntityMapDeploying.get(uuid);
            // the reference itself may be updated at the same time,
            // so check that the deploying relationship still has the stored
            // reference, then compare names and only process that reference
            // if the names differ.
            if (entityDeploying == null) {
                uuidToDeleteRefMap.put(uuid, entityDeployed);
                continue;
            }
            if (!getNameValue(entityDeployed).equals(getNameValue(entityDeploying))) {
                uuidToDeleteRefMap.put(uuid, entityDeployed);
                nameChangedUuids.add(uuid);
            }
        }
        // For example, deployed u1 named acl1 and committed u1 named acl1-new plus u2 named acl2
        // give a delete of acl1 and adds of acl1-new and acl2.
        for ( String uuid : uuidToEntityMapDeploying.keySet()) {
            ConfigEntity entityDeployed = uuidToEntityMapDeployed.get(uuid);
            ConfigEntity entityDeploying = uuidToEntityMapDeploying.get(uuid);
            if (entityDeployed == null) {
                uuidToAddRefMap.put(uuid, entityDeploying);
                continue;
            }
            // Only references renamed in the first loop are re-added; unchanged shared references
            // produce nothing.
            if (nameChangedUuids.contains(uuid)) {
                uuidToAddRefMap.put(uuid, entityDeploying);
            }
        }
    }

    private String getNameValue(ConfigEntity entity) {
        return entity.getName();
    }
}

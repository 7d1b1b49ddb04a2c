/*
 * Turns a DAPXml entity into device CLI commands for create, update and delete. Create emits a
 * reload of the XML config and then builds every authorization attribute record as new. Update
 * compares the latest committed entity with the deployed one by record name and emits deletes,
 * then updates, then creates, after an optional XML reload. Delete emits one clear-config command.
 * All command text comes from one shared DapAuthorizationAttributesCliBuilder.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DAPXml;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DapAuthorizationAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DapXmlCliGenerator extends ConfigEntityCliGenerator<DAPXml> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DapXmlCliGenerator.class);

    /**
     * The single builder instance that creates every command this generator emits.
     */
    private final DapAuthorizationAttributesCliBuilder dapAuthorizationAttributesCliBuilder =
            new DapAuthorizationAttributesCliBuilder();

    @Override
    public List<CliCommand> generateCreateCliCommands(DAPXml committedObject, DeltaGenContext context) {
        LOGGER.debug("Generating DAP CLIs for CREATE");
        List<CliCommand> cliCommands = new ArrayList<>();

        // The reload is added on create even when the XML config string is empty; only the update
        // path checks it first.
        cliCommands.add(dapAuthorizationAttributesCliBuilder.reloadDapXml(committedObject));

        // Each committed record goes through the same per-record builder call as the update path,
        // with null as the deployed side.
        generateCreateCliLines(committedObject, cliCommands, committedObject.getAuthorizationAttributes());

        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DAPXml committedObject,
                                                      DAPXml deployedObject,
                                                      DeltaGenContext context) {
        LOGGER.debug("Generating DAP CLIs for UPDATE");
        List<CliCommand> cliCommands = new ArrayList<>();

        // Get the very latest object from repository
        DAPXml theLatestCommittedObject = context.fetchLatestEntity(DAPXml.class, committedObject.getUuid());

        // Placing the reload first keeps it ahead of all per-record commands in the returned list.
        if(shouldReloadDAPXml(theLatestCommittedObject, deployedObject)){
            cliCommands.add(dapAuthorizationAttributesCliBuilder.reloadDapXml(theLatestCommittedObject));
        }

        // Appends record commands in the order delete, update, create after any reload already in
        // the list.
        modify(cliCommands, theLatestCommittedObject, deployedObject);

        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(DAPXml deployedObject, DeltaGenContext context) {
        LOGGER.debug("Generating DAP CLIs for DELETE");
        // Emits one command for the whole object, so individual records are never deleted one by
        // one here.
        return Collections.singletonList(dapAuthorizationAttributesCliBuilder.generateClearConfigCli(deployedObject));
    }

    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
                                                                             V updatedChild,
                                                                             V originalChild,
                                                                             DeltaGenContext context) {
        // Only the inherited first-level check on the metadata decides; the child entities are
        // ignored.
        return isFirstLevelDependency(affectedMetadata);
    }

    /**
     * True only for a non-empty committed config that differs from the deployed one: committed "x"
     * and deployed null gives true, while an empty committed config never causes a reload.
     */
    private boolean shouldReloadDAPXml(DAPXml committedObject, DAPXml deployedObject){
        return StringUtils.isNotEmpty(committedObject.getDapXmlConfig())
                && !Objects.equals(committedObject.getDapXmlConfig(), deployedObject.getDapXmlConfig());
    }

    private void modify(List<CliCommand> cliCommandList, DAPXml committedObject, DAPXml deployedObject){
        // Deployed records whose name has no committed match, i.e. records that were removed.
        Set<DapAuthorizationAttributes> danglingRecords = removeCommonRecords(deployedObject.getAuthorizationAttributes(), committedObject.getAuthorizationAttributes());
        // Same-name pairs whose contents differ, keyed by committed record with the deployed
        // record as value.
        Map<DapAuthorizationAttributes,DapAuthorizationAttributes> dirtyRecords = findRecordsToUpdate(committedObject, deployedObject);
        // Committed records whose name has no deployed match, i.e. records that were added.
        Set<DapAuthorizationAttributes> newRecords = removeCommonRecords(committedObject.getAuthorizationAttributes(), deployedObject.getAuthorizationAttributes());

        // Must run before the delete loop because it pulls the default record out of
        // danglingRecords and moves it into dirtyRecords.
        handleDeletionOfDefaultDAPPolicy(danglingRecords, dirtyRecords);

        generateDeleteCliLines(committedObject, cliCommandList, danglingRecords);

        generateUpdateCliLines(committedObject, cliCommandList, dirtyRecords);

        generateCreateCliLines(committedObject, cliCommandList, newRecords);
    }

    private void generateDeleteCliLines(DAPXml committedObject, List<CliCommand> cliCommandList, Set<DapAuthorizationAttributes> attrs) {
        attrs.forEach(attr -> cliCommandList.add(dapAuthorizationAttributesCliBuilder.generateDeleteCli(committedObject, attr)));
    }

    private void generateUpdateCliLines(DAPXml deployingEntityUuid, List<CliCommand> cliCommandList, Map<DapAuthorizationAttributes,DapAuthorizationAttributes> attrs) {
        attrs.forEach((key, value) -> cliCommandList.addAll(dapAuthorizationAttributesCliBuilder.generateCli(deployingEntityUuid, key, value)));
    }

    private void handleDeletionOfDefaultDAPPolicy(Set<DapAuthorizationAttributes> danglingRecords, Map<DapAuthorizationAttributes,DapAuthorizationAttributes> dirtyRecords){
        // Default DAP Policy deletion is modeled internally by updating deployedObject with the attr values from committedObject
        // Handling of the default dap policy is a special case
        Set<DapAuthorizationAttributes> defaultAttr = danglingRecords.stream().filter(attr -> attr.getDapRecordName().equals("DfltAccessPolicy")).collect(Collectors.toSet());
        // If several dangling records carry that name, all leave the delete set but only one,
        // picked by set iteration order, goes into the map.
        if(!defaultAttr.isEmpty()){
            danglingRecords.removeAll(defaultAttr);
            // A null key means no committed counterpart, so the builder receives null as the
            // committed record and the deployed default as the other.
            dirtyRecords.put(null, defaultAttr.iterator().next());
        }
    }

    private void generateCreateCliLines(DAPXml committedObject, List<CliCommand> cliCommandList, Set<DapAuthorizationAttributes> attrs) {
        // Null stands for the deployed side, so the builder treats each record as brand new.
        attrs.forEach(attr -> cliCommandList.addAll(dapAuthorizationAttributesCliBuilder.generateCli(committedObject, attr, null)));
    }


    /**
     * Checks every committed record against every deployed record; if one committed record matched
     * several deployed ones by name, the last match seen overwrites the earlier ones.
     */
    private Map<DapAuthorizationAttributes,DapAuthorizationAttributes>  findRecordsToUpdate(DAPXml committedObject, DAPXml deployedObject) {
        Map<DapAuthorizationAttributes,DapAuthorizationAttributes> dirtyRecords = new HashMap<>();
        committedObject.getAuthorizationAttributes().forEach(committed -> deployedObject.getAuthorizationAttributes().forEach(deployed -> {
            // Matching is by record name, while the equality check decides whether the contents
            // changed; equal pairs produce no entry.
            if (committed.getDapRecordName().equals(deployed.getDapRecordName()) && !committed.equals(deployed))
                dirtyRecords.put(committed,deployed);
        }));
        return dirtyRecords;
    }

    /**
     * Works on a copy, so neither input set is changed.
     */
    private Set<DapAuthorizationAttributes> removeCommonRecords(Set<DapAuthorizationAttributes> first, Set<DapAuthorizationAttributes> second){
        Set<DapAuthorizationAttributes> disjoint = new HashSet<>(first);
        // Removes by name, not by equality: first {A, B} and second {B', C} leave {A}, even though
        // B and B' differ in content.
        disjoint.removeIf(firstAttr -> second.stream().anyMatch(secondAttr -> firstAttr.getDapRecordName().equals(secondAttr.getDapRecordName())));
        return disjoint;
    }
}

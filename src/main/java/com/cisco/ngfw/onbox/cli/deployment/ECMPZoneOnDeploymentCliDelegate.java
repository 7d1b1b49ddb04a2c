/*
 * Works out which already-deployed static routes must be re-sent to the device because an ECMP
 * zone being deployed gains, loses or is deleted with some of their interfaces. Deploying ECMP
 * zones are compared with their deployed versions to collect the UUIDs of every interface whose
 * zone membership may change. Deployed routes on those interfaces that are not being edited get
 * update containers holding their create commands ahead of their stored commands. Routes that are
 * being edited on such interfaces instead get their unchanged command lines inserted into the
 * deployment command repository as delta commands.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.generator.StaticRouteEntryCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.repositories.CliCommandRepository;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ECMPZoneOnDeploymentCliDelegate extends OnDeploymentCliDelegate {
    private static final Logger LOGGER = LoggerFactory.getLogger(ECMPZoneOnDeploymentCliDelegate.class);
    /**
     * The generator rebuilds a route's create commands, cliCommandRepository supplies a route's
     * stored full and delta commands, and deploymentCliCommandRepository receives the extra delta
     * commands for edited routes.
     */
    private StaticRouteEntryCliGenerator staticRouteEntryCliGenerator;
    private CliCommandRepository cliCommandRepository;
    private DeploymentCliCommandRepository deploymentCliCommandRepository;

    @Autowired
    public ECMPZoneOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository,
                                    StaticRouteEntryCliGenerator staticRouteEntryCliGenerator,
                                    CliCommandRepository cliCommandRepository,
                                    DeploymentCliCommandRepository deploymentCliCommandRepository) {
        super(configurationEntityRepository);
        this.staticRouteEntryCliGenerator = staticRouteEntryCliGenerator;
        this.cliCommandRepository = cliCommandRepository;
        this.deploymentCliCommandRepository = deploymentCliCommandRepository;
    }

    /**
     * Reads ECMP zones and static routes once with an internal repository parameter, and one
     * shared delta context is passed to every command generation in this call; the returned list
     * holds only containers for unchanged routes.
     */
    public List<CliCommandContainer> generateCliCommands() {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        RepositoryParam param = RepositoryParam.internal();
        final CrudDeltaGenContext context = new CrudDeltaGenContext(null, configurationEntityRepository, param);
        final List<ECMPZone> ecmpZones = getAllEntitiesOfType(ECMPZone.class, param);
        final List<StaticRouteEntry> staticRouteEntries = getAllEntitiesOfType(StaticRouteEntry.class, param);

        final List<ECMPZone> deployingECMPZones = getEntitiesWithState(ecmpZones, ObjectState.DEPLOYING);
        // TreeSets of UUID strings, so an interface shared by several deploying zones is counted
        // once and iteration order is stable.
        final Set<String> addedInterfaceUUIDSet = new TreeSet<>();
        final Set<String> removedInterfaceUUIDSet = new TreeSet<>();

        for (ECMPZone deployingECMPZone : deployingECMPZones) {
            /* For creating a new object */
            if (deployingECMPZone.getPredecessor() == null) {
                // A zone with no predecessor is new, so every interface it holds counts as added.
                addedInterfaceUUIDSet.addAll(deployingECMPZone.getInterfaces()
                        .stream().map(IdEntity::getUuid).collect(Collectors.toSet()));
            }
            /* For editing an object */
            else if (deployingECMPZone.getPredecessor().getAction() == ActionType.EDIT) {
                ECMPZone deployedECMPZone = configurationEntityRepository.getDeployedObjectByUuid(
                        ECMPZone.class, deployingECMPZone.getUuid(), param);
                // With the same name and VRF, only the interfaces that differ move; for example,
                // deployed {A,B} and deploying {B,C} mark A removed and C added, while B stays
                // untouched.
                if (deployingECMPZone.getName().equals(deployedECMPZone.getName()) &&
                        deployingECMPZone.getVrfId().equals(deployedECMPZone.getVrfId())) {
                    removedInterfaceUUIDSet.addAll(Sets.difference(deployedECMPZone.getInterfaces(),
                            deployingECMPZone.getInterfaces())
                            .stream().map(IdEntity::getUuid).collect(Collectors.toSet()));
                    addedInterfaceUUIDSet.addAll(Sets.difference(deployingECMPZone.getInterfaces(),
                            deployedECMPZone.getInterfaces())
                            .stream().map(IdEntity::getUuid).collect(Collectors.toSet()));
                } else {
                    // A renamed zone or a zone moved to another VRF marks all interfaces of both
                    // versions; the two sets are merged below, so which set each one lands in
                    // makes no difference to the result.
                    addedInterfaceUUIDSet.addAll(deployedECMPZone.getInterfaces()
                            .stream().map(IdEntity::getUuid).collect(Collectors.toSet()));
                    removedInterfaceUUIDSet.addAll(deployingECMPZone.getInterfaces()
                            .stream().map(IdEntity::getUuid).collect(Collectors.toSet()));
                }
            }
            /* For deleting an object */
            else if (deployingECMPZone.getPredecessor().getAction() == ActionType.DEL) {
                // A deleted zone releases every interface it held.
                removedInterfaceUUIDSet.addAll(deployingECMPZone.getInterfaces()
                        .stream().map(IdEntity::getUuid).collect(Collectors.toSet()));
            }
        }
        // Added and removed interfaces are treated alike from here on: a route on either kind is
        // affected.
        final Set<String> migratingInterfaceUUIDSet = Stream.concat(addedInterfaceUUIDSet.stream(),
                removedInterfaceUUIDSet.stream()).collect(Collectors.toSet());

        // Only routes already on the device count, matched by the UUID of the interface they
        // currently use.
        List<StaticRouteEntry> deployedMigratingStaticRouteEntryList = getEntitiesWithState(staticRouteEntries, ObjectState.DEPLOYED)
                .stream()
                .filter(staticRouteEntry -> migratingInterfaceUUIDSet.contains(staticRouteEntry.getIface().getUuid()))
                .collect(Collectors.toList());

        // Deploying routes that have a predecessor are edits or deletes of existing routes; new
        // routes have no predecessor and are left out.
        List<StaticRouteEntry> changedStaticRouteEntryList = getEntitiesWithState(staticRouteEntries, ObjectState.DEPLOYING)
                .stream()
                .filter(staticRouteEntry -> staticRouteEntry.getPredecessor() != null)
                .collect(Collectors.toList());

        // The predecessor's end node is cast to a route and treated as the deployed version, so
        // the match here uses the interface that route had before the change.
        List<StaticRouteEntry> changedMigratingStaticRouteEntryList = changedStaticRouteEntryList.stream()
                .map(staticRouteEntry -> (StaticRouteEntry) staticRouteEntry.getPredecessor().getEndNode())
                .filter(staticRouteEntry -> migratingInterfaceUUIDSet.contains(staticRouteEntry.getIface().getUuid()))
                .collect(Collectors.toList());

        // Removes deployed routes that also appear as the predecessor of a pending change, using
        // StaticRouteEntry equality; those are handled by the edit path below or not at all.
        List<StaticRouteEntry> unchangedMigratingStaticRouteEntryList = deployedMigratingStaticRouteEntryList.stream()
                .filter(e -> !changedMigratingStaticRouteEntryList.contains(e))
                .collect(Collectors.toList());

        final List<CliCommandContainer> cliCommandContainers = new ArrayList<>();
        cliCommandContainers.addAll(unchangedMigratingStaticRouteEntryList.stream()
                .map(staticRouteEntry -> {
                    // The route's create commands are placed before both its stored full and delta
                    // commands, so the container re-issues the route as well as its recorded
                    // configuration.
                    final List<CliCommand> cliCommandList = staticRouteEntryCliGenerator.generateCreateCliCommands(
                            staticRouteEntry, context);
                    return CliCommandContainer.newUpdateCliCommandContainer(
                            staticRouteEntry.getUuid(),
                            Stream.concat(cliCommandList.stream(), cliCommandRepository
                                    .getFullCliCommands(staticRouteEntry.getUuid()).stream())
                                    .collect(Collectors.toList()),
                            Stream.concat(cliCommandList.stream(), cliCommandRepository
                                    .getDeltaCliCommands(staticRouteEntry.getUuid()).stream())
                                    .collect(Collectors.toList())
                    );
                }).collect(Collectors.toList()));

        // Edited routes whose new interface is affected have their unchanged lines stored through
        // the deployment repository instead of being added to the returned list.
        changedStaticRouteEntryList.stream()
                .filter(staticRouteEntry -> migratingInterfaceUUIDSet.contains(staticRouteEntry.getIface().getUuid()))
                .filter(staticRouteEntry -> staticRouteEntry.getPredecessor().getAction() == ActionType.EDIT)
                .forEach(staticRouteEntry -> addUnchangedStaticRouteCliCommands(staticRouteEntry,
                        (StaticRouteEntry) staticRouteEntry.getPredecessor().getEndNode(), context));

        // Logs the time taken by the whole pass in milliseconds.
        LOGGER.info("generateCliCommands() took {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return cliCommandContainers;
    }

    /**
     * Inserts, as deploying delta commands, the create lines of the deployed route that the edited
     * route still produces. If the interfaces differ, or the deployed route is null, nothing is
     * inserted.
     */
    private void addUnchangedStaticRouteCliCommands(@Nullable StaticRouteEntry deployingEntity,
                                                    @NotNull StaticRouteEntry deployedEntity,
                                                    @NotNull DeltaGenContext context) {
        if (deployingEntity != null && deployedEntity != null &&
                deployingEntity.getIface().getUuid().equals(deployedEntity.getIface().getUuid())) {
            List<CliCommand> deployedCliCommandList = staticRouteEntryCliGenerator.generateCreateCliCommands(
                    deployedEntity, context);
            List<CliCommand> deployingCliCommandList = staticRouteEntryCliGenerator.generateCreateCliCommands(
                    deployingEntity, context);
            // Compares by command text only, for example deployed lines [X, Y] and deploying lines
            // [X, Z] insert just X; the deploying text list is rebuilt for each deployed line.
            List<CliCommand> unchangedCliCommandList = deployedCliCommandList.stream()
                    .filter(cliCommand -> deployingCliCommandList.stream()
                            .map(CliCommand::getCommand).collect(Collectors.toList())
                            .contains(cliCommand.getCommand()))
                    .collect(Collectors.toList());

            deploymentCliCommandRepository.insertDeployingDeltaCliCommands(unchangedCliCommandList);
        } else if (deployingEntity == null && deployedEntity != null) {
            List<CliCommand> deployedCliCommandList = staticRouteEntryCliGenerator.generateCreateCliCommands(
                    deployedEntity, context);
            deploymentCliCommandRepository.insertDeployingDeltaCliCommands(deployedCliCommandList);
        }
    }
}

/*
 * Rewrites the deployed interface configuration for an HA break that keeps interfaces enabled with
 * standby addresses, then turns the result into CLI commands. The task acts only for the
 * ENABLE_WITH_STANDBY_IP interface option. HaBreakUtils sorts the interfaces into groups.
 * Interfaces required for standby switch to their standby addresses, and other base interfaces are
 * disabled. If the device was active/standby, the CREATE commands for interfaces, management
 * access and static routes go to SQLite as one newline-joined block; otherwise they are queued as
 * deploying deltas through the CLI handler.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.util.HaBreakUtils;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandGeneratorHandler;
import com.cisco.ngfw.onbox.cli.deployment.collector.CliCommandCollector;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.deploy.StandbyInterfacesExporter;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ExportStandbyInterfacesTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportStandbyInterfacesTask.class);

    /**
     * Created in the constructor from the connection handler rather than injected, so each task
     * instance holds its own exporter.
     */
    private StandbyInterfacesExporter exporter;

    private CliCommandGeneratorHandler cliCommandGeneratorHandler;

    @Lazy
    @Autowired(required = false)
    public ExportStandbyInterfacesTask(SqliteConnectionHandler sqliteConnectionHandler, CliCommandGeneratorHandler cliCommandGeneratorHandler) {
        this.exporter = new StandbyInterfacesExporter(sqliteConnectionHandler);
        this.cliCommandGeneratorHandler = cliCommandGeneratorHandler;
    }

    @Override
    protected void execute() throws DeploymentException {

        // The status is cast to BreakHAStatus, so any other status type fails here with a
        // ClassCastException before anything is changed.
        BreakHAStatus breakHAStatus = (BreakHAStatus) context.getDeploymentStatus();

        if (breakHAStatus.getInterfaceOption() != BreakHAStatus.InterfaceOption.ENABLE_WITH_STANDBY_IP) {
            return;
        }

        // A new list is built, but its elements are still the repository's objects, so the edits
        // in the loop below change the same instances that the CLI generation reads afterwards.
        List<AddressableNetworkInterface> interfaces = new ArrayList<>(configurationEntityRepository.getAllDeployedObjectsOfType(AddressableNetworkInterface.class, context.getParam()));
        List<DataInterfaceManagementAccess> mgmtAccessList = new ArrayList<>(configurationEntityRepository.getAllDeployedObjectsOfType(DataInterfaceManagementAccess.class, context.getParam()));
        List<StaticRouteEntry> staticRouteEntryList = new ArrayList<>(configurationEntityRepository.getAllDeployedObjectsOfType(StaticRouteEntry.class, context.getParam()));

        Set<String> ecMemberIds = new TreeSet<>();
        Set<String> bgiMemberIds = new TreeSet<>();
        Set<String> subInterfaceIds = new TreeSet<>();
        Set<String> requiredForStandbyIds = new TreeSet<>();

        // Fills the four empty sets with interface UUIDs; the loop below decides each interface's
        // handling from ecMemberIds and requiredForStandbyIds.
        HaBreakUtils.determineGroupIds(configurationEntityRepository, containerEntityRepository, context.getParam(), interfaces, ecMemberIds, bgiMemberIds, subInterfaceIds, requiredForStandbyIds);

        for (AddressableNetworkInterface intf : interfaces) {
            // Interfaces in ecMemberIds are left exactly as deployed, neither readdressed nor
            // disabled.
            if (ecMemberIds.contains(intf.getUuid())) {
                continue;
            }

            // Both the IPv4 and IPv6 settings go through deleteAddressAndUseStandby, and the
            // continue keeps these interfaces from being disabled below.
            if (requiredForStandbyIds.contains(intf.getUuid())) {
                HaBreakUtils.deleteAddressAndUseStandby(intf.getIpv4());
                HaBreakUtils.deleteAddressAndUseStandby(intf.getIpv6());
                continue;
            }

            // Every other interface that is an InterfaceBase is disabled; other
            // AddressableNetworkInterface types pass through unchanged.
            if (intf instanceof InterfaceBase) {
                ((InterfaceBase) intf).setEnabled(false);
            }
        }

        if (context.wasActiveStandby()) {
            List<String> lines = new ArrayList<>();
            // Lines are ordered interfaces, then management access, then static routes, with each
            // entity's commands kept together.
            lines.addAll(generateDeployingDeltas(interfaces));
            lines.addAll(generateDeployingDeltas(mgmtAccessList));
            lines.addAll(generateDeployingDeltas(staticRouteEntryList));

            List<String> allLines = new ArrayList<>();

            // The clear commands come first, ahead of every generated line. Example: one interface
            // yielding 2 commands plus one route yielding 1 gives 4 clear lines plus 3, so 7 lines
            // joined by newlines.
            allLines.add("clear configure snmp-server");
            allLines.add("clear configure interface");
            allLines.add("clear configure failover");
            allLines.add("clear configure interface");
            allLines.addAll(lines);

            String allLinesJoined = String.join("\n", allLines);

            LOGGER.info("LINA commands to save to DB: \n{}", allLinesJoined);
            LOGGER.info("DB location: {}", context.getDeployDbLocation());

            try {
                // An SQLException is logged with its cause and replaced by a DeploymentException
                // that carries only a message key.
                exporter.exportToSqlite(allLinesJoined, context.getDeployDbLocation());
            } catch (SQLException e) {
                LOGGER.error("Exception when exporting standby interfaces to SQLite.", e);
                throw new DeploymentException("DEPLOY.generalError");
            }
        }
        else {
            // Without an earlier active/standby pair nothing goes to SQLite; instead each entity
            // is handed to the handler as a CREATE delta.
            interfaces.forEach(intf -> cliCommandGeneratorHandler.insertDeployingDeltaOnDemand(intf, ActionType.CREATE, context.getParam()));
            mgmtAccessList.forEach(mgmtAccess -> cliCommandGeneratorHandler.insertDeployingDeltaOnDemand(mgmtAccess, ActionType.CREATE, context.getParam()));
            staticRouteEntryList.forEach(staticRouteEntry -> cliCommandGeneratorHandler.insertDeployingDeltaOnDemand(staticRouteEntry, ActionType.CREATE, context.getParam()));
        }
    }

    /**
     * Generates each entity's CREATE commands on demand and flattens them to command strings,
     * entity by entity in input order. If the returned list cannot be modified, sort throws
     * UnsupportedOperationException and the commands keep their original order. An empty input
     * gives an empty result.
     */
    private <T extends ConfigEntity> List<String> generateDeployingDeltas(List<T> configEntities) {

        List<String> lines = new ArrayList<>();

        for (ConfigEntity entity : configEntities) {
            List<CliCommand> createCommands = cliCommandGeneratorHandler.generateDeployingDeltaOnDemand(entity, ActionType.CREATE, context.getParam());
            try {
                createCommands.sort(CliCommandCollector.getComparator());
            } catch (UnsupportedOperationException e) {
                logger.debug("commands are already sorted - not sorting again");
            }
            lines.addAll(createCommands.stream().map(CliCommand::getCommand).collect(Collectors.toList()));
        }

        return lines;
    }
}

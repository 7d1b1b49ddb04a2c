/*
 * Turns static route entries into device CLI route lines, deciding which lines to add or remove by
 * comparing the committed entry with the deployed one. Creation and update share one diff routine.
 * With no deployed entry, each network gets an add line. When interface, gateway, metric or
 * tracking differ, all deployed lines are removed and all committed lines re-added. Otherwise only
 * networks whose rendered text differs are touched. Every line comes from one builder that adds a
 * vrf clause taken from the parent virtual router and renders networks in CLI form, with mask
 * notation for IPv4.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.StaticRouteEntryRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ContainedEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link ContainedEntityCliGenerator} for static route entries
 */
@Component
public class StaticRouteEntryCliGenerator
    extends ContainedEntityCliGenerator<StaticRouteEntry, StaticRouteEntryContainer> {
    /**
     * Used only to look up the virtual router that owns an entry's container, which supplies the
     * vrf clause of each route line.
     */
    private final StaticRouteEntryRepository staticRouteEntryRepository;

    /**
     * The superclass takes the container repository first and the configuration repository second,
     * the reverse of this constructor's parameter order.
     */
    @Autowired
    public StaticRouteEntryCliGenerator(ConfigurationEntityRepository configurationEntityRepository,
                                        ContainerEntityRepository containerEntityRepository,
                                        StaticRouteEntryRepository staticRouteEntryRepository) {
        super(containerEntityRepository, configurationEntityRepository);
        this.staticRouteEntryRepository = staticRouteEntryRepository;
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(StaticRouteEntry committedObject, DeltaGenContext context) {
        // A null deployed entry makes the diff routine emit one add line per committed network.
        return generateObjectDiffCliCommands(committedObject, null, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(StaticRouteEntry committedObject,
                                                      StaticRouteEntry deployedObject, DeltaGenContext context) {
        return generateObjectDiffCliCommands(committedObject, deployedObject, context);
    }

    /**
     * Emits one "no route" or "no ipv6 route" line per deployed network, built from the deployed
     * interface and gateway so that the text matches what was applied. All lines carry the
     * deployed entry's UUID. An entry with no networks yields an empty list.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(StaticRouteEntry deployedEntity, DeltaGenContext context) {
        final AddressableNetworkInterface resolvedInterface =
            resolveEntity(AddressableNetworkInterface.class, deployedEntity.getIface(), context, false);
        final NetworkObject resolvedGateway =
            resolveEntity(NetworkObject.class, deployedEntity.getGateway(), context, false);

        return deployedEntity.getNetworks().stream()
            .map(n -> resolveEntity(NetworkObject.class, n, context, false))
            .map(n -> generateDeleteRouteCliCommand(deployedEntity, resolvedInterface, n, resolvedGateway,
                context.getParam()))
            .map(c -> CliCommand.newCommand(deployedEntity.getUuid(), CommandType.REMOVE_VRF_REF_ROUTING, c))
            .collect(Collectors.toList());
    }

    /**
     * Regenerates only for first-level dependencies. The updated and original child values are not
     * consulted.
     */
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
                                                                             V updatedChild, V originalChild,
                                                                             DeltaGenContext context) {
        return isFirstLevelDependency(affectedMetadata);
    }

    /**
     * Interface and gateway are resolved once and reused for every network line. Committed
     * references are resolved with the flag set to true, deployed ones with false.
     */
    private List<CliCommand> generateObjectDiffCliCommands(StaticRouteEntry committedEntity,
                                                           StaticRouteEntry deployedEntity, DeltaGenContext context) {
        Map<String, NetworkObject> deployedNetworks = new LinkedHashMap<>();
        AddressableNetworkInterface committedInterface =
            resolveEntity(AddressableNetworkInterface.class, committedEntity.getIface(), context, true);
        NetworkObject committedGateway =
            resolveEntity(NetworkObject.class, committedEntity.getGateway(), context, true);

        if (deployedEntity == null) {
            return addInterfaceRefcCliCommand(committedEntity, committedInterface, committedGateway, context);
        }

        AddressableNetworkInterface deployedInterface =
            resolveEntity(AddressableNetworkInterface.class, deployedEntity.getIface(), context, false);
        NetworkObject deployedGateway =
            resolveEntity(NetworkObject.class, deployedEntity.getGateway(), context, false);

        // Interface, gateway, metric and track id appear in every route line, so changing any one
        // of them affects every line. Each deployed line is therefore removed before the full
        // committed set is added, and the removals come first in the list.
        if (isUuidChanged(committedInterface, deployedInterface)
            || isGatewayChanged(committedGateway, deployedGateway)
            || isMetricValueChanged(committedEntity, deployedEntity)
            || isSlaMonitorTrackIdChanged(committedEntity, deployedEntity)) {
            return Stream.of(generateDeleteCliCommands(deployedEntity, context),
                addInterfaceRefcCliCommand(committedEntity, committedInterface, committedGateway, context))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        }


        // Keys are the rendered CLI network text, so two networks that render identically count as
        // the same route. Deployed duplicates collapse into one key. The LinkedHashMap keeps
        // deployed order for the removals emitted later.
        for (NetworkObject n : deployedEntity.getNetworks()) {
            NetworkObject resolvedNetwork = resolveEntity(NetworkObject.class, n, context, false);
            String networkStr = getNetworkForCli(resolvedNetwork);
            deployedNetworks.put(networkStr, resolvedNetwork);
        }

        List<CliCommand> cliCommands = new ArrayList<>();
        for (NetworkObject n : committedEntity.getNetworks()) {
            NetworkObject resolvedNetwork = resolveEntity(NetworkObject.class, n, context, true);
            String networkStr = getNetworkForCli(resolvedNetwork);
            // A committed network already present in the deployed set needs no command. Removing
            // its key leaves only stale networks in the map for the deletion loop.
            if (deployedNetworks.containsKey(networkStr)) {
                deployedNetworks.remove(networkStr);
                continue;
            }

            String command = generateAddRouteCliCommand(committedEntity, committedInterface, resolvedNetwork,
                committedGateway, context.getParam());
            cliCommands.add(CliCommand.newCommand(committedEntity.getUuid(), CommandType.ADD_VRF_REF_ROUTING, command));
        }

        // These networks exist only in the deployed entry. They are deleted with the deployed
        // interface and gateway, but the commands are tagged with the committed entry's UUID.
        for (NetworkObject n : deployedNetworks.values()) {
            NetworkObject resolvedNetwork = resolveEntity(NetworkObject.class, n, context, false);
            String command = generateDeleteRouteCliCommand(deployedEntity, deployedInterface, resolvedNetwork,
                deployedGateway, context.getParam());
            cliCommands.add(CliCommand.newCommand(committedEntity.getUuid(), CommandType.REMOVE_VRF_REF_ROUTING,
                command));
        }
        return cliCommands;
    }

    private List<CliCommand> addInterfaceRefcCliCommand(StaticRouteEntry committedEntity,
                                                        AddressableNetworkInterface resolvedInterface,
                                                        NetworkObject monitoredAddress,
                                                        DeltaGenContext context) {
        // Any IP type other than IPv4, including null, selects the IPv6 form.
        final String deployingPrefix = StaticRouteEntry.IPType.IPv4.equals(committedEntity.getIpType())
            ? "route"
            : "ipv6 route";

        return committedEntity.getNetworks().stream()
            .map(n -> resolveEntity(NetworkObject.class, n, context, true))
            .map(n -> buildRouteCliCommand(committedEntity, deployingPrefix, resolvedInterface, n,
                monitoredAddress, context.getParam()))
            .map(c -> CliCommand.newCommand(committedEntity.getUuid(), CommandType.ADD_VRF_REF_ROUTING, c))
            .collect(Collectors.toList());
    }

    private String generateAddRouteCliCommand(StaticRouteEntry staticRoute,
                                              AddressableNetworkInterface resolvedInterface,
                                              NetworkObject network, NetworkObject gateway, RepositoryParam param) {
        // Same prefix choice as at creation. Any value other than IPv4 yields "ipv6 route".
        final String prefix = StaticRouteEntry.IPType.IPv4 == staticRoute.getIpType() ? "route" : "ipv6 route";
        return buildRouteCliCommand(staticRoute, prefix, resolvedInterface, network, gateway, param);
    }

    private String generateDeleteRouteCliCommand(StaticRouteEntry staticRoute,
                                                 AddressableNetworkInterface resolvedInterface, NetworkObject network,
                                                 NetworkObject gateway, RepositoryParam param) {
        final String prefix = StaticRouteEntry.IPType.IPv4 == staticRoute.getIpType() ? "no route" : "no ipv6 route";
        return buildRouteCliCommand(staticRoute, prefix, resolvedInterface, network, gateway, param);
    }

    private String buildRouteCliCommand(StaticRouteEntry staticRoute, String prefix,
                                        AddressableNetworkInterface resolvedInterface, NetworkObject network,
                                        NetworkObject gateway, RepositoryParam param) {
        // The repository lookup runs once per built line, so generating many networks repeats it.
        String parentVirtualRouterName = getParentVirtualRouterName(staticRoute, param);
        if (StringUtils.isNotEmpty(parentVirtualRouterName)) {
            // For example, prefix "route" and router name "blue" become "route vrf blue".
            prefix = String.format("%s %s %s", prefix, "vrf", parentVirtualRouterName);
        }
        if (Objects.nonNull(staticRoute.getSlaMonitor())) {
            if (Objects.nonNull(gateway)) {
                return String.format("%s %s %s %s %d track %d", prefix, resolvedInterface.getName(),
                        getNetworkForCli(network), gateway.getValue(),
                        staticRoute.parseMetricValue(), staticRoute.getSlaMonitor().getTrackId());
                }
            // Without a gateway the gateway field is simply left out. The metric and track id keep
            // their order.
            return String.format("%s %s %s %d track %d", prefix, resolvedInterface.getName(),
                    getNetworkForCli(network), staticRoute.parseMetricValue(),
                    staticRoute.getSlaMonitor().getTrackId());
            }
        if (Objects.nonNull(gateway)) {
            return String.format("%s %s %s %s %d", prefix, resolvedInterface.getName(), getNetworkForCli(network),
                gateway.getValue(), staticRoute.parseMetricValue());
            }
        // Without a monitor or gateway the line ends at the metric.
        return String.format("%s %s %s %d", prefix, resolvedInterface.getName(), getNetworkForCli(network),
            staticRoute.parseMetricValue());
        }

    private String getNetworkForCli(NetworkObject network) {
        // Convert CIDR format to Netmask format
        if (NetworkObjectUtils.isIPV4(network)) {
            // IPv4 output is the address text, a space, then a dotted mask rather than a prefix
            // length.
            StringBuilder sb = new StringBuilder(NetworkObjectUtils.getIPAddress(network).toString());
            sb.append(' ');
            String[] parts = network.getValue().split("/");
            if (parts.length == 2) {
                String maskStr = parts[1];
                //default route, for IPV4
                if ("0".equals(maskStr) || "0.0.0.0".equals(maskStr)) {
                    sb.append("0.0.0.0");
                    return sb.toString();
                }

                sb.append(NetworkObjectUtils.getMask(network).getIpString());
                return sb.toString();
            } else {
                // for mask-less networks, check to see if the ip is
                //0.0.0.0 - because for this we take the mask as 0.0.0.0,
                // for any other we take the mask as 255.255.255.255
                if (NetworkObjectUtils.getIPAddress(network).toString().equals("0.0.0.0")) {
                    sb.append("0.0.0.0");
                    return sb.toString();
                } else {
                    sb.append("255.255.255.255");
                    return sb.toString();
                }
            }
        } else {
            // For IPv6 Networks
            if (network.getSubType().equals(NetworkObjectType.HOST)) {
                return network.getValue() + "/128";
            }

            return network.getValue();
        }
    }

    private boolean isUuidChanged(AddressableNetworkInterface committedInterface,
                                  AddressableNetworkInterface deployedInterface) {
        // Compares interfaces by UUID only, so a rename of the same interface does not force a
        // full rewrite.
        return !Objects.equals(deployedInterface.getUuid(), committedInterface.getUuid());
    }

    private boolean isGatewayChanged(NetworkObject committedGateway, NetworkObject deployedGateway) {
        if (Objects.nonNull(committedGateway) && Objects.nonNull(deployedGateway)) {
            return !Objects.equals(committedGateway.getValue(), deployedGateway.getValue());
        }
        // Reached when at least one gateway is null. It returns false only when both are null, and
        // true when exactly one is present.
        return !Objects.isNull(committedGateway) || !Objects.isNull(deployedGateway);
    }

    private boolean isMetricValueChanged(StaticRouteEntry committedEntity, StaticRouteEntry deployedEntity) {
        return !Objects.equals(committedEntity.parseMetricValue(), deployedEntity.parseMetricValue());
    }

    private boolean isSlaMonitorTrackIdChanged(StaticRouteEntry committedEntity, StaticRouteEntry deployedEntity) {
        // Adding or dropping a monitor always counts as a change. When both sides have one, their
        // track ids are compared. When neither has one, nothing has changed.
        if (isSlaMonitorAdded(committedEntity, deployedEntity) || isSlaMonitorRemoved(committedEntity, deployedEntity)) {
            return true;
        } else if (isStaticRoutesHasSlaMonitors(committedEntity, deployedEntity)) {
            return !Objects.equals(committedEntity.getSlaMonitor().getTrackId(),
                deployedEntity.getSlaMonitor().getTrackId());
        } else {
            return false;
        }
    }

    private boolean isSlaMonitorRemoved(StaticRouteEntry committedEntity, StaticRouteEntry deployedEntity) {
        // True when the committed entry has a monitor and the deployed entry has none.
        return Objects.nonNull(committedEntity.getSlaMonitor()) && Objects.isNull(deployedEntity.getSlaMonitor());
    }

    private boolean isStaticRoutesHasSlaMonitors(StaticRouteEntry committedEntity, StaticRouteEntry deployedEntity) {
        return Objects.nonNull(committedEntity.getSlaMonitor()) && Objects.nonNull(deployedEntity.getSlaMonitor());
    }

    private boolean isSlaMonitorAdded(StaticRouteEntry committedEntity, StaticRouteEntry deployedEntity) {
        // True when the deployed entry has a monitor and the committed entry has none.
        return Objects.isNull(committedEntity.getSlaMonitor()) && Objects.nonNull(deployedEntity.getSlaMonitor());
    }

    private String getParentVirtualRouterName(StaticRouteEntry staticRoute, RepositoryParam param) {
        String containerUuid = getContainerUuid(staticRoute, StaticRouteEntryContainer.class, param);
        // A parent router named "Global", in any letter case, is treated as having no name, so its
        // route lines get no vrf clause.
        String vrfName = staticRouteEntryRepository.findParentVirtualRouter(containerUuid)
                .filter(vr -> !"Global".equalsIgnoreCase(vr.getName()))
                .map(VirtualRouter::getName)
                .orElse(null);
        // A missing router name is allowed only for the container with this fixed UUID. Any other
        // container without a named parent router stops generation with an IllegalStateException.
        // For that container a null name is returned, and the builder then skips the vrf clause.
        if (Objects.isNull(vrfName) && !"a47ce00b-fe55-11e4-8e99-2742f8625c8f".equals(containerUuid)) {
            throw new IllegalStateException("Parent Virtual Router is not yet created for the Static Router:"
                    + staticRoute.getName());
        }
        return vrfName;
    }
}

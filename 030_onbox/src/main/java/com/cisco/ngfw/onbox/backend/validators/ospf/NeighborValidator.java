/*
 * Validates the neighbors of one OSPF process against the process's area networks, the neighbors
 * of other processes, per-interface OSPF settings and the IPv4 addresses of all interfaces.
 * validate flattens the networks of every area into one list and hands it, the process uuid and
 * the neighbor tracers to validateNeighbors. That method first resolves each neighbor's interface
 * through the context, then sorts neighbors into those whose interface lies in some area network
 * and those whose interface does not. It then runs per-neighbor checks. Each failed rule is logged
 * and added to the shared violations list under its message key.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaNetwork;
import com.cisco.ngfw.onbox.models.routing.ospf.Neighbor;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Neighbor Object Validator
 *
 */
@Component
public class NeighborValidator extends NestedEntityValidator<OSPF> {

    private static final Logger LOGGER = Logger.getLogger(NeighborValidator.class);

    /**
     * Builds several lookup structures from the context first (interfaces by uuid, matched
     * networks, interfaces used by other processes, point-to-point non-broadcast interfaces, all
     * interface addresses), then applies the per-neighbor rules against them.
     */
    private void validateNeighbors(List<MessageData> violations, String processUuid, List<NetworkObject> configuredNetworks,
                                   TracerList<Neighbor> neighborTracers, ValidationContext context) {
        // Interfaces are re-resolved by uuid through the context so that the network test and the
        // IP-presence test below see the context's copy of each interface rather than the
        // reference embedded in the neighbor.
        Map<String, AddressableNetworkInterface> interfaceMap = new HashMap<>();
        neighborTracers.forEach(nt -> {
            AddressableNetworkInterface ani = context.getObjectByUuid(AddressableNetworkInterface.class,
                    nt.getEntity(Neighbor::getNeighborInterface).value().getUuid(), getContextParam());
            interfaceMap.put(ani.getUuid(), ani);
        });
        Map<String, NetworkObject> neighborNetworks = new HashMap<>();
        // A neighbor is in-network when its interface falls inside any configured area network.
        // anyMatch stops at the first hit, so only that first matching network is recorded for the
        // neighbor, and putIfAbsent keeps one entry per network uuid when several neighbors share
        // it.
        List<Tracer<Neighbor>> inNetworkNeighbors =
                neighborTracers.filterList(n -> configuredNetworks
                        .stream().anyMatch(cn -> {
                            if (ValidationUtils
                                    .isInterfaceInNetwork(interfaceMap
                                            .get(n.getNeighborInterface().getUuid()), cn.getIpAddress(),
                                            cn.getSubnetDottedFormat())) {
                                neighborNetworks.putIfAbsent(cn.getUuid(), cn);
                                return true;
                            }
                            return false;
                        }));

        // Each network that holds a neighbor interface is compared with its stored copy; if its
        // value in the context differs from the database value, one violation is raised against
        // the whole neighbor list for that network.
        neighborNetworks.forEach((uuid, n) -> {
            NetworkObject dbNetwork = context.getObjectByUuidFromDb(NetworkObject.class, uuid, getContextParam());
            if (!StringUtils.equals(n.getValue(), dbNetwork.getValue())) {
                LOGGER.error("Network cannot be changed when an OSPF neighbor is defined for the same");
                addViolation(violations, "VAL.invalidOperationOSPFNeighborDefined",
                        neighborTracers);
            }
        });
        // Neighbors whose interface matched no area network each get their own violation naming
        // the interface.
        List<Tracer<Neighbor>> invalidNeighbors = neighborTracers.excludeAll(inNetworkNeighbors);
        invalidNeighbors.forEach(nt -> {
            LOGGER.error("OSPF is not enabled on the selected interface for the neighbor");
            addViolation(violations, "VAL.invalidOspfNotEnabledOnInterface",
                    nt, nt.getEntity(Neighbor::getNeighborInterface).value().getName());
        });
        // Collects interfaces already used by neighbors of the other OSPF processes; the current
        // process is excluded by uuid so its own stored neighbors are not counted against it.
        Collection<OSPF> allProcesses = optional(context.getAll(OSPF.class, getContextParam()));
        Set<String> configuredInterfaces =
                allProcesses.stream().filter(o -> !o.getUuid().equals(processUuid))
                .flatMap(o -> optional(o.getNeighbors()).stream())
                    .map(n -> n.getNeighborInterface().getUuid()).collect(Collectors.toSet());

        Collection<OSPFInterfaceSettings> ospfInterfaceSettings =
                optional(context.getAll(OSPFInterfaceSettings.class, getContextParam()));
        // Holds the uuids of interfaces whose OSPF settings enable point-to-point non-broadcast; a
        // neighbor interface missing from this set fails the check further down.
        Set<String> p2pNonBroadcastInterfaces =
                ospfInterfaceSettings.stream()
                        .filter(o -> o.getOspfProtocolConfiguration().getPtpNonBroadcast())
                        .map(o -> o.getDeviceInterface().getUuid())
                        .collect(Collectors.toSet());

        // Holds every non-blank IPv4 address of any addressable interface in the context;
        // interfaces with no IPv4 block or no address are skipped.
        Set<String> interfaceIPAddresses = optional(context.getAll(AddressableNetworkInterface.class, getContextParam())).stream()
                .filter(ani -> ani.getIpv4() != null && ani.getIpv4().getIpAddress() != null && StringUtils
                        .isNotBlank(ani.getIpv4().getIpAddress().getIpAddress()))
                .map(ani -> ani.getIpv4().getIpAddress().getIpAddress())
                .collect(Collectors.toSet());

        // Runs over all neighbors, not only the in-network ones, so a neighbor can be flagged both
        // here and as outside the area networks.
        neighborTracers.forEach(nt -> {
            InterfaceIPv4 interfaceIPv4 = interfaceMap.get(nt.getEntity(Neighbor::getNeighborInterface).value().getUuid()).getIpv4();
            if (interfaceIPv4 == null || interfaceIPv4.getIpAddress() == null
                    || StringUtils.isBlank(interfaceIPv4.getIpAddress().getIpAddress())) {
                LOGGER.error("Cannot configure neighbor on interfaces without IP address. Assign an IPv4 address to the interface.");
                addViolation(violations, "VAL.invalidOspfInterfaceNoIP", nt);
            }
        });
        inNetworkNeighbors.forEach(nt -> {
            AddressableNetworkInterface neighborInterface = nt.getEntity(Neighbor::getNeighborInterface).value();
            // The interface uuid is added after it is checked, so a second neighbor on the same
            // interface in this process is flagged too. Example: two neighbors on interface X, X
            // unused elsewhere; the first passes and adds X, the second finds X and is flagged.
            if (configuredInterfaces.contains(neighborInterface.getUuid())) {
                LOGGER.error("Only one OSPF neighbor is allowed per interface");
                addViolation(violations, "VAL.invalidOspfDuplicateNeighborInterface",
                        nt, neighborInterface.getName());
            }
            configuredInterfaces.add(neighborInterface.getUuid());

            if (!p2pNonBroadcastInterfaces.contains(neighborInterface.getUuid())) {
                LOGGER.error("Selected OSPF neighbor interface is not configured as point-to-point non-broadcast");
                addViolation(violations, "VAL.invalidOspfNeighborInterfaceNonBroadcast",
                        nt, neighborInterface.getName());
            }

            // The neighbor's IP address must not equal the address of any interface in the
            // context, not only its own interface.
            if (interfaceIPAddresses.contains(nt.getString(Neighbor::getIpAddress).value())) {
                LOGGER.error("Neighbor IP address is set same as one of the interface's IP address");
                addViolation(violations, "VAL.invalidOspfNeighborIPAddress", nt);
            }
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        // Networks from every area are gathered into one list, duplicates kept; the neighbor check
        // only asks whether any of them contains the interface.
        String processUuid = ospfTracer.getString(OSPF::getUuid).value();
        List<NetworkObject> configuredNetworks = new ArrayList<>();
        ospfTracer.getList(OSPF::getAreas).forEach(a -> a.getList(Area::getAreaNetworks)
                .forEach(an -> configuredNetworks.add(an.getEntity(AreaNetwork::getIpv4Network).value())));
        validateNeighbors(violations, processUuid, configuredNetworks, ospfTracer.getList(OSPF::getNeighbors), context);
    }

}

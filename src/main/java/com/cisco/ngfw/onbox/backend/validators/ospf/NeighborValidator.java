/*
 * Checks the neighbors of one OSPF process. validate gathers the IPv4 networks of all the
 * process's areas and passes them, with the neighbor list, to validateNeighbors. That method
 * resolves each neighbor's interface from the context and splits the neighbors into those whose
 * interface lies in a configured network and those whose interface does not. Networks matched by
 * neighbors must still equal their stored values, and every neighbor's interface needs an IPv4
 * address. In-network neighbors must also use a point-to-point non-broadcast interface not already
 * taken by another neighbor, and an IP address that differs from every interface address.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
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

@Component
public class NeighborValidator extends NestedEntityValidator<OSPF>
{
    private static final Logger LOGGER = Logger.getLogger(NeighborValidator.class);

    /**
     * processUuid identifies the process being validated, so that neighbors of other OSPF
     * processes can be told apart from its own.
     */
    private void validateNeighbors(List<MessageData> violations,
                                   String processUuid,
                                   List<NetworkObject> configuredNetworks,
                                   TracerList<Neighbor> neighborTracers,
                                   ValidationContext context)
    {
        // Maps each interface uuid to the interface loaded from the context, so later checks read
        // the interface as the context holds it, including its IPv4 settings.
        Map<String, AddressableNetworkInterface> interfaceMap = new HashMap<>();

        neighborTracers.forEach(nt -> {
            AddressableNetworkInterface ani = context.getObjectByUuid(AddressableNetworkInterface.class,
                    nt.getEntity(Neighbor::getNeighborInterface).value().getUuid(),
                    context.getParam());
            interfaceMap.put(ani.getUuid(), ani);
        });

        //Get all valid neighbors within the defined network ranges.
        Map<String, NetworkObject> neighborNetworks = new HashMap<>();
        var inNetworkNeighbors = neighborTracers.filterList(n -> {
            return configuredNetworks.stream().anyMatch(cn -> {
                // anyMatch stops at the first network that contains the interface, so each
                // in-network neighbor records just that one network. putIfAbsent keeps one entry
                // per network uuid when several neighbors share it.
                if (ValidationUtils.isInterfaceInNetwork(interfaceMap.get(n.getNeighborInterface().getUuid()),
                cn.getIpAddress(), cn.getSubnetDottedFormat())) {
                    neighborNetworks.putIfAbsent(cn.getUuid(), cn);
                    return true;
                }
                return false;
            });
        });

        //Networks used by a neighbor must not differ from their stored values.
        neighborNetworks.forEach((uuid, n) -> {
            // Compares the network as submitted with the copy the context reads from the database.
            // A changed value is reported once per network, on the whole neighbor list.
            NetworkObject dbNetwork = context.getObjectByUuidFromDb(NetworkObject.class, uuid,
                    context.getParam());
            if (!StringUtils.equals(n.getValue(), dbNetwork.getValue())) {
                LOGGER.error("Network cannot be changed when an OSPF neighbor is defined for the same");
                addViolation(violations, "VAL.invalidOperationOSPFNeighborDefined", neighborTracers);
            }
        });

        //Check all invalid neighbors.
        List<Tracer<Neighbor>> invalidNeighbors = neighborTracers.excludeAll(inNetworkNeighbors);

        //Neighbors outside every configured network are reported.
        invalidNeighbors.forEach(nt -> {
            LOGGER.error("OSPF is not enabled on the selected interface for the neighbor");
            addViolation(violations, "VAL.invalidOspfNotEnabledOnInterface", nt,
                    nt.getEntity(Neighbor::getNeighborInterface).value().getName());
        });

        // Finds the interfaces already carrying a neighbor in another OSPF process, by skipping
        // the process whose uuid equals processUuid. In-network neighbors of this process are
        // added later, as they are checked.
        Collection<OSPF> allProcesses = optional(context.getAll(OSPF.class, context.getParam()));
        Set<String> configuredInterfaces = allProcesses.stream()
                .filter(o -> !o.getUuid().equals(processUuid))
                .flatMap(o -> optional(o.getNeighbors()).stream())
                .map(n -> n.getNeighborInterface().getUuid())
                .collect(Collectors.toSet());

        Collection<OSPFInterfaceSettings> ospfInterfaceSettings = optional(context.getAll(
                OSPFInterfaceSettings.class, context.getParam()));
        // Uuids of device interfaces whose OSPF settings mark them as point-to-point
        // non-broadcast.
        Set<String> p2pNonBroadcastInterfaces = ospfInterfaceSettings.stream()
                .filter(o -> o.getOspfProtocolConfiguration().getPtpNonBroadcast())
                .map(o -> o.getDeviceInterface().getUuid())
                .collect(Collectors.toSet());

        // Every non-blank IPv4 address on any interface in the context, compared later as exact
        // strings with each neighbor's IP address.
        Set<String> interfaceIPAddresses = optional(context.getAll(
                AddressableNetworkInterface.class, context.getParam()))
                .stream()
                .filter(ani -> ani.getIpv4()!=null && ani.getIpv4().getIpAddress()!=null
                        && StringUtils.isNotBlank(ani.getIpv4().getIpAddress().getIpAddress()))
                .map(ani -> ani.getIpv4().getIpAddress().getIpAddress())
                .collect(Collectors.toSet());

        //Neighbors configured with interfaces must be only in IPv4 interfaces.
        neighborTracers.forEach(nt -> {
            // Runs for every neighbor, whether in a network or not, and looks up the interface
            // that was resolved into interfaceMap at the start.
            InterfaceIPv4 interfaceIPv4 = interfaceMap.get(nt.getEntity(Neighbor::getNeighborInterface).value().getUuid()).getIpv4();
            if (interfaceIPv4==null || interfaceIPv4.getIpAddress() == null
                    || StringUtils.isBlank(interfaceIPv4.getIpAddress().getIpAddress())) {
                LOGGER.error("Cannot configure neighbor on interfaces without IP address. Assign an IPv4 address to the interface.");
                addViolation(violations, "VAL.invalidOspfInterfaceNoIP", nt);
            }
        });

        //Only check the neighbors that are in proper networks.
        inNetworkNeighbors.forEach(nt -> {
            AddressableNetworkInterface neighborInterface = nt.getEntity(Neighbor::getNeighborInterface).value();

            //Only one neighbor is allowed per interface.
            if (configuredInterfaces.contains(neighborInterface.getUuid())) {
                LOGGER.error("Only one OSPF neighbor is allowed per interface");
                addViolation(violations, "VAL.invalidOspfDuplicateNeighborInterface",
                        nt, neighborInterface.getName());
            }
            // Adding the interface after the check makes a second neighbor of this process on the
            // same interface fail too. With neighbors A and B both on interface X and no other
            // process using X, A passes, X is added, and B is reported.
            configuredInterfaces.add(neighborInterface.getUuid());

            //Neighbors interfaces must be configured as P2P non-broadcast interfaces.
            if (!p2pNonBroadcastInterfaces.contains(neighborInterface.getUuid())) {
                LOGGER.error("Selected OSPF neighbor interface is not configured as point-to-point non-broadcast");
                addViolation(violations, "VAL.invalidOspfNeighborInterfaceNonBroadcast",
                        nt, neighborInterface.getName());
            }

            //Neighbor IP address should not be a valid interface's IP address.
            if (interfaceIPAddresses.contains(nt.getString(Neighbor::getIpAddress).value())) {
                LOGGER.error("Neighbor IP address is set same as one of the interface's IP address");
                addViolation(violations, "VAL.invalidOspfNeighborIPAddress", nt);
            }
        });
    }

    /**
     * Collects the IPv4 network of every area network in every area, then checks the process's
     * neighbors against those networks.
     */
    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> ospfTracer,
                         ValidationContext context) {
        // The process uuid lets validateNeighbors ignore this process when gathering the
        // interfaces used by other processes.
        String processUuid = ospfTracer.getString(IdEntity::getUuid).value();

        List<NetworkObject> configuredNetworks = new ArrayList<>();
        ospfTracer.getList(OSPF::getAreas).forEach(a -> a.getList(Area::getAreaNetworks)
                .forEach(an -> configuredNetworks.add(an.getEntity(AreaNetwork::getIpv4Network).value())));

        validateNeighbors(violations, processUuid, configuredNetworks, ospfTracer.getList(OSPF::getNeighbors), context);
    }
}

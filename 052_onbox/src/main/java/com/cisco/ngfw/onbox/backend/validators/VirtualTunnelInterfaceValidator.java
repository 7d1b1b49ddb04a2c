/*
 * Validates virtual tunnel interface entities on create and update, on top of the checks inherited
 * from the base interface validator. Both paths run the same set of field and cross-object checks
 * through commonValidations. That method fetches all stored tunnel interfaces once and shares the
 * collection between the duplicate tunnel ID check and the per-source count check. Update also
 * rejects a tunnel ID change while other objects point at the interface. Each check appends to the
 * one violation list it is given instead of stopping, so a single call can report many problems at
 * once; hardware-name validation is switched off here.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Validator to validate VirtualTunnelInterface objects
 */
@Component
public class VirtualTunnelInterfaceValidator extends InterfaceBaseValidator<VirtualTunnelInterface> {

    /**
     * Field paths passed to MessageData so a violation points at the offending property;
     * IPTYPE_FIELD is built from IPV4_FIELD and resolves to "ipv4.ipType".
     */
    private static final String TUNNEL_ID_FIELD = "tunnelId";
    private static final String IPV4_FIELD = "ipv4";
    private static final String IPV4_IPADDRESS_FIELD = "ipv4.ipAddress";
    private static final String IPV6_FIELD = "ipv6";
    private static final String IPTYPE_FIELD = IPV4_FIELD + ".ipType";
    /**
     * Cap on tunnel interfaces per tunnel source interface. The count check rejects an entity when
     * 100 others already use its source, so at most 100 can share one source.
     */
    private static final Integer MAX_NUM_INTERFACES = 100;
    private static final String MTU_FIELD = "mtu";

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualTunnelInterfaceValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, VirtualTunnelInterface entity, ValidationContext context) {
        // Base validator violations come first; the tunnel-specific checks append to the same
        // list, so they follow in the returned result.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        commonValidations(entity, context, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, VirtualTunnelInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);

        commonValidations(entity, context, constraintViolations);

        // Runs only on update, because a create has no earlier copy to compare the tunnel ID
        // against.
        validateTunnelIdUpdate(entity, context, constraintViolations);

        return constraintViolations;
    }

    /**
     * Picks the predecessor copy, preferring the deploying copy and falling back to the deployed
     * one. For example, if the deployed copy has tunnel ID 5 and the incoming entity has 7, the
     * change is rejected as soon as any object holds a relationship to the stored record. With no
     * references, the change is allowed.
     */
    private void validateTunnelIdUpdate(VirtualTunnelInterface entity, ValidationContext context, List<MessageData> constraintViolations) {
        VirtualTunnelInterface predecessorCopy = null;

        VirtualTunnelInterface deployingCopy = configurationEntityRepository
                .getDeployingObjectByUuid(VirtualTunnelInterface.class, entity.getUuid(), context.getParam());
        if (deployingCopy == null) {
            VirtualTunnelInterface deployedCopy = configurationEntityRepository
                    .getDeployedObjectByUuid(VirtualTunnelInterface.class, entity.getUuid(), context.getParam());
            if (deployedCopy != null) {
                predecessorCopy = deployedCopy;
            }
        } else {
            predecessorCopy = deployingCopy;
        }

        if (predecessorCopy == null) {
            // no deploying or deployed copy exists, nothing to compare against
            return;
        } else if (!(entity.getTunnelId().equals(predecessorCopy.getTunnelId()))) {
            // changing the tunnel ID is OK only if no other object references the VTI. Otherwise, throw error
            VirtualTunnelInterface dbCopy = configurationEntityRepository.getObjectByUuid(VirtualTunnelInterface.class, entity.getUuid(), context.getParam());
            // The relationship lookup is keyed by the node id of the stored record, not by the
            // incoming entity, because incoming references are recorded against that stored
            // record.
            Long vtiObjectID = dbCopy.getNodeId();
            Collection<Long> incomingRelationshipsSources = configurationEntityRepository.getIncomingRelationshipsSourcesForTarget(ConfigEntity.class, vtiObjectID, context.getParam());
            if (!incomingRelationshipsSources.isEmpty()) {
                constraintViolations.add(new MessageData("VAL.vtiCannotModifyTunnelId", entity));
                LOGGER.error("Cannot modify the tunnel ID of VTI as it is being used by another object. If this object is already deployed, you will need to remove the reference to the VTI in the object and redeploy.");
            }
        }

    }

    /**
     * The MTU must equal the source interface MTU when a source is set. For example, a source MTU
     * of 1500 with a tunnel MTU of 1400 adds a violation carrying "1500" as its argument. The
     * platform caps that follow are independent checks on the same value.
     */
    private void validateMtuValue(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        InterfaceBase tunnelSource = entity.getTunnelSourceInterface();
        int mtu = entity.getMtu();
        if(tunnelSource != null && entity.getTunnelSourceInterface().getMtu() != mtu) {
            constraintViolations.add(new MessageData("VAL.vtiMTUMustBeSameAsSourceMTU", MTU_FIELD, entity, new String[]{String.valueOf(tunnelSource.getMtu())}));
            LOGGER.error("The MTU value for a VTI must be the same as the MTU value for the associated tunnelSourceInterface, which is {}", tunnelSource.getMtu());
        }

        // The hardware profile system property is searched for a substring to choose the cap. On a
        // virtual platform, 9000 passes and 9001 fails.
        boolean isVirtualPlatform = ((String)System.getProperties().get("application.hwprofile")).contains("virtual-platform");
        if (isVirtualPlatform && mtu > 9000) {
            constraintViolations.add(new MessageData("VAL.invalidMtuVirtual"));
            LOGGER.error("Invalid MTU for virtual device. Allowed value for MTU is up to 9000 for virtual devices.");
        }

        // On a profile containing "mio-platform", 9184 passes and 9185 fails. The virtual check
        // above is still evaluated separately.
        boolean isMIOPlatform = ((String)System.getProperties().get("application.hwprofile")).contains("mio-platform");
        if (isMIOPlatform && mtu > 9184) {
            constraintViolations.add(new MessageData("VAL.invalidMtuMIO"));
            LOGGER.error("Invalid MTU for Firepower 4100/9300 device. Allowed value for MTU is up to 9184 for this platform.");
        }
    }

    /**
     * Scans all stored tunnel interfaces, skipping the one with the entity's own UUID so an update
     * does not clash with its stored record. It stops at the first match, so it reports at most
     * one duplicate.
     */
    private void validateTunnelId(VirtualTunnelInterface entity, List<MessageData> constraintViolations, Collection<VirtualTunnelInterface> existingInterfaces) {
        for (VirtualTunnelInterface intf : existingInterfaces) {
            if (!intf.getUuid().equals(entity.getUuid()) && intf.getTunnelId().equals(entity.getTunnelId())) {
                constraintViolations.add(new MessageData("VAL.duplicateTunnelID", TUNNEL_ID_FIELD, entity, new String[]{String.valueOf(intf.getTunnelId()), intf.getName()}));
                LOGGER.error("Tunnel ID {} is already used by tunnel {}", intf.getTunnelId(), intf.getName());
                break;
            }
        }
    }

    /**
     * Two field paths let the message point at the whole ipv4 block when it is absent, or only at
     * its address when the block exists without one.
     */
    private void validateIPv4NotNull(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        if (entity.getIpv4() == null) {
            constraintViolations.add(new MessageData("VAL.vtiIPv4Netmask", IPV4_FIELD, entity));
            LOGGER.error("An IPv4 address and netmask must be provided for the virtual tunnel interface.");
        } else if (entity.getIpv4().getIpAddress() == null) { // catching case when IPv4 is set but IPv4.ipAddress is null
            constraintViolations.add(new MessageData("VAL.vtiIPv4Netmask", IPV4_IPADDRESS_FIELD, entity));
            LOGGER.error("An IPv4 address and netmask must be provided for the virtual tunnel interface.");
        }
    }

    private void validateIPv6Null(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        // Any ipv6 object is rejected, even one with no values set, because only null passes.
        if (entity.getIpv6() != null) {
            constraintViolations.add(new MessageData("VAL.vtiIPv6NotSupported", IPV6_FIELD, entity));
            LOGGER.error("IPv6 is not supported on this interface.");
        }
    }

    private void validateIPType(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        // A null ipType is accepted; only an explicit type other than STATIC is rejected.
        if (entity.getIpv4() != null && entity.getIpv4().getIpType() != null && entity.getIpv4().getIpType() != IPv4Type.STATIC) {
            constraintViolations.add(new MessageData("VAL.vtiIPTypeMustBeStatic", IPTYPE_FIELD, entity));
            LOGGER.error("The IP Type for VTI must be STATIC.");
        }
    }

    /**
     * Matches other tunnel interfaces by the UUID of their source interface, not by name.
     * Interfaces with no source are never counted. For example, 99 others on the same source pass
     * and 100 fail.
     */
    private void validateNumInterfacesPerSource(VirtualTunnelInterface entity, List<MessageData> constraintViolations, Collection<VirtualTunnelInterface> existingVTIs) {
        InterfaceBase incomingTunnelSource = entity.getTunnelSourceInterface();
        if (incomingTunnelSource != null) {
            int numVTIsAssociatedWithSource = existingVTIs.stream().filter( vti ->
                    !vti.getUuid().equals(entity.getUuid()) &&
                    vti.getTunnelSourceInterface() != null && vti.getTunnelSourceInterface().getUuid().equals(incomingTunnelSource.getUuid())
            ).collect(Collectors.toList()).size();

            // Counts other VTIs already stored with this source. The entity's own stored record is
            // skipped by UUID, so an update is not counted against itself.
            if (numVTIsAssociatedWithSource >= MAX_NUM_INTERFACES) {
                // The message arguments are the source interface name and the cap, for display.
                constraintViolations.add(new MessageData("VAL.vtiMaxIntfPerSource", "tunnelSourceInterface", entity, new String[]{incomingTunnelSource.getName(), String.valueOf(MAX_NUM_INTERFACES)}));
                LOGGER.error("Physical interface '{}' is already associated with {} number of virtual tunnel interfaces, which is the maximum allowed.", incomingTunnelSource.getName(), MAX_NUM_INTERFACES);
            }
        }
    }

    /**
     * Verify that the tunnel source interface of the VTI has a name.
     * @param entity
     * @param constraintViolations
     */
    private void validateTunnelSourceInterfaceName(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        // The source is optional, so a null source passes. A name that is null, empty or only
        // whitespace is rejected by isBlank.
        InterfaceBase tunnelSourceInterface = entity.getTunnelSourceInterface();
        if (tunnelSourceInterface != null) {
            if (StringUtils.isBlank(tunnelSourceInterface.getName())) {
                constraintViolations.add(new MessageData("VAL.vtiTunnelSourceNotNamed", "tunnelSourceInterface", entity));
                LOGGER.error("VTI cannot be associated with unnamed source interface.");
            }
        }
    }

    private void validateMonitorInterface(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        // Any tunnel interface flagged as monitored is rejected, on both create and update.
        if (entity.getMonitorInterface()) {
            constraintViolations.add(new MessageData("VAL.vtiCannotBeMonitoredInterface", "monitorInterface", entity));
            LOGGER.error("Virtual tunnel interface cannot be set as a monitored interface");
        }
    }

    private void validateMode(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        // Every mode other than ROUTED, including a null mode, produces the violation.
        if (entity.getMode() != InterfaceModeType.ROUTED) {
            constraintViolations.add(new MessageData("VAL.vtiMustBeInRoutedMode", "mode", entity));
            LOGGER.error("Virtual tunnel interface mode must be ROUTED");
        }
    }

    /**
     * Looks up virtual routers that depend on the source interface's root node. Any router that is
     * not system defined means the source sits in a user VRF, which adds a violation. Unlike most
     * checks here, this one logs nothing.
     */
    private void validateSourceInterfaceNotInUserVRF(VirtualTunnelInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
        if (entity.getTunnelSourceInterface() == null) { // source interface is not mandatory for VTI
            return;
        }

        String sourceIntfName = entity.getTunnelSourceInterface().getName();
        // An empty name falls back to the hardware name, so the message still identifies the
        // interface.
        if (StringUtils.isEmpty(sourceIntfName)) {
            sourceIntfName = entity.getTunnelSourceInterface().getHardwareName();
        }

        // get the VRF(s) associated with the source interface
        Long tunnelSourceRootNodeId = entity.getTunnelSourceInterface().getRootNodeId();
        // The dependency lookup takes a list of root node ids, so the single id is wrapped in one.
        List<Long> rootNodeIdList = new ArrayList<>();
        rootNodeIdList.add(tunnelSourceRootNodeId);

        // filter for VRFs and check if there is at least one non-system defined VRF
        Collection<VirtualRouter> routers = ((Collection<VirtualRouter>)context.getAllDependentObjectsOfType(VirtualRouter.class, rootNodeIdList, context.getParam()))
                .stream()
                .filter(r -> r.getIsSystemDefined() == false)
                .collect(Collectors.toList());

        // One violation is added however many user routers match.
        if (!routers.isEmpty()){
            // add interface name to the error message
            constraintViolations.add(new MessageData("VAL.vtiSourceCannotBeInUserVRF", "tunnelSourceInterface", entity, new String[]{sourceIntfName}));
        }
    }

    /*
     * Hardware name to be set by tunnelId. So this method should just return "no violations!"
     */
    @Override
    protected void validateHardwareName(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        // do nothing
    }

    /**
     * Compares the tunnel IPv4 address with every IPv4 local pool of every remote access VPN
     * connection profile. One violation is added per overlapping pool, so several can be reported.
     * The first message argument rebuilds the "Tunnel" plus tunnel ID hardware name that the
     * database event handler assigns.
     */
    private void validateIPNotOverlapWithRAVPNAddrPool(VirtualTunnelInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
        InterfaceIPv4 ipv4Addr = entity.getIpv4();
        if (ipv4Addr != null && ipv4Addr.getIpAddress() != null) {
            String ip = ipv4Addr.getIpAddress().getIpAddress();
            // An empty address string skips the check instead of being parsed into an IPAddress.
            if (StringUtils.isNotEmpty(ip)) {
                IPAddress tunnelIp = new IPAddress(ip);
                // Profiles are fetched with a fresh ContextParam rather than the caller's context
                // parameter.
                Collection<RaVpnConnectionProfile> raVpnConnectionProfiles = (Collection<RaVpnConnectionProfile>)context.getAll(RaVpnConnectionProfile.class, new ContextParam());
                for (RaVpnConnectionProfile raVpnConnectionProfile : raVpnConnectionProfiles) {
                    SortedSet<NetworkObject> ipv4AddrPools = raVpnConnectionProfile.getIpv4LocalAddressPool();
                    for (NetworkObject ipv4AddrPool : ipv4AddrPools) {
                        if (vtiIpInRAVPNAddrPool(ipv4AddrPool, tunnelIp)) {
                            MessageData violationData = new MessageData("VAL.vtiIPCannotOverlapRavpnAddressPool", "ipv4.ipAddress", entity, new String[] {"Tunnel" + entity.getTunnelId(), ipv4AddrPool.getValue(), raVpnConnectionProfile.getName()});
                            constraintViolations.add(violationData);
                        }
                    }
                }
            }
        }
    }

    private boolean vtiIpInRAVPNAddrPool(NetworkObject ipPool, IPAddress tunnelIp) {
        // The pool object is reduced to a start and end address, read here as elements 0 and 1.
        IPAddress[] poolIpRange = NetworkObjectUtils.getStartEndIPAddressFromObject(ipPool);
        // Both bounds are inclusive, so a tunnel IP equal to a pool's first or last address counts
        // as inside.
        if (tunnelIp.greaterThanOrEqual(poolIpRange[0]) && tunnelIp.lessThanOrEqual(poolIpRange[1])) {
            return true;
        }
        return false;
    }

    private void commonValidations(VirtualTunnelInterface entity, ValidationContext context, List<MessageData> constraintViolations) {
        // A null result from the context becomes an empty collection, so the tunnel ID loop and
        // the per-source stream need no null checks.
        Collection<VirtualTunnelInterface> virtualTunnelInterfaces = Optional.ofNullable(context.getAll(VirtualTunnelInterface.class, new ContextParam())).orElse(Collections.emptyList());

        // The call order sets the order in which violations appear in the returned list; the
        // checks do not depend on each other's results.
        validateMtuValue(entity, constraintViolations);
        validateTunnelId(entity, constraintViolations, virtualTunnelInterfaces);
        validateIPv4NotNull(entity, constraintViolations);
        validateIPv6Null(entity, constraintViolations);
        validateIPType(entity, constraintViolations);
        validateNumInterfacesPerSource(entity, constraintViolations, virtualTunnelInterfaces);
        validateTunnelSourceInterfaceName(entity, constraintViolations);
        validateMonitorInterface(entity, constraintViolations);
        validateMode(entity, constraintViolations);
        validateSourceInterfaceNotInUserVRF(entity, constraintViolations, context);
        validateIPNotOverlapWithRAVPNAddrPool(entity, constraintViolations, context);
    }
}

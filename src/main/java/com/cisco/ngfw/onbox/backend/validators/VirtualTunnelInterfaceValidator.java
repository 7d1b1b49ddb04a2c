/*
 * Checks virtual tunnel interface configuration and collects each broken rule as a MessageData in
 * a list rather than throwing. Create and update first run the superclass checks, then the shared
 * checks: MTU, unique tunnel ID, IPv6, IP type, interface count, source name, monitoring, mode and
 * source VRF. Update also refuses a tunnel ID change once the interface is referenced. When the
 * tunnel source interface changes, the dependent-change hook re-runs the source name and VRF
 * checks. The inherited hardware name check is turned off.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VirtualTunnelInterfaceValidator extends InterfaceBaseValidator<VirtualTunnelInterface> {

    /**
     * Field paths attached to messages so each error points at the offending attribute;
     * IPTYPE_FIELD resolves to "ipv4.ipType".
     */
    private static final String TUNNEL_ID_FIELD = "tunnelId";
    private static final String IPV4_FIELD = "ipv4";
    private static final String IPV4_IPADDRESS_FIELD = IPV4_FIELD + ".ipAddress";
    private static final String IPV6_FIELD = "ipv6";
    private static final String IPTYPE_FIELD = IPV4_FIELD + ".ipType";
    /**
     * Cap on the number of other VTIs; when 1024 already exist, one more is rejected.
     */
    private static final Integer MAX_NUM_INTERFACES = 1024;
    private static final String MTU_FIELD = "mtu";
    /**
     * Relationship name that marks a change to the VTI's tunnel source interface in
     * validateDependentChange.
     */
    private static final String TUNNEL_SOURCE_INTERFACE = "TUNNEL_SOURCE_INTERFACE";
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualTunnelInterfaceValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, VirtualTunnelInterface entity, ValidationContext context) {
        // Superclass violations come first; the shared checks append to the same list.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        commonValidations(entity, context, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, VirtualTunnelInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);
        commonValidations(entity, context, constraintViolations);
        // Runs only on update, because a new entity has no earlier copy to compare its tunnel ID
        // with.
        validateTunnelIdUpdate(entity, context, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(VirtualTunnelInterface entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // Any other relationship, or a target that is not an InterfaceBase, yields an empty list.
        if(relName.equals(TUNNEL_SOURCE_INTERFACE)) {
            if (target instanceof InterfaceBase) {
                InterfaceBase tunnelSourceInterface = (InterfaceBase) target;
                validateTunnelSourceInterfaceName(entity, tunnelSourceInterface, constraintViolations);
                validateSourceInterfaceNotInUserVRF(entity, tunnelSourceInterface, constraintViolations, context);
            }
        }
        return constraintViolations;
    }

    /**
     * Empty override so the base hardware name check is skipped for VTIs.
     */
    @Override
    protected void validateHardwareName(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        // The hardware name is not validated for virtual tunnel interfaces.
    }

    /**
     * Chooses the earlier copy to compare with: the deploying copy if there is one, otherwise the
     * deployed copy; with neither, the check is skipped.
     */
    private void validateTunnelIdUpdate(VirtualTunnelInterface entity, ValidationContext context, List<MessageData> constraintViolations) {
        VirtualTunnelInterface predecessorCopy = null;
        
        final VirtualTunnelInterface deployingCopy = configurationEntityRepository
            .getDeployingObjectByUuid(VirtualTunnelInterface.class, entity.getUuid(), context.getParam());
        
        if ( deployingCopy == null ) {
            final VirtualTunnelInterface deployedCopy = configurationEntityRepository
                .getDeployedObjectByUuid(VirtualTunnelInterface.class, entity.getUuid(), context.getParam());
            
            if ( deployedCopy != null ) {
                predecessorCopy = deployedCopy;
            }
        }
        else {
            predecessorCopy = deployingCopy;
        }

        if (predecessorCopy == null) {
            return; //There is no context to validate against
        }
        
        // For example, an earlier tunnel ID of 5 and a new ID of 7 go on to the reference check;
        // equal IDs end the method.
        if (!entity.getTunnelId().equals(predecessorCopy.getTunnelId())) { //If tunnelID has changed
            //Check if VTI is in use by any other object
            VirtualTunnelInterface dbCopy = configurationEntityRepository.getObjectByUuid(
                VirtualTunnelInterface.class, entity.getUuid(), context.getParam());
            
            // Incoming references are looked up by the stored object's node ID, not by its UUID.
            Long vtiObjectID = dbCopy.getNodeId();
            Collection<Long> incomingRelationshipsSources = configurationEntityRepository
                .getIncomingRelationshipsSourcesForTarget(ConfigEntity.class, vtiObjectID, context.getParam());
            
            // A reference from any kind of config entity blocks the change.
            if (!incomingRelationshipsSources.isEmpty()) {
                constraintViolations.add(new MessageData("VAL.vtiCannotModifyTunnelId", entity));
                LOGGER.error("Cannot modify the tunnel ID of VTI as it is being used by another object. "
                    + "If this object is already deployed, you will need to remove the reference to the VTI in the object and redeploy.");
            }
        }
    }

    /**
     * Upper MTU bound depends on the application.hwprofile system property: up to 9000 for a
     * virtual platform, up to 9184 for an MIO platform, and no upper check here otherwise. For
     * example, an MTU of 9100 fails on a virtual platform but passes on MIO.
     */
    private void validateMtuValue(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        InterfaceBase sourceInterface = entity.getTunnelSourceInterface();
        int mtu = entity.getMtu();
        boolean isVirtualPlatform = ((String) System.getProperties().get("application.hwprofile")).contains("virtual-platform");
        if(isVirtualPlatform) {
            if (mtu > 9000) {
                constraintViolations.add(new MessageData("VAL.invalidMtuVirtual"));
               LOGGER.error("Invalid MTU for virtual device. Allowed value for MTU is up to 9000 for virtual devices.");
            }
         }
        boolean isMIOPlatform = ((String) System.getProperties().get("application.hwprofile")).contains("mio-platform");
        if(isMIOPlatform) {
            if (mtu > 9184) {
                constraintViolations.add(new MessageData("VAL.invalidMtuMIO"));
                LOGGER.error("Invalid MTU for Firepower 4100/9300 device. Allowed value for MTU is up to 9184 for this platform."); 
            }
        }
    }        

    /**
     * The entity's own stored record is skipped by UUID. Only the first clash is reported, and the
     * loop then breaks, so at most one duplicate message is added; for example, with tunnel ID 3
     * already used by tunnel "a", a new VTI with ID 3 gets one message naming 3 and "a".
     */
    private void validateTunnelId(VirtualTunnelInterface entity, List<MessageData> constraintViolations, Collection<VirtualTunnelInterface> existingInterfaces) {
        for (VirtualTunnelInterface intf : existingInterfaces) {
            if (!intf.getUuid().equals(entity.getUuid()) && intf.getTunnelId().equals(entity.getTunnelId())) {
                constraintViolations.add(new MessageData("VAL.duplicateTunnelID", TUNNEL_ID_FIELD, entity, new String[] {
                    String.valueOf(intf.getTunnelId()) , intf.getName() }));
                LOGGER.error("Tunnel ID {} is already used by tunnel {}", intf.getTunnelId(), intf.getName());
                break;
            }
        }
    }

    /**
     * Any IPv6 object at all, even an empty one, is rejected.
     */
    private void validateIPv6Null(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        if(entity.getIpv6() != null) {
            constraintViolations.add(new MessageData("VAL.vtiIPv6NotSupported", IPV6_FIELD, entity));
            LOGGER.error("IPv6 is not supported on this interface.");
        }
    }

    /**
     * A missing IPv4 block or a missing IP type passes; only a set type other than STATIC fails.
     */
    private void validateIPType(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        if(entity.getIpv4() != null &&  entity.getIpv4().getIpType() != null && entity.getIpv4().getIpType() != IPv4Type.STATIC) {
            constraintViolations.add(new MessageData("VAL.vtiIPTypeMustBeStatic", IPTYPE_FIELD, entity));
            LOGGER.error("The IP Type for VTI must be STATIC.");
        }
    }

    /**
     * Counts the other VTIs; the entity's own stored record is skipped by UUID, so an update is
     * not counted against itself.
     */
    private void validateNumInterfaces(VirtualTunnelInterface entity, List<MessageData> constraintViolations, Collection<VirtualTunnelInterface> existingVTIs) {
        // With 1023 other VTIs the count is below 1024 and the entity passes; with 1024 it fails,
        // which keeps the total at no more than 1024.
        if (existingVTIs.stream().filter(vti -> !vti.getUuid().equals(entity.getUuid())).count() >= MAX_NUM_INTERFACES) {
            constraintViolations.add(new MessageData("VAL.vtiMaxLimit", entity, new String[] { String.valueOf(MAX_NUM_INTERFACES) }));
            LOGGER.error("The maximum number of virtual tunnel interfaces {} is already reached.", MAX_NUM_INTERFACES);
        }
    }

    /**
     * A null source passes; a source whose name is null or empty fails.
     */
    private void validateTunnelSourceInterfaceName(VirtualTunnelInterface entity, InterfaceBase tunnelSourceInterface, List<MessageData> constraintViolations) {
        if(tunnelSourceInterface != null) {
            if (StringUtils.isEmpty(tunnelSourceInterface.getName())) {
                constraintViolations.add(new MessageData("VAL.vtiTunnelSourceNotNamed", "tunnelSourceInterface", entity));
                LOGGER.error("VTI cannot be associated with unnamed source interface.");
            }
        }
    }

    private void validateMonitorInterface(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        if(entity.getMonitorInterface()) {
            constraintViolations.add(new MessageData("VAL.vtiCannotBeMonitoredInterface", "monitorInterface", entity));
            LOGGER.error("Virtual tunnel interface cannot be set as a monitored interface");
        }
    }

    /**
     * A null mode also fails, since it is not ROUTED.
     */
    private void validateMode(VirtualTunnelInterface entity, List<MessageData> constraintViolations) {
        if(entity.getMode() != InterfaceModeType.ROUTED) {
            constraintViolations.add(new MessageData("VAL.vtiMustBeInRoutedMode", "mode", entity));
            LOGGER.error("Virtual tunnel interface mode must be ROUTED");
        }
    }

    /**
     * Rejects a tunnel source that belongs to a user-created VRF. A null source passes.
     */
    private void validateSourceInterfaceNotInUserVRF(VirtualTunnelInterface entity, InterfaceBase tunnelSourceInterface, List<MessageData> constraintViolations, ValidationContext context) {
        if(tunnelSourceInterface == null) {
            return;
        }
        String sourceIntfName = tunnelSourceInterface.getName();
        // The hardware name only fills the message argument; the VRF lookup itself does not use
        // the name.
        if(StringUtils.isEmpty(sourceIntfName)) {
            // Fall back to the hardware name for unnamed interfaces
            sourceIntfName =  tunnelSourceInterface.getHardwareName();
        }
        Long tunnelSourceRootNodeId = tunnelSourceInterface.getRootNodeId();
        List<Long> rootNodeIdList = new ArrayList<>();
        rootNodeIdList.add(tunnelSourceRootNodeId);
        // Finds virtual routers that depend on the source interface's root node and drops
        // system-defined ones, so any router left marks a user VRF.
        Collection<VirtualRouter> routers = context.getAllDependentObjectsOfType( VirtualRouter.class, rootNodeIdList, context.getParam() ).stream()
            .filter(router -> !router.getIsSystemDefined()).collect(Collectors.toList());
        if(!routers.isEmpty()) {
            constraintViolations.add(new MessageData("VAL.vtiSourceCannotBeInUserVRF", "tunnelSourceInterface", entity, new String[] { sourceIntfName }));
        }
    }

    private void commonValidations(VirtualTunnelInterface entity, ValidationContext context, List<MessageData> constraintViolations) {
        // A null result from the context counts as an empty collection; the lookup uses a new
        // default ContextParam rather than the context's own parameter.
        Collection<VirtualTunnelInterface> virtualTunnelInterfaces = Optional
            .ofNullable(context.getAll(VirtualTunnelInterface.class, new ContextParam())).orElse(Collections.emptyList());

        // Every check runs with no early exit, so one call can report several violations, added in
        // this order.
        validateMtuValue(entity, constraintViolations);
        validateTunnelId(entity, constraintViolations, virtualTunnelInterfaces);
        validateIPv6Null(entity, constraintViolations);
        validateIPType(entity, constraintViolations);
        validateNumInterfaces(entity, constraintViolations, virtualTunnelInterfaces);
        // Same source checks as the dependent-change hook, here applied to the entity's current
        // tunnel source.
        validateTunnelSourceInterfaceName(entity, entity.getTunnelSourceInterface(), constraintViolations);
        validateMonitorInterface(entity, constraintViolations);
        validateMode(entity, constraintViolations);
        validateSourceInterfaceNotInUserVRF(entity, entity.getTunnelSourceInterface(), constraintViolations, context);
    }
}

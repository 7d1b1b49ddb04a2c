/*
 * Validates VLAN interfaces on create, update and delete, adding its own checks to the violation
 * list returned by the base interface validator. Create and update both check the VLAN ID against
 * the count limit, other VLAN interfaces and sub-interfaces, reject switchport and passive modes,
 * and reject an interface that falls inside an OSPF area network. Update also refuses a changed
 * VLAN ID, and delete refuses VLAN 1. The constructor registers callbacks with the sub-interface,
 * bridge group and security zone validators, so those validators run VLAN-related checks on their
 * own entities.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaNetwork;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when one of these Spring profiles is active, so the callbacks registered in
 * the constructor are absent otherwise.
 */
@Profile({"westminster-desktop-platform", "test"})
@Component("VlanInterfaceValidator")
public class VlanInterfaceValidator extends InterfaceBaseValidator<VlanInterface> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VlanInterfaceValidator.class);

    // Falls back to 60 when the property is unset; validateVlanId compares the stored count with
    // it on create.
    @Value("${vlanInterface.max.count:60}")
    private long vlanMaxCount;

    @Autowired
    public VlanInterfaceValidator(SubInterfaceValidator subInterfaceValidator,
                                  BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator,
                                  SecurityZoneValidator securityZoneValidator) {

        // Each registration hands a method reference to another validator, which calls it with its
        // own entity and context. Sub-interfaces are checked only on CREATE_CONTAINED, while
        // bridge groups and security zones are checked on both CREATE and EDIT.
        subInterfaceValidator.register(ActionType.CREATE_CONTAINED, this::validateSubInterfaceVlanId);
        bridgeGroupInterfaceValidator.register(ActionType.CREATE, this::validateBridgeGroupInterfaceMembers);
        bridgeGroupInterfaceValidator.register(ActionType.EDIT, this::validateBridgeGroupInterfaceMembers);
        securityZoneValidator.register(ActionType.CREATE, this::validateSecurityZone);
        securityZoneValidator.register(ActionType.EDIT, this::validateSecurityZone);
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, VlanInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        validateVlanId(constraintViolations, entity, action, context);
        validateInterfaceMode(constraintViolations, entity, context);
        validateNetworks(entity, constraintViolations, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, VlanInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);

        // Compares against the stored copy first, but the remaining checks still run, so an update
        // to a clashing ID gets both this message and the clash message.
        validateVlanIdChanged(constraintViolations, entity, context);
        validateVlanId(constraintViolations, entity, action, context);
        validateInterfaceMode(constraintViolations, entity, context);
        validateNetworks(entity, constraintViolations, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, VlanInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateDelete(action, entity, context);
        // The base result may be null here, so an empty list is substituted before the VLAN 1
        // check adds to it.
        constraintViolations = constraintViolations == null ? new ArrayList<>() : constraintViolations;

        // VLAN 1 can never be deleted; unboxing with intValue requires the VLAN ID to be set.
        if (entity.getVlanId().intValue() == 1) {
            LOGGER.error("Cannot delete VLAN 1 interface.");
            constraintViolations.add(new MessageData("VAL.vlan1CannotBeDeleted"));
        }

        return constraintViolations;
    }

    private void validateInterfaceMode(List<MessageData> constraintViolations, VlanInterface entity, ValidationContext context) {
        // Only SWITCHPORT and PASSIVE are rejected, each with its own message key; any other mode
        // adds nothing.
        if (InterfaceModeType.SWITCHPORT == entity.getMode()) {
            constraintViolations.add(new MessageData("VAL.switchModeNotSupportedOnInterface"));
        } else if (InterfaceModeType.PASSIVE == entity.getMode()) {
            constraintViolations.add(new MessageData("VAL.passiveModeNotSupported", "mode", entity));
        }
    }

    private void validateVlanId(List<MessageData> constraintViolations, VlanInterface entity, ActionType action, ValidationContext context) {
        Integer vlanId = entity.getVlanId();

        // The limit is tested only on CREATE and only when the stored count equals vlanMaxCount
        // exactly. With the default of 60, a create while 60 VLAN interfaces are stored gets the
        // limit message. The branches are exclusive, so no duplicate or sub-interface check
        // follows it.
        Collection<VlanInterface> vlanInterfaces = context.getAll(VlanInterface.class, context.getParam());
        if (vlanInterfaces.size() == vlanMaxCount && action == ActionType.CREATE) {
            constraintViolations.add(new MessageData("VAL.vlanInterfacesLimit", String.valueOf(vlanMaxCount)));
        } else if (vlanInterfaces.stream().anyMatch(vi -> !Objects.equals(entity.getUuid(), vi.getUuid()) && vi.getVlanId().equals(vlanId))) {
            constraintViolations.add(new MessageData("VAL.duplicateVlanId", entity, String.valueOf(entity.getVlanId()), entity.getHardwareName()));
        } else {
            // Reached only when neither the limit nor the duplicate applies; only the first
            // sub-interface with the same VLAN ID is reported, so at most one message is added.
            Collection<SubInterface> subInterfaces = context.getAll(SubInterface.class, context.getParam());
            subInterfaces.stream().filter(si -> Objects.equals(si.getVlan(), entity.getVlanId())).findFirst().ifPresent(si -> {
                constraintViolations.add(new MessageData("VAL.vlanIdBeingUsedBySubInterface", "vlanId", entity,
                        entity.getVlanId().toString(), si.getHardwareName()));
                LOGGER.error(String.format("VLAN interface with id %d cannot be created, sub interface with that vlan id already exists",
                        entity.getVlanId()));
            });
        }
    }

    private void validateVlanIdChanged(List<MessageData> constraintViolations, VlanInterface entity, ValidationContext context) {
        // Loads the persisted copy by UUID and compares IDs with equals, so an unchanged ID passes
        // even when the Integer objects differ.
        VlanInterface vlanInterface = (VlanInterface) context.getObjectByUuidFromDb(VlanInterface.class, entity.getUuid(), context.getParam());
        if (!vlanInterface.getVlanId().equals(entity.getVlanId())) {
            constraintViolations.add(new MessageData("VAL.attemptToChangeNoneditVlanInterfaceId"));
        }
    }

    // Called by the sub-interface validator for contained creates. It is the mirror of the
    // sub-interface check in validateVlanId and reports the first VLAN interface that already
    // holds the sub-interface's VLAN ID.
    private List<MessageData> validateSubInterfaceVlanId(SubInterface subInterface, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        Collection<VlanInterface> vlanInterfaces = context.getAll(VlanInterface.class, context.getParam());
        vlanInterfaces.stream().filter(vi -> Objects.equals(vi.getVlanId(), subInterface.getVlan())).findFirst().ifPresent(vi -> {
            constraintViolations.add(new MessageData("VAL.vlanIdBeingUsedByVlanInterface", "vlan", subInterface,
                    subInterface.getVlan().toString(), vi.getHardwareName()));
            LOGGER.error(String.format("Sub Interface with VLAN ID %d cannot be created, VLAN interface %s already exists",
                    subInterface.getVlan(), vi.getHardwareName()));
        });

        return constraintViolations;
    }

    private List<MessageData> validateBridgeGroupInterfaceMembers(BridgeGroupInterface bridgeGroupInterface, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Collects the runtime classes of the members, because a VLAN interface may share a bridge
        // group only with other VLAN interfaces. For example, a set holding only VlanInterface
        // passes, while VlanInterface plus any other interface class has size 2 and fails.
        Set<Class> memberInterfaceClasses = bridgeGroupInterface.getSelectedInterfaces().stream()
                .<Class>map(Object::getClass).collect(Collectors.toSet());
        if (memberInterfaceClasses.contains(VlanInterface.class) && memberInterfaceClasses.size() > 1) {
            constraintViolations.add(new MessageData("VAL.bridgeGroupCannotHaveVlanAndOtherInterfaces"));
        }

        return constraintViolations;
    }

    private List<MessageData> validateSecurityZone(SecurityZone securityZone, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // A passive security zone may not contain any VLAN interface; zones in other modes are not
        // checked here.
        if (securityZone.getMode() == InterfaceModeType.PASSIVE) {
            if (securityZone.getInterfaces().stream().anyMatch(VlanInterface.class::isInstance)) {
                constraintViolations.add(new MessageData("VAL.vlanInterfaceNotAllowedWhenSecurityZoneInPassive"));
            }
        }

        return constraintViolations;
    }

    private void validateNetworks(VlanInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
        // Reads OSPF with its own parameters rather than context.getParam(), so this lookup does
        // not depend on the caller's parameters.
        final ContextParam param = new ContextParam().userName("").numRefLevels(-1);
        Collection<OSPF> ospfs = context.getAll(OSPF.class, param);

        // The flattening tolerates nulls: a null OSPF collection, area list or area-network list
        // is skipped. Each remaining area network contributes its IPv4 network object.
        List<NetworkObject> allNetworks = Optional.ofNullable(ospfs).orElse(Collections.emptyList())
                .stream()
                .filter(o -> o.getAreas() != null)
                .flatMap(o -> o.getAreas().stream())
                .filter(a -> a.getAreaNetworks() != null)
                .flatMap(a -> a.getAreaNetworks().stream())
                .map(AreaNetwork::getIpv4Network)
                .collect(Collectors.toList());

        allNetworks.stream()
                .filter(networkObject -> networkObject.getIpAddress().equals("0.0.0.0") && networkObject.getSubnetDottedFormat().equals("0.0.0.0") ||
                        ValidationUtils.isInterfaceInNetwork(entity, networkObject.getIpAddress(), networkObject.getSubnetDottedFormat()))
                .findFirst()
                .ifPresent(networkObject -> {
                    LOGGER.error("VLAN interface falls in the same network as Area network. OSPF can not be configured on VLAN interface");
                    constraintViolations.add(new MessageData("VAL.invalidOSPFAreaNetworkVlanInterface", entity));
                });
    }


}

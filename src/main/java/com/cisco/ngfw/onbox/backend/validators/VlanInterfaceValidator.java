/*
 * Validates create, update and delete requests for VLAN interfaces and adds VLAN rules to the
 * checks of other entity types. The constructor registers callbacks with the sub-interface, bridge
 * group and security zone validators, so those entities are also checked against VLANs. Create and
 * update start from the base class violations and then append the VLAN id and mode checks. Update
 * also rejects any change to the stored VLAN id, and delete blocks VLAN 1. Every check appends a
 * MessageData to a shared list instead of throwing, so one request can collect several violations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile({"westminster-desktop-platform", "test"})
@Component("VlanInterfaceValidator")
public class VlanInterfaceValidator extends InterfaceBaseValidator<VlanInterface> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VlanInterfaceValidator.class);

    // Upper limit on stored VLAN interfaces, read from the vlanInterface.max.count property, with
    // a default of 60.
    @Value("${vlanInterface.max.count:60}")
    private long vlanMaxCount;


    @Autowired
    public VlanInterfaceValidator(SubInterfaceValidator subInterfaceValidator,
                                  BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator,
                                  SecurityZoneValidator securityZoneValidator) {
        // The sub-interface check is registered for CREATE_CONTAINED only, while the bridge group
        // and security zone checks run on both create and edit.
        subInterfaceValidator.register(ActionType.CREATE_CONTAINED, this::validateSubInterfaceVlanId);
        bridgeGroupInterfaceValidator.register(ActionType.CREATE, this::validateBridgeGroupInterfaceMembers);
        bridgeGroupInterfaceValidator.register(ActionType.EDIT, this::validateBridgeGroupInterfaceMembers);
        securityZoneValidator.register(ActionType.CREATE, this::validateSecurityZone);
        securityZoneValidator.register(ActionType.EDIT, this::validateSecurityZone);
    }


    @Override
    protected List<MessageData> validateCreate(ActionType action, VlanInterface entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        // The id checks run before the mode check, and both append to the list returned by the
        // base class.
        validateVlanId(constraintViolations, entity, action, context);
        validateInterfaceMode(constraintViolations, entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, VlanInterface entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);
        // Runs before validateVlanId, so an update can report both a changed id and a duplicate
        // id.
        validateVlanIdChanged(constraintViolations, entity, context);
        validateVlanId(constraintViolations, entity, action, context);
        validateInterfaceMode(constraintViolations, entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, VlanInterface entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = super.validateDelete(action, entity, context);
        // A null result from the base class is replaced with an empty list so the VLAN 1 violation
        // can still be added.
        constraintViolations = constraintViolations == null ? new ArrayList<>() : constraintViolations;
        if (entity.getVlanId() == 1) {
            LOGGER.error("Cannot delete VLAN 1 interface.");
            constraintViolations.add(new MessageData("VAL.vlan1CannotBeDeleted", new String[]{}));
        }
        return constraintViolations;
    }

    private void validateInterfaceMode(List<MessageData> constraintViolations, VlanInterface entity,
                                       ValidationContext context) {
        // Only SWITCHPORT and PASSIVE modes are rejected; every other mode passes this check.
        if (InterfaceModeType.SWITCHPORT == entity.getMode()) {
            constraintViolations.add(new MessageData("VAL.switchModeNotSupportedOnInterface", new String[] {}));
        } else if (InterfaceModeType.PASSIVE == entity.getMode()) {
            constraintViolations.add(new MessageData("VAL.passiveModeNotSupported", "mode", entity));
        }
    }

    /**
     * Validates if create VLAN has maximum allowed number of VLANs
     * Vlan id cannot be duplicated
     * If a sub-interface is using the same VLAN id
     * @param constraintViolations
     * @param entity
     * @param context
     */
    private void validateVlanId(List<MessageData> constraintViolations, VlanInterface entity,
                                ActionType action, ValidationContext context) {
        Integer vlanId = entity.getVlanId();
        Collection<VlanInterface> vlanInterfaces =
            context.getAll(VlanInterface.class, context.getParam());
        // Compares with == against the current count and only on CREATE. With the default of 60, a
        // create is rejected when 60 VLANs already exist, and an update is never limited. The
        // early return skips the duplicate and sub-interface checks.
        if (vlanInterfaces.size() == vlanMaxCount && action == ActionType.CREATE) {
            constraintViolations.add(new MessageData("VAL.vlanInterfacesLimit",
                    new String[] {String.valueOf(vlanMaxCount)}));
            return;
        } else
            if (vlanInterfaces.stream()
                    .anyMatch(vi -> (!Objects.equals(entity.getUuid(), vi.getUuid())) && vi.getVlanId().equals(vlanId))) {
            constraintViolations.add(new MessageData("VAL.duplicateVlanId", entity,
                                                     new String[] {String.valueOf(entity.getVlanId()), entity.getHardwareName()}));
            return;
        }

        Collection<SubInterface> subInterfaces =
            context.getAll(SubInterface.class, context.getParam());
        // findFirst limits this to one violation even when several sub-interfaces use the same id;
        // Objects.equals also treats two null ids as equal.
        subInterfaces.stream().filter(si -> Objects.equals(si.getVlan(), entity.getVlanId()))
                     .findFirst().ifPresent(si -> {
                constraintViolations.add(new MessageData("VAL.vlanIdBeingUsedBySubInterface",
                                                         "vlanId", entity,
                                                         new String[] {entity.getVlanId().toString(), si.getHardwareName()}));
                LOGGER.error(String.format("VLAN interface with id %d cannot be created, sub interface with that vlan id " +
                                           "already exists", entity.getVlanId()));
            });
    }

    /**
     * Validates if VLAN id has changed
     * @param constraintViolations
     * @param entity
     * @param context
     */
    private void validateVlanIdChanged(List<MessageData> constraintViolations,
                                       VlanInterface entity,
                                       ValidationContext context) {
        // Compares against the record read from the database rather than the pending context, so
        // the requested id is checked against the committed value.
        VlanInterface vlanInterface = context.getObjectByUuidFromDb(VlanInterface.class,
            entity.getUuid(), context.getParam());
        if (!vlanInterface.getVlanId().equals(entity.getVlanId())) {
            constraintViolations.add(new MessageData("VAL.attemptToChangeNoneditVlanInterfaceId",
                                                     new String[] {}));
        }
    }

    /**
     * VLAN interface and sub-interface cannot be using the same VLAN id
     * @param subInterface
     * @param context
     */
    private List<MessageData> validateSubInterfaceVlanId(SubInterface subInterface, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        Collection<VlanInterface> vlanInterfaces =
            context.getAll(VlanInterface.class, context.getParam());
        // Mirrors the sub-interface check in validateVlanId from the sub-interface side, again
        // reporting only the first matching VLAN.
        vlanInterfaces.stream().filter(vi -> Objects.equals(vi.getVlanId(), subInterface.getVlan()))
                      .findFirst().ifPresent(vi -> {
                constraintViolations.add(new MessageData("VAL.vlanIdBeingUsedByVlanInterface",
                                                         "vlan", subInterface,
                                                         new String[] {subInterface.getVlan().toString(), vi.getHardwareName()}));
                LOGGER.error(String.format("Sub Interface with VLAN ID %d cannot be created, VLAN interface %s already " +
                                           "exists", subInterface.getVlan(), vi.getHardwareName()));
            });
        return constraintViolations;
    }

    /**
     * Validates if VLAN interfaces are not mixed in with other interface types in a bridge group
     * @param bridgeGroupInterface
     * @param context
     */
    private List<MessageData> validateBridgeGroupInterfaceMembers(BridgeGroupInterface bridgeGroupInterface, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Collects the exact runtime classes of the members. Two VLAN members give a set of size 1
        // and pass, while a VLAN plus one physical interface gives size 2 and is rejected.
        Set<Class> memberInterfaceClasses = bridgeGroupInterface.getSelectedInterfaces().stream()
                                                                .map(Object::getClass).collect(Collectors.toSet());
        if (memberInterfaceClasses.contains(VlanInterface.class) && memberInterfaceClasses.size() > 1) {
            constraintViolations.add(new MessageData("VAL.bridgeGroupCannotHaveVlanAndOtherInterfaces", new String[] {}));
        }
        return constraintViolations;
    }

    private List<MessageData> validateSecurityZone(SecurityZone securityZone, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Only passive zones are checked, and a single VLAN member is enough to reject the zone.
        if (securityZone.getMode() == InterfaceModeType.PASSIVE &&
            securityZone.getInterfaces().stream().anyMatch(VlanInterface.class::isInstance)) {
            constraintViolations.add(new MessageData("VAL.vlanInterfaceNotAllowedWhenSecurityZoneInPassive", new String[] {}));
        }
        return constraintViolations;
    }
}

/*
 * Validates subinterface create, update and import requests, collecting MessageData violations in
 * a list instead of throwing. Each entry point starts from the superclass checks, then adds VLAN
 * and mode checks. Create, and updates other than IMPORT, also reload the physical or EtherChannel
 * parent from the validation context. They check that the parent is not a management, passive or
 * switchport interface, that it passes bean validation, and that no sibling already uses the same
 * subinterface ID. Along the way the entity's hardware name is rewritten to match its parent, so
 * these methods change the entity as well as checking it.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.PlatformFeaturesUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubInterfaceValidator extends InterfaceBaseValidator<SubInterface> {

    @Autowired
    ContainerEntityRepository containerEntityRepository;

    @Autowired
    Validator validator;

    @Autowired
    InterfaceModeValidator interfaceModeValidator;

    @Autowired
    PlatformFeaturesUtils platformFeaturesUtils;

    /**
     * Runs the shared checks and rejects any change to the stored subinterface ID. For every
     * action except IMPORT it then repeats the parent checks done on create, except the
     * EtherChannel-membership check. Violations accumulate in one list that is returned whole.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, SubInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);
        validateVlan(entity, context, constraintViolations);
        validateInterfaceMode(entity, constraintViolations, context);

        if (isSubInterfaceIdChanged(entity, context)) {
            constraintViolations.add(new MessageData("VAL.attemptToChangeNoneditSubInterfaceId", entity));
        }

        if (ActionType.IMPORT != action) {
            // The parent is looked up for the calling user with one reference level.
            ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(1).
                    includeCurrent(false);

            // Parent checks run only when the context parent is a physical or EtherChannel
            // interface; any other parent skips them silently.
            if (context.getParentObject() instanceof EtherChannelInterface ||
                    context.getParentObject() instanceof PhysicalInterface) {
                InterfaceBase parentIntf = (InterfaceBase) context.getParentObject();
                // The context parent is replaced by the object the context returns for its UUID
                // and concrete class, and every check below uses that object.
                parentIntf = parentIntf instanceof PhysicalInterface ?
                        ((PhysicalInterface) context.getObjectByUuid(PhysicalInterface.class, parentIntf.getUuid(), contextParam)) :
                        ((EtherChannelInterface) context.getObjectByUuid(EtherChannelInterface.class, parentIntf.getUuid(), contextParam));

                validateParentInterfaceIsManagement(entity, parentIntf, constraintViolations);

                validateParentInterfaceIsPassiveMode(entity, parentIntf, constraintViolations);

                validateParentInterface(parentIntf, constraintViolations);

                // Rewrites the entity's hardware name from the parent. It runs after the parent
                // checks and before the duplicate-ID check.
                validateSubInterfaceHardwareName(entity, parentIntf, constraintViolations);

                // At most one duplicate-ID message comes back; null means no sibling clash.
                MessageData msg = validateSubInterfaceIdDuplicate(entity, parentIntf, context);
                if (msg != null) {
                    constraintViolations.add(msg);
                }


            }
        }

        // The present flag is read-only only for EDIT_CONTAINED edits arriving from a REST client
        // or config import/export. Example: stored present true, incoming false from REST with
        // EDIT_CONTAINED gives VAL.interfacePresentFieldReadOnly.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT) &&
                action.equals(ActionType.EDIT_CONTAINED)) {
            SubInterface previousSubInterface = configurationEntityRepository.getObjectByUuid(SubInterface.class, entity.getUuid(),
                    context.getParam());
            if (previousSubInterface.getPresent() != entity.getPresent()) {
                constraintViolations.add(new MessageData("VAL.interfacePresentFieldReadOnly"));
            }
        }
        return constraintViolations;
    }

    /**
     * Import path: the same shared, VLAN, mode and subinterface-ID checks as an update, but with
     * no parent lookup and no present-flag check.
     */
    @Override
    protected List<MessageData> validateImport(ActionType action, SubInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);
        validateVlan(entity, context, constraintViolations);
        validateInterfaceMode(entity, constraintViolations, context);
        if (isSubInterfaceIdChanged(entity, context)) {
            constraintViolations.add(new MessageData("VAL.attemptToChangeNoneditSubInterfaceId", entity));
        }
        return constraintViolations;
    }

    /**
     * Create path: the same parent checks as an update, plus a physical parent must not belong to
     * an EtherChannel. There is no stored copy, so no subinterface-ID change check.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SubInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        validateVlan(entity, context, constraintViolations);
        validateInterfaceMode(entity, constraintViolations, context);

        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(1).
                includeCurrent(false);

        // Stays null when the parent is neither physical nor EtherChannel, so no duplicate message
        // is added at the end.
        MessageData msg = null;
        if (context.getParentObject() instanceof EtherChannelInterface ||
            context.getParentObject() instanceof PhysicalInterface) {
            InterfaceBase parentIntf = (InterfaceBase)context.getParentObject();
            parentIntf = parentIntf instanceof PhysicalInterface ?
                    ((PhysicalInterface)context.getObjectByUuid(PhysicalInterface.class, parentIntf.getUuid(), contextParam)) :
                    ((EtherChannelInterface)context.getObjectByUuid(EtherChannelInterface.class, parentIntf.getUuid(), contextParam));

            // The EtherChannel-membership check applies to physical parents only.
            if (parentIntf instanceof  PhysicalInterface) {
                validateSubInterfaceNotInEtherChannel((PhysicalInterface)parentIntf, constraintViolations, context);
            }

            validateParentInterfaceIsManagement(entity, parentIntf, constraintViolations);

            validateParentInterfaceIsPassiveMode(entity, parentIntf, constraintViolations);

            validateParentInterface(parentIntf, constraintViolations);

            validateSubInterfaceHardwareName(entity, parentIntf, constraintViolations);
            msg = validateSubInterfaceIdDuplicate(entity, parentIntf, context);
        }
        if (msg != null) {
            constraintViolations.add(msg);
        }
        return constraintViolations;
    }

    @Override
    protected void validateHardwareName(SubInterface entity, List<MessageData> constraintViolations) {
        //no op: the hardware name is derived from the parent in validateSubInterfaceHardwareName
    }

    /**
     * Rejects PASSIVE and SWITCHPORT mode on the subinterface itself; any other mode adds nothing.
     */
    private void validateInterfaceMode(SubInterface entity, List<MessageData> constraintViolations,
                                       ValidationContext context) {

        if (entity.getMode() == InterfaceModeType.PASSIVE) {
            constraintViolations.add(new MessageData("VAL.passiveModeNotSupported", "mode", entity));
        } else if (entity.getMode() == InterfaceModeType.SWITCHPORT) {
            constraintViolations.add(new MessageData("VAL.switchModeNotSupportedOnInterface", "mode", entity));
        }
    }

    /**
     * Checks VLAN use unless the mode is SWITCHPORT. A named subinterface must carry a VLAN other
     * than NO_VLAN_ID. Otherwise a non-null VLAN is compared against every other subinterface of
     * this user. At most one duplicate message is added, because each loop returns on its first
     * hit.
     */
    private void validateVlan(SubInterface entity, ValidationContext context, List<MessageData> constraintViolations) {

        if (entity.getMode() != InterfaceModeType.SWITCHPORT ) {
            if (entity.getVlan() == SubInterface.NO_VLAN_ID && StringUtils.isNotBlank(entity.getName())) {
                MessageData violationData = new MessageData("VAL.mandateVlanOnNamedInterface", entity);
                constraintViolations.add(violationData);
            } else if (entity.getVlan() != null) {
                RepositoryParam param = new RepositoryParam();
                param.userName(context.getParam().getUserName()).numRefLevels(1);
                Collection<SubInterface> allSubInterfaces =
                        configurationEntityRepository.getAllObjectsOfType(SubInterface.class, param);

                //get effective current state of subintf
                Map<Long, SubInterface> nodeIdToIntfMap = new HashMap<>();
                Set<Long> deployedNodeIds = new HashSet<>();
                // Builds a map from node ID to subinterface, skipping the entity itself by UUID. A
                // subinterface whose predecessor has an end node adds that end node's ID to
                // deployedNodeIds. It is left out of the map when the predecessor action is DEL or
                // DEL_CONTAINED. Later entries with the same node ID overwrite earlier ones.
                for (SubInterface subIntf : allSubInterfaces) {
                    if (subIntf.getUuid().equals(entity.getUuid())) {
                        continue;
                    }
                    if (subIntf.getPredecessor() != null && subIntf.getPredecessor().getEndNode() != null) {
                        deployedNodeIds.add(subIntf.getPredecessor().getEndNode().getNodeId());
                        if (subIntf.getPredecessor().getAction() == ActionType.DEL ||
                                subIntf.getPredecessor().getAction() == ActionType.DEL_CONTAINED) {
                            continue;
                        }
                    }
                    nodeIdToIntfMap.put(subIntf.getNodeId(), subIntf);
                }

                // Example: entity VLAN 100 and another mapped subinterface with VLAN 100 whose
                // node ID is not in deployedNodeIds gives VAL.duplicateVlanId naming that
                // subinterface's hardware name.
                for (SubInterface subIntf : nodeIdToIntfMap.values()) {
                    //deployed nodes are skipped here; they are checked below
                    if (entity.getVlan().equals(subIntf.getVlan()) && !deployedNodeIds.contains(subIntf.getNodeId())) {
                        constraintViolations.add(new MessageData("VAL.duplicateVlanId", entity,
                                String.valueOf(entity.getVlan()), subIntf.getHardwareName()));
                        return;
                    }
                }

                //check dup in case subintf reuses deleted vlan id
                for (Long deployedNodeId : deployedNodeIds) {
                    //to get last deployed node and corresponding subintf
                    SubInterface subIntf = nodeIdToIntfMap.get(deployedNodeId);
                    // A mapped subinterface whose node ID is also some predecessor's end node
                    // counts as deployed. A VLAN match there gives VAL.subIntfReuseDupVlanId
                    // instead of the generic duplicate message.
                    if (subIntf != null && entity.getVlan().equals(subIntf.getVlan())) {
                        constraintViolations.add(new MessageData("VAL.subIntfReuseDupVlanId", entity,
                                String.valueOf(entity.getVlan()), subIntf.getHardwareName()));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Loads the stored subinterface by the entity's UUID with no reference levels and reports
     * whether its subinterface ID differs from the incoming one.
     */
    private boolean isSubInterfaceIdChanged(SubInterface entity, ValidationContext context) {
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).
                numRefLevels(0).includeCurrent(false);

        SubInterface intf = configurationEntityRepository.getObjectByUuid(entity.getClass(),
                entity.getUuid(), contextParam);
        if (intf.getSubinterfaceId() == entity.getSubinterfaceId()) {
            return false;
        }
        return true;
    }

    /**
     * Adds a violation naming the parent's hardware name when the parent is a management
     * interface, and returns whether it did.
     */
    private boolean validateParentInterfaceIsManagement(SubInterface entity, InterfaceBase parentIntf, List<MessageData> constraintViolations) {
        if (parentIntf.isManagementInterface()) {
            constraintViolations.add(new MessageData("VAL.managementInterfaceCannotBeParent",
                    entity, parentIntf.getHardwareName()));
            return true;
        }
        return false;
    }

    /**
     * Mirrors validateInterfaceMode for the parent: a passive or switchport parent gets its own
     * message naming the parent's hardware name.
     */
    private void validateParentInterfaceIsPassiveMode(SubInterface entity, InterfaceBase parentIntf, List<MessageData> constraintViolations) {
        if (InterfaceModeType.PASSIVE == parentIntf.getMode()) {
            constraintViolations.add(new MessageData("VAL.parentInterfaceIsPassive", entity,
                    parentIntf.getHardwareName()));
        } else if (InterfaceModeType.SWITCHPORT == parentIntf.getMode()) {
            constraintViolations.add(new MessageData("VAL.parentInterfaceIsSwitchport", entity,
                    parentIntf.getHardwareName()));
        }
    }

    /**
     * Runs bean validation on the parent and turns each violation's message template into a
     * MessageData, so an invalid parent also fails the subinterface.
     */
    private void validateParentInterface(InterfaceBase interfaceBase, List<MessageData> constraintValidations) {
        Set<ConstraintViolation<InterfaceBase>> intfConstraintViolations = validator.validate(interfaceBase);
        for (ConstraintViolation<InterfaceBase> intfConstraintViolation : intfConstraintViolations) {
            constraintValidations.add(new MessageData(intfConstraintViolation.getMessageTemplate()));
        }
    }

    /**
     * Lists the subinterfaces contained in the parent and returns a message for the first one with
     * the same subinterface ID but a different UUID, so an edited entity never matches itself.
     * Example: siblings with IDs 10 and 20, and a new entity with ID 20, give
     * VAL.duplicateSubInterfaceId with "20" and the parent's hardware name.
     */
    private MessageData validateSubInterfaceIdDuplicate(SubInterface entity, InterfaceBase parentIntf, ValidationContext context) {
        MessageData msg = null;
        if (parentIntf instanceof EtherChannelInterface || parentIntf instanceof PhysicalInterface) {
            List<SubInterface> subIntfs = parentIntf instanceof PhysicalInterface ?
                    containerEntityRepository.getContainedObjects(((PhysicalInterface) parentIntf), null, null, context.getParam()) :
                    containerEntityRepository.getContainedObjects(((EtherChannelInterface) parentIntf), null, null, context.getParam());

            for (SubInterface tempSub : subIntfs) {
                if (tempSub.getSubinterfaceId() == entity.getSubinterfaceId() && !tempSub.getUuid().equals(entity.getUuid())) {
                    return new MessageData("VAL.duplicateSubInterfaceId", entity,
                            String.valueOf(tempSub.getSubinterfaceId()), parentIntf.getHardwareName());
                }
            }
        }
        return msg;
    }

    private void validateSubInterfaceHardwareName(SubInterface entity, InterfaceBase parentIntf, List<MessageData> constraintViolations) {

        // Example: parent hardware name "Parent1" and subinterface ID 10 give "Parent1.10". A
        // null, blank or different name on the entity is replaced, so a supplied name survives
        // only if it already equals this value.
        String subIntfName = parentIntf.getHardwareName() + "." + entity.getSubinterfaceId();
        if (entity.getHardwareName() == null || entity.getHardwareName().trim().isEmpty() || !subIntfName.equals(entity.getHardwareName())) {
            entity.setHardwareName(subIntfName);
        }
    }

    /**
     * Adds a violation on the memberInterfaces field when ValidationUtils reports the physical
     * parent as an EtherChannel member.
     */
    private void validateSubInterfaceNotInEtherChannel(PhysicalInterface parentInf, List<MessageData> constraintViolations,
                                                       ValidationContext context) {
        boolean isIntfInEtherChannel = ValidationUtils.isInterfaceInEtherChannel(parentInf, context);
        if (isIntfInEtherChannel) {
            constraintViolations.add(new MessageData("VAL.cannotAddSubInterfacesToEtherChannelMemberInterfaces",
                    "memberInterfaces", parentInf.getHardwareName()));
        }
    }
}

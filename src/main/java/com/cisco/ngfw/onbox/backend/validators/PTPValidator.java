/*
 * Checks a PTP entity's member interfaces when it is created, when it is updated and when an
 * entity it depends on changes. All three entry points run the same check and return a new list of
 * message data. The list is empty when no interface breaks a rule.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PTP;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class PTPValidator extends ConfigEntityValidator<PTP> {
    @Override
    protected List<MessageData> validateCreate(ActionType action, PTP entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validateInterfaces(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, PTP entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validateInterfaces(entity, constraintViolations);
        return constraintViolations;
    }

    /**
     * The target, relation name and traversal depth are not consulted here. The same check simply
     * reruns over the PTP's current interfaces.
     */
    @Override
    protected List<MessageData> validateDependentChange(PTP entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validateInterfaces(entity, constraintViolations);
        return constraintViolations;
    }

    private void validateInterfaces(PTP entity, List<MessageData> constraintViolations) {
        // A null entity or an empty interface set adds nothing. Otherwise each interface is
        // checked for its name, then its mode. Both checks append to the caller's list, so one
        // interface can add up to two messages.
        if(entity != null && !entity.getInterfaces().isEmpty()) {
            entity.getInterfaces().stream().forEach(
                    physicalInterface -> {
                        validateInterfacesName(physicalInterface, constraintViolations);
                        validateInterfacesType(physicalInterface, constraintViolations);
                    }
            );
        }
    }

    private void validateInterfacesName(ConfigEntity entity, List<MessageData> constraintViolations){
        // Guava's check treats both a null name and a zero-length name as missing. The resulting
        // message carries no arguments.
        if(Strings.isNullOrEmpty(entity.getName())){
            MessageData emptyInterfaceName = new MessageData("VAL.interfaceNameNull", entity, new String[0]);
            constraintViolations.add(emptyInterfaceName);
        }
    }

    private void validateInterfacesType(ConfigEntity entity, List<MessageData> constraintViolations){
        // The instanceof test guards the cast. Only passive mode is rejected, and the interface's
        // hardware name is supplied as the message argument.
        if(entity instanceof PhysicalInterface && InterfaceModeType.PASSIVE == ((PhysicalInterface) entity).getMode()){
            MessageData violationData = new MessageData("VAL.cannotUseIntfWithPassiveMode", entity, new String[]{((PhysicalInterface) entity).getHardwareName()});
            constraintViolations.add(violationData);
        }
    }
}

/*
 * Checks an SLA monitor before it is stored and returns every problem found as a list of
 * MessageData rather than throwing. Create and update run the same field checks: duplicate name,
 * target interface, and the ICMP echo timing values. Create also refuses a new monitor once the
 * repository already holds 500 distinct track ids. When a referenced entity changes, only the
 * target interface checks run again. Each helper appends to the caller's list, so one call can
 * report several violations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.SLAMonitorRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.SLAMonitor;
import com.cisco.ngfw.onbox.models.slamonitor.IpIcmpEcho;
import com.cisco.ngfw.onbox.models.slamonitor.SLAOperation;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SLAMonitorValidator extends ConfigEntityValidator<SLAMonitor> {
    /**
     * Field paths attached to messages so that a violation points at the property of the monitor
     * that caused it.
     */
    private static final String THRESHOLD_LOCATION = "slaOperation.threshold";
    private static final String TIMEOUT_LOCATION = "slaOperation.timeout";
    private static final String TARGET_INTERFACE_LOCATION = "targetInterface";
    private static final String FREQUENCY_LOCATION = "slaOperation.frequency";

    /**
     * Set once through the constructor; it supplies the shared duplicate-name rule.
     */
    private CommonRules commonRules;

    /**
     * Injected into the field, so it is available only after Spring has built the bean; only the
     * track id limit check uses it.
     */
    @Autowired
    private SLAMonitorRepository slaMonitorRepository;

    @Autowired
    public SLAMonitorValidator(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SLAMonitor entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validateTrackIdsAmount(constraintViolations);
        checkFields(entity, context, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SLAMonitor entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkFields(entity, context, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SLAMonitor entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        if (Objects.nonNull(target)) {
            validateTargetInterface(constraintViolations, entity, context);
        }

        return constraintViolations;
    }

    /**
     * No helper returns early, so the order here changes only the order of the messages, not which
     * checks run.
     */
    private void checkFields(SLAMonitor entity, ValidationContext context, List<MessageData> constraintViolations) {
        validateName(constraintViolations, entity, context);
        validateTargetInterface(constraintViolations, entity, context);
        validateSLAOperation(constraintViolations, entity, context);
    }

    private void validateName(List<MessageData> constraintViolations, SLAMonitor entity, ValidationContext context) {
        constraintViolations.addAll(commonRules.checkForDuplicateName(SLAMonitor.class, entity.getName(), entity.getUuid(), context));
    }

    private void validateTargetInterface(List<MessageData> constraintViolations, SLAMonitor slaMonitor, ValidationContext context) {
        // Loads the full interface entity from the reference so that its name and its bridge-group
        // membership can be checked.
        InterfaceBase targetInterface = resolveReferencedEntity(InterfaceBase.class, slaMonitor.getTargetInterface(), context);
        // A name that is empty or only whitespace is flagged; this check and the bridge-group
        // check can both fire for the same interface.
        if (StringUtils.isBlank(targetInterface.getName())) {
            constraintViolations.add(new MessageData("VAL.targetInterfaceInvalidName",
                    TARGET_INTERFACE_LOCATION, slaMonitor, new String[]{""}));
        }

        // An interface that is a member of a bridge group (BVI) is rejected as the target.
        if (ValidationUtils.isInterfaceBviMember(targetInterface, context)) {
            constraintViolations.add(new MessageData("VAL.bridgeGroupIsNotSupportedAsTargetInterface",
                    TARGET_INTERFACE_LOCATION, slaMonitor));
        }
    }

    private void validateSLAOperation(List<MessageData> constraintViolations, SLAMonitor slaMonitor, ValidationContext context) {
        SLAOperation slaOperation = slaMonitor.getSlaOperation();
        // Only ICMP echo operations have their timing checked; any other subclass is reported as
        // unknown, with its class name as the message argument.
        if (slaOperation instanceof IpIcmpEcho) {
            IpIcmpEcho ipIcmpEcho = (IpIcmpEcho) slaOperation;
            validateThreshold(constraintViolations, slaMonitor, ipIcmpEcho, context);
            validateTimeout(constraintViolations, slaMonitor, ipIcmpEcho, context);
            validateFrequency(constraintViolations, slaMonitor, ipIcmpEcho, context);
        } else {
            constraintViolations.add(new MessageData("VAL.unknownSlaOperation", slaMonitor,
                    new String[]{slaOperation.getClass().getName()}));
        }
    }

    private void validateFrequency(List<MessageData> constraintViolations, SLAMonitor slaMonitor, IpIcmpEcho ipIcmpEcho, ValidationContext context) {
        Integer frequency = ipIcmpEcho.getFrequency();
        // Frequency is in milliseconds and the CLI generator writes it in seconds by truncation,
        // so 60500 would come out as 60; a multiple of 1000 such as 60000 converts exactly to 60.
        boolean isNotMultipleOfThousand = ((frequency % 1000) != 0);
        if (isNotMultipleOfThousand) {
            constraintViolations.add(new MessageData("VAL.frequencyShouldBeMultipleOfThousand",
                    FREQUENCY_LOCATION, slaMonitor, new String[]{""}));
        }
    }

    private void validateThreshold(List<MessageData> constraintViolations, SLAMonitor slaMonitor, IpIcmpEcho ipIcmpEcho, ValidationContext context) {
        int threshold = ipIcmpEcho.getThreshold();
        int timeout = ipIcmpEcho.getTimeout();
        // With the timeout check this keeps threshold <= timeout <= frequency; equal values pass,
        // e.g. threshold 5000 with timeout 5000.
        if (threshold > timeout) {
            constraintViolations.add(new MessageData("VAL.thresholdExceedsTimeout",
                    THRESHOLD_LOCATION, slaMonitor, new String[]{""}));
        }
    }

    private void validateTimeout(List<MessageData> constraintViolations, SLAMonitor slaMonitor, IpIcmpEcho ipIcmpEcho, ValidationContext context) {
        int timeout = ipIcmpEcho.getTimeout();
        int frequency = ipIcmpEcho.getFrequency();
        // For example, timeout 6000 with frequency 5000 is flagged, while timeout 5000 with
        // frequency 5000 passes.
        if (timeout > frequency) {
            constraintViolations.add(new MessageData("VAL.timeoutExceedsFrequency",
                    TIMEOUT_LOCATION, slaMonitor, new String[]{""}));
        }
    }

    private void validateTrackIdsAmount(List<MessageData> constraintViolations) {
        // Counts distinct track ids among stored monitors and runs before the new one is saved.
        // With 499 stored, the 500th monitor is allowed; with 500 stored, the next one is refused.
        if (Sets.newHashSet(slaMonitorRepository.getAllTrackIds()).size() >= 500) {
            constraintViolations.add(new MessageData("VAL.invalidNumberOfTrackedObjects",
                    new String[] {Integer.toString(500)}));
        }
    }
}

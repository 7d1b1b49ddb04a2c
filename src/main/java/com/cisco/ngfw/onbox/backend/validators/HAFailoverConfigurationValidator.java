/*
 * Checks HA failover settings on create and update by running the same three checks in a fixed
 * order, collecting every failure into one list that is returned empty rather than null when all
 * pass. First, each of the four Time values (peer hold, peer poll, interface hold and interface
 * poll) must use seconds or milliseconds. Next, each value is converted to milliseconds and
 * checked for granularity and for its hold-to-poll ratio. Last, the interface failure threshold is
 * range-checked for its unit. Earlier failures do not stop later checks, so one bad value can
 * produce several messages. Dependent changes are not checked.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Time;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * HA Failover Configuration Validator
 */
@Component
public class HAFailoverConfigurationValidator extends ConfigEntityValidator<HAFailoverConfiguration> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, HAFailoverConfiguration entity,
            ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        verifyHoldAndPollTimeUnit(entity, constraintViolations);
        validateTimeVariables(entity, constraintViolations);
        validateInterfaceThreshold(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, HAFailoverConfiguration entity,
            ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        verifyHoldAndPollTimeUnit(entity, constraintViolations);
        validateTimeVariables(entity, constraintViolations);
        validateInterfaceThreshold(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(HAFailoverConfiguration entity, ConfigEntity target,
            String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    /**
     * All four Time objects must be non-null, since each is dereferenced directly. Values are
     * compared in milliseconds so mixed units work: a poll of 1 second and a hold of 3000
     * milliseconds become 1000 and 3000.
     */
    private void validateTimeVariables(HAFailoverConfiguration entity, List<MessageData> constraintViolations) {
        Long peerPollTime = entity.getPeerPollTime().getTimeUnit().toMillis(entity.getPeerPollTime().getValue());
        Long peerHoldTime = entity.getPeerHoldTime().getTimeUnit().toMillis(entity.getPeerHoldTime().getValue());
        Long interfacePollTime = entity.getInterfacePollTime().getTimeUnit()
                .toMillis(entity.getInterfacePollTime().getValue());
        Long interfaceHoldTime = entity.getInterfaceHoldTime().getTimeUnit()
                .toMillis(entity.getInterfaceHoldTime().getValue());
        if (!validateTimeValue(peerHoldTime)) {
            constraintViolations.add(
                    new MessageData("VAL.invalidHAFailoverPeerHoldTime", entity.getPeerHoldTime(), new String[0]));
        }
        if (!validateTimeValue(peerPollTime)) {
            constraintViolations.add(
                    new MessageData("VAL.invalidHAFailoverPeerPollTime", entity.getPeerPollTime(), new String[0]));
        }
        // The ratio check runs even when a granularity check above failed, so one field can get
        // two messages.
        if (!verifyPeerHoldAndPollTimeDependency(peerHoldTime, peerPollTime)) {
            constraintViolations
                    .add(new MessageData("VAL.InvalidPeerHoldTime", entity.getPeerHoldTime(), new String[0]));
        }

        if (!validateTimeValue(interfacePollTime)) {
            constraintViolations.add(new MessageData("VAL.invalidHAFailoverInterfacePollTime",
                    entity.getInterfacePollTime(), new String[0]));
        }
        if (!validateTimeValue(interfaceHoldTime)) {
            constraintViolations.add(new MessageData("VAL.invalidHAFailoverInterfaceHoldTime",
                    entity.getInterfaceHoldTime(), new String[0]));
        }
        if (!verifyInterfaceHoldAndPollTimeDependency(interfaceHoldTime, interfacePollTime)) {
            constraintViolations
                    .add(new MessageData("VAL.invalidInterfaceHoldTime", entity.getInterfaceHoldTime(), new String[0]));
        }
    }

    /**
     * An unhandled unit throws IllegalStateException instead of adding a message. The message
     * arguments give the unit name and the inclusive bounds.
     */
    private void validateInterfaceThreshold(HAFailoverConfiguration entity, List<MessageData> constraintValidations) {
        switch (entity.getInterfaceFailureUnit()) {
        case NUMBER:
            // NUMBER accepts 1 through 211 inclusive, so 0 and 212 fail while 211 passes.
            if (entity.getInterfaceFailureThreshold() <= 0 || entity.getInterfaceFailureThreshold() > 211) {
                constraintValidations
                        .add(new MessageData("VAL.invalidHAFailoverThreshold", new String[] { "NUMBER", "1", "211" }));
            }
            break;
        case PERCENTAGE:
            // PERCENTAGE accepts 1 through 100 inclusive.
            if (entity.getInterfaceFailureThreshold() <= 0 || entity.getInterfaceFailureThreshold() > 100) {
                constraintValidations
                        .add(new MessageData("VAL.invalidHAFailoverThreshold", new String[] { "PERCENTAGE", "1",
                                "100" }));
            }
            break;
        default:
            throw new IllegalStateException("Failure Unit is not handled.");
        }
    }

    /**
     * Accepts any value under one second, or any whole number of seconds. For example, 500 and
     * 3000 pass, but 1500 fails because 1500 % 1000 is 500.
     */
    private Boolean validateTimeValue(Long timeValue) {
        return (timeValue <= 999 || timeValue % 1000 == 0);
    }

    /**
     * Peer hold must be at least three times peer poll. With a poll of 1000, a hold of 3000
     * passes, but a hold of 2999 gives 2999 - 3000 = -1 and fails.
     */
    private Boolean verifyPeerHoldAndPollTimeDependency(Long peerHoldtime, Long peerPollTime) {
        return (peerHoldtime - 3 * peerPollTime >= 0);
    }

    /**
     * Interface hold must be at least five times interface poll, so a poll of 500 needs a hold of
     * 2500 or more.
     */
    private Boolean verifyInterfaceHoldAndPollTimeDependency(Long interfaceHoldTime, Long interfacePollTime) {
        return (interfaceHoldTime - 5 * interfacePollTime >= 0);
    }

    /**
     * Compares units by enum name, so only SECONDS and MILLISECONDS pass.
     */
    private boolean validateTimeUnit(Time time) {
        if (!TimeUnit.SECONDS.name().equals(time.getTimeUnit().name())
                && !TimeUnit.MILLISECONDS.name().equals(time.getTimeUnit().name())) {
            return false;
        }
        return true;
    }

    /**
     * Each of the four Time fields is checked independently under its own message key, so all unit
     * errors are reported together.
     */
    private void verifyHoldAndPollTimeUnit(HAFailoverConfiguration entity, List<MessageData> constraintViolations) {
        if (!validateTimeUnit(entity.getPeerHoldTime())) {
            constraintViolations.add(
                    new MessageData("VAL.invalidHAFailoverPeerHoldTimeUnit", entity.getPeerHoldTime(), new String[0]));
        }
        if (!validateTimeUnit(entity.getPeerPollTime())) {
            constraintViolations.add(
                    new MessageData("VAL.invalidHAFailoverPeerPollTimeUnit", entity.getPeerPollTime(), new String[0]));
        }
        if (!validateTimeUnit(entity.getInterfaceHoldTime())) {
            constraintViolations.add(new MessageData("VAL.InvalidHAFailoverInterfaceHoldTimeUnit",
                    entity.getInterfaceHoldTime(), new String[0]));
        }
        if (!validateTimeUnit(entity.getInterfacePollTime())) {
            constraintViolations.add(new MessageData("VAL.InvalidHAFailoverInterfacePollTimeUnit",
                    entity.getInterfacePollTime(), new String[0]));
        }
    }
}

/*
 * Checks the graceful-restart settings inside BGP general settings. The overriding validate takes
 * the graceful-restart object from the general settings and passes it to
 * validateGracefulRestartSettings. That method runs three checks, and only when the
 * graceful-restart flag is present. With the flag false, restart time and stale-path time may not
 * be set. With the flag true and both times set, the two times must differ by at least 240.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.BooleanTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGracefulRestart;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Validate if the restart time and stalepath has a difference of 240 seconds
 */
@Component
public class BGPGracefulRestartValidator extends NestedEntityValidator<BGPGeneralSettings> {

    /**
     * Differences strictly below this value are rejected, so a difference of exactly 240 passes.
     */
    public static final int MAX_LIMIT_FOR_TIME_DIFFERENCE = 240;
    private static final Logger LOGGER = Logger.getLogger(BGPGracefulRestartValidator.class);

    private void validateGracefulRestartSettings(List<MessageData> violations, Tracer<BGPGracefulRestart> bgpGracefulRestartTracer, ValidationContext context) {

        BooleanTracer gracefulRestart = bgpGracefulRestartTracer.getBoolean(BGPGracefulRestart::getGracefulRestart);
        IntegerTracer restartTime = bgpGracefulRestartTracer.getInteger(BGPGracefulRestart::getGracefulRestartRestartTime);
        IntegerTracer stalePathTime = bgpGracefulRestartTracer.getInteger(BGPGracefulRestart::getGracefulRestartStalePathTime);

        // If the flag itself is absent, none of the checks run, so times given without any flag
        // produce no violation.
        if (gracefulRestart.isPresent()) {
            validateRestartTime(violations, gracefulRestart, restartTime);
            validateStalePathTime(violations, gracefulRestart, stalePathTime);
            validateTimeDifference(violations, gracefulRestart, restartTime, stalePathTime);
        }
    }

    private void validateRestartTime(List<MessageData> violations, BooleanTracer gracefulRestart,
                                     IntegerTracer restartTime) {
        // This branch is reached only for a present flag, so it fires when the flag is false.
        // Restart time and stale-path time are reported as separate violations, each on its own
        // field.
        if (!gracefulRestart.orElse(false)) {
            if (restartTime.isPresent()) {
                LOGGER.error("BGP graceful-restart restart-time cannot be set without enabling graceful-restart");
                addViolation(violations, "VAL.bgpGracefulRestartTimeWithoutGracefulRestart",
                        restartTime);
            }

        }
    }

    private void validateStalePathTime(List<MessageData> violations, BooleanTracer gracefulRestart, IntegerTracer stalePathTime) {
        if (!gracefulRestart.orElse(false)) {
            if (stalePathTime.isPresent()) {
                LOGGER.error("BGP graceful-restart stalepath-time cannot be set without enabling graceful-restart");
                addViolation(violations,
                        "VAL.bgpGracefulStalePathTimeWithoutGracefulRestart",
                        stalePathTime);
            }
        }
    }

    private void validateTimeDifference(List<MessageData> violations, BooleanTracer gracefulRestart,
                                        IntegerTracer restartTime, IntegerTracer stalePathTime ) {
        // The short-circuit order makes sure both values exist before isMaxDifferenceLimit unboxes
        // them. The violation is attached to the restart-time field only.
        if (gracefulRestart.orElse(false) &&
                restartTime.isPresent() && stalePathTime.isPresent() &&
                isMaxDifferenceLimit(restartTime, stalePathTime)) {
            LOGGER.error("BGP restart-time and stalepath-time should have a difference of 240 secs");
            addViolation(violations, "VAL.bgpInvalidGracefulRestartAndStalepathTimeDifference",
                    restartTime);
        }
    }

    private boolean isMaxDifferenceLimit(IntegerTracer restartTime, IntegerTracer stalePathTime) {
        // Returns true when the times are too close. Math.abs makes the order irrelevant: 120 and
        // 360 differ by 240 and pass, while 300 and 360 differ by 60 and are flagged.
        return Math.abs((int)restartTime.value() - (int)stalePathTime.value()) < MAX_LIMIT_FOR_TIME_DIFFERENCE;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGPGeneralSettings> bgpTracer, ValidationContext context) {
        validateGracefulRestartSettings(violations, bgpTracer.get(BGPGeneralSettings::getBgpGracefulRestart), context);
    }
}

/*
 * Checks the graceful-restart settings of a BGP configuration and adds one violation to the shared
 * list for each broken rule. validate narrows the BGP tracer to the nested graceful-restart
 * object, and the three rule checks run only when the graceful-restart flag itself is present. If
 * the flag is false, a restart time or a stale-path time is rejected. If the flag is true and both
 * times are given, they must differ by at least MAX_LIMIT_FOR_TIME_DIFFERENCE seconds.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.BooleanTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGracefulRestart;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * BGP graceful restart validator.
 */
@Component
public class BGPGracefulRestartValidator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(BGPGracefulRestartValidator.class);
    /**
     * Smallest allowed gap, in seconds, between restart time and stale-path time; any smaller
     * absolute difference is reported.
     */
    public static final int MAX_LIMIT_FOR_TIME_DIFFERENCE = 240;
    
    private void validateGracefulRestartSettings(List<MessageData> violations, Tracer<BGPGracefulRestart> bgpGracefulRestartTracer,
            ValidationContext context) {
        BooleanTracer gracefulRestart = bgpGracefulRestartTracer.getBoolean(BGPGracefulRestart::getGracefulRestart);
        IntegerTracer restartTime = bgpGracefulRestartTracer.getInteger(BGPGracefulRestart::getGracefulRestartRestartTime);
        IntegerTracer stalePathTime = bgpGracefulRestartTracer.getInteger(BGPGracefulRestart::getGracefulRestartStalePathTime);
        // If the flag is absent, none of the checks run, so times given with no flag at all pass.
        // Inside this branch, orElse(false) therefore only ever sees an explicit true or false.
        if(gracefulRestart.isPresent()) {
            validateRestartTime(violations, gracefulRestart, restartTime);
            validateStalePathTime(violations, gracefulRestart, stalePathTime);
            validateTimeDifference(violations, gracefulRestart, restartTime, stalePathTime);
            
        }  
    }

    private void validateRestartTime(List<MessageData> violations, BooleanTracer gracefulRestart, IntegerTracer restartTime) {
        /**
         * BGP - Graceful Restart - Restart Time should not be set without enabling Graceful Restart.
         */
        if(!gracefulRestart.orElse(false) && restartTime.isPresent()) {
            LOGGER.error("BGP graceful-restart restart-time cannot be set without enabling graceful-restart");
            // The violation points at the restart-time tracer, not at the flag that caused it.
            addViolation(violations, "VAL.bgpGracefulRestartTimeWithoutGracefulRestart", restartTime);
        }
    }
    
    private void validateStalePathTime(List<MessageData> violations, BooleanTracer gracefulRestart, IntegerTracer stalePathTime) {
        /**
         * BGP - Graceful Restart - Stale Path Time should not be set without enabling Graceful Restart.
         */
        if (!gracefulRestart.orElse(false) && stalePathTime.isPresent()) {
            LOGGER.error("BGP graceful-restart stalepath-time cannot be set without enabling graceful-restart");
            addViolation(violations, "VAL.bgpGracefulStalePathTimeWithoutGracefulRestart", stalePathTime);
        }
    }

    private void validateTimeDifference(List<MessageData> violations, BooleanTracer gracefulRestart, IntegerTracer restartTime,
            IntegerTracer stalePathTime) {
        /**
         * BGP - Graceful Restart - Graceful Restart and Stale Path Time should have a difference of atleast 4mins.
         */
        if (gracefulRestart.orElse(false) && restartTime.isPresent() && stalePathTime.isPresent()
            && isMaxDifferenceLimit(restartTime, stalePathTime)) {
            LOGGER.error("BGP restart-time and stalepath-time should have a difference of 240 secs");
            // Only the restart-time field is flagged, although either of the two times may be the
            // one to change.
            addViolation(violations, "VAL.bgpInvalidGracefulRestartAndStalepathTimeDifference", restartTime);
        }
    }

    private boolean isMaxDifferenceLimit(IntegerTracer restartTime, IntegerTracer stalePathTime) {
        // Returns true when the times are too close. Example: restart 120 and stale path 300 give
        // |-180| = 180, which is below 240, so a violation follows. 120 and 360 give 240, which is
        // not below the limit, so they pass. Both values are read without a guard, so callers must
        // check isPresent first, as validateTimeDifference does.
        return Math.abs(restartTime.value() - stalePathTime.value()) < MAX_LIMIT_FOR_TIME_DIFFERENCE;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // Entry point: narrows the BGP tracer to its graceful-restart object and runs all the
        // graceful-restart rules on it.
        validateGracefulRestartSettings(violations, bgpTracer.get(BGP::getBgpGracefulRestart), context);
    }
}

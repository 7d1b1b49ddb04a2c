/*
 * Enforces BGP hold-time, keepalive and minimum-hold-time rules for both the general BGP timers
 * and the per-neighbor timers. validateBGPTimers reads the three values from the general settings'
 * timer block. validateNeighborTimers walks IPv4 and then IPv6 neighbors through the private
 * validate, which skips neighbors without a timer block. Both paths feed the same validateTimers
 * check, which appends violations to the caller's list against the whole timer block's tracer
 * rather than the single field at fault.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPTimers;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTimers;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Validates hold times for BGP General settings and BGP neighbors.
 *
 */
@Component
public class BGPTimersValidator implements TraceableValidator  {

    private static final Logger LOGGER = Logger.getLogger(BGPTimersValidator.class);

    /**
     * Checks for hold time and keep alive time validation
     */
    private void validateTimers(List<MessageData> violations,
                                  IntegerTracer holdTimeTracer,
                                  IntegerTracer keepAliveIntervalTracer,
                                  IntegerTracer minHoldTimeTracer,
                                  Tracer timersTracer,
                                  ValidationContext context) {

        // It is an error when exactly one of hold and keepalive is zero, for example hold 0 with
        // keepalive 60. The checks below then do not run, because they need both values to be
        // non-zero.
        if ((holdTimeTracer.value() == 0 && keepAliveIntervalTracer.value() != 0)
            || (holdTimeTracer.value() != 0 && keepAliveIntervalTracer.value() == 0)) {
            LOGGER.error("The keep alive time and hold time values must either both be zero, or both non-zero. You "
                    + "cannot have zero for one and non-zero for the other.");
            addViolation(violations, "VAL.invalidHoldTimeKeepAliveTime", timersTracer);
        }

        // When both are zero no range checks apply. Several violations can be raised at once: hold
        // 2, keepalive 5 and min hold 1 trip the hold-below-3, min-hold-range and
        // hold-not-above-keepalive checks.
        if (holdTimeTracer.value() != 0 && keepAliveIntervalTracer.value() != 0) {
            if (holdTimeTracer.value() < 3) {
                LOGGER.error("Hold time must be 0 or greater than 2 seconds.");
                addViolation(violations, "VAL.invalidHoldTime", timersTracer);
            }

            // A min hold time of 0 never triggers this check, so hold 10 with min 0 passes.
            if (holdTimeTracer.value() < minHoldTimeTracer.value()) {
                LOGGER.error("Hold time should be greater than the min hold time.");
                addViolation(violations, "VAL.bgpInvalidMinHoldTime", timersTracer);
            }

            // Minimum hold is range-checked only inside this non-zero branch: 0 is allowed, while
            // 1 and 2 are rejected.
            if (minHoldTimeTracer.value() > 0 && minHoldTimeTracer.value() < 3) {
                LOGGER.error("Minimum hold time must be 0 or greater than 2 seconds.");
                addViolation(violations, "VAL.invalidMinHoldTime", timersTracer);
            }

            // Equal values also fail here: hold 30 with keepalive 30 is rejected, while hold 31
            // with keepalive 30 passes.
            if (holdTimeTracer.value() <= keepAliveIntervalTracer.value()) {
                LOGGER.error("Hold time should be greater than the keepalive time.");
                addViolation(violations, "VAL.bgpInvalidHoldTime", timersTracer);
            }
        }
    }


    /**
     * This overload takes a neighbor list; the wildcard bound lets it accept either IPv4 or IPv6
     * neighbor lists.
     */
    private void validate(List<MessageData> violations, TracerList<? extends NeighborBase> neighborBaseTracer,
                          ValidationContext context) {

        neighborBaseTracer.forEach(a -> {
            Tracer<NeighborTimers> neighborTimersTracer = a.get( NeighborBase::getNeighborTimers);

            // Neighbors without their own timer block are skipped entirely.
            if (neighborTimersTracer.isPresent()) {
                IntegerTracer holdTimeTracer = neighborTimersTracer.getInteger( NeighborTimers::getHoldTime);
                IntegerTracer keepAliveIntervalTracer = neighborTimersTracer.getInteger( NeighborTimers::getKeepAliveInterval);
                IntegerTracer minHoldTimeTracer = neighborTimersTracer.getInteger(NeighborTimers::getMinimumHoldTime);

                validateTimers(violations, holdTimeTracer, keepAliveIntervalTracer, minHoldTimeTracer, neighborTimersTracer, context);
            }
        });
    }

    public void validateBGPTimers(List<MessageData> violations, Tracer<BGPGeneralSettings> bgpTracer, ValidationContext context) {
        // Each value fetches the timers tracer from the general settings again, and all three
        // reads come from the same BGPTimers block.
        IntegerTracer holdTimeTracer = bgpTracer.get(BGPGeneralSettings::getBgpTimers)
                .getInteger(BGPTimers::getHoldTime);
        IntegerTracer keepAliveIntervalTracer = bgpTracer.get(BGPGeneralSettings::getBgpTimers)
                .getInteger(BGPTimers::getKeepAlive);
        IntegerTracer minHoldTimeTracer = bgpTracer.get(BGPGeneralSettings::getBgpTimers)
                .getInteger(BGPTimers::getMinHoldTime);

        validateTimers(violations, holdTimeTracer, keepAliveIntervalTracer, minHoldTimeTracer, bgpTracer.get(BGPGeneralSettings::getBgpTimers), context);
    }

    public void validateNeighborTimers(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // IPv4 neighbors are checked before IPv6 ones, so their violations come first in the list.
        validate(violations, bgpTracer.get( BGP::getAddressFamilyIPv4)
                .getList( AFIPv4::getNeighbors), context);

        validate(violations, bgpTracer.get( BGP::getAddressFamilyIPv6)
                .getList( AFIPv6::getNeighbors), context);

    }
}

/*
 * Checks BGP keepalive, hold and minimum hold timers at two levels: the process-wide timers on the
 * BGP entity and the per-neighbor timers in the IPv4 and IPv6 address families. Both public entry
 * points read the three integers through tracers and pass them to validateTimers, so both levels
 * follow the same rules. Violations are appended to the caller's list and attached to the timers
 * tracer, so the error points at the timer block rather than at a single field. The class keeps no
 * state between calls apart from its logger.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPTimers;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTimers;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class BGPTimersValidator implements TraceableValidator {
    private static final Logger LOGGER = Logger.getLogger(BGPTimersValidator.class);

    /**
     * Each failed rule adds one violation and checking continues, so one input can produce several
     * messages. For example, hold 2 with keepalive 5 gives both invalidHoldTime (below 3) and
     * bgpInvalidHoldTime (not above keepalive).
     */
    private void validateTimers(List<MessageData> violations,
                                IntegerTracer holdTimeTracer,
                                IntegerTracer keepAliveIntervalTracer,
                                IntegerTracer minHoldTimeTracer,
                                Tracer timersTracer,
                                ValidationContext context) {
        // Zero in exactly one of hold and keepalive is rejected; for example, hold 0 with
        // keepalive 60 fails here.
        if ((holdTimeTracer.value() == 0 && keepAliveIntervalTracer.value() != 0)
            || ((holdTimeTracer.value() != 0 && keepAliveIntervalTracer.value() == 0))) {
            LOGGER.error("The keep alive time and hold time values must either both be zero, or both non-zero. You cannot have zero for one and non-zero for the other.");
            addViolation(violations, "VAL.invalidHoldTimeKeepAliveTime", timersTracer);
        }

        // The range rules apply only when both timers are set. With both at zero, the minimum hold
        // time is not checked at all.
        if (holdTimeTracer.value() != 0 && keepAliveIntervalTracer.value() != 0) {
            if (holdTimeTracer.value() < 3) {
                LOGGER.error("Hold time must be 0 or greater than 2 seconds.");
                addViolation(violations, "VAL.invalidHoldTime", timersTracer);
            }

            if ((holdTimeTracer.value() < minHoldTimeTracer.value())) {
                LOGGER.error("Hold time should be greater than the min hold time.");
                addViolation(violations, "VAL.bgpInvalidMinHoldTime", timersTracer);
            }

            if ((minHoldTimeTracer.value() > 0) && (minHoldTimeTracer.value() < 3)) {
                LOGGER.error("Minimum hold time must be 0 or greater than 2 seconds.");
                addViolation(violations, "VAL.invalidMinHoldTime", timersTracer);
            }

            // Equal values also fail: hold 60 with keepalive 60 is rejected, while hold 180 with
            // keepalive 60 passes.
            if (holdTimeTracer.value() <= keepAliveIntervalTracer.value()) {
                LOGGER.error("Hold time should be greater than the keepalive time.");
                addViolation(violations, "VAL.bgpInvalidHoldTime", timersTracer);
            }
        }
    }

    /**
     * Visits every neighbor of one address family. Neighbors with no timers block are skipped, so
     * only timers that exist are checked.
     */
    private void validate(List<MessageData> violations, TracerList<? extends NeighborBase> neighborBaseTracer, ValidationContext context) {
        neighborBaseTracer.forEach(neighborBase -> {
            Tracer<NeighborTimers> neighborTimersTracer = neighborBase.get(NeighborBase::getNeighborTimers);

            if (neighborTimersTracer.isPresent()) {
                IntegerTracer holdTimeTracer = neighborTimersTracer.getInteger(NeighborTimers::getHoldTime);
                IntegerTracer keepAliveIntervalTracer = neighborTimersTracer.getInteger(NeighborTimers::getKeepAliveInterval);
                IntegerTracer minHoldTimeTracer = neighborTimersTracer.getInteger(NeighborTimers::getMinimumHoldTime);

                validateTimers(violations, holdTimeTracer, keepAliveIntervalTracer, minHoldTimeTracer, neighborTimersTracer, context);
            }
        });
    }

    public void validateBGPTimers(List<MessageData> violations,
                                                   Tracer<BGP> bgpTracer,
                                                   ValidationContext context) {
        // All three reads go through the same timers tracer, which is also passed to
        // validateTimers as the place where violations are attached.
        IntegerTracer holdTimeTracer = bgpTracer.get(BGP::getBgpTimers).getInteger(BGPTimers::getHoldTime);
        IntegerTracer keepAliveIntervalTracer = bgpTracer.get(BGP::getBgpTimers).getInteger(BGPTimers::getKeepAlive);
        IntegerTracer minHoldTimeTracer = bgpTracer.get(BGP::getBgpTimers).getInteger(BGPTimers::getMinHoldTime);

        validateTimers(violations, holdTimeTracer, keepAliveIntervalTracer, minHoldTimeTracer, bgpTracer.get(BGP::getBgpTimers), context);

    }

    public void validateNeighborTimers(List<MessageData> violations,
                                                        Tracer<BGP> bgpTracer,
                                                        ValidationContext context) {
        // Both address families are checked with the same rules, and a problem in each family is
        // reported separately.
        validate(violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNeighbors), context);
        validate(violations, bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFIPv6::getNeighbors), context);
    }
}

/*
 * Checks the process-wide settings of an OSPF process: the router id, the ordering of LSA and SPF
 * throttle timer values, and that default-information originate is not combined with stub areas.
 * validate passes the process configuration tracer and the area list to validateProcess. Each
 * sub-check runs only when its part of the configuration is present.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaType;
import com.cisco.ngfw.onbox.models.routing.ospf.DefaultInformationOriginate;
import com.cisco.ngfw.onbox.models.routing.ospf.LsaThrottleTimer;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.ProcessConfiguration;
import com.cisco.ngfw.onbox.models.routing.ospf.SpfThrottleTimer;
import com.cisco.ngfw.onbox.models.routing.ospf.Stub;
import com.cisco.ngfw.onbox.models.routing.ospf.Timers;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Process Configuration Object Validator
 *
 */
@Component
public class ProcessConfigurationValidator extends NestedEntityValidator<OSPF> {

    private static final Logger LOGGER = Logger.getLogger(ProcessConfigurationValidator.class);

    private void validateProcess(List<MessageData> violations, Tracer<ProcessConfiguration> processConfigurationTracer,
                                 TracerList<Area> areaTracerList, ValidationContext context) {
        // When the process configuration is absent, no check runs and no violation is added.
        if (processConfigurationTracer.isPresent()) {
            StringTracer routerId = processConfigurationTracer.getString(ProcessConfiguration::getRouterId);
            if (StringUtils.equals(routerId.value(), "0.0.0.0")) {
                LOGGER.error("routerId cannot be 0.0.0.0");
                addViolation(violations, "VAL.invalidOspfRouterId", routerId);
            }
            Tracer<LsaThrottleTimer> lsaThrottleTimerTracer =
                    processConfigurationTracer.get(ProcessConfiguration::getTimers).get(Timers::getLsaThrottleTimer);
            Tracer<SpfThrottleTimer> spfThrottleTimerTracer =
                    processConfigurationTracer.get(ProcessConfiguration::getTimers).get(Timers::getSpfThrottleTimer);
            // Requires initialDelay <= minDelay <= maxDelay. Example: 0, 5000, 5000 passes; 6000,
            // 5000, 5000 fails on the first comparison.
            if (lsaThrottleTimerTracer.isPresent()) {
                IntegerTracer initialDelay = lsaThrottleTimerTracer.getInteger(LsaThrottleTimer::getInitialDelay);
                IntegerTracer minDelay = lsaThrottleTimerTracer.getInteger(LsaThrottleTimer::getMinimumDelay);
                IntegerTracer maxDelay = lsaThrottleTimerTracer.getInteger(LsaThrottleTimer::getMaximumDelay);
                if (initialDelay.value() > minDelay.value() || minDelay.value() > maxDelay.value()) {
                    LOGGER.error(String.format("invalid LSA timer values, expected initialDelay(%d) <= minDelay(%d) <= maxDelay(%d)",
                            initialDelay.value(), minDelay.value(), maxDelay.value()));
                    addViolation(violations, "VAL.invalidOspfLsaTimers", lsaThrottleTimerTracer);
                }
            }
            // Applies the same ordering to the SPF timer, with minimum hold time and maximum wait
            // time in place of minimum and maximum delay.
            if (spfThrottleTimerTracer.isPresent()) {
                IntegerTracer initialDelay = spfThrottleTimerTracer.getInteger(SpfThrottleTimer::getInitialDelay);
                IntegerTracer minHoldTime = spfThrottleTimerTracer.getInteger(SpfThrottleTimer::getMinimumHoldTime);
                IntegerTracer maxWaitTime = spfThrottleTimerTracer.getInteger(SpfThrottleTimer::getMaximumWaitTime);
                if (initialDelay.value() > minHoldTime.value() || minHoldTime.value() > maxWaitTime.value()) {
                    LOGGER.error(String.format("invalid SPF timer values, expected initialDelay(%d) <= minHoldTime(%d) <= maxWaitTime(%d)",
                            initialDelay.value(), minHoldTime.value(), maxWaitTime.value()));
                    addViolation(violations, "VAL.invalidOspfSpfTimers", spfThrottleTimerTracer);
                }
            }
            Tracer<DefaultInformationOriginate> defaultInformationOriginateTracer =
                    processConfigurationTracer.get(ProcessConfiguration::getDefaultInformationOriginate);
            // Any stub area conflicts with default-information originate, and each such area gets
            // its own violation attached to its area type.
            if (defaultInformationOriginateTracer.isPresent()) {
                for (Tracer<Area> area : areaTracerList) {
                    Tracer<AreaType> areaTypeTracer = area.get(Area::getAreaType);
                    // instanceof matches Stub and any subclass of it; an area with no type yields
                    // an absent tracer and is skipped.
                    if (areaTypeTracer.filter(at -> at instanceof Stub).isPresent()) {
                        LOGGER.error("Default-Information originate cannot be enabled when area Stub type is configured");
                        addViolation(violations, "VAL.invalidOspfDefaultInformationWithStub", areaTypeTracer);
                    }
                }
            }
        }
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        validateProcess(violations, ospfTracer.get(OSPF::getProcessConfiguration),
                ospfTracer.getList(OSPF::getAreas), context);
    }
}

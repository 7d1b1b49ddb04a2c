/*
 * Checks the router ID of an EIGRP process configuration and records a violation against the
 * router ID trace for each rule it breaks. validate takes the nested process configuration from
 * the EIGRP tracer and passes it to validateProcess. That method runs three independent checks:
 * IPv4 format, the all-zeros address and the all-ones address.
 */
package com.cisco.ngfw.onbox.backend.validators.eigrp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpProcessConfiguration;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EigrpProcessConfigurationValidator extends NestedEntityValidator<EIGRP> {

    private static final Logger LOGGER = Logger.getLogger(EigrpProcessConfigurationValidator.class);

    @Override
    public void validate(List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext context) {
        validateProcess(violations, eigrpTracer.get(EIGRP::getProcessConfiguration), context);
    }

    private void validateProcess(List<MessageData> violations, Tracer<EigrpProcessConfiguration> eigrpProcessConfigurationTracer,
                                 ValidationContext context) {
        // An absent process configuration yields no violations at all.
        if (eigrpProcessConfigurationTracer.isPresent()) {

            //verify ipAddress format
            final StringTracer routerId = eigrpProcessConfigurationTracer.getString(EigrpProcessConfiguration::getRouterId);
            // A blank or missing router ID is accepted, because the format check only runs on a
            // non-blank value.
            if (StringUtils.isNotBlank(routerId.value()) && !IPAddressType.isLegalIPv4Address(routerId.value())) {
                LOGGER.error("routerId is not a valid IPv4 Address");
                addViolation(violations, "VAL.invalidIpv4Address", routerId);
            }
            //verify routerId is not 0.0.0.0
            if (StringUtils.equals(routerId.value(), "0.0.0.0")) {
                LOGGER.error("routerId cannot be 0.0.0.0");
                addViolation(violations, "VAL.invalidEigrpWILDANY", routerId);
            }
            //verify routerId is not 255.255.255.255
            if (StringUtils.equals(routerId.value(), "255.255.255.255")) {
                LOGGER.error("routerId cannot be 255.255.255.255");
                addViolation(violations, "VAL.invalidEigrpALLONES", routerId);
            }
        }
    }
}

/*
 * Checks redistribution entries that use EIGRP as the source. When any exist, the first one's
 * autonomous system number must equal the AS number of some EIGRP process in the context;
 * otherwise a violation carrying that number is added. Later EIGRP entries in the same list are
 * left to RedistributeProtocolValidator, which reports them as duplicates and whose validateOSPF
 * calls this class.
 */
package com.cisco.ngfw.onbox.backend.validators.redistribute;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/*
 * Redistribute value should be any one of the protocol available in the device
 * identifier value should be same as one of the process id's
 */
@Component
public class RedistributeEIGRPValidator implements TraceableValidator
{
    private static final Logger LOGGER = Logger.getLogger(RedistributeEIGRPValidator.class);

    public void validate(List<MessageData> violations, TracerList<RedistributeProtocol> redistributionTracers, ValidationContext context)
    {
        var eigrpRedistributions = redistributionTracers.filterList(RedistributeEIGRP.class::isInstance);

        if (!eigrpRedistributions.isEmpty()) {
            // AS numbers of all EIGRP processes in the context, matched as exact strings, so "100"
            // and "0100" count as different numbers.
            Set<String> processes = optional(context.getAll(EIGRP.class,
                    context.getParam())).stream()
                    .map(EIGRP::getAsNumber)
                    .collect(Collectors.toSet());

            // Only the first entry is checked, and the isEmpty guard above means an empty list
            // never reaches this line.
            Tracer<RedistributeEIGRP> redistributeEIGRPTracer = eigrpRedistributions.get(0).cast(RedistributeEIGRP.class).extendTrace();

            String identifier = redistributeEIGRPTracer.getString(RedistributeEIGRP::getAsNumber).value();

            if (!processes.contains(identifier)) {
                LOGGER.error("No EIGRP process found for the given Autonomous System Number "+identifier);
                addViolation(violations, "VAL.invalidEigrpDuplicateProcess",
                        redistributeEIGRPTracer, identifier);
            }
        }
    }
}

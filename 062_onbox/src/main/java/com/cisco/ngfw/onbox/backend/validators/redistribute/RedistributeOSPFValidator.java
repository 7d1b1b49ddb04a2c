/*
 * Checks redistribution entries that use OSPF as the source against the OSPF processes configured
 * in the context. The first OSPF entry's process id must name an existing process other than the
 * one being configured. Every OSPF entry is also checked for pointing at that process itself.
 * RedistributeProtocolValidator passes the owning OSPF process id from its OSPF path and null from
 * its BGP path, so only the OSPF path excludes self-references and reports them.
 */
package com.cisco.ngfw.onbox.backend.validators.redistribute;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/*
 * Redistribute value should be any one of the protocol available in the device
 * identifier value should be same as one of the process id's
 */
@Component
public class RedistributeOSPFValidator implements TraceableValidator
{
    private static final Logger LOGGER = Logger.getLogger(RedistributeOSPFValidator.class);

    /**
     * processId is the id of the process whose redistributions are being validated, or null when
     * no process should be excluded.
     */
    public void validate(List<MessageData> violations,
                         TracerList<RedistributeProtocol> redistributionTracers,
                         ValidationContext context, String processId)
    {
        var ospfRedistributions = redistributionTracers.filterList(RedistributeOSPF.class::isInstance);

        redistributionTracers.filterList(RedistributeEIGRP.class::isInstance);

        //Skip validations if there are no OSPF redistributions.
        if (!ospfRedistributions.isEmpty()) {
            Set<String> processes = optional(context.getAll(OSPF.class,
                    context.getParam())).stream()
                    .map(OSPF::getProcessId)
                    .collect(Collectors.toSet());

            Tracer<RedistributeOSPF> redistributedOSPF = ospfRedistributions.get(0).cast(RedistributeOSPF.class).extendTrace();

            // Dropping the caller's own process id makes a self-reference fail the lookup. With
            // processes {"1","2"} and processId "1", the set becomes {"2"}, so identifier "1" gets
            // the identifier violation here and the self-reference violation below.
            Optional.ofNullable(processId).ifPresent(processes::remove);

            String identifier = redistributedOSPF.getString(RedistributeOSPF::getProcessId).value();

            // An empty set means no other OSPF process exists, for example when only process "1"
            // exists while "1" is being configured. This case reports the "none" violation instead
            // of the identifier one.
            if (processes.isEmpty()) {
                LOGGER.error("OSPF redistribution cannot happen without enabling an OSPF process");
                addViolation(violations, "VAL.invalidOspfRedistOspfNone", redistributedOSPF);
            } else if (!processes.contains(identifier)) {
                LOGGER.error("No OSPF process found for the process id "+identifier);
                addViolation(violations, "VAL.invalidOspfRedistOspfIdentifier",
                        redistributedOSPF, identifier);
            }

            ospfRedistributions.forEach(rp -> {
                Tracer<RedistributeOSPF> rd = rp.cast(RedistributeOSPF.class);
                // Unlike the lookup above, which uses only the first entry, this check runs on
                // every OSPF entry, and it is skipped entirely when processId is null.
                if (processId!= null && processId.equals(rd.getString(RedistributeOSPF::getProcessId).value())) {
                    LOGGER.error("Redistribution of OSPF process to itself is not possible");
                    addViolation(violations, "VAL.invalidOspfRedistOspfSelfIdentifier",
                            rp.extendTrace());
                }
            });
        }
    }
}

/*
 * Checks OSPF entries in a redistribution list against the OSPF processes in the validation
 * context, and passes the first EIGRP entry's AS number to EigrpIdValidator. The processId
 * argument names the OSPF process that owns the list: validateOSPF passes its own process id, so
 * that process is removed from the candidate set and flagged if targeted, while validateBGP passes
 * null, which leaves the set whole and turns off the self check. Results are appended to the
 * violations list.
 */
package com.cisco.ngfw.onbox.backend.validators.redistribute;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpIdValidator;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validators those are invoked during redistribution validations
 */
@Component
public class RedistributeOSPFValidator implements TraceableValidator
{
    private static final Logger LOGGER = Logger.getLogger(RedistributeOSPFValidator.class);

    private EigrpIdValidator eigrpIdValidator;

    @Autowired
    public RedistributeOSPFValidator(EigrpIdValidator eigrpIdValidator)
    {
        this.eigrpIdValidator = eigrpIdValidator;
    }

    /**
     * <pre>
     *
     * Ensures Validations
     *
     * 1. Ensures that there are some OSPF processes configured
     * incase if OSPF is configured for redistribution.
     *
     * 2. Ensures that Redistribution of OSPF processes to itself is not possible.
     * 3. Process id configured for redistribution are valid.
     *
     * 4. Also ensures that List of EIGRP entities/processes(if any) configured for redistribution are valid.
     *
     * </pre>
     *
     * @param violations
     *                      the list of all violations encountered
     * @param redistributionTracers
     *                      tracer object of {@link RedistributeProtocol}
     * @param context
     *                      the context containing entities to validate
     * @param processId
     *                      OSPF process identifier
     */
    public void validate(List<MessageData> violations, TracerList<RedistributeProtocol> redistributionTracers,
                         ValidationContext context, String processId)
    {
        List<Tracer<RedistributeProtocol>> ospfRedistributions = redistributionTracers.filterList(RedistributeOSPF.class::isInstance);
        List<Tracer<RedistributeProtocol>> eigrpRedistributions = redistributionTracers.filterList(RedistributeEIGRP.class::isInstance);

        if (!ospfRedistributions.isEmpty()) {
            // Candidate targets are the process ids of every OSPF entity in the context, before
            // the owning process is taken out.
            Set<String> processes = optional(context.getAll(OSPF.class, getContextParam())).stream().map(OSPF::getProcessId).collect(Collectors.toSet());
            // The existence checks below look only at the first OSPF entry; the self check further
            // down covers all of them.
            Tracer<RedistributeOSPF> redistributedOSPF = ospfRedistributions.get(0).cast(RedistributeOSPF.class).extendTrace();
            // Removing the owner means a list inside process 1, with only processes 1 and 2
            // configured, can target just 2; with only process 1 configured the set becomes empty.
            Optional.ofNullable(processId).ifPresent(processes::remove);
            String identifier = redistributedOSPF.getString(RedistributeOSPF::getProcessId).value();

            // An empty set, meaning no other OSPF process exists, yields the None violation and
            // skips the identifier check.
            if (processes.isEmpty()) {
                LOGGER.error("OSPF redistribution cannot happen without enabling an OSPF process");

                addViolation(
                    violations, "VAL.invalidOspfRedistOspfNone", redistributedOSPF
                );
            } else if (!processes.contains(identifier)) {
                LOGGER.error("No OSPF process found for the process id " + identifier);

                addViolation(
                    violations, "VAL.invalidOspfRedistOspfIdentifier", redistributedOSPF,
                    identifier
                );
            }

            // Runs for every OSPF entry, not just the first, so each entry naming the owning
            // process gets its own violation. With processes 1 and 2 and owner 1, a first entry
            // naming 1 gets both the identifier violation above and this one.
            ospfRedistributions
                .forEach(rp -> {
                    Tracer<RedistributeOSPF> rd = rp.cast(RedistributeOSPF.class);

                    // The null test keeps the BGP path, which passes no owner, from ever reporting
                    // a self redistribution.
                    if ((processId != null) && processId.equals(rd.getString(RedistributeOSPF::getProcessId).value())) {
                        LOGGER.error("Redistribution of OSPF process to itself is not possible");

                        addViolation(
                            violations, "VAL.invalidOspfRedistOspfSelfIdentifier", rp.extendTrace()
                        );
                    }
                });
        }

        if (!eigrpRedistributions.isEmpty()) {
            Tracer<RedistributeEIGRP> redistributedEIGRP = eigrpRedistributions.get(0).cast(RedistributeEIGRP.class).extendTrace();

            eigrpIdValidator.validateEigrpProcess(
                violations, redistributedEIGRP.getString(RedistributeEIGRP::getAsNumber),
                context
            );
        }
    }
}

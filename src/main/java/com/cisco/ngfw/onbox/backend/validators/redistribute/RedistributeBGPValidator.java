/*
 * Checks the redistribution entries of one routing process's list against the BGP and EIGRP
 * configuration held in the validation context. If any entry redistributes BGP, the first such
 * entry's AS number must match the AS number of a BGP entity in the context; if any entry
 * redistributes EIGRP, the first such entry's AS number is handed to the injected
 * EigrpIdValidator. Both checks append MessageData to the caller's violations list instead of
 * throwing, so they run alongside the other checks that RedistributeProtocolValidator.validateOSPF
 * makes on the same list.
 */
package com.cisco.ngfw.onbox.backend.validators.redistribute;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.eigrp.EigrpIdValidator;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeBGP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validators those are invoked during redistribution validations
 */
@Component
public class RedistributeBGPValidator implements TraceableValidator
{
    private static final Logger LOGGER = Logger.getLogger(RedistributeBGPValidator.class);

    /**
     * Set once by the constructor and used only for the EIGRP check in validate.
     */
    private EigrpIdValidator eigrpIdValidator;

    @Autowired
    public RedistributeBGPValidator(EigrpIdValidator eigrpIdValidator)
    {
        this.eigrpIdValidator = eigrpIdValidator;
    }

    /**
     * <pre>
     *
     * Ensures Validations
     *
     * 1. Ensures that there is a BGP process configured
     * incase if BGP is configured for redistribution.
     *
     * 2. List of EIGRP entities/processes (if any) configured for redistribution are valid.
     *
     * </pre>
     *
     * @param violations
     *                      the list of all violations encountered
     * @param redistributionTracers
     *                      tracer object of {@link RedistributeProtocol}
     * @param context
     *                      the context containing entities to validate
     */
    public void validate(List<MessageData> violations, TracerList<RedistributeProtocol> redistributionTracers, ValidationContext context)
    {
        // Each list keeps the original tracers, filtered by runtime type, so an empty input list
        // simply skips both checks.
        List<Tracer<RedistributeProtocol>> bgpRedistributions = redistributionTracers.filterList(RedistributeBGP.class::isInstance);
        List<Tracer<RedistributeProtocol>> eigrpRedistributions = redistributionTracers.filterList(RedistributeEIGRP.class::isInstance);

        if (!bgpRedistributions.isEmpty()) {
            // Gathers the AS numbers of every BGP entity in the context into a set; for example,
            // BGP entities with AS numbers 65000 and 65010 give {65000, 65010}, and an entry
            // naming 65001 then fails the check below.
            Set<String> processes = optional(context.getAll(BGP.class, getContextParam())).stream().map(BGP::getAsNumber).collect(Collectors.toSet());
            // Only the first BGP entry is checked; further BGP entries in the same list are not
            // examined here.
            Tracer<RedistributeBGP> redistributedBGP = bgpRedistributions.get(0).cast(RedistributeBGP.class).extendTrace();
            String identifier = redistributedBGP.getString(RedistributeBGP::getAsNumber).value();

            if (!processes.contains(identifier)) {
                LOGGER.error("No BGP process found for the process id " + identifier);

                addViolation(
                    violations, "VAL.invalidOspfRedistBgpIdentifier", redistributedBGP,
                    identifier
                );
            }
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

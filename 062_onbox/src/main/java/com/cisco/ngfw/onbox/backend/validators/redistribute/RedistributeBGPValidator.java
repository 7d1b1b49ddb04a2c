/*
 * Checks a routing process's redistribution entries that use BGP as the source. When at least one
 * such entry exists, the first one's autonomous system number must match the AS number of some BGP
 * general settings in the context; if it does not, a violation carrying that number is added.
 * Later BGP entries in the same list are left to RedistributeProtocolValidator, which reports them
 * as duplicates and calls this class from its OSPF path.
 */
package com.cisco.ngfw.onbox.backend.validators.redistribute;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeBGP;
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
public class RedistributeBGPValidator implements TraceableValidator
{
    private static final Logger LOGGER = Logger.getLogger(RedistributeBGPValidator.class);

    public void validate(List<MessageData> violations, TracerList<RedistributeProtocol> redistributionTracers, ValidationContext context)
    {
        var bgpRedistributions = redistributionTracers.filterList(RedistributeBGP.class::isInstance);

        redistributionTracers.filterList(RedistributeEIGRP.class::isInstance);

        //Skip validations if there are no redistributions of type BGP.
        if (!bgpRedistributions.isEmpty()) {
            // Collects the AS number of every BGP settings object in the context into a set.
            // Matching is exact string equality, so "65000" and "065000" count as different
            // numbers.
            Set<String> processes = optional(context.getAll(BGPGeneralSettings.class,
                    context.getParam())).stream()
                    .map(BGPGeneralSettings::getAsNumber)
                    .collect(Collectors.toSet());

            Tracer<RedistributeBGP> redistributedBGP = bgpRedistributions.get(0).cast(RedistributeBGP.class).extendTrace();

            String identifier = redistributedBGP.getString(RedistributeBGP::getAsNumber).value();

            // When no settings object has a matching AS number, an error is logged and a violation
            // is added on the entry's tracer, with the identifier as its message argument.
            if (!processes.contains(identifier)) {
                LOGGER.error("No BGP process found for the process id "+identifier);
                addViolation(violations, "VAL.invalidOspfRedistBgpIdentifier",
                        redistributedBGP, identifier);
            }
        }
    }
}

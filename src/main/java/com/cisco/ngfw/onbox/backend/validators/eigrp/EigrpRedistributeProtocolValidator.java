/*
 * Checks the list of protocols redistributed into EIGRP. validate hands the list to
 * validateRedistribution, which first flags repeated entries of the same protocol type. It then
 * checks that an OSPF redistribution names an OSPF process id, and a BGP redistribution names an
 * AS number, that exists among the OSPF or BGP entities the validation context returns. Each
 * failure is logged and added to the shared violations list against the offending entry.
 */
package com.cisco.ngfw.onbox.backend.validators.eigrp;

import com.cisco.ngfw.onbox.backend.validators.EIGRPValidator;
import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistrbuteBGP;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistrbuteConnected;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeRIP;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeStatic;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EigrpRedistributeProtocolValidator extends NestedEntityValidator<EIGRP> {
    private static final Logger LOGGER = Logger.getLogger(EIGRPValidator.class);

    /**
     * Stripped from a class's simple name to form the protocol name shown in the duplicate
     * message, so EigrpRedistributeOSPF becomes EigrpOSPF.
     */
    private static final String REDISTRIBUTE_TYPE_PREFIX = "Redistribute";
    private static final String BLANK = "";

    @Override
    public void validate(List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext context) {
        validateRedistribution(violations, eigrpTracer.getList(EIGRP::getRedistributeProtocols), context);
    }

    private void validateRedistribution(List<MessageData> violations,
                                        TracerList<EigrpRedistributeProtocol> eigrpRedistributeProtocolTracerList,
                                        ValidationContext context) {

        // Reused by the OSPF and BGP sections below, and each section clears it before use.
        final Set<String> identifiers = new HashSet<>();

        // Each type is matched with Class.isInstance, so an entry is counted under every listed
        // type it is an instance of, subclasses included.
        final List<Class<? extends EigrpRedistributeProtocol>> redistributableTypes = new ArrayList<>(Arrays.asList(EigrpRedistributeOSPF.class,
                EigrpRedistrbuteBGP.class, EigrpRedistributeISIS.class, EigrpRedistributeRIP.class, EigrpRedistrbuteConnected.class,
                EigrpRedistributeStatic.class));

        // checking if the same redistribute protocol has more than one entry in the list
        for (Class<? extends EigrpRedistributeProtocol> type : redistributableTypes) {

            final List<Tracer<EigrpRedistributeProtocol>> redistributedProtocols = eigrpRedistributeProtocolTracerList.filterList((type::isInstance));
            // Starting at 1 keeps the first entry of each type and flags every later one: three
            // OSPF entries give two violations, on the entries at positions 1 and 2.
            for (int i = 1; i < redistributedProtocols.size(); i++) {
                final String protocol = type.getSimpleName().replace(REDISTRIBUTE_TYPE_PREFIX, BLANK);
                LOGGER.error("Duplicate redistribution configuration found for the protocol " + protocol);
                addViolation(violations, "VAL.invalidEigrpRedistDuplicateConf", redistributedProtocols.get(i), protocol);
            }
        }

        // checking if the redistribute OSPF configuration is valid
        final List<Tracer<EigrpRedistributeProtocol>> ospfRedistributions = eigrpRedistributeProtocolTracerList
                .filterList((EigrpRedistributeOSPF.class::isInstance));
        // Only the first OSPF entry is checked against known processes, because any further ones
        // were already reported as duplicates above.
        if (!ospfRedistributions.isEmpty()) {
            identifiers.clear();

            // The process ids of all OSPF entities the context returns for its parameter form the
            // set of valid targets.
            final Set<String> processes = optional(context.getAll(OSPF.class, context.getParam())).stream().map(OSPF::getProcessId).
                    collect(Collectors.toSet());

            final Tracer<EigrpRedistributeOSPF> redistributedOSPF = ospfRedistributions.get(0).cast(EigrpRedistributeOSPF.class).extendTrace();
            final String identifier = redistributedOSPF.getString(EigrpRedistributeOSPF::getProcessId).value();

            // For example, with OSPF processes 1 and 2 configured, a redistribution naming process
            // 3 is flagged, with 3 as the message argument.
            if (!processes.contains(identifier)) {
                LOGGER.error("No OSPF process found for the process id " + identifier);
                addViolation(violations, "VAL.invalidOspfRedistOspfIdentifier", redistributedOSPF, identifier);
            }

            if (!identifiers.add(identifier)) {
                LOGGER.error("Duplicate OSPF identifier found " + identifier);
                addViolation(violations, "VAL.invalidOspfRedistOspfIdentifier", redistributedOSPF, identifier);
            }
        }

        // checking if the redistribute BGP configuration is valid
        final List<Tracer<EigrpRedistributeProtocol>> bgpRedistributions = eigrpRedistributeProtocolTracerList
                .filterList(EigrpRedistrbuteBGP.class::isInstance);
        // Works like the OSPF section: only the first BGP entry is compared, here against the AS
        // numbers of the BGP general settings entities.
        if (!bgpRedistributions.isEmpty()) {
            identifiers.clear();

            final Set<String> processes = optional(context.getAll(BGPGeneralSettings.class, context.getParam())).stream().
                    map(BGPGeneralSettings::getAsNumber).collect(Collectors.toSet());

            final Tracer<EigrpRedistrbuteBGP> redistributedBGP = bgpRedistributions.get(0).cast(EigrpRedistrbuteBGP.class).extendTrace();
            final String identifier = redistributedBGP.getString(EigrpRedistrbuteBGP::getAsNumber).value();

            // A redistribution naming an AS number that no BGP settings entity carries is
            // reported, with that AS number passed to the message.
            if (!processes.contains(identifier)) {
                LOGGER.error("No BGP process found for the process id " + identifier);
                addViolation(violations, "VAL.invalidEigrpDuplicateRouting", redistributedBGP, identifier);
            }
            if (!identifiers.add(identifier)) {
                LOGGER.error("Duplicate BGP identifier found " + identifier);
                addViolation(violations, "VAL.invalidEigrpDuplicateRouting", redistributedBGP, identifier);
            }
        }
    }
}

/*
 * Rejects an EIGRP autonomous system number when an OSPF or BGP configuration in the validation
 * context already refers to EIGRP under a different number. Four private checks each scan one kind
 * of reference: OSPF redistribution, BGP IPv4 redistribution, OSPF outgoing route filters and BGP
 * IPv4 distribute lists. validateEigrpProcess combines their results into at most one violation on
 * the AS number.
 */
package com.cisco.ngfw.onbox.backend.validators.eigrp;

import com.cisco.ngfw.onbox.backend.validators.TraceableValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EigrpIdValidator implements TraceableValidator {

	private static final Logger LOGGER = Logger.getLogger(EigrpIdValidator.class);

	public void validateEigrpProcess(final List<MessageData> violations, final StringTracer asNumber,
			ValidationContext context) {
		final Collection<OSPF> ospfEntities = context.getAll(OSPF.class, getContextParam());
		final Collection<BGP> bgpEntities = context.getAll(BGP.class, getContextParam());

		// All four checks run before Utils.anyPresent is called, because Java evaluates every
		// argument first. Numbers are compared as strings, so "100" and "0100" differ. Example:
		// OSPF redistributing EIGRP "100" while asNumber is "200" triggers the violation.
		if (Utils.anyPresent(getOSPFRedistributingEIGRPProcess(ospfEntities, asNumber.value()),
				getBGPRedistributingEIGRPProcess(bgpEntities, asNumber.value()),
				getOSPFDistributeListEIGRPProcess(ospfEntities, asNumber.value()),
				getBGPDistributeListEIGRPProcess(bgpEntities, asNumber.value()))) {
			LOGGER.error("EIGRP AS Number does not match with the identifier already configured");
			addViolation(violations, "VAL.invalidEigrpDuplicateProcess", asNumber);
		}
	}

	/**
	 * True when any OSPF entity redistributes from an EIGRP process whose AS number differs from
	 * asNumber; other redistributed protocols are ignored.
	 */
	private boolean getOSPFRedistributingEIGRPProcess(Collection<OSPF> entities, String asNumber) {
		return optional(entities).stream().anyMatch(
				o -> optional(o.getRedistributeProtocols()).stream().anyMatch(r -> r instanceof RedistributeEIGRP
						&& !((RedistributeEIGRP) r).getAsNumber().equals(asNumber)));
	}

	private boolean getBGPRedistributingEIGRPProcess(Collection<BGP> bgpEntities, String asNumber) {
		// BGP entities without an IPv4 address family are skipped before their redistribution list
		// is read.
		return optional(bgpEntities).stream()
				.anyMatch(b -> (b.getAddressFamilyIPv4() != null) && optional(b.getAddressFamilyIPv4()
						.getRedistributeProtocols()).stream().anyMatch(r -> r instanceof RedistributeEIGRP
								&& !((RedistributeEIGRP) r).getAsNumber().equals(asNumber)));
	}

	private boolean getOSPFDistributeListEIGRPProcess(Collection<OSPF> entities, String asNumber) {
		// Only outgoing route filters for EIGRP count, and such a filter matches when its process
		// id differs from asNumber.
		return optional(entities).stream()
				.anyMatch(o -> optional(o.getFilterRules()).stream()
						.anyMatch(r -> (r instanceof OutgoingRouteFilter) && (((OutgoingRouteFilter) r)
								.getProtocol().equals(FilterProtocol.EIGRP)
								&& !((OutgoingRouteFilter) r).getProcessId().equals(asNumber))));

	}

	private boolean getBGPDistributeListEIGRPProcess(Collection<BGP> bgpEntities, String asNumber) {
		// Mirrors the OSPF filter check on the distribute lists of the BGP IPv4 address family,
		// skipping BGP entities that have none.
		return optional(bgpEntities).stream()
				.anyMatch(b -> (b.getAddressFamilyIPv4() != null) && optional(b.getAddressFamilyIPv4()
						.getDistributeLists()).stream().anyMatch(r -> (r instanceof OutgoingRouteFilter) && ((OutgoingRouteFilter) r)
								.getProtocol().equals(FilterProtocol.EIGRP)
								&& !((OutgoingRouteFilter) r).getProcessId().equals(asNumber)));
	}

}

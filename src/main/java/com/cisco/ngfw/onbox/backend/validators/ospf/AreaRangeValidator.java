/*
 * Validates the area ranges of one OSPF configuration. validate gathers the ranges of all areas
 * into one list in area order, and validateRange rejects the any network and any repeat of the
 * same network, adding violations to the shared list.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaRange;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AreaRangeValidator extends NestedEntityValidator<OSPF> {

	private static final Logger LOGGER = Logger.getLogger(AreaRangeValidator.class);

	private void validateRange(final List<MessageData> violations, final List<Tracer<AreaRange>> rangeTracers,
			ValidationContext context) {
		Set<String> areaRanges = new HashSet<>();
		rangeTracers.forEach(rt -> {

			EntityTracer<NetworkObject> networkTracer = rt.getEntity(AreaRange::getAddressNetwork);
			String netmask = networkTracer.value().getSubnetDottedFormat();
			String ipAddress = networkTracer.value().getIpAddress();

			if ("0.0.0.0".equals(ipAddress) && "0.0.0.0".equals(netmask)) {
				LOGGER.error("ipv4any network is not a valid OSPF area range");
				addViolation(violations, "VAL.invalidOspfAreaRange", rt);
			}

			// The key is the address directly followed by the mask, compared as text across all
			// areas; the first range for a network is accepted and each later one is flagged with
			// the network's value.
			if (!areaRanges.add(String.format("%s%s", ipAddress, netmask))) {
				LOGGER.error("An area range is already configured for the given network");
				addViolation(violations, "VAL.invalidOspfDuplicateNetwork", rt, networkTracer.value().getValue());
			}
		});
	}

	@Override
	public void validate(final List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {

		List<Tracer<AreaRange>> rangeTracers = new ArrayList<>();
		ospfTracer.getList(OSPF::getAreas).forEach(at -> at.getList(Area::getAreaRanges).forEach(rangeTracers::add));

		validateRange(violations, rangeTracers, context);
	}

}

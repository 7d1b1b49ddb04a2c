/*
 * Validates the OSPF areas themselves, then runs the network, virtual link, area range and prefix
 * filter validators, which Spring injects, against the same OSPF tracer. validateAreas checks the
 * range of each area id and allows one backbone area, which may not be Stub or NSSA or carry a
 * default cost. It also rejects duplicate ids and forbids virtual links in Stub or NSSA areas.
 * Every check appends to the shared violations list, and none stops the checks after it.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.LongTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaType;
import com.cisco.ngfw.onbox.models.routing.ospf.Nssa;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.Stub;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for only the Area information in the OSPF model.
 *
 */
@Component
public class AreaValidator extends NestedEntityValidator<OSPF> {

	private static final Logger LOGGER = Logger.getLogger(AreaValidator.class);

	private static final String NUMERIC_BACKBONE_AREA = "0";
	private static final String IPV4_WILD_ANY = "0.0.0.0";
	private AreaNetworkValidator networkValidator;
	private VirtualLinkValidator virtualLinkValidator;
	private AreaRangeValidator areaRangeValidator;
	private PrefixFilterValidator prefixFilterValidator;

	@Autowired
	public AreaValidator(AreaNetworkValidator networkValidator, VirtualLinkValidator virtualLinkValidator,
			AreaRangeValidator areaRangeValidator, PrefixFilterValidator prefixFilterValidator) {
		this.networkValidator = networkValidator;
		this.virtualLinkValidator = virtualLinkValidator;
		this.areaRangeValidator = areaRangeValidator;
		this.prefixFilterValidator = prefixFilterValidator;
	}

	/**
	 * Validation that needs to input all information from the OSPF configuration.
	 */
	private void validateAreas(final List<MessageData> violations, final TracerList<Area> areas,
			ValidationContext context) {
		boolean backboneAreaCreated = false;
		Set<String> identifiers = new HashSet<>();
		for (Tracer<Area> area : areas) {
			StringTracer areaId = area.getString((Function<Area, String>) Area::getAreaId);
			long longId = NumberUtils.toLong(areaId.value(),
					IPAddressType.isLegalIPv4Address(areaId.value()) ? 0L : -1L);

			// Numeric ids must fit in 32 unsigned bits, 0 to 4294967295; "4294967296" and "-1" are
			// both rejected.
			if (longId < 0 || longId > 4294967295L) {
				LOGGER.error("Area id is out of the allowed range");
				addViolation(violations, "VAL.invalidOspfAreaIdValue", areaId);
			}

			if (NUMERIC_BACKBONE_AREA.equals(areaId.value()) || IPV4_WILD_ANY.equals(areaId.value())) {

				if (backboneAreaCreated) {
					LOGGER.error("More than one area is acting as a backbone area");
					addViolation(violations, "VAL.invalidOspfDuplicateBackbone", areaId);
				}
				backboneAreaCreated = true;

				// The type and default cost checks apply to every backbone area, including a
				// second one already flagged as a duplicate.
				Tracer<AreaType> areaTypeTracer = area.get(Area::getAreaType);
				if (areaTypeTracer.filter(at -> at instanceof Stub || at instanceof Nssa).isPresent()) {
					LOGGER.error("A backbone area cannot be of type Stub or NSSA");
					addViolation(violations, "VAL.invalidOspfBackboneArea", areaTypeTracer);
				}

				LongTracer costTracer = area.getLong(Area::getDefaultCost);
				if (costTracer.isPresent()) {
					LOGGER.error("A backbone area cannot have a default cost configured");
					addViolation(violations, "VAL.invalidOspfAreaCost", costTracer);
				}

			}

			// Ids are compared as exact strings; the first area keeps the id and each later area
			// with the same text is flagged.
			if (!identifiers.add(areaId.value())) {
				LOGGER.error("More than one area exists when same identifier");
				addViolation(violations, "VAL.invalidOspfDuplicateArea", areaId);
			}

			// This rule applies to all areas, not only the backbone, and the violation points at
			// the area type rather than at the virtual links.
			Tracer<AreaType> areaTypeTracer = area.get(Area::getAreaType);
			if (areaTypeTracer.filter(at -> at instanceof Stub || at instanceof Nssa).isPresent()
					&& area.getList(Area::getVirtualLinks).isPresent()) {
				LOGGER.error("An area of type NSSA or Stub cannot have Virtual Links");
				addViolation(violations, "VAL.invalidOspfAreaTypeVLConfiguration", areaTypeTracer);
			}
		}
	}

	@Override
	public void validate(final List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {

		// The area checks run first, then the four nested validators in fixed order; each walks
		// the whole OSPF tracer and adds its own violations, so one bad configuration can collect
		// messages from all of them.
		validateAreas(violations, ospfTracer.getList(OSPF::getAreas), context);
		networkValidator.validate(violations, ospfTracer, context);
		virtualLinkValidator.validate(violations, ospfTracer, context);
		areaRangeValidator.validate(violations, ospfTracer, context);
		prefixFilterValidator.validate(violations, ospfTracer, context);
	}

}

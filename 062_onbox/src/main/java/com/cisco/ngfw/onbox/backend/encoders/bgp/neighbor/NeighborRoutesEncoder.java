/*
 * Builds the route-advertisement settings of one BGP neighbor from CLI data. Every qualifier path
 * is looked up by key in the supplied qualifierContext map, so the same code reads whichever CLI
 * section the caller maps in. It reads the advertisement interval and the remove-private-AS flag
 * itself. It hands the advertise maps and default-originate parts to the two injected encoders,
 * passing them the same map and reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborAdvertiseMap;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborRoutes;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborRoutesEncoder extends BGPBaseEncoder<NeighborRoutes> {

	private NeighborAdvertiseMapEncoder neighborAdvertiseMapEncoder;
	private NeighborDefaultOriginateEncoder neighborDefaultOriginateEncoder;

	@Autowired
	public NeighborRoutesEncoder(NeighborAdvertiseMapEncoder neighborAdvertiseMapEncoder, NeighborDefaultOriginateEncoder neighborDefaultOriginateEncoder) {
		this.neighborAdvertiseMapEncoder = neighborAdvertiseMapEncoder;
		this.neighborDefaultOriginateEncoder = neighborDefaultOriginateEncoder;
	}

	@Override
	public NeighborRoutes encode(Map<String, String> qualifierContext, SmartCLIReader reader) {

		NeighborRoutes neighborRoutes = new NeighborRoutes();

		// The interval is read only when its entry exists. A present entry with no integer value
		// records a violation on the reader and still stores null in the model.
		if(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborAdvertisementIntervalQualifier"))) {
			Integer interval = reader.getIntegerValue(qualifierContext.get("bgpAfBaseNeighborAdvertisementIntervalQualifier"), "value");
			if(interval == null) {
				reader.addViolation(qualifierContext.get("bgpAfBaseNeighborAdvertisementIntervalQualifier"),
						"VAL.nullBgpNeighborRoutesAdvertisementInterval");
			}
			neighborRoutes.setAdvertisementInterval(interval);
		}

		List<NeighborAdvertiseMap> neighborAdvertiseMaps = neighborAdvertiseMapEncoder.encodeAll(qualifierContext, reader);
		// Advertise maps are set only when at least one was found, so an empty or null result
		// leaves the model's own default untouched.
		if(CollectionUtils.isNotEmpty(neighborAdvertiseMaps)) {
			neighborRoutes.setNeighborAdvertiseMaps(neighborAdvertiseMaps);
		}

		// Remove-private-AS is a presence flag: it is true exactly when an entry exists under that
		// qualifier, and no value is read.
		neighborRoutes.setRemovePrivateAs(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborRemovePrivateAsQualifier")));
		// Default-originate is always set from the sub-encoder's result, with no presence check
		// here.
		neighborRoutes.setNeighborDefaultOriginate(neighborDefaultOriginateEncoder.encode(qualifierContext, reader));

		return neighborRoutes;
	}

}

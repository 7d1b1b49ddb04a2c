/*
 * Produces the maximum-paths setting for an address family, or null when neither of its two
 * qualifiers from the context is enabled.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFMaximumPaths;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AFMaximumPathsEncoder extends BGPBaseEncoder<AFMaximumPaths> {

	@Override
	public AFMaximumPaths encode(Map<String, String> qualifierContext, SmartCLIReader reader) {

		if (!reader.anyEnabled(qualifierContext.get("bgpAfBaseMaximumPathsQualifier"), qualifierContext.get("bgpAfBaseMaximumPathsIbgpQualifier"))) {
			return null;
		}
		
		AFMaximumPaths afMaximumPaths = new AFMaximumPaths();
		// Once either qualifier is enabled, both values are read, so an entry carrying only the
		// iBGP limit still reads the plain value too.
		afMaximumPaths.setValue(reader.getIntegerValue(qualifierContext.get("bgpAfBaseMaximumPathsQualifier"), "value"));
		afMaximumPaths.setIbgpValue(reader.getIntegerValue(qualifierContext.get("bgpAfBaseMaximumPathsIbgpQualifier"), "value"));
		return afMaximumPaths;
	}
}

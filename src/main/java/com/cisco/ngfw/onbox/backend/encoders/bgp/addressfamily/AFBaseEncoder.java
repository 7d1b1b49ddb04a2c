package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBase;

import java.util.Map;

/**
 * Shared reading of the general and advanced settings for an IPv4 or IPv6 address family, with
 * node names taken from the qualifier map.
 */
public abstract class AFBaseEncoder<T extends AFBase> extends BGPBaseEncoder<T> {

	private AFMaximumPathsEncoder afMaximumPathsEncoder;
	private AFInjectMapEncoder afInjectMapEncoder;
	private AFBGPDistanceEncoder afbgpDistanceEncoder;

	public AFBaseEncoder(AFMaximumPathsEncoder afMaximumPathsEncoder, AFInjectMapEncoder afInjectMapEncoder,
			AFBGPDistanceEncoder afbgpDistanceEncoder) {
		this.afMaximumPathsEncoder = afMaximumPathsEncoder;
		this.afInjectMapEncoder = afInjectMapEncoder;
		this.afbgpDistanceEncoder = afbgpDistanceEncoder;
	}

	/**
	 * Reads settings nodes until none remain, then the inject maps, which are always read after
	 * the loop.
	 */
	@Override
	public T encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
		T addressFamily = getAddressFamily();
		while (reader.hasNext(qualifierContext.get("pseudoAfBaseOptions"))) {
			// Settings values other than "general" and "advanced" are skipped; a null value fails
			// in the switch.
			switch (reader.getValue(qualifierContext.get("pseudoAfBaseOptions"), "settings")) {
			// general
			case "general":
				addressFamily.setDistance(afbgpDistanceEncoder.encode(qualifierContext, reader));
				generalSpecificFields(reader, addressFamily, qualifierContext);
				break;
			case "advanced":
				// Each flag is true only when its qualifier node is present in the reader.
				addressFamily.setBgpRedistributeInternal(
						reader.hasNext(qualifierContext.get("bgpAfBaseRedistributeIntervalQualifier")));
				addressFamily
						.setBgpSupressInactive(reader.hasNext(qualifierContext.get("bgpAfBaseSuppressInactiveQualifier")));
				addressFamily.setSynchronization(reader.hasNext(qualifierContext.get("bgpAfBaseSynchronizationQualifier")));
				addressFamily.setDefaultInformationOrginate(
						reader.hasNext(qualifierContext.get("bgpAfBaseDefaultInformationOrginateQualifier")));
				addressFamily.setMaximumPaths(afMaximumPathsEncoder.encode(qualifierContext, reader));
				// Subclass fields for the advanced settings are read after the shared ones, so
				// they see the reader in that position.
				advancedSpecificFields(reader, addressFamily);
				break;
			}
		}
		addressFamily.setInjectMaps(afInjectMapEncoder.encodeAll(qualifierContext, reader));
		return addressFamily;
	}
	
	/**
	 * @return ipv4 or ipv6 address family
	 */
	public abstract T getAddressFamily();
	
	/**
	 * Encode specific fields for General Tab in address family of type bgp
	 * @param reader Smart cli reader
	 * @param addressFamily ipv4 or ipv6 address family
	 * @param qualifierContext bgp qualifiers
	 */
	public abstract void generalSpecificFields(SmartCLIReader reader, T addressFamily, Map<String, String> qualifierContext);
	
	/**
	 * Encode specific fields for Advanced Tab in address family of type bgp
	 * @param reader Smart cli reader
	 * @param addressFamily ipv4 or ipv6 address family
	 */
	public abstract void advancedSpecificFields(SmartCLIReader reader, T addressFamily);

}

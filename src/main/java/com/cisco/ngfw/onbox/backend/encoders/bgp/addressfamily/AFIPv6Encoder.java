/*
 * Encodes the IPv6 address family of a BGP configuration from the reader. After the reader reads
 * the IPv6 address-family qualifier, the inherited base encode fills the common fields, using
 * getAddressFamily and the two empty hook methods. The aggregate-address, network, redistribution
 * and neighbor encoders then each set their list, all on the same reader and in that order. The
 * qualifier context is the IPV6 column of the BGP qualifiers table: a map from key names such as
 * bgpAfBaseInjectMapQualifier to the qualifiers the child encoders read.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor.NeighborIPv6Encoder;
import com.cisco.ngfw.onbox.models.SmartCLIConstants;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AFIPv6Encoder extends AFBaseEncoder<AFIPv6> {
	
	private AFIPv6NetworkEncoder afiPv6NetworkEncoder;
	private AFAggregateAddressIPv6Encoder afAggregateAddressIPv6Encoder;
	private BGPRedistributionProtocolIPv6Encoder bgpRedistributionProtocolIPv6Encoder;
	private NeighborIPv6Encoder neighborIPv6Encoder;
	
	@Autowired
	public AFIPv6Encoder(AFMaximumPathsEncoder afMaximumPathsEncoder, AFInjectMapEncoder afInjectMapEncoder,
		AFIPv6NetworkEncoder afiPv6NetworkEncoder, AFAggregateAddressIPv6Encoder afAggregateAddressIPv6Encoder, BGPRedistributionProtocolIPv6Encoder bgpRedistributionProtocolIPv6Encoder,
		NeighborIPv6Encoder neighborIPv6Encoder, AFBGPDistanceEncoder afbgpDistanceEncoder) {
		
		// The maximum-paths, inject-map and distance encoders go to the base class; the other four
		// are kept here for encode.
		super(afMaximumPathsEncoder, afInjectMapEncoder, afbgpDistanceEncoder);
		this.afiPv6NetworkEncoder = afiPv6NetworkEncoder;
		this.afAggregateAddressIPv6Encoder = afAggregateAddressIPv6Encoder;
		this.bgpRedistributionProtocolIPv6Encoder = bgpRedistributionProtocolIPv6Encoder;
		this.neighborIPv6Encoder = neighborIPv6Encoder;
	}

	@Override
	public AFIPv6 encode(SmartCLIReader reader) {
		Map<String, String> qualifierContext = SmartCLIConstants.createBgpQualifiersTable().column("IPV6");
		// Runs before any field is encoded, so every encoder call below comes after this read.
		reader.read("/addressFamilyIpv6");
		AFIPv6 afiPv6 = super.encode(qualifierContext, reader);
		// Aggregate addresses and neighbors take the qualifier context, while networks and
		// redistribution read fixed IPv6 qualifiers from the reader alone.
		afiPv6.setAggregateAddressesIPv6(afAggregateAddressIPv6Encoder.encodeAll(qualifierContext, reader));
		afiPv6.setNetworks(afiPv6NetworkEncoder.encodeAll(reader));
		afiPv6.setRedistributeProtocols(bgpRedistributionProtocolIPv6Encoder.encodeAll(reader));
		afiPv6.setNeighbors(neighborIPv6Encoder.encodeAll(qualifierContext, reader));
		return afiPv6;
	}

	@Override
	public AFIPv6 getAddressFamily() {
		return new AFIPv6();
	}

	@Override
	public void generalSpecificFields(SmartCLIReader reader, AFIPv6 entity, Map<String, String> qualifierContext) {
		//currently, there are no specific fields for IPV6
		
	}

	@Override
	public void advancedSpecificFields(SmartCLIReader reader, AFIPv6 entity) {
		//currently, there are no specific fields for IPV6
	}

}

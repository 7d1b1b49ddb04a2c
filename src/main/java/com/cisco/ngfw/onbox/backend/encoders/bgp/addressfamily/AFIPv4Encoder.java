/*
 * Encodes the IPv4 BGP address family. It selects the IPV4 column of the BGP qualifier table,
 * reads the "/addressFamilyIpv4" context and lets the base encoder fill the general and advanced
 * settings and inject maps. It then adds networks, aggregate addresses, neighbors, distribute
 * lists and redistributed protocols. The base encoder calls back into getAddressFamily and the two
 * hook methods, and only the advanced hook does any work here.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor.NeighborIPv4Encoder;
import com.cisco.ngfw.onbox.models.SmartCLIConstants;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AFIPv4Encoder extends AFBaseEncoder<AFIPv4> {

	private AFIPv4NetworkEncoder afiPv4NetworkEncoder;
	private AFTableMapEncoder afTableMapEncoder;
	private NeighborIPv4Encoder neighborIPv4Encoder;
	private AFAggregateAddressIPv4Encoder afAggregateAddressIPv4Encoder;
	private BGPDistributeListEncoder bgpDistributeListEncoder;
	private BGPRedistributionProtocolIPv4Encoder bgpRedistributionProtocolIPv4Encoder;

	@Autowired
	public AFIPv4Encoder(AFMaximumPathsEncoder afMaximumPathsEncoder, AFInjectMapEncoder afInjectMapEncoder,
			AFIPv4NetworkEncoder afiPv4NetworkEncoder, AFTableMapEncoder afTableMapEncoder,
			NeighborIPv4Encoder neighborIPv4Encoder, AFAggregateAddressIPv4Encoder afAggregateAddressIPv4Encoder,
			BGPDistributeListEncoder bgpDistributeListEncoder,
			BGPRedistributionProtocolIPv4Encoder bgpRedistributionProtocolIPv4Encoder,
			AFBGPDistanceEncoder afbgpDistanceEncoder) {
		super(afMaximumPathsEncoder, afInjectMapEncoder, afbgpDistanceEncoder);
		this.afiPv4NetworkEncoder = afiPv4NetworkEncoder;
		this.afTableMapEncoder = afTableMapEncoder;
		this.neighborIPv4Encoder = neighborIPv4Encoder;
		this.afAggregateAddressIPv4Encoder = afAggregateAddressIPv4Encoder;
		this.bgpDistributeListEncoder = bgpDistributeListEncoder;
		this.bgpRedistributionProtocolIPv4Encoder = bgpRedistributionProtocolIPv4Encoder;
	}

	@Override
	public AFIPv4 encode(SmartCLIReader reader) {

		// The column maps logical keys such as "pseudoAfBaseOptions" to their IPv4 context names.
		// The same map goes to the base encoder and to the aggregate and neighbor encoders. The
		// network, distribute-list and redistribution encoders take only the reader.
		Map<String, String> qualifierContext = SmartCLIConstants.createBgpQualifiersTable()
				.column("IPV4");
		

		// The family context is read before the base settings loop, and the child lists are read
		// only after that loop finishes, in the order below.
		reader.read("/addressFamilyIpv4");
		AFIPv4 afiPv4 = super.encode(qualifierContext, reader);
		afiPv4.setNetworks(afiPv4NetworkEncoder.encodeAll(reader));
		afiPv4.setAggregateAddressesIPv4s(afAggregateAddressIPv4Encoder.encodeAll(qualifierContext, reader));
		afiPv4.setNeighbors(neighborIPv4Encoder.encodeAll(qualifierContext, reader));
		afiPv4.setDistributeLists(bgpDistributeListEncoder.encodeAll(reader));
		afiPv4.setRedistributeProtocols(bgpRedistributionProtocolIPv4Encoder.encodeAll(reader));
		return afiPv4;
	}

	/**
	 * The base encoder calls this once per encode, so each result is a new instance.
	 */
	@Override
	public AFIPv4 getAddressFamily() {
		return new AFIPv4();
	}

	/**
	 * IPv4 adds nothing on the General tab beyond the distance the base encoder already sets.
	 */
	@Override
	public void generalSpecificFields(SmartCLIReader reader, AFIPv4 afiPv4, Map<String, String> qualifierContext) {}

	@Override
	public void advancedSpecificFields(SmartCLIReader reader, AFIPv4 afiPv4) {
		// The base encoder reaches this only for an "advanced" settings record. Without one,
		// auto-summary and the table map stay unset.
		afiPv4.setAutoSummary(reader.hasNext("/bgpAddressFamilyIpv4AutoSummary"));
		afiPv4.setAfTableMap(afTableMapEncoder.encode(reader));
	}

}

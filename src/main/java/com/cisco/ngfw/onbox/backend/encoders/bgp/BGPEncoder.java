/*
 * Builds a BGP model from a SmartCLIReader. It sets the AS number when "/bgp" is present, then
 * hands each "/pseudoAddressFamily" record to the IPv4 or IPv6 address-family encoder by its
 * ip-protocol value, and finally reads the router id.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily.AFIPv4Encoder;
import com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily.AFIPv6Encoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPEncoder extends BaseEncoder<BGP> {

	private AFIPv4Encoder afiPv4Encoder;
	private AFIPv6Encoder afiPv6Encoder;

	@Autowired
	public BGPEncoder(AFIPv4Encoder afiPv4Encoder, AFIPv6Encoder afiPv6Encoder) {
		this.afiPv4Encoder = afiPv4Encoder;
		this.afiPv6Encoder = afiPv6Encoder;
	}

	@Override
	public BGP encode(SmartCLIReader reader) {
		BGP bgp = new BGP();
		if (reader.hasNext("/bgp")) {
			bgp.setAsNumber(reader.getValue("/bgp", "as-number"));
		}

		// The protocol match ignores case, so "ipv4" and "IPv4" both reach the IPv4 encoder. A
		// later family of the same type replaces an earlier one.
		while (reader.hasNext("/pseudoAddressFamily")) {
			String addressFamilyType = reader.getValue("/pseudoAddressFamily", "ip-protocol");
			if ("IPV4".equals(addressFamilyType.toUpperCase())) {
				bgp.setAddressFamilyIPv4(afiPv4Encoder.encode(reader));
			} else if ("IPV6".equals(addressFamilyType.toUpperCase())) {
				bgp.setAddressFamilyIPv6(afiPv6Encoder.encode(reader));
			}
		}
		// Unlike the AS number, the router id is read without a presence check.
		bgp.setRouterId(reader.getValue("/bgpRouterId", "router-id"));
		return bgp;
	}
}

/*
 * Builds a BGP model from the parsed CLI held by a SmartCLIReader, reading the router-level lines
 * first and then any address-family sections. The top-level values and advanced options are read
 * only when a /bgp line is present, but address families are read in every case. Bestpath, timers,
 * graceful-restart and the IPv4 and IPv6 address families are handed to injected sub-encoders that
 * read from the same reader, so each one reads its part before this encoder checks for the next
 * section.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily.AFIPv4Encoder;
import com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily.AFIPv6Encoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPEncoder extends BaseEncoder<BGP> {

    /**
     * {@link AFIPv4Encoder} instance Autowired by Spring context
     */
    private AFIPv4Encoder afiPv4Encoder;

    /**
     * {@link AFIPv6Encoder} instance Autowired by Spring context
     */
    private AFIPv6Encoder afiPv6Encoder;

    /**
     * {@link BGPBestPathEncoder} instance Autowired by Spring context
     */
    private BGPBestPathEncoder bestpathEncoder;

    /**
     * {@link BGPTimersEncoder} instance Autowired by Spring context
     */
    private BGPTimersEncoder timersEncoder;

    /**
     * {@link BGPGracefulRestartEncoder} instance Autowired by Spring context
     */
    private BGPGracefulRestartEncoder gracefulRestartEncoder;


    /**
     * Spring injects all five sub-encoders through this constructor, and encode calls each of them
     * when its section appears.
     */
    @Autowired
    public BGPEncoder(AFIPv4Encoder afiPv4Encoder, AFIPv6Encoder afiPv6Encoder,
                      BGPBestPathEncoder bestpathEncoder, BGPTimersEncoder timersEncoder,
                      BGPGracefulRestartEncoder gracefulRestartEncoder) {
        this.afiPv4Encoder = afiPv4Encoder;
        this.afiPv6Encoder = afiPv6Encoder;
        this.bestpathEncoder = bestpathEncoder;
        this.timersEncoder = timersEncoder;
        this.gracefulRestartEncoder = gracefulRestartEncoder;
    }

    @Override
    public BGP encode(SmartCLIReader reader) {

        BGP bgp = new BGP();

        if (reader.hasNext("/bgp")) {
            bgp.setAsNumber(reader.getValue("/bgp", "as-number"));
            bgp.setMaxasLimit(reader.getIntegerValue("/bgpMaxasLimit", "value"));
            // Each pseudo line carries its setting as a state string. StringUtils.equals is
            // null-safe, so a missing line or any value other than "enable" yields false.
            bgp.setLogNeighborChanges(StringUtils.equals(reader.getValue("/pseudoBgpLogNeighborChanges", "state"), "enable"));
            bgp.setTransportPathMtuDiscovery(StringUtils.equals(reader.getValue("/pseudoBgpTransport", "state"), "enable"));
            bgp.setFastExternalFallOver(StringUtils.equals(reader.getValue("/pseudoBgpFastExternalFallOver", "state"), "enable"));
            bgp.setEnforceFirstAs(StringUtils.equals(reader.getValue("/pseudoBgpEnforceFirstAs", "state"), "enable"));
            bgp.setRouterId(reader.getValue("/bgpRouterId", "router-id"));
            // AS-dot notation is a flag taken from whether the line exists, not from a value.
            bgp.setAsnotationDot(reader.hasNext("/bgpAsnotationDot"));

            // Each pass reads one advanced-option name and hands the reader to the matching
            // sub-encoder. A name that matches no case is skipped, and a later section of the same
            // kind replaces the earlier result.
            while (reader.hasNext("/pseudoAdvanceOptions")) {
                String advancedOption = reader.getValue("/pseudoAdvanceOptions", "advanced-option");

                // advancedOption must be non-null, because switching on a null String throws
                // NullPointerException.
                switch (advancedOption) {
                    case "bestpath":
                        bgp.setBgpBestPath(bestpathEncoder.encode(reader));
                        break;
                    case "timers":
                        bgp.setBgpTimers(timersEncoder.encode(reader));
                        break;
                    case "graceful-restart":
                        bgp.setBgpGracefulRestart(gracefulRestartEncoder.encode(reader));
                        break;

                }
            }
        }

        while (reader.hasNext("/pseudoAddressFamily")) {
            String addressFamilyType = reader.getValue("/pseudoAddressFamily", "ip-protocol");

            // The protocol is compared after toUpperCase, so "ipv4" and "IPv4" both match. Any
            // other protocol is ignored, and a repeated family overwrites the earlier one.
            if ("IPV4".equals(addressFamilyType.toUpperCase())) {
                bgp.setAddressFamilyIPv4(afiPv4Encoder.encode(reader));
            } else if ("IPV6".equals(addressFamilyType.toUpperCase())){
                bgp.setAddressFamilyIPv6(afiPv6Encoder.encode(reader));
            }
        }

        return bgp;
    }
}

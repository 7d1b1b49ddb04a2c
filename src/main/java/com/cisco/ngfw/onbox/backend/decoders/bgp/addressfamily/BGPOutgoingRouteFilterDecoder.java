/*
 * Writes an outgoing route filter and picks one of two IPv4 distribute-list-out qualifiers by the
 * filter's protocol.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;

import org.springframework.stereotype.Component;

@Component
public class BGPOutgoingRouteFilterDecoder extends BaseDecoder<OutgoingRouteFilter> {
    @Override
    public void decode(OutgoingRouteFilter outgoingRouteFilter, SmartCLIWriter writer) {
        // This check comes first because a switch on a null enum throws NullPointerException. With
        // no protocol, only the access list is written to the CSR qualifier.
        if (outgoingRouteFilter.getProtocol() == null) {
            writer.duplicateLast("/bgpAddressFamilyIpv4DistributeListOutCSR");
            writer.setValue("/bgpAddressFamilyIpv4DistributeListOutCSR", "acl", outgoingRouteFilter.getAccessList());
            return;
        }
        // A protocol that matches no case writes nothing.
        switch (outgoingRouteFilter.getProtocol()) {

            // RIP, connected and static filters use the CSR qualifier and write acl and protocol,
            // with no identifier.
            case RIP:
            case CONNECTED:
            case STATIC: {
                writer.duplicateLast("/bgpAddressFamilyIpv4DistributeListOutCSR");
                writer.setValue("/bgpAddressFamilyIpv4DistributeListOutCSR", "acl", outgoingRouteFilter.getAccessList());
                writer.setValue("/bgpAddressFamilyIpv4DistributeListOutCSR", "protocol", outgoingRouteFilter.getProtocol());
                break;
            }
            // EIGRP, OSPF and BGP filters use the EBO qualifier and also write the process id as
            // identifier. Example: OSPF with process id 1 writes its acl, protocol OSPF and
            // identifier 1.
            case EIGRP:
            case OSPF:
            case BGP: {
                writer.duplicateLast("/bgpAddressFamilyIpv4DistributeListOutEBO");
                writer.setValue("/bgpAddressFamilyIpv4DistributeListOutEBO", "acl", outgoingRouteFilter.getAccessList());
                writer.setValue("/bgpAddressFamilyIpv4DistributeListOutEBO", "protocol", outgoingRouteFilter.getProtocol());
                writer.setValue("/bgpAddressFamilyIpv4DistributeListOutEBO", "identifier", outgoingRouteFilter.getProcessId());
                break;
            }

        }
    }
}

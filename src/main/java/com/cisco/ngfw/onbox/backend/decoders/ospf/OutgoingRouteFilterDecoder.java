/*
 * Writes one outgoing distribute-list entry per filter. The protocol named on the filter picks the
 * qualifier and how many fields are written.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;

import org.springframework.stereotype.Component;

@Component
public class OutgoingRouteFilterDecoder extends BaseDecoder<OutgoingRouteFilter> {

    @Override
    public void decode(OutgoingRouteFilter outFilter, SmartCLIWriter writer){
        // With no protocol, only the access list is written under /distributeListOut and the
        // method returns before the switch, which would throw NullPointerException on a null enum.
        // A null filter throws NullPointerException here.
        if(outFilter.getProtocol() == null) {
            writer.duplicateLast("/distributeListOut");
            writer.setValue("/distributeListOut","acl",outFilter.getAccessList());
            return;
        }

        switch (outFilter.getProtocol()){
            // RIP, connected and static carry no process id, so only acl and protocol are written.
            case RIP:
            case CONNECTED:
            case STATIC:
                writer.duplicateLast("/distributeListOut");
                writer.setValue("/distributeListOut","acl",outFilter.getAccessList());

                writer.setValue("/distributeListOut","protocol",outFilter.getProtocol());
                break;
            // EIGRP, OSPF and BGP go to the separate /distributeListOutEBO qualifier, which also
            // takes the process id as identifier.
            case EIGRP:
            case OSPF:
            case BGP:
                writer.duplicateLast("/distributeListOutEBO");
                writer.setValue("/distributeListOutEBO","acl",outFilter.getAccessList());

                writer.setValue("/distributeListOutEBO","protocol",outFilter.getProtocol());
                writer.setValue("/distributeListOutEBO","identifier",outFilter.getProcessId());
                break;
        }
    }
}

/*
 * Writes one incoming route filter: without an interface the access list goes to the single
 * /distributeListIn path, and with one it goes to a fresh /distributeListInInterface copy together
 * with the interface.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;

import org.springframework.stereotype.Component;

@Component
public class IncomingRouteFilterDecoder extends BaseDecoder<IncomingRouteFilter> {

    @Override
    public void decode(IncomingRouteFilter incomingFilter, SmartCLIWriter writer) {
        if (null == incomingFilter.getInInterface()) {
            writer.setValue("/distributeListIn", "acl", incomingFilter.getAccessList());
            return;
        } else {
            // Duplicated only in the interface case, so each interface-bound filter gets its own
            // copy.
            writer.duplicateLast("/distributeListInInterface");
            writer.setValue("/distributeListInInterface", "acl", incomingFilter.getAccessList());
            writer.setValue("/distributeListInInterface", "interface", incomingFilter.getInInterface());
        }
    }

}

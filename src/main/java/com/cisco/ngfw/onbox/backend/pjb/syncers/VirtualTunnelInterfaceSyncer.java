/*
 * Spring component with prototype scope, so each lookup gets a new instance; all syncing behaviour
 * comes from InterfaceBaseSyncer, typed to VirtualTunnelInterface.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class VirtualTunnelInterfaceSyncer extends InterfaceBaseSyncer<VirtualTunnelInterface> {

}

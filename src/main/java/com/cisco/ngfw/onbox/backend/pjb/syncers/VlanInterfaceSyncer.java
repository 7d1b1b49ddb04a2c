/*
 * Spring bean, created anew for each lookup, that syncs VLAN interfaces using only the behaviour
 * inherited from InterfaceBaseSyncer.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.models.VlanInterface;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class VlanInterfaceSyncer extends InterfaceBaseSyncer<VlanInterface> {
}

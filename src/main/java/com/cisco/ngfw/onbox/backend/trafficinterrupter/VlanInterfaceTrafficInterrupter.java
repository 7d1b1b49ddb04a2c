/*
 * Interrupts traffic for VLAN interfaces entirely through the behaviour inherited from
 * InterfaceBaseTrafficInterrupter.
 */
package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import org.springframework.stereotype.Component;

@Component
public class VlanInterfaceTrafficInterrupter extends InterfaceBaseTrafficInterrupter {
}

/*
 * Applies the inherited interface-wide MTU comparison to physical interfaces.
 */
package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import org.springframework.stereotype.Component;

@Component
public class PhysicalInterfaceTrafficInterrupter extends InterfaceBaseTrafficInterrupter {

}

/*
 * Registers an EtherChannel interface traffic interrupter that adds nothing to
 * InterfaceBaseTrafficInterrupter.
 */
package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import org.springframework.stereotype.Component;

@Component
public class EtherChannelInterfaceTrafficInterrupter extends InterfaceBaseTrafficInterrupter {

}

/*
 * Defines model-number strings for one chassis family and gathers them into a list built once,
 * when the interface is initialized.
 */
package com.cisco.ngfw.onbox.constants;

import java.util.ArrayList;

public interface DeviceModelNumbers {

    // Single Module Chassis 9300 family model numbers.
    String CHASSIS_9300_SM24 = "76A";
    String CHASSIS_9300_SM36 = "76C";
    String CHASSIS_9300_SM40 = "76H";
    String CHASSIS_9300_SM44 = "76B";
    String CHASSIS_9300_SM48 = "76I";
    String CHASSIS_9300_SM56 = "76J";

    // All Chassis 9300 model numbers.
    ArrayList<String> CHASSIS_9300 = new ArrayList<String>() {
        {
            // These adds run in the instance-initializer block of an anonymous ArrayList subclass,
            // so the list holds the six models in this order.
            add(CHASSIS_9300_SM24);
            add(CHASSIS_9300_SM36);
            add(CHASSIS_9300_SM40);
            add(CHASSIS_9300_SM44);
            add(CHASSIS_9300_SM48);
            add(CHASSIS_9300_SM56);
        }};
}

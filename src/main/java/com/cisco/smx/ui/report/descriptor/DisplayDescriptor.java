/*
 * Empty type used as a report's display descriptor, with no state or behaviour of its own.
 */
package com.cisco.smx.ui.report.descriptor;

public  class DisplayDescriptor {

}

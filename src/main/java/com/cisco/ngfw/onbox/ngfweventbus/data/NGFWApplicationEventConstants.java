/*
 * Holds two string event identifiers, one under ngfw.sru and one under ngfw.startup.
 */
package com.cisco.ngfw.onbox.ngfweventbus.data;

public class NGFWApplicationEventConstants {

	public static final String SRU_OOB_UPDATE = "ngfw.sru.update";

	public static final String STARTUP_DONE_EVENT = "ngfw.startup.postconstuct";

}

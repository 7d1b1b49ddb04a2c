/*
 * Integer priorities for SmartAgentManager.addListener; the constants named highest and lowest are
 * 0 and 100, with the others between 1 and 5.
 */
package com.cisco.ngfw.onbox.backend.adapters;

public class SmartAgentListenerPriority {

    public static final int HIGHEST_PRIORITY = 0;
    public static final int SMART_AGENT_STATUS = 1;
    public static final int SMART_AGENT_CONF_FILE_SYNC = 2;
    public static final int LICENSE = 3;
    public static final int CLOUD_SERVICES = 4;
    public static final int SMART_AGENT_CONNECTION = 5;
    public static final int LOWEST_PRIORITY = 100;

}

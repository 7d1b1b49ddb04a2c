package com.cisco.smx.reporting.monitor.server.common;

/**
 * Marks the holder of the HPM server configuration (hpm.properties overlaid by
 * hpm-config.properties).
 */
public interface HPMServerConfigParams {
}

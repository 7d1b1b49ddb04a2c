/*
 * Supplies the management interface addressing read from the operating system.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.models.ManagementIP;

public interface CLISyncPlatformIpReader {
	public ManagementIP getOSIpInfo();
}

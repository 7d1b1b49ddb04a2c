/*
 * Returns a new DeviceHostname holding the fixed HOST_NAME on every call, without querying the OS
 * and never returning null.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

public class CLISyncMockHostnameReader implements CLISyncPlatformHostnameReader {
	public static final String HOST_NAME = "ftdmockhost";

	@Override
	public DeviceHostname getOSHostnameInfo() {
		DeviceHostname deviceHostName = new DeviceHostname();
		deviceHostName.setHostname(HOST_NAME);
		return deviceHostName;
	}
}

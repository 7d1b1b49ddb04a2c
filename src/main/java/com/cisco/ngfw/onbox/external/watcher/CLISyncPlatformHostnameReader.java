/*
 * Supplies the device hostname as read from the operating system.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

public interface CLISyncPlatformHostnameReader {
	public DeviceHostname getOSHostnameInfo();
}

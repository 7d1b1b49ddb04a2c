/*
 * Supplies the DNS servers and search domain read from the operating system.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;

public interface CLISyncPlatformDNSReader {
	public DNSServerGroup getOSDeviceDNSInfo();
}

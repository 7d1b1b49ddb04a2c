/*
 * Holds the startup and running checksums saved as the begin or current checksum. StateStore
 * rejects an instance where both are null, so at least one must be set.
 */
package com.cisco.ngfw.configdispatcher.store;

public class VersionInfo {
	public String linaStartupCheckSum;
	public String linaRunningCheckSum;

	public String getLinaRunningCheckSum() {
		return linaRunningCheckSum;
	}

	public void setLinaRunningCheckSum(String linaRunCheckSum) {
		this.linaRunningCheckSum = linaRunCheckSum;
	}

	public String getLinaStartupCheckSum() {
		return linaStartupCheckSum;
	}

	public void setLinaStartupCheckSum(String linaStartingCheckSum) {
		this.linaStartupCheckSum = linaStartingCheckSum;
	}
}

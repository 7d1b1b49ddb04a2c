/*
 * A TCP port object whose single port string must be present, must pass the Port annotation's
 * check, and must contain no HTML.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.Port;

import javax.validation.constraints.NotNull;

public class TCPPortObject extends GenericPortObject implements ExportToSqlite {

	@Port
	@NotNull
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	private String port;

	public String getPort() {
		return port;
	}

	public void setPort(final String portRange) {
		this.port = portRange;
	}

	/**
	 * Returns true no matter what the port holds.
	 */
	@Override
	public boolean eligibleForLinaOnlyDeployment() {
		return true;
	}
}

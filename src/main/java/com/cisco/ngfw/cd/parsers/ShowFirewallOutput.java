/*
 * Holds the firewall mode text taken from the output; it stays an empty string when no mode line
 * was found.
 */
package com.cisco.ngfw.cd.parsers;

public class ShowFirewallOutput extends ParseOutput {

	private String firewallmode ="";

	public String getFirewallMode() {
		return firewallmode;
	}

	public void setFirewallMode(String firewallmode) {
		this.firewallmode = firewallmode;
	}

}

/*
 * Holds a server host name plus an optional port, validates the host text, and orders entries by
 * the text form that toString builds from the two values.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.Pattern;

@SuppressWarnings("serial")
public class ServerHostAndPort extends NestedEntity implements Comparable<ServerHostAndPort>{

    /**
     * The host may not contain a semicolon anywhere; the lookahead rejects any string in which a
     * semicolon appears.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String serverHost;

    private Integer port = null;

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @Override
    public String toString() {
	// Without a host the port is not shown, so every host-less entry renders as an empty string.
	if (serverHost == null) {
	    return "";
	}
   
	return (serverHost == null ? "" : serverHost) + "   " +
	       (port == null ? "" : String.valueOf(port));
    }
    
    @Override
    public int compareTo(ServerHostAndPort o) {
        // Ordering is by text, so ports compare as strings: "h   443" sorts before "h   80".
        return this.toString().compareTo(o.toString());
    }
}

/*
 * Parses tokens of the form "protocol/port" or "protocol/low-high". The protocol is a name that
 * NetworkProtocol knows or a non-negative decimal number, and for TCP and UDP the ports may also
 * be service names. On success it writes the protocol, low port and high port into three
 * consecutive int slots starting at whereToSave and consumes the token.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.data.NetworkProtocol;
import com.cisco.ngfw.onbox.cli.cfgparser.data.TcpUdpService;

import java.util.StringTokenizer;

public class ExpectProtocolPort implements ExpectToken {
	int whereToSave;

	int protocol;

	int port;

	int port2;

	public ExpectProtocolPort(int where) {
		whereToSave = where;
	}

	public boolean accept(ParserBlock csb) {
		String token = csb.getToken();
		if (token == null) {
			return false;
		}

		port2 = 0;
		port = 0;
		protocol = 0;

		StringTokenizer st = new StringTokenizer(token, "/");
		token = st.nextToken();

		// parseProtocol returns -1 for a name it does not know, and a decimal number is then tried
		// instead.
		protocol = NetworkProtocol.parseProtocol(token);
		if (protocol == -1) {
			try {
				protocol = Integer.parseInt(token, 10);
			} catch (NumberFormatException e1) {
				return false;
			}

			if (protocol < 0) {
				return false;
			}
		}

		// A protocol with no port part is rejected.
		if (!st.hasMoreTokens()) {
			return false;
		}

		token = st.nextToken();

		// 6 = TCP, 17 = UDP
		StringTokenizer st2 = new StringTokenizer(token, "-");
		token = st2.nextToken();
		// Service names are looked up only for protocols 6 and 17; for any other protocol the port
		// must be numeric.
		if (protocol == 6) {
			port = TcpUdpService.parsePort(6, token);
		} else if (protocol == 17) {
			port = TcpUdpService.parsePort(17, token);
		} else {
			port = -1;
		}

		if (port == -1) {
			try {
				port = Integer.parseInt(token, 10);
			} catch (NumberFormatException e2) {
				return false;
			}
		}

		// Example: "6/80-90" stores 6, 80 and 90, and "17/53" stores 17, 53 and 53.
		if (port < 0 || port > 65535) {
			return false;
		}

		if (!st2.hasMoreTokens()) {
			port2 = port;
		} else {
			token = st2.nextToken();
			if (protocol == 6) {
				port2 = TcpUdpService.parsePort(6, token);
			} else if (protocol == 17) {
				port2 = TcpUdpService.parsePort(17, token);
			} else {
				port2 = -1;
			}

			if (port2 == -1) {
				try {
					port2 = Integer.parseInt(token, 10);
				} catch (NumberFormatException e3) {
					return false;
				}
			}

			// The high port may not be lower than the low port.
			if (port2 < port || port2 > 65535) {
				return false;
			}
		}

		// Extra pieces, as in "6/80/90" or "6/1-2-3", reject the token.
		if (st.hasMoreTokens() || st2.hasMoreTokens()) {
			return false;
		}

		act(csb);
		return true;
	}

	void act(ParserBlock csb) {
		csb.setIntValue(whereToSave, protocol);
		csb.setIntValue(whereToSave + 1, port);
		csb.setIntValue(whereToSave + 2, port2);
		csb.consumeToken();
	}
}

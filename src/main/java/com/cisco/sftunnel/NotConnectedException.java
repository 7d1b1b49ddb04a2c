/*
 * Checked IOException that sendMessage throws when the client has no connected channel or the
 * guaranteed session has dropped while it waits.
 */
package com.cisco.sftunnel;

import java.io.IOException;

public class NotConnectedException extends IOException {
    private static final long serialVersionUID = 1L;
}

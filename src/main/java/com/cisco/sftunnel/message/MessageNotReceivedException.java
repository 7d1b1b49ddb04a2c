/*
 * An IOException subtype that adds no fields or message of its own.
 */
package com.cisco.sftunnel.message;

import java.io.IOException;

public class MessageNotReceivedException extends IOException {
	private static final long serialVersionUID = 1L;
}

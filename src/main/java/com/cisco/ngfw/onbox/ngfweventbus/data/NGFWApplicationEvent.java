/*
 * Immutable pair of strings set once in the constructor; with no setters, receivers of a posted
 * event cannot change it.
 */
package com.cisco.ngfw.onbox.ngfweventbus.data;

/**
 * An application event posted on the event bus: its ID (message) and a data string.
 */
public class NGFWApplicationEvent {
	private String message;
	private String data;

	public NGFWApplicationEvent(String message, String data) {
		this.message = message;
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public String getData() {
		return data;
	}
}

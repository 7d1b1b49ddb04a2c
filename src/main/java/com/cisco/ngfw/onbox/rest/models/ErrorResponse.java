/*
 * Carries an API error reply made of a severity, a message category used as the key, and a list of
 * error messages, plus the JSON field-name constants that ErrorResponseSerializer writes.
 */
package com.cisco.ngfw.onbox.rest.models;

import com.cisco.ngfw.onbox.exceptions.MessageCategory;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ErrorResponse {

	/*
	 * Define constants for each of the JSON field names
	 */
	public static final String SEVERITY = "severity";
	public static final String KEY = "key";
	public static final String MESSAGES = "messages";
	
				
	public enum Severity {
		ERROR("ERROR"),WARN("WARN");	
		String type;
		@JsonValue
		public String getType() {
			return type;
		}

		Severity(String type){
			this.type = type;
		}
	}

	private MessageCategory key;
	private Severity severity;
	private List<NGFWErrorMessage> messages;

	public MessageCategory getKey() {
		return key;
	}

	public void setKey(MessageCategory key) {
		this.key = key;
	}

	public ErrorResponse.Severity getSeverity() {
		return severity;
	}

	public void setSeverity(ErrorResponse.Severity severity) {
		this.severity = severity;
	}


	public List<NGFWErrorMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<NGFWErrorMessage> messages) {
		this.messages = messages;
	}

	/**
	 * Builds the text from all of the object's fields by reflection.
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}

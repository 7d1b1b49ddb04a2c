/*
 * Holds the body of an error reply: a message category key, a list of error messages and a
 * severity, each marked required for the API viewer, with plain getters and setters; toString
 * lists every field by reflection.
 */
package com.cisco.ngfw.onbox.rest.models;

import com.cisco.ngfw.onbox.annotations.ApiFieldRequired;
import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.exceptions.MessageCategory;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@ApiViewerModel(formatType=ApiViewerModel.FormatType.COMPLETE)
public class ErrorResponse {

    /**
     * Names of the three properties as strings, matching the field names below.
     */
    public static final String KEY = "key";

    public static final String MESSAGES = "messages";

    public static final String SEVERITY = "severity";

    @ApiFieldRequired
    private MessageCategory key;

    @ApiFieldRequired
    private List<NGFWErrorMessage> messages;

    @ApiFieldRequired
    private Severity        severity;

    public MessageCategory getKey() {
        return key;
    }

    public void setKey(MessageCategory key) {
        this.key = key;
    }

    public enum Severity {
        ERROR("ERROR"), WARN("WARN");

        String type;

        @JsonValue
        public String getType() {
            return type;
        }

        Severity(String type) {
            this.type = type;
        }
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public List<NGFWErrorMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<NGFWErrorMessage> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}

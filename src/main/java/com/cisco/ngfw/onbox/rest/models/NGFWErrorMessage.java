/*
 * Mutable bean with three nullable strings, set one by one through the setters and read back
 * unchanged; no field is checked or defaulted.
 */
package com.cisco.ngfw.onbox.rest.models;

/**
 * One message of an {@link ErrorResponse}: its text, the code of its message key and the location
 * (field) it is about.
 */
public class NGFWErrorMessage {

    private String description;
    private String code;
    /**
     * Names the field that the message is about and stays null for a message that is not tied to a
     * field.
     */
    private String location;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}

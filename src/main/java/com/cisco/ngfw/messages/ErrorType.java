/*
 * Mutable bean for one error entry, holding its code, its severity and a description object; the
 * JiBX binding factory named in JiBX_bindingList maps it.
 */
package com.cisco.ngfw.messages;

/**
 * One "Error" element of an error list: code and severity attributes and a description.
 */
public class ErrorType {
    private String code;
    private String severity;
    /**
     * Held as a DescriptionType rather than plain text, and null until set.
     */
    private DescriptionType description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public DescriptionType getDescription() {
        return description;
    }

    public void setDescription(DescriptionType description) {
        this.description = description;
    }

    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_bindingFactory|";
}

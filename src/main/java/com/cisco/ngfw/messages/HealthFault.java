/*
 * Mutable bean for one node health fault, a code and a description, mapped by the
 * clustering-message JiBX binding factory rather than the general one.
 */
package com.cisco.ngfw.messages;

/**
 * One health fault of a node: its code and description.
 */
public class HealthFault {
    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_clustering_msg_bindingFactory|";
}

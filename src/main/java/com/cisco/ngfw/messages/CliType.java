/*
 * Mutable bean for one CLI line, holding an id, an optional type and the line text; the JiBX
 * binding factory named in JiBX_bindingList reads and writes it through its getters and setters.
 */
package com.cisco.ngfw.messages;

/**
 * One CLI line of a config or show message: the line text with its id and optional type, read
 * and written as a "cli" or "error-info" element.
 */
public class CliType {
    private String id;
    private String type;
    private String string;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        // Any field left unset prints as "null".
        return "id: " + id + ", type: " + type + ", cli: " + string;
    }

    /**
     * Lists, between bars, the JiBX binding factory that maps this class.
     */
    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_bindingFactory|";
}

package com.cisco.ngfw.onbox.models;

/**
 * This is the request/response structure for the auto-complete CLI interface.
 */
public class CommandAutoComplete extends OperationalEntity {

    /**
     * All suggestions are held in one string, not a list.
     */
    private String autoCompleteCommands;

    public String getAutoCompleteCommands() {
        return autoCompleteCommands;
    }

    public void setAutoCompleteCommands(String autoCompleteCommands) {
        this.autoCompleteCommands = autoCompleteCommands;
    }

}

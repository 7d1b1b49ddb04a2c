/*
 * Base for parser results, holding the raw show command text when a parser chooses to set it.
 */
package com.cisco.ngfw.cd.parsers;

public abstract class ParseOutput {
    private String showOutput;

    public String getShowOutput() {
        return showOutput;
    }

    public void setShowOutput(String showOutput) {
        this.showOutput = showOutput;
    }
}

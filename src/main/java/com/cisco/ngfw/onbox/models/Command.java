/*
 * Carries one CLI exchange: the validated command text sent in, the output text returned, and a
 * timeout value.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * This is the request/response structure for the CLI interface.
 */
public class Command extends OperationalEntity {
    
    /**
     * The input must be non-empty, contain no HTML, and be at most 1024 characters. On failure the
     * length message key gets the rejected value and the limit of 1024.
     */
    @NotEmpty(message = "VAL.cliCommandEmpty")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = 1024, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String commandInput;
    
    private String commandOutput;
    
    /**
     * This is a primitive long, so it reads 0 until setTimeOut is called.
     */
    private long timeOut;

    public String getCommandOutput() {
        return commandOutput;
    }

    public void setCommandOutput(String commandOutput) {
        this.commandOutput = commandOutput;
    }

    public String getCommandInput() {
        return commandInput;
    }

    public void setCommandInput(String commandInput) {
        this.commandInput = commandInput;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }
}

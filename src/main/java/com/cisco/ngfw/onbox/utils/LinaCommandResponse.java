/*
 * Holds the status and text of one engine answer; both fields are null until set.
 */
package com.cisco.ngfw.onbox.utils;

/**
 * The engine's answer to one command run through the config dispatcher.
 */
public class LinaCommandResponse {

    public enum LinaCommandStatus {
        SUCCESS, ERROR
    }

    private LinaCommandStatus status;
    private String response;

    public LinaCommandStatus getStatus() {
        return status;
    }

    public void setStatus(LinaCommandStatus status) {
        this.status = status;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        // For example, SUCCESS with "ok" gives "SUCCESS: ok", and unset fields print as "null".
        return status + ": " + response;
    }
}

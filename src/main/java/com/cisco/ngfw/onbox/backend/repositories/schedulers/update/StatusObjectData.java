/*
 * Holds the result of one process run as read from a JSON status file: an error code, a status
 * message and the captured standard error and standard output. Jackson builds it through the
 * annotated constructor, which maps each JSON key to a parameter and stores it through the
 * setters.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Object class to capture status data from JSON file
 */

public class StatusObjectData {

    private Integer errcode;
    private String  statusmess;
    private String  stderr;
    private String  stdout;


    /**
     * Jackson maps the keys errcode, statusmess, stderr and stdout to these parameters; errcode is
     * unboxed to int on its way into setErrorcode, so it must be present.
     */
    @JsonCreator
    public StatusObjectData(@JsonProperty("errcode") Integer  errorcode,
                            @JsonProperty("statusmess") String statusmess,
                            @JsonProperty("stderr") String stderror,
                            @JsonProperty("stdout") String stdout
    ) {
        this.setErrorcode(errorcode);
        this.setStatusMess(statusmess);
        this.setStdError(stderror);
        this.setStdout(stdout);
    }

    public int getErrorcode() {
        return errcode;
    }

    public String getStatusMess() {
        return statusmess;
    }

    public String getStderror() {
        return stderr;
    }

    public String getStdout() {
        return stdout;
    }

    public void setErrorcode(int errorcode) {
        this.errcode = errorcode;
    }

    public void setStatusMess(String message) {
        this.statusmess = message;
    }

    public void setStdError(String stderr) {
        this.stderr = stderr;
    }

    public void setStdout(String stdout) {
        this.stdout = stdout;
    }

}

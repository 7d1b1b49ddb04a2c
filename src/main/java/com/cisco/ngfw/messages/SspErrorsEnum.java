/*
 * Pairs each error constant with a message; getErrorCode returns the constant's own name, such as
 * "SSPERROR404", so renaming a constant changes the reported code.
 */
package com.cisco.ngfw.messages;

public enum SspErrorsEnum {
    SSPERROR100("Error while generating json"),
    SSPERROR101("Read time out"),
    SSPERROR102("Null response received"),
    SSPERROR400("Invalid request"),
    SSPERROR404("URL not found"),
    SSPERROR503("Internal error");

    private String errorStr;

    private SspErrorsEnum(String errStr) {
        this.errorStr = errStr;
    }

    public String getErrorString() {
        return errorStr;
    }

    public String getErrorCode() {
        return this.name();
    }
}

/*
 * Operational entity that holds a single code string; subclasses add fields.
 */
package com.cisco.ngfw.onbox.models;

public class PLRCode extends OperationalEntity {

    String code;

    public String getCode() {
        return code;
    }

    public void setCode(String in) {
        code = in;
    }
}

/*
 * Declares a validation result: a boxed Boolean success flag plus detail text.
 */
package com.cisco.ngfw.configdispatcher.enums;

public interface ValidationResponseType {
    Boolean isSuccess();

    String getDetails();
}

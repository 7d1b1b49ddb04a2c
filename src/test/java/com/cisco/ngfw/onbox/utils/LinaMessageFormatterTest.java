/*
 * Checks that parseLinaCmdResponse reads a config reply in the ErrorList XML form and sets ERROR
 * status on the first response.
 */
package com.cisco.ngfw.onbox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandType;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse.LinaCommandStatus;

import org.junit.jupiter.api.Test;

class LinaMessageFormatterTest {

    /**
     * A config reply whose failure list holds an error beside an info line reports the command as
     * failed.
     */
    @Test
    void configFailureWithErrorAndInfoIsAnError() {
        // The reply uses CRLF line ends. Entry 0 is of type error and entry 1 of type info, so an
        // info line follows the error and must not turn the result into a success.
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n"
                + "<!DOCTYPE ErrorList SYSTEM \"urn:com-cisco-nm-callhome:ErrorList\">\r\n<ErrorList>\r\n<config-failure>\r\n"
                + "<error-info id=\"0\" type=\"error\">ERROR: % Invalid input detected\r\n</error-info>\r\n"
                + "<error-info id=\"1\" type=\"info\">INFO: config applied in part\r\n</error-info>\r\n"
                + "</config-failure>\r\n</ErrorList>";

        // Only the first parsed response is checked.
        LinaCommandResponse response = LinaMessageFormatter.parseLinaCmdResponse(LinaCommandType.CONFIG, reply).get(0);

        assertEquals(LinaCommandStatus.ERROR, response.getStatus());
    }
}

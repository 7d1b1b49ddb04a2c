/*
 * Turns a context status description into a localized failure message, falling back to a given
 * text.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.external.sse.error.ConnectorErrorCode;
import com.cisco.ngfw.onbox.external.sse.error.ConnectorErrors;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class SseConnectorErrorsInterpreter {
    private static final String ERROR_CODE_SEPARATOR = ":";
    private static final Map<ConnectorErrorCode, String> CONNECTOR_ERRORS =
            ConnectorErrors.buildConnectorErrorsByCode();

    private SseConnectorErrorsInterpreter() {}

    static String getLocalizedFailMessage(Optional<SseContextStatus> sseContextStatus, String defaultException) {
        // The error code is the part of the description before the first ':', and a description
        // without ':' is used whole. For example, "X:detail" looks up code X; if the status is
        // empty or CONNECTOR_ERRORS has no entry for the code, defaultException is used instead.
        // The chosen text then goes through MessageData before being returned.
        return new MessageData(
                sseContextStatus.map(SseContextStatus::getDescription)
                        .map(description ->
                                ConnectorErrorCode.fromString(StringUtils.substringBefore(description, ERROR_CODE_SEPARATOR)))
                        .map(CONNECTOR_ERRORS::get)
                        .orElse(defaultException)).getMessage();
    }
}

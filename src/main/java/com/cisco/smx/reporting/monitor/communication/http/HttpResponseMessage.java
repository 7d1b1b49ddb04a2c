/*
 * Response that the codec's parse fills in: status, headers in arrival order, and body bytes.
 */
package com.cisco.smx.reporting.monitor.communication.http;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP response of a device: status and body.
 */
public class HttpResponseMessage {

    private int statusCode;
    private String statusMessage;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Empty until setContent is called, so a response without a body reads as an empty string.
     */
    private byte[] content = new byte[0];

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Returns the live map, which parse fills directly.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Decodes the body as UTF-8 on each call, whatever charset the device declared.
     */
    public String getStringContent() {
        return new String(content, StandardCharsets.UTF_8);
    }
}

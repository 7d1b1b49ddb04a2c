/*
 * Mutable request holder that the codec reads. It is GET unless setRequestMethod changes it, has
 * no URL or body until they are set, and keeps its headers in insertion order.
 */
package com.cisco.smx.reporting.monitor.communication.http;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request to a device: method, path, the URL of the device, headers and, for POST, an
 * XML body.
 */
public class HttpRequestMessage {

    public static final String REQUEST_GET = "GET";
    public static final String REQUEST_POST = "POST";

    /**
     * The path is fixed at construction and written unchanged after the method on the request
     * line, so it must already be encoded.
     */
    private final String path;
    private URL url;
    private String requestMethod = REQUEST_GET;
    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();
    private String xmlBody;

    public HttpRequestMessage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void addHeader(NameValuePair header) {
        headers.add(header);
    }

    /**
     * Returns the live list, so adding to it is the same as calling addHeader; duplicate headers
     * are kept and all of them are written.
     */
    public List<NameValuePair> getHeaders() {
        return headers;
    }

    public String getXMLBody() {
        return xmlBody;
    }

    public void setXMLBody(String xmlBody) {
        this.xmlBody = xmlBody;
    }
}

/*
 * Serializable bean that records one REST call and its outcome in one object. The URN, GET or PUT,
 * the extra headers and the request body go in. The same object then gets back either the response
 * text or an error code and string.
 */
package com.cisco.ngfw.messages;

import java.io.Serializable;
import java.util.Map;

/**
 * One REST call to the chassis manager carried in an SspRestRequestResponse: the URN, the request
 * type, headers and body, and what came back (response or error).
 */
public class RestRequest implements Serializable {
    private static final long serialVersionUID = 3187296624350281571L;

    /**
     * Only GET and PUT can be named; no other method has a value here.
     */
    public enum RestTypes {
        GET, PUT
    }

    private String urn;
    private RestTypes requesttype;
    /**
     * Stored as given, without copying, so later changes to the caller's map show through here.
     */
    private Map<String, String> additionalheaders;
    private String request;
    private String response;
    private String errorCode;
    private String errorString;

    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    public RestTypes getRequesttype() {
        return requesttype;
    }

    public void setRequesttype(RestTypes requesttype) {
        this.requesttype = requesttype;
    }

    public Map<String, String> getAdditionalheaders() {
        return additionalheaders;
    }

    public void setAdditionalheaders(Map<String, String> additionalheaders) {
        this.additionalheaders = additionalheaders;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        // Leaves out the headers and the request and response bodies, so a logged call shows only
        // its target, its type and its error.
        return "urn: " + urn + ", type: " + requesttype + ", errorCode: " + errorCode + ", errorString: " + errorString;
    }
}

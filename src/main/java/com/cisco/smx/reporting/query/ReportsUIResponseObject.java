/*
 * Holds one response to a reports-page request and turns it into JSON with Gson, which reads the
 * private fields directly and leaves out null fields by default. All constructors funnel into the
 * four-argument data constructor, so a response carries either data or an error message.
 */
package com.cisco.smx.reporting.query;

import com.google.gson.Gson;

/**
 * The JSON answer of the event server to a request of the reports pages: the target requested,
 * whether the request was valid, a message and the data or the error.
 */
public class ReportsUIResponseObject {

    private final String target;
    private final boolean valid;
    private final String message;
    private String errorMessage;
    private Object data;

    public ReportsUIResponseObject(String target, String message) {
        // The cast picks the Object overload; a bare null would resolve to the more specific
        // String overload, which is the error constructor.
        this(target, true, message, (Object) null);
    }

    public ReportsUIResponseObject(String target, boolean valid, String message, String errorMessage) {
        this(target, valid, message, (Object) null);
        // Set after delegation because the data constructor leaves it unset, which is why this
        // field is not final.
        this.errorMessage = errorMessage;
    }

    public ReportsUIResponseObject(String target, boolean valid, String message, Object data) {
        this.target = target;
        this.valid = valid;
        this.message = message;
        this.data = data;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}

/*
 * Immutable pairing of a url with a handler bean name, both fixed by the constructor and only read
 * afterwards.
 */
package com.cisco.ngfw.onbox.models;

/**
 * A resource url and the name of the capabilities handler bean that tells whether it is available.
 */
public class UrlHandlerPair {

    private final String url;

    private final String capabilitiesHandler;

    public UrlHandlerPair(String url, String capabilitiesHandler) {
        this.url = url;
        this.capabilitiesHandler = capabilitiesHandler;
    }

    public String getUrl() {
        return url;
    }

    public String getCapabilitiesHandler() {
        return capabilitiesHandler;
    }

    @Override
    public String toString() {
        // Joins the two with ' - ': url 'a' and handler 'b' give 'a - b'.
        return url + " - " + capabilitiesHandler;
    }
}

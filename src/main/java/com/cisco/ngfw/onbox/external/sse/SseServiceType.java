/*
 * Service identifiers whose toString yields the configured string instead of the constant name;
 * for example, TOKEN prints urn:services:token.
 */
package com.cisco.ngfw.onbox.external.sse;

enum SseServiceType {
    MESSAGING("urn:services:messaging"),
    TOKEN("urn:services:token"),
    SERVICES("services");

    private final String name;

    SseServiceType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

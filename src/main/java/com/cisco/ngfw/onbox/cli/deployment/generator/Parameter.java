/*
 * Wraps one piece of command text so that it prints exactly as given.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

/**
 * One parameter of an 'snmp-server host' command line, printed as its text.
 */
class Parameter {

    private final String text;

    Parameter(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

/*
 * Checks that getMergedJson overlays a changed object onto the array element in the existing
 * config.
 */
package com.cisco.ngfw.external.sspconverters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class SspPluginTest {

    @Test
    public void mergesNestedObjectOfChangedConfig() throws Exception {
        String merged = SspPlugin.getMergedJson(1, "{\"a\":[{\"x\":\"1\",\"y\":\"2\"}]}",
                "{\"a\":{\"x\":\"3\"}}", null);
        // x takes the changed value 3 and y keeps 2, and the one-element array becomes a plain
        // object.
        assertEquals("{\"a\":{\"x\":\"3\",\"y\":\"2\"}}", merged);
    }
}

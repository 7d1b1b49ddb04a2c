/*
 * Checks that readConfFile parses a braced block and a top-level key into an ObjectNode when the
 * content holds empty and space-only lines.
 */
package com.cisco.ngfw.onbox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

class SFConfFileReaderTest {

    /**
     * An empty or whitespace-only line inside the content is passed over like a comment.
     */
    @Test
    void blankLinesInsideTheContentAreSkipped() throws Exception {
        // Inside proxy, an empty line and a three-space line sit between host and port. A blank
        // line also separates the block from enabled.
        ObjectNode tree = new SFConfFileReader().readConfFile("proxy\n{\n  host 10.0.0.1;\n\n   \n  port 3128;\n}\n\nenabled 1;\n");

        assertEquals("10.0.0.1", tree.get("proxy").get("host").asText());
        // Values come back as text, so port reads as the string 3128.
        assertEquals("3128", tree.get("proxy").get("port").asText());
        assertEquals("1", tree.get("enabled").asText());
    }
}

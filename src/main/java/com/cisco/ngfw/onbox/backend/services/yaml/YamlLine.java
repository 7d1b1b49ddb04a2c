/*
 * Pairs one line of exported YAML text with whether its indentation dropped from the line before,
 * so a formatter gets both facts together.
 */
package com.cisco.ngfw.onbox.backend.services.yaml;

/**
 * A line of an exported YAML document, as the post-process formatters of
 * {@link BaseYamlExporter} see it.
 */
public class YamlLine {

    public final String line;

    /**
     * True when the line is less indented than the line before it.
     */
    public final boolean indentationReduced;

    public YamlLine(String line, boolean indentationReduced) {
        this.line = line;
        this.indentationReduced = indentationReduced;
    }
}

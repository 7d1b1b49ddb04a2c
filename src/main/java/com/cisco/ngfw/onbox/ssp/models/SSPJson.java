package com.cisco.ngfw.onbox.ssp.models;

/**
 * Holds an SSP configuration as JSON
 */
public class SSPJson {
    /**
     * Protected so subclasses can read the raw JSON; the string is stored as given, with no
     * parsing or check.
     */
    protected String configJson;

    /**
     * Creates a new SSP JSON
     *
     * @param newJson the new json
     */
    public SSPJson(String newJson) {
        // Null is accepted and kept; getJson then returns null.
        setJson(newJson);
    }

    /**
     * Gets the configjson.
     *
     * @return the configjson
     */
    public String getJson() {
        return this.configJson;
    }

    /**
     * Sets the configjson.
     *
     * @param newJson The new configjson to set
     */
    public void setJson(String newJson) {
        this.configJson = newJson;
    }
}

package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model object for mapping errors returned by SSP
 */
public class SSPError extends SSPEntity {

    /**
     * Names are bound through the JsonCreator constructor, not through setters.
     */
    private String error_description;
    private String error_nr;
    private int error_code;

    /**
     * Creates a new SSP Error that maps the error retrieved from SSP
     *
     * @param error_description the error description
     * @param error_nr          the error number
     * @param error_code        the error code
     */
    @JsonCreator
    public SSPError(
            @JsonProperty("error-description") String error_description,
            @JsonProperty("error-nr") String error_nr,
            @JsonProperty("error-code") int error_code) {
        // A missing error-code in the JSON arrives as 0, since the parameter is a primitive int.
        this.error_code = error_code;
        this.error_description = error_description;
        this.error_nr = error_nr;
    }
}

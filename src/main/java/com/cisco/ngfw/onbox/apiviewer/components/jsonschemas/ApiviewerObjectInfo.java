package com.cisco.ngfw.onbox.apiviewer.components.jsonschemas;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * {@link ApiviewerObjectInfo} maps the {"io.swagger.annotations.ApiModel": true} or
 * {"io.swagger.annotations.ApiOperation": true} objects in the annotationdescriptors.json
 * file or in the schema directory.
 */
@JsonPropertyOrder({
        "exclude",
        "postscripts",
        "values"
})
public abstract class ApiviewerObjectInfo {

    public String[] exclude;
    public String[] postscripts;
    // values stays a raw JSON tree so any shape the descriptor file holds can be carried without a
    // fixed schema.
    public JsonNode values;

}

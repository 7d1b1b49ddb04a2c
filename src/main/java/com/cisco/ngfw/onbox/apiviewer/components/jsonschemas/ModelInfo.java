package com.cisco.ngfw.onbox.apiviewer.components.jsonschemas;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Arrays;

/**
 * {@link ModelInfo} maps the {"io.swagger.annotations.ApiModel": true}
 * objects in the annotationdescriptors.json file or in the schema directory.
 */
@JsonPropertyOrder({
        "modelName",
        "exclude",
        "postscripts",
        "values"
})
public class ModelInfo extends ApiviewerObjectInfo {

    // Identifies which model these exclusions, postscripts and values apply to.
    public String modelName;

    @Override
    public String toString() {
        return "ModelInfo{" +
                "modelName='" + modelName + '\'' +
                ", postscripts=" + Arrays.toString(postscripts) +
                ", exclude=" + Arrays.toString(exclude) +
                ", values=" + values +
                '}';
    }
}

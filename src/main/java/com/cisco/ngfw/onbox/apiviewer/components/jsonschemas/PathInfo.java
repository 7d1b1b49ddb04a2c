package com.cisco.ngfw.onbox.apiviewer.components.jsonschemas;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Arrays;

/**
 * {@link PathInfo} maps the {"io.swagger.annotations.ApiOperation": true}
 * objects in the annotationdescriptors.json file or in the schema directory.
 */
@JsonPropertyOrder({
        "path",
        "exclude",
        "postscripts",
        "tags",
        "httpMethods",
        "values"
})
public class PathInfo extends ApiviewerObjectInfo {

    // The endpoint path this entry describes; tags and httpMethods narrow it further.
    public String path;
    public String[] tags;

    // The HTTP method names to which this path is associated to,
    // e.g. "GET"
    public String[] httpMethods;

    @Override
    public String toString() {
        // Arrays.toString is used so array contents print, and a null array prints as "null"
        // instead of throwing.
        return "PathInfo{" +
                "path='" + path + '\'' +
                ", tags=" + Arrays.toString(tags) +
                ", httpMethods=" + Arrays.toString(httpMethods) +
                ", postscripts=" + Arrays.toString(postscripts) +
                ", exclude=" + Arrays.toString(exclude) +
                ", values=" + values +
                '}';
    }
}

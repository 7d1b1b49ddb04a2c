/*
 * Plain holder pairing a template name with its JSON values tree.
 */
package com.cisco.ngfw.onbox.apiviewer.components.jsonschemas;

import com.fasterxml.jackson.databind.JsonNode;

public class Template {

    public String name;
    public JsonNode values;

}

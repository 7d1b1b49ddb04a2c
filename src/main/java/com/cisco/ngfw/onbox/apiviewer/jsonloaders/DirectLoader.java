/*
 * Loader that hands back the node given at construction on every load, with no rendering or
 * copying.
 */
package com.cisco.ngfw.onbox.apiviewer.jsonloaders;

import com.fasterxml.jackson.databind.JsonNode;

public class DirectLoader extends JsonNodeLoader {
    private JsonNode representation;

    public DirectLoader(JsonNode representation){
        this.representation = representation;
    }

    @Override
    public JsonNode load() {
        return representation;
    }
}

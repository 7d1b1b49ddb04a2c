/*
 * Contract for producing a node of type T from a template node of the same type; implementations
 * may throw any exception.
 */
package com.cisco.ngfw.onbox.apiviewer.jsonloaders;

import com.fasterxml.jackson.databind.JsonNode;

public interface Renderable<T extends JsonNode> {
    T render(T template) throws Exception;
}

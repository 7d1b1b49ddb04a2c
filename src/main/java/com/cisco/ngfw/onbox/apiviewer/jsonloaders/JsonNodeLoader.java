/*
 * Base type for anything that produces a JsonNode on demand; load may throw any exception.
 */
package com.cisco.ngfw.onbox.apiviewer.jsonloaders;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class JsonNodeLoader {
    public abstract JsonNode load() throws Exception;
}

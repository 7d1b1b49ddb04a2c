/*
 * A tag kind. It serializes to its lowercase label, "tag" or "category", rather than the constant
 * name.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TagType {
    TAG("tag"), CATEGORY("category");
    
    TagType(String str) {
        name = str;
    }
    
    private final String name;

    @JsonValue    
    public String getName() {
        return name;
    }
}

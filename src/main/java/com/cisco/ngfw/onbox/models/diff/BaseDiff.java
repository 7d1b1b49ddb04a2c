/*
 * Root of the diff model. Each subclass serializes a "type" field that holds its own lowercased
 * simple class name, for example "entitycreate" or "valueupdate".
 */
package com.cisco.ngfw.onbox.models.diff;

import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseDiff extends OperationalEntity {

    @JsonProperty(value="type")
    public String getKind() {
        return getClass().getSimpleName().toLowerCase();
    }
}

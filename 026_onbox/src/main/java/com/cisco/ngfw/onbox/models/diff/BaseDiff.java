/*
 * Diff model base whose kind, serialized under the JSON key "type", follows the runtime class.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseDiff extends OperationalEntity
{
    @Override
    @JsonProperty(value = "type")
    public String getKind()
    {
        // Example: an EntityUpdate instance yields "entityupdate".
        return this.getClass().getSimpleName().toLowerCase();
    }
}

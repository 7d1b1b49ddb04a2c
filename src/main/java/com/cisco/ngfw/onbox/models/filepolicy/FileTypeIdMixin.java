/*
 * @JsonValue makes the result of getFileTypeId, a number or null, the entire JSON value of a file
 * type.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Jackson mix-in that writes a file type as its id alone (without the type id of the config
 * entities), as the file policy export wants it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public abstract class FileTypeIdMixin {

    @JsonValue
    public abstract Integer getFileTypeId();
}

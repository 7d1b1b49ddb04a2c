package com.cisco.ngfw.onbox.models.filepolicy;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Jackson mix-in that writes a file type as its id alone, as the file policy export wants it.
 */
public abstract class FileTypeIdMixin {

    @JsonValue
    public abstract Integer getFileTypeId();
}

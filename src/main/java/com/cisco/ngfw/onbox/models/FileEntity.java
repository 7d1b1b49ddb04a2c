/*
 * An operational entity holding a File reference.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

/**
 * A file on the device offered for download; the entity only points at the file.
 */
public class FileEntity extends OperationalEntity {

    /**
     * JsonIgnore keeps the File out of the JSON, so only the entity's other fields are written.
     */
    @JsonIgnore
    private File file;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}

/*
 * Carries the id of a chunked file and its chunk count as an OperationalEntity, with plain getters
 * and setters and no checks on either value.
 */
package com.cisco.ngfw.onbox.models.utils;

import com.cisco.ngfw.onbox.models.OperationalEntity;

/**
 * A file split into chunks: its id and how many chunks it has.
 */
public class FileChunksInfo extends OperationalEntity {

    private String fileId;

    /**
     * Boxed Integer, so it is null until set rather than zero.
     */
    private Integer numberOfChunks;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Integer getNumberOfChunks() {
        return numberOfChunks;
    }

    public void setNumberOfChunks(Integer numberOfChunks) {
        this.numberOfChunks = numberOfChunks;
    }
}

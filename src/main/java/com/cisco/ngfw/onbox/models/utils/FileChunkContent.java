/*
 * The chunk content is a String, so binary data must be text-encoded before it is stored here.
 * chunkIndex is boxed and may be null, and all three fields stay null until set.
 */
package com.cisco.ngfw.onbox.models.utils;

import com.cisco.ngfw.onbox.models.OperationalEntity;

/**
 * One chunk of a file split for transfer: the file id, the chunk's index and its text content.
 */
public class FileChunkContent extends OperationalEntity {

    private String fileId;

    private Integer chunkIndex;

    private String chunkContent;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Integer getChunkIndex() {
        return chunkIndex;
    }

    public void setChunkIndex(Integer chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    public String getChunkContent() {
        return chunkContent;
    }

    public void setChunkContent(String chunkContent) {
        this.chunkContent = chunkContent;
    }
}

/*
 * Pairs an archive entry path, fixed at construction, with a modification time that stays 0 until
 * the setter is called.
 */
package com.cisco.ngfw.utils;

/**
 * A path inside an archive with the modification time of its entry, in milliseconds.
 */
public class FileWithTimeStamp {
    private String path;
    private long lastModifiedTimeforFile;

    public FileWithTimeStamp(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getLastModifiedTimeforFile() {
        return lastModifiedTimeforFile;
    }

    public void setLastModifiedTimeforFile(long lastModifiedTimeforFile) {
        this.lastModifiedTimeforFile = lastModifiedTimeforFile;
    }
}

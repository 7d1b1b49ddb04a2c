package com.cisco.ngfw.onbox.models;

/**
 * Class to represent an uploaded backup file
 */
public class BackupFile extends FileEntity {
}

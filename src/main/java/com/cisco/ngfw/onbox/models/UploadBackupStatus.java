/*
 * Configuration entity that adds no fields or behavior beyond ConfigEntity.
 */
package com.cisco.ngfw.onbox.models;

public class UploadBackupStatus extends ConfigEntity {

}

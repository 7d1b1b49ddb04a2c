/*
 * File entity for exported configurations; adds nothing to FileEntity.
 */
package com.cisco.ngfw.onbox.models;

public class ExportConfigFile extends FileEntity {
}

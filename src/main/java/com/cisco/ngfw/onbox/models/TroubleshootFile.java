/*
 * Adds no members; it only names a distinct FileEntity subtype.
 */
package com.cisco.ngfw.onbox.models;

public class TroubleshootFile extends FileEntity {
}

/*
 * Adds no members; it only names a distinct JobHistoryEntity subtype.
 */
package com.cisco.ngfw.onbox.models;

public class TroubleshootJobHistory extends JobHistoryEntity {
}

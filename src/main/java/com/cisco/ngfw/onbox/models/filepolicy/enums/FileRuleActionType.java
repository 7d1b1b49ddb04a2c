/*
 * FileType lists the subset of these actions that a type allows.
 */
package com.cisco.ngfw.onbox.models.filepolicy.enums;

/**
 * What a file rule does with a matching file.
 */
public enum FileRuleActionType {
    DETECT_FILES,
    BLOCK_FILES,
    MALWARE_CLOUD_LOOKUP,
    MALWARE_BLOCK
}

/*
 * ALL is the sole constant; FileRule keeps a set of these, empty by default.
 */
package com.cisco.ngfw.onbox.models.filepolicy.enums;

/**
 * Which matching files a file rule stores.
 */
public enum StoreFiles {
    ALL
}

/*
 * PUBLIC_CLOUD is the only constant, so no other kind can be given.
 */
package com.cisco.ngfw.onbox.models.filepolicy.enums;

/**
 * Kind of cloud an AMP server belongs to.
 */
public enum CloudType {
    PUBLIC_CLOUD
}

package com.cisco.ngfw.onbox.models.auth;

/**
 * Provides an enumeration for when local authentication is used.
 */
public enum UseLocal {
  /**
   * BEFORE and AFTER order local authentication relative to the identity source; NEVER skips it.
   */
  BEFORE,
  AFTER,
  NEVER,
  NOT_APPLICABLE
}

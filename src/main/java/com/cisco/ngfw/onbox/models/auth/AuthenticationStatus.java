package com.cisco.ngfw.onbox.models.auth;

/**
 * Provides an enumeration for authentication statuses.
 */
public enum AuthenticationStatus {
  /**
   * Outcome recorded on an AuthenticationContext.
   */
  SUCCESSFUL,

  FAILED
}

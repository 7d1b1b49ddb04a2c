package com.cisco.ngfw.onbox.models.auth;

/**
 * Provides an enumeration for valid identity source protocol types.
 */
public enum IdentitySourceProtocolType {
  /**
   * Protocols an identity source can be used for.
   */
  HTTPS,
  SSH
}

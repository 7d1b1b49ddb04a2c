package com.cisco.ngfw.onbox.models;

/**
 * Capabilities an identity source can provide, such as authentication
 * or accounting services.
 */
public enum IdentitySourceCapabilities {
    AUTHENTICATION,
    AUTHORIZATION,
    ACCOUNTING,
    DIRECTORY_SERVICES,
    PASSIVE_IDENTITY
}

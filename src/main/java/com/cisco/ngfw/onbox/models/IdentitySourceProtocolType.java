package com.cisco.ngfw.onbox.models;

/**
 * {@link IdentitySourceProtocolType} defines protocol. Currently supported protocols for User authentication
 * to Identity sources are HTTPS and SSH
 */
public enum IdentitySourceProtocolType {
    HTTPS, SSH
}

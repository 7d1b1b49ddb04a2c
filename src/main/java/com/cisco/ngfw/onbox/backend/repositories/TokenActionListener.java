/*
 * Three callbacks for the end of a token: revoke passes the user name and source address, expire
 * the entry and address, purge the entry only.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.OAuthTokenInfo;

/**
 * Told by OAuthTokenRepository when a token is revoked, expires or is purged.
 */
public interface TokenActionListener {

    void onTokenRevoke(String userName, String sourceIp);

    void onTokenExpire(OAuthTokenInfo.TokenInfoEntry entry, String sourceIp);

    void onTokenPurge(OAuthTokenInfo.TokenInfoEntry entry);
}

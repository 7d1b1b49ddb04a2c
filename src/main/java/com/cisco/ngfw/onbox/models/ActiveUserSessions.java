/*
 * Represents one active user session as an operational record: token id, user name, identity
 * source id, issue and expiry times and a duration string. The token id doubles as the entity's
 * uuid through getUuid and setUuid, and the inherited version is kept out of JSON. With no
 * no-argument constructor, every instance is built with all six values at once.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ActiveUserSessions extends OperationalEntity {

    /**
     * Holds the token id from the constructor. It is exposed only under the uuid accessors.
     */
    private String id;
    private String userName;
    private String identitySourceId;
    private long issuedAt;
    private long expiresAt;
    private String sessionDuration;


    public ActiveUserSessions(String tokenId, String userName, String identitySourceId, long issuedAt, long expiresAt, String sessionDuration) {
        this.id = tokenId;
        this.userName = userName;
        this.identitySourceId = identitySourceId;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.sessionDuration = sessionDuration;
    }

    /**
     * Returns the token id rather than an inherited uuid, so this getter and setUuid read and
     * write the same field.
     */
    public String getUuid() {
        return this.id;
    }

    @Override
    public void setUuid(String uuid) {
        this.id = uuid;
    }

    /**
     * JsonIgnore keeps Jackson from writing the version. The value itself still comes from the
     * superclass.
     */
    @JsonIgnore
    @Override
    public String getVersion() {
        return super.getVersion();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIdentitySourceId() {
        return identitySourceId;
    }

    public void setIdentitySourceId(String identitySourceId) {
        this.identitySourceId = identitySourceId;
    }

    public long getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(long issuedAt) {
        this.issuedAt = issuedAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }


    public String getSessionDuration() {
        return sessionDuration;
    }

    public void setSessionDuration(String sessionDuration) {
        this.sessionDuration = sessionDuration;
    }
}

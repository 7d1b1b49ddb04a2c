/*
 * Wraps a referred proxy uuid so that references compare and hash by that uuid alone, which lets
 * equal references collapse to one in hash-based collections.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

@SuppressWarnings("unused")
public class PolicyRef {

    private String referredProxyUUId;

    /**
     * The uuid must be non-null, because equals and hashCode call methods on it.
     */
    public PolicyRef(String uuid) {
        this.referredProxyUUId = uuid;
    }

    public String getReferredProxyUUId() {
        return referredProxyUUId;
    }

    public void setReferredProxyUUId(String referredProxyUUId) {
        this.referredProxyUUId = referredProxyUUId;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof PolicyRef) {
            return this.referredProxyUUId.equals(((PolicyRef) other).getReferredProxyUUId());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.referredProxyUUId.hashCode();
    }
}

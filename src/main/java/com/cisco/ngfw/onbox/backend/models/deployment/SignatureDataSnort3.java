/*
 * Immutable value holding a Snort 3 rule's gid, sid and rev. Two instances are equal exactly when
 * all three fields match, nulls included, and hashCode is built from the same three fields, so
 * instances can serve as map or set keys.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.Objects;

/**
 * The signature of a Snort 3 intrusion rule (generator id, signature id, revision), as exported
 * for a rule override.
 */
public class SignatureDataSnort3 {

    private final Integer gid;

    private final Integer sid;

    private final Integer rev;

    public SignatureDataSnort3(Integer gid, Integer sid, Integer rev) {
        this.gid = gid;
        this.sid = sid;
        this.rev = rev;
    }

    public Integer getGid() {
        return gid;
    }

    public Integer getSid() {
        return sid;
    }

    public Integer getRev() {
        return rev;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SignatureDataSnort3)) {
            return false;
        }
        SignatureDataSnort3 other = (SignatureDataSnort3) o;
        // Objects.equals treats two null fields as equal, so (1, null, 2) equals (1, null, 2) but
        // not (1, 1000, 2).
        return Objects.equals(gid, other.gid) && Objects.equals(sid, other.sid) && Objects.equals(rev, other.rev);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gid, sid, rev);
    }
}

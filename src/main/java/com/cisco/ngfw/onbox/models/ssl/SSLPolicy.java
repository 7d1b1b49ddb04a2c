/*
 * Decryption policy that holds its default action, the handling for undecryptable traffic, the CA
 * certificate used to decrypt, internal and external certificate sets, and bookkeeping for the SSL
 * rules it contains. The head and tail UUIDs and the count describe the contained rules and are
 * hidden from JSON, so code that adds or removes rules keeps them current through the setters and
 * the increment and decrement methods. Annotations mark create and delete as blocked user actions
 * and flag deployment as needing a firewall status update.
 */
package com.cisco.ngfw.onbox.models.ssl;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.DeployMetaInfo;
import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificateBase;
import com.cisco.ngfw.onbox.models.PolicyBase;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@EOTypeInfo(eoType="SSLPolicy")
@ActionInfo(blockedUserActions = {ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
@DeployMetaInfo(requiresFirewallStatusUpdate = true)
public class SSLPolicy extends PolicyBase
        implements ContainerObject<SSLRule>, ExportToSqlite {

    /*
     * internalCertificates: Sorted set of internal certificates.
     *
     * decryptionCACertificate: Reference to the internal CA certificate used for decryption.
     */
    @NotNull
    private SSLUndecryptableActions undecryptableActions;
    // Null until a CA certificate is assigned; unlike the two action fields it carries no NotNull
    // constraint.
    private InternalCACertificate decryptionCACertificate = null;
    // Starts as an empty TreeSet, so certificates iterate in their natural order and equal ones
    // are kept once.
    private SortedSet<InternalCertificateBase> internalCertificates = new TreeSet<>();
    // Neither this nor undecryptableActions has an initializer, so a new policy fails validation
    // until both are set.
    @NotNull
    private SSLPolicyDefaultAction defaultAction;

    /*
     * externalCACertificates: Sorted set of external CA certificates.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private SortedSet<SSLPolicyCertificate> externalCACertificates = new TreeSet<>();

    // Fields for containment relationship with SSLRules
    @JsonIgnore
    private String containedHeadUuid = null;
    @JsonIgnore
    private String containedTailUuid = null;
    // Starts at zero to match a container holding no rules, with head and tail both null.
    @JsonIgnore
    private Integer containedCount = 0;

    public SSLPolicyDefaultAction getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(SSLPolicyDefaultAction defaultAction) {
        this.defaultAction = defaultAction;
    }

    public SSLUndecryptableActions getUndecryptableActions() {
        return undecryptableActions;
    }

    public void setUndecryptableActions(SSLUndecryptableActions undecryptableActions) {
        this.undecryptableActions = undecryptableActions;
    }

    public SortedSet<InternalCertificateBase> getInternalCertificates() {
        return internalCertificates;
    }

    public void setInternalCertificates(SortedSet<InternalCertificateBase> internalCertificates) {
        this.internalCertificates = internalCertificates;
    }

    public InternalCACertificate getDecryptionCACertificate() {
        return decryptionCACertificate;
    }

    public void setDecryptionCACertificate(InternalCACertificate decryptionCACertificate) {
        this.decryptionCACertificate = decryptionCACertificate;
    }

    public  SortedSet<SSLPolicyCertificate> getExternalCACertificates() {
        return externalCACertificates;
    }

    public void setExternalCACertificates(SortedSet<SSLPolicyCertificate> externalCACertificates) {
        this.externalCACertificates = externalCACertificates;
    }

    // Names may contain inner spaces but must start with a letter, digit or underscore and not end
    // in a space: "A", "My Policy" and "p.1" pass, "My " and " A" fail; the override only carries
    // these constraints and returns the inherited name.
    @NotNull(message = "VAL.nullValue")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @Override
    public String getName() {
        return super.getName();
    }

    public String getContainedHeadUuid() {
        return containedHeadUuid;
    }

    public void setContainedHeadUuid(String uuid) {
        containedHeadUuid = uuid;
    }

    public String getContainedTailUuid() {
        return containedTailUuid;
    }

    public void setContainedTailUuid(String uuid) {
        containedTailUuid = uuid;
    }

    public Integer getContainedCount() {
        return containedCount;
    }

    public void setContainedCount(Integer count) {
        containedCount = count;
    }

    // Pre-increment unboxes, adds one and reboxes, returning the new count, so 0 becomes 1; a
    // count set to null throws NullPointerException here.
    public Integer incrementContainedCount() {
        return ++containedCount;
    }

    // Returns the count after subtracting one; the value is not clamped, so from 0 it returns -1,
    // and a null count throws as above.
    public Integer decrementContainedCount() {
        return --containedCount;
    }

    // Returns true for every policy, with no condition on its state.
    public boolean needsExtraChecks() {
        return true;
    }
}

/*
 * Carries one access policy to Perl as JSON. Jackson builds it through the creator from the "name"
 * and "identityPolicy" keys and fills description, mode and targets through their setters. The
 * uuid comes from the inherited object data.
 */
package com.cisco.ngfw.onbox.backend.pjb.models;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Access policy as the Perl policy functions take it: name, description, policy mode, targets and
 * uuid, plus the uuid of the identity policy that the policy's advanced settings name.
 */
public class AccessPolicyData extends ObjectData {

    private String description;
    private String policyMode;
    /**
     * The elements are untyped, so whatever Jackson reads for each target is kept as it is.
     */
    private List<Object> targets;
    /**
     * Set only by the constructor and without a setter, so it stays fixed once the object is
     * built.
     */
    private String identityPolicy;

    @JsonCreator
    public AccessPolicyData(@JsonProperty("name") String name,
                            @JsonProperty("identityPolicy") String identityPolicy) {
        // The name goes into the inherited field through its setter.
        setName(name);
        this.identityPolicy = identityPolicy;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPolicyMode() {
        return policyMode;
    }

    public void setPolicyMode(String policyMode) {
        this.policyMode = policyMode;
    }

    public List<Object> getTargets() {
        return targets;
    }

    public void setTargets(List<Object> targets) {
        this.targets = targets;
    }

    public String getIdentityPolicy() {
        return identityPolicy;
    }
}

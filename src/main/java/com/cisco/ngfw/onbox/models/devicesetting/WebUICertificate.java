/*
 * Web UI certificate setting that users cannot create or delete. It pairs one required internal
 * certificate with a trust chain of at most ten external CA certificates. Its marker interfaces
 * class it as non-user data that is not deployed but saved and applied.
 */
package com.cisco.ngfw.onbox.models.devicesetting;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.SaveAndApply;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@ActionInfo(blockedUserActions = { ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE })
public class WebUICertificate extends ConfigEntity implements NonUserData, NotDeployable, SaveAndApply {
    // Validation rejects a missing certificate. The setter itself accepts null, so the check only
    // happens when the entity is validated.
    @NotNull
    private InternalCertificate certificate;

    // Up to ten CA certificates are accepted and an empty set is valid. Under Bean Validation,
    // @Size treats a null set as valid. A HashSet gives no defined order for the chain.
    @Size(max = 10, message = "VAL.exceededNumCerts")
    private Set<ExternalCACertificate> trustChain = new HashSet<>();

    /**
     * @return the certificate
     */
    public InternalCertificate getCertificate() {
        return certificate;
    }

    /**
     * @return the trustChain
     */
    public Set<ExternalCACertificate> getTrustChain() {
        return trustChain;
    }

    public void setTrustChain(Set<ExternalCACertificate> trustChain) {
        this.trustChain = trustChain;
    }

    public void setCertificate(InternalCertificate certificate) {
        this.certificate = certificate;
    }
}

/*
 * Shared base for the internal certificate types, adding a certificate kind and an extra-checks
 * flag to CertificateBase.
 */
package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Transient;

@NodeEntity
public abstract class InternalCertificateBase extends CertificateBase implements ExportToSqlite {

    /**
     * Marked Transient, so the graph mapper does not store it and it lives only in memory.
     */
    @Transient
    private InternalCertificateType certType;

    public InternalCertificateType getCertType() {
        return certType;
    }

    public void setCertType( final InternalCertificateType certType ) {
        this.certType = certType;
    }
    
    public boolean needsExtraChecks() {
        return true;
    }

}

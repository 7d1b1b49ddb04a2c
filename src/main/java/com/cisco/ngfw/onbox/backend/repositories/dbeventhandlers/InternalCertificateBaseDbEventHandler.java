/*
 * Shared create and edit steps for certificates held internally. On create, a missing type
 * defaults to UPLOAD, and a SELFSIGNED type gets a new key and certificate built from the entity's
 * subject DN. The base certificate steps then run, and the private key is encrypted last. On edit,
 * the base steps run first. Then an unmasked private key is encrypted, while a masked one takes
 * the stored key fetched through the subclass's getCertificateFromDB.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.pjb.utils.CertificateUtils;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.InternalCertificateBase;
import com.cisco.ngfw.onbox.models.InternalCertificateType;
import com.cisco.ngfw.onbox.utils.security.CertificateGenerationTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class InternalCertificateBaseDbEventHandler<T extends InternalCertificateBase> extends CertificateBaseDbEventHandler<T> {
    
    private static Logger logger = LoggerFactory.getLogger(InternalCertificateBaseDbEventHandler.class);
    
    /**
     * This flag is passed to the self-signed generator. The CA certificate subclass sets it to
     * true.
     */
    protected boolean caExtension = false;

    @Autowired
    CertificateGenerationTools certificateGenerationTools;
    
    @Override
    public void beforeCreateCertificate(T entity, RepositoryParam repositoryParam) {

        if(null == entity.getCertType()){
            entity.setCertType(InternalCertificateType.UPLOAD);
            logger.info("Certificate Type forced to UPLOAD");
        }
        
        if (entity.getCertType() == InternalCertificateType.SELFSIGNED) {
            generateSelfSignedCert(entity);
        }
        
        // This runs after generation, so the base steps receive the generated key and certificate
        // instead of the request's values.
        super.beforeCreateCertificate(entity, repositoryParam);
        encryptKey(entity);
        
        return;
    }

    @Override
    public void beforeEditCertificate(T entity, RepositoryParam repositoryParam) {
        
        super.beforeEditCertificate(entity, repositoryParam);
        
        // getPrivateKey() must be non-null on edit.
        if (!entity.getPrivateKey().isMasked()) {
            encryptKey(entity);
        } else {
            CertificateBase certificateFromDB = getCertificateFromDB(entity.getUuid(), repositoryParam);
            // Only the encrypted string is copied into the entity's existing private key object.
            // The certificate is not touched here.
            entity.getPrivateKey().setEncryptedString(certificateFromDB.getPrivateKey().getEncryptedString());
        }
        return;
    }

    private void generateSelfSignedCert(T entity) {
        String subjectDN = CertificateUtils.generateSubjectDNString(entity);

        String[] keyAndCert = certificateGenerationTools.generateSelfSignCertificate(subjectDN,
                caExtension, -1L);
        // Element 0 of the returned array is the key and element 1 is the certificate. The key is
        // then encrypted by encryptKey in beforeCreateCertificate.
        entity.setPrivateKey(new EncryptedString(keyAndCert[0]));
        entity.setCert(new EncryptedString(keyAndCert[1]));
    }
}

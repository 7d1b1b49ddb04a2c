/*
 * Exports an internal CA certificate as JSON with three parts: the certificate, its private key
 * encrypted through the inherited encryptKey, and a group of RSA and elliptic-curve key-exchange
 * keys generated anew on each call. Spring creates this bean only when the test profile is not
 * active. Under that profile InternalCACertificateSnortExporterMock, which differs only in the
 * key-exchange group, is used instead.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.cisco.ngfw.onbox.backend.models.deployment.KEXGroup;
import com.cisco.ngfw.onbox.backend.models.deployment.PKI_InternalCAEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.CertEncryptTool;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.utils.security.CertificateGenerationTools;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("!test")
@Component
public class InternalCACertificateSnortExporter extends InternalCertificateSnortExporterBase<InternalCACertificate> {
    /**
     * Source of the RSA and EC keys that getKexGroupData generates.
     */
    private CertificateGenerationTools certificateGenerationTools;

    @Autowired
    public InternalCACertificateSnortExporter(CertEncryptTool certEncryptTool, CertificateGenerationTools certificateGenerationTools) {
        super(certEncryptTool);
        this.certificateGenerationTools = certificateGenerationTools;
    }

    @Override
    protected Class<?> getEODataClass() {
        return PKI_InternalCAEOData.class;
    }

    /**
     * A JsonProcessingException from key encryption or from serializing the wrapper is logged and
     * rethrown as an unchecked ApplicationException with key
     * DEPLOY.failedEncryptionOnCertificateKey. A failed export therefore ends in that error and
     * never returns partial JSON.
     */
    @Override
    protected String serializeEntityToJson(InternalCACertificate certificate, DeltaGenContext context) {
        try {
            InternalCACertificateSnortWrapper wrapper = new InternalCACertificateSnortWrapper();
            wrapper.setCertificate(certificate);
            // The value of getEncryptedString goes through encryptKey. The JSON carries the
            // resulting EncryptionData, not that string.
            wrapper.setKekData(encryptKey(certificate.getPrivateKey().getEncryptedString()));
            wrapper.setKexGroup(getKexGroupData());

            String jsonStr = serializeObjectToJson(wrapper);
            return jsonStr;
        } catch (JsonProcessingException e) {
            LOGGER.error("An error occurred while encrypting the certificate key");
            throw new ApplicationException("DEPLOY.failedEncryptionOnCertificateKey", e);
        }
    }

    /**
     * Eight key generations run on every call: RSA at 512, 1024, 2048 and 4096 bits, and EC on
     * curves secp192r1, secp256r1, secp384r1 and secp521r1. From each array the generator returns,
     * only element 0 is kept. The base class always asks for recalculation, so each deployment
     * exports new key values.
     */
    protected KEXGroup getKexGroupData() {
        KEXGroup kexGroup = new KEXGroup();
        kexGroup.setRsakex_512(certificateGenerationTools.generateRSAKeyPairWithLen(512)[0]);
        kexGroup.setRsakex_1024(certificateGenerationTools.generateRSAKeyPairWithLen(1024)[0]);
        kexGroup.setRsakex_2048(certificateGenerationTools.generateRSAKeyPairWithLen(2048)[0]);
        kexGroup.setRsakex_4096(certificateGenerationTools.generateRSAKeyPairWithLen(4096)[0]);
        String secp192r1 = certificateGenerationTools.generateEllipticalKey("secp192r1")[0];
        String secp256r1 = certificateGenerationTools.generateEllipticalKey("secp256r1")[0];
        String secp384r1 = certificateGenerationTools.generateEllipticalKey("secp384r1")[0];
        String secp521r1 = certificateGenerationTools.generateEllipticalKey("secp521r1")[0];
        kexGroup.setEckex_secp192r1(secp192r1);
        kexGroup.setEckex_secp256r1(secp256r1);
        kexGroup.setEckex_secp384r1(secp384r1);
        kexGroup.setEckex_secp521r1(secp521r1);
        return kexGroup;
    }

    /**
     * Wrapper class to hold fields to be exported to snort
     */
    private static class InternalCACertificateSnortWrapper {
        /**
         * These private fields are read through the public getters below, which give the JSON its
         * certificate, kekData and kexGroup properties.
         */
        private InternalCACertificate certificate;
        private EncryptionData kekData;
        private KEXGroup kexGroup;

        public InternalCACertificate getCertificate() {
            return certificate;
        }

        public void setCertificate(InternalCACertificate certificate) {
            this.certificate = certificate;
        }

        public EncryptionData getKekData() {
            return kekData;
        }

        public void setKekData(EncryptionData kekData) {
            this.kekData = kekData;
        }

        public KEXGroup getKexGroup() {
            return kexGroup;
        }

        public void setKexGroup(KEXGroup kexGroup) {
            this.kexGroup = kexGroup;
        }
    }
}

/*
 * Replaces InternalCACertificateSnortExporter when the test profile is active. It exports the
 * certificate and its encrypted private key the same way. The key-exchange group, however, holds
 * fixed labels instead of generated keys, so the JSON does not change between runs.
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

@Profile("test")
@Component
public class InternalCACertificateSnortExporterMock extends InternalCertificateSnortExporterBase<InternalCACertificate> {
    private CertificateGenerationTools certificateGenerationTools;

    @Autowired
    public InternalCACertificateSnortExporterMock(CertEncryptTool certEncryptTool, CertificateGenerationTools certificateGenerationTools) {
        super(certEncryptTool);
        this.certificateGenerationTools = certificateGenerationTools;
    }

    @Override
    protected Class<?> getEODataClass() {
        return PKI_InternalCAEOData.class;
    }

    /**
     * A JsonProcessingException from encrypting the key or from serializing is logged and turned
     * into an ApplicationException with key DEPLOY.failedEncryptionOnCertificateKey. The caller
     * receives either complete JSON or that exception.
     */
    @Override
    protected String serializeEntityToJson(InternalCACertificate certificate, DeltaGenContext context) {
        try {
            InternalCACertificateSnortWrapper wrapper = new InternalCACertificateSnortWrapper();
            wrapper.setCertificate(certificate);
            // Key encryption still goes through the injected CertEncryptTool, so the private key
            // part is produced as in the non-test export.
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
     * Fills the same eight RSA and EC properties as the non-test exporter, but with constant
     * labels, so no key generation happens here.
     */
    protected KEXGroup getKexGroupData() {
        KEXGroup kexGroup = new KEXGroup();
        kexGroup.setRsakex_512("mock_rsakex_512");
        kexGroup.setRsakex_1024("mock_rsakex_1024");
        kexGroup.setRsakex_2048("mock_rsakex_2048");
        kexGroup.setRsakex_4096("mock_rsakex_4096");
        kexGroup.setEckex_secp192r1("mock_eckex_secp192r1");
        kexGroup.setEckex_secp256r1("mock_eckex_secp256r1");
        kexGroup.setEckex_secp384r1("mock_eckex_secp384r1");
        kexGroup.setEckex_secp521r1("mock_eckex_secp521r1");
        return kexGroup;
    }

    /**
     * Wrapper class to hold fields to be exported to snort
     */
    private static class InternalCACertificateSnortWrapper {
        /**
         * The serializer reaches these fields through the public getters, giving the properties
         * certificate, kekData and kexGroup.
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

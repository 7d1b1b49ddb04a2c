/*
 * Exports an internal, non-CA certificate. Its private key is encrypted through the base class
 * helper and paired with the certificate in a wrapper. The wrapper is converted into
 * PKI_InternalCertEOData and written as a JSON string. Unlike the CA exporter, it adds no
 * key-exchange material, and JSON failures become an ApplicationException carrying a deploy
 * message key.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.cisco.ngfw.onbox.backend.models.deployment.PKI_InternalCertEOData;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InternalCertificateExporter extends InternalCertificateExporterBase<InternalCertificate> {

    private static Logger logger = LoggerFactory.getLogger(InternalCertificateExporter.class);

    /**
     * The getter names certificate and kekData define the properties that the conversion maps onto
     * the EO data class.
     */
    public class InternalCertificateWrapper {
        private InternalCertificate certificate;
        private EncryptionData kekData;

        public InternalCertificate getCertificate() {
            return certificate;
        }

        public void setCertificate(InternalCertificate certificate) {
            this.certificate = certificate;
        }

        public EncryptionData getKekData() {
            return kekData;
        }

        public void setKekData(EncryptionData kekData) {
            this.kekData = kekData;
        }
    }

    @Override
    protected String serializeEntityToJson(InternalCertificate certificate) {
        String jsonStr = null;
        InternalCertificateWrapper certificateWrapper = new InternalCertificateWrapper();
        certificateWrapper.setCertificate(certificate);
        try {
            // encryptKey declares JsonProcessingException, so a failure while encrypting the key
            // lands in the same catch as a failure while writing JSON.
            certificateWrapper.setKekData(encryptKey(certificate.getPrivateKey().getEncryptedString()));
            Object certificateEO = objectMapper.convertValue(certificateWrapper, getEODataClass());
            jsonStr = objectWriter.writeValueAsString(certificateEO);
        } catch (JsonProcessingException e) {
            logger.error("An error occurred while encrypting the certificate key");
            // The string is passed as the exception's key, and the original exception is kept as
            // the cause.
            throw new ApplicationException("DEPLOY.failedEncryptionOnCertificateKey", e);
        }

        return jsonStr;
    }

    @Override
    protected String getName(InternalCertificate obj) {
        return obj.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return PKI_InternalCertEOData.class;
    }
}

/*
 * Exports an internal non-CA certificate as JSON. The JSON holds the certificate and its private
 * key encrypted through the inherited encryptKey, and unlike the CA exporter it adds no
 * key-exchange group.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.cisco.ngfw.onbox.backend.models.deployment.PKI_InternalCertEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.CertEncryptTool;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InternalCertificateSnortExporter extends InternalCertificateSnortExporterBase<InternalCertificate> {

    @Autowired
    public InternalCertificateSnortExporter(CertEncryptTool certEncryptTool) {
        super(certEncryptTool);
    }

    /**
     * JSON errors from encryption or serialization are logged and rethrown as an
     * ApplicationException with key DEPLOY.failedEncryptionOnCertificateKey, so no partial result
     * is returned.
     */
    @Override
    protected String serializeEntityToJson(InternalCertificate certificate, DeltaGenContext context) {
        try {
            InternalCertificateSnortWrapper wrapper = new InternalCertificateSnortWrapper();
            wrapper.setCertificate(certificate);
            // The exported key is the EncryptionData that encryptKey makes from the
            // getEncryptedString value.
            wrapper.setKekData(encryptKey(certificate.getPrivateKey().getEncryptedString()));

            String jsonStr = serializeObjectToJson(wrapper);
            return jsonStr;
        } catch (JsonProcessingException e) {
            LOGGER.error("An error occurred while encrypting the certificate key");
            throw new ApplicationException("DEPLOY.failedEncryptionOnCertificateKey", e);
        }
    }

    @Override
    protected Class<?> getEODataClass() {
        return PKI_InternalCertEOData.class;
    }

    /**
     * Wrapper class to hold fields to be exported to snort 
     */
    private static class InternalCertificateSnortWrapper {
        /**
         * These fields are exposed through the public getters, which become the certificate and
         * kekData properties.
         */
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
}

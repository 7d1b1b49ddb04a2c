/*
 * Exports an internal CA certificate together with key material. The certificate's private key is
 * encrypted through the inherited encryptKey helper, and a fresh set of RSA and elliptic-curve
 * key-exchange keys is generated. All three values are placed in a wrapper, converted into
 * PKI_InternalCAEOData and written as JSON. Encryption and serialization failures surface as
 * IllegalStateException. getKexGroupData is protected, so a subclass can replace the generated
 * keys.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.cisco.ngfw.onbox.backend.models.deployment.KEXGroup;
import com.cisco.ngfw.onbox.backend.models.deployment.PKI_InternalCAEOData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.utils.CertUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InternalCACertificateExporter extends InternalCertificateExporterBase<InternalCACertificate> {

    private static Logger logger = LoggerFactory.getLogger(InternalCACertificateExporter.class);

    /**
     * The getter-derived properties certificate, kekData and kexGroup are what the conversion maps
     * onto the EO data class. Because this is an inner class, each instance is tied to an exporter
     * instance.
     */
    public class InternalCACertificateWrapper {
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

    @Override
    protected String serializeEntityToJson(InternalCACertificate certificate) {
        String jsonStr;
        InternalCACertificateWrapper wrapper = new InternalCACertificateWrapper();
        wrapper.setCertificate(certificate);
        try {
            // The stored private key is passed in its encrypted string form, and the returned
            // EncryptionData becomes the kekData property.
            wrapper.setKekData(encryptKey(certificate.getPrivateKey().getEncryptedString()));
            // New keys are generated on every call, so each export of a CA certificate carries
            // different key-exchange material.
            wrapper.setKexGroup(getKexGroupData());
            Object certificateEO = objectMapper.convertValue(wrapper, getEODataClass());
            jsonStr = objectWriter.writeValueAsString(certificateEO);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        } catch (PerlSyncException e) {
            logger.error("Failed to encrypt CA private key " + e);
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }

    /**
     * Builds one PEM-encoded RSA private key for each size of 512, 1024, 2048 and 4096 bits, and
     * one EC key for each of the named curves secp192r1, secp256r1, secp384r1 and secp521r1.
     */
    protected KEXGroup getKexGroupData() {
        KEXGroup kexGroup = new KEXGroup();
        kexGroup.setRsakex_512(CertUtils
                .getPEMFormattedRSAPrivateKey(CertUtils.generateRSAprivateKeyWithLen(512).getPrivate()));
        kexGroup.setRsakex_1024(CertUtils
                .getPEMFormattedRSAPrivateKey(CertUtils.generateRSAprivateKeyWithLen(1024).getPrivate()));
        kexGroup.setRsakex_2048(CertUtils
                .getPEMFormattedRSAPrivateKey(CertUtils.generateRSAprivateKeyWithLen(2048).getPrivate()));
        kexGroup.setRsakex_4096(CertUtils
                .getPEMFormattedRSAPrivateKey(CertUtils.generateRSAprivateKeyWithLen(4096).getPrivate()));

        // Each EC entry is the curve-parameter PEM followed directly by the key's PEM, joined into
        // one string.
        String secp192r1 = CertUtils.ECGenParameterSpecToPEM("secp192r1")
                + CertUtils.ellipticalKeyToPEM(CertUtils.generateEllipticalKey("secp192r1"));
        String secp256r1 = CertUtils.ECGenParameterSpecToPEM("secp256r1")
                + CertUtils.ellipticalKeyToPEM(CertUtils.generateEllipticalKey("secp256r1"));
        String secp384r1 = CertUtils.ECGenParameterSpecToPEM("secp384r1")
                + CertUtils.ellipticalKeyToPEM(CertUtils.generateEllipticalKey("secp384r1"));
        String secp521r1 = CertUtils.ECGenParameterSpecToPEM("secp521r1")
                + CertUtils.ellipticalKeyToPEM(CertUtils.generateEllipticalKey("secp521r1"));
        kexGroup.setEckex_secp192r1(secp192r1);
        kexGroup.setEckex_secp256r1(secp256r1);
        kexGroup.setEckex_secp384r1(secp384r1);
        kexGroup.setEckex_secp521r1(secp521r1);
        return kexGroup;
    }

    @Override
    protected String getName(InternalCACertificate obj) {
        return obj.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return PKI_InternalCAEOData.class;
    }
}

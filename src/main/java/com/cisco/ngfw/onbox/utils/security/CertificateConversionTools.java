/*
 * Declares conversions of certificates and keys to PEM, a PKCS#12 export, and the reading of
 * certificate fields into a map. getCertificateValueKey builds the keys of that map from a
 * CertificateAttribute and an optional DistinguishedNameFilter. The String form of
 * getCertificateValues only wraps the text as a UTF-8 stream for the stream form.
 */
package com.cisco.ngfw.onbox.utils.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Conversions of certificates and keys.
 */
public interface CertificateConversionTools {

    /**
     * @return the private key as PEM, whatever form it came in
     */
    String getPrivateKeyPEMString(InputStream inputStream);

    /**
     * @return the certificate as PEM, whatever form it came in
     */
    String getCertPEMString(InputStream inputStream);

    /**
     * @return the validity dates and the subject and issuer fields of a PEM certificate, by the
     * keys of {@link #getCertificateValueKey}
     */
    Map<String, String> getCertificateValues(InputStream pemCertInputStream);

    default Map<String, String> getCertificateValues(String pemCert) {
        return getCertificateValues(IOUtils.toInputStream(pemCert, StandardCharsets.UTF_8));
    }

    /**
     * @return the PKCS#12 bundle of the certificates and the key, Base64 encoded, in lines
     */
    List<String> getPkcs12Base64String(String publicKeysPEM, String privateKeyPEM);

    /**
     * @param filter the field of a distinguished name, or null for the whole attribute
     * @return the key of the value in the map of {@link #getCertificateValues}
     */
    static String getCertificateValueKey(CertificateAttribute attribute, DistinguishedNameFilter filter) {
        // Example: (SUBJECT_DN, COMMON_NAME) gives "SUBJECT_DN.COMMON_NAME", and (START_DATE,
        // null) gives "START_DATE".
        return filter == null ? attribute.name() : attribute.name() + "." + filter.name();
    }
}

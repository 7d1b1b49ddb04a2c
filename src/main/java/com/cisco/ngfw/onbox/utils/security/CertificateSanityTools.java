/*
 * Declares checks that answer true or false on certificate and key content. They cover format
 * checks of uploads, validity, whether a key matches a certificate, the CA flag, the
 * internal-certificate check and issuance by a given CA.
 */
package com.cisco.ngfw.onbox.utils.security;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Checks of uploaded certificates and keys.
 */
public interface CertificateSanityTools {

    boolean sanitizeCertificateContents(InputStream inputStream);

    boolean sanitizeKeyContents(InputStream inputStream);

    boolean checkCertificateValidity(String certificateInPEM);

    boolean verifyPrivateKeyMatchesCertificate(String certString, String keyString);

    boolean isCertificateCA(InputStream certificateInPEM);

    boolean verifyInternalCertificate(InputStream certificateInPEM);

    /**
     * Encodes the text as UTF-8 bytes and defers to the stream form, so implementers write only
     * that one.
     */
    default boolean verifyInternalCertificate(String certificateInPEM) {
        return verifyInternalCertificate(new ByteArrayInputStream(certificateInPEM.getBytes(StandardCharsets.UTF_8)));
    }

    boolean certificateIssuedByCA(String caCertificateInPEM, String certificateToVerifyInPEM);
}
